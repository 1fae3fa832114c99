/*
 * Reorders survey fields while every field marked fixed keeps its slot. reordenar sorts the given
 * list in place by orden, takes out the non-fixed fields and arranges them by the order code. It
 * then writes them back into the non-fixed slots of a new list. ORDEN and any unknown code keep
 * the orden sequence, PAGORDEN sorts by page and then orden, and ALEATORIO shuffles.
 */
package es.zentevia.utilidades;

import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreguntaOrden {
	private static String tag=PreguntaOrden.class.getName();
	public List<Campos_Encuesta> reordenar(List<Campos_Encuesta> lista,
			String codigoOrden) {
		// recorrer la lista de campos y ver si hay alguno fijo.
		Collections.sort(lista, new PreguntaComparable());
		// recogerNoFijos always returns a list, which is empty when every field is fixed, so the
		// branch below always runs.
		List<Campos_Encuesta> listaElems = recogerNoFijos(lista);

		if (listaElems != null) {
			// A null codigoOrden throws a NullPointerException here.
			if (codigoOrden.equalsIgnoreCase("ORDEN")) {
				listaElems = ordenarListaPorOrden(listaElems);
			} else if (codigoOrden.equalsIgnoreCase("PAGORDEN")) {
				listaElems = ordenarListaPorPagOrden(listaElems);
			} else if (codigoOrden.equalsIgnoreCase("ALEATORIO")) {
				listaElems = ordenarListaAleatoriamente(listaElems);
			}
			lista = sustituirOrdenados(lista, listaElems);
		}

		return lista;
	}

	private List<Campos_Encuesta> recogerNoFijos(List<Campos_Encuesta> listaElems) {
		List<Campos_Encuesta> lista = new ArrayList<Campos_Encuesta>();
		for (Campos_Encuesta resp : listaElems) {
			if (!resp.isFija())
				lista.add(resp);
		}

		return lista;
	}

	private List<Campos_Encuesta> ordenarListaPorOrden(List<Campos_Encuesta> listaElems) {
		// no se ordena

		return listaElems;

	}

	private List<Campos_Encuesta> ordenarListaPorPagOrden(List<Campos_Encuesta> listaElems) {
		Collections.sort(listaElems, new PreguntaPagComparable());
		return listaElems;

	}

	private List<Campos_Encuesta> ordenarListaAleatoriamente(List<Campos_Encuesta> listaElems) {
		Log.i(tag, "PreguntaOrden.ordenarListaAleatoriamente");

		Collections.shuffle(listaElems);
		return listaElems;

	}

	/**
	 * Walks the original and fills each non-fixed slot with the next arranged item: with A fixed,
	 * B, C, D fixed, E and arranged E, B, C, the result is A, E, B, D, C.
	 */
	private List<Campos_Encuesta> sustituirOrdenados(List<Campos_Encuesta> original,
			List<Campos_Encuesta> ordenados) {
		int elemsPos = 0;
		List<Campos_Encuesta> nueva = new ArrayList<Campos_Encuesta>();
		for (Campos_Encuesta resp : original) {
			if (!resp.isFija()) {
				nueva.add(ordenados.get(elemsPos));
				elemsPos++;
			} else
				nueva.add(resp);
		}
		return nueva;
	}
}
