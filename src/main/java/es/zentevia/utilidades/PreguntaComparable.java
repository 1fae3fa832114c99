/*
 * Orders survey fields by ascending getOrden value, returning -1, 0 or 1.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.Comparator;

public class PreguntaComparable implements Comparator<Campos_Encuesta> {

	@Override
	public int compare(Campos_Encuesta arg0, Campos_Encuesta arg1) {

		return arg0.getOrden() < arg1.getOrden() ? -1
				: arg0.getOrden() == arg1.getOrden() ? 0 : 1;
	}

}
