/*
 * Reorders answers while fixed ones keep their slots. reordenar sorts the given list in place by
 * orden and collects the non-fixed answers, shuffling them only for the ALEATORIO code. It then
 * builds a new list, filling each non-fixed slot with the next collected answer. Any other code
 * gives back the orden sequence.
 */
package es.zentevia.utilidades;

import es.zentevia.estructura.Respuesta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RespuestaOrden {
	private static String tag=RespuestaOrden.class.getName();
	public List<Respuesta> reordenar(List<Respuesta> lista,
			String codigoOrden) {
		// recorrer la lista de respuestas y ver si hay alguna fija.
		Collections.sort(lista, new RespuestaComparable());
		List<Respuesta> listaElems = recogerNoFijos(lista);

		if (listaElems != null) {
			
			 if (codigoOrden.equalsIgnoreCase("ALEATORIO")) {
				listaElems = ordenarListaAleatoriamente(listaElems);
			} 
			lista = sustituirOrdenados(lista, listaElems);
		}

		return lista;
	}

	private List<Respuesta> recogerNoFijos(List<Respuesta> listaElems) {
		List<Respuesta> lista = new ArrayList<Respuesta>();
		for (Respuesta resp : listaElems) {
			if (!resp.isFija())
				lista.add(resp);
		}

		return lista;
	}

	private List<Respuesta> ordenarListaAleatoriamente(List<Respuesta> listaElems) {
		

		Collections.shuffle(listaElems);
		return listaElems;

	}

	/**
	 * For example, with answers sorted as A, B fixed, C, D and non-fixed A, C, D shuffled to D, A,
	 * C, the result is D, B, A, C.
	 */
	private List<Respuesta> sustituirOrdenados(List<Respuesta> original,
			List<Respuesta> ordenados) {
		int elemsPos = 0;
		List<Respuesta> nueva = new ArrayList<Respuesta>();
		for (Respuesta resp : original) {
			if (!resp.isFija()) {
				nueva.add(ordenados.get(elemsPos));
				elemsPos++;
			} else
				nueva.add(resp);
		}
		return nueva;
	}
}
