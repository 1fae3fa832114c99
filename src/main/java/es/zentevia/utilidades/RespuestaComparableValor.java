/*
 * Orders answers by their valor read as an integer.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.Comparator;

public class RespuestaComparableValor implements Comparator<Respuesta> {

	@Override
	public int compare(Respuesta arg0, Respuesta arg1) {

		// An empty valor is overwritten with "-1" on the answer itself, so it sorts before
		// non-negative values; a non-numeric valor makes parseInt throw NumberFormatException.
		if(arg0.getValor().length() == 0)
			arg0.setValor("-1");
		if(arg1.getValor().length() == 0)
			arg1.setValor("-1");
		
		return Integer.parseInt(arg0.getValor()) < Integer.parseInt(arg1.getValor()) ? -1
				: Integer.parseInt(arg0.getValor()) == Integer.parseInt(arg1.getValor()) ? 0 : 1;
	}

}
