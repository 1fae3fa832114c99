/*
 * Orders survey fields by page, and by orden within the same page, returning -1, 0 or 1.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.Comparator;

public class PreguntaPagComparable implements Comparator<Campos_Encuesta> {

	@Override
	public int compare(Campos_Encuesta arg0, Campos_Encuesta arg1) {

		// For example, page 1 orden 5 comes before page 2 orden 1, and page 2 orden 3 comes before
		// page 2 orden 4.
		return arg0.getPage() < arg1.getPage() ? -1
				: arg0.getPage() == arg1.getPage() && arg0.getOrden() < arg1.getOrden() ? -1 : arg0.getPage() == arg1.getPage() && arg0.getOrden() == arg1.getOrden() ? 0 : 1;
	}

}
