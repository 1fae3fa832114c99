/*
 * Orders answers by ascending getOrden value, returning -1, 0 or 1.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.Comparator;

public class RespuestaComparable implements Comparator<Respuesta> {

	@Override
	public int compare(Respuesta arg0, Respuesta arg1) {

		return arg0.getOrden() < arg1.getOrden() ? -1
				: arg0.getOrden() == arg1.getOrden() ? 0 : 1;
	}

}
