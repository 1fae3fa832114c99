/*
 * Renders a ranking question as a sortable HTML list and serializes the resulting order. The
 * constructor first applies any stored value through setValue, which marks the listed answers as
 * contestada with a valor. It then chooses the order: answered fields are sorted by
 * RespuestaComparableValor. Otherwise the first build orders the answers through RespuestaOrden or
 * RespuestaComparable and caches the list on the Campos_Encuesta with ordenado set, so later
 * builds reuse it. getValue repeats the same choice, so the string it returns follows the list the
 * user saw.
 */
package es.zentevia.preguntas;

import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_OrdenacionHTML {
	private String html;
	private Campos_Encuesta campo;
	private String value;

	private static String tag = P_OrdenacionHTML.class.getName();

	/**
	 * valor must not be null, since its length is read. When the field is not visible nothing is
	 * built and html stays "".
	 */
	public P_OrdenacionHTML(String labelTxt, Campos_Encuesta ce, String valor) {
		campo = ce;
		html = "";
		if (campo.isVisible()) {
			if (valor.length() > 0) {
				setValue(valor);
			}
			Log.i("P_EditBox", "multiP:" + ce.multimediaP.size());

			// Appends a range hint to the label. Min "1" and max "5" give " (1-5)", only a min
			// gives " (Min 1)", and only a max gives " (Max 5)".
			if (ce.isMostrarMaxMin() && ce.getMaxtxt() != null
					&& ce.getMintxt() != null) {
				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0) {
					labelTxt += " (" + ce.getMintxt() + "-" + ce.getMaxtxt()
							+ ")";
				} else if (ce.getMintxt().length() > 0
						&& ce.getMaxtxt().length() == 0) {
					labelTxt += " (Min " + ce.getMintxt() + ")";
				} else if (ce.getMintxt().length() == 0
						&& ce.getMaxtxt().length() > 0) {
					labelTxt += " (Max " + ce.getMaxtxt() + ")";
				}
			}

			if (ce.isTrigger()) {
			}

			// The list carries the fixed id "sortable" and the question's getPubpr as name. Each
			// li below uses its answer's getPubrr as id, the same key that getValue and setValue
			// use.
			String respuesta = "<ul id=\"sortable\" name=\""
					+ ce.getPubpr()
					+ "\" class=\"col-xs-12 col-sm-12 col-md-12\" style=\"list-style-type: none; margin: 0; padding: 0; margin-bottom: 10px;\">";
			List<Respuesta> l;
			// Caching the ordered list and setting ordenado keeps the constructor and getValue on
			// the same order for as long as ordenado stays true.
			if (campo.isContestada()) {
				l = new ArrayList<>(campo.getRespuestas().values());
				Collections.sort(l, new RespuestaComparableValor());
			} else {
				if (!campo.isOrdenado()) {
					l = new ArrayList<>(campo.getRespuestas().values());
					RespuestaOrden ro;
					if (campo.getOrdenrespuestas() != null){
						ro = new RespuestaOrden();
						l = ro.reordenar(l, campo.getOrdenrespuestas());
					}else{
						Collections.sort(l, new RespuestaComparable());
					}
					campo.setRespsOrdenadas(l);
					campo.setOrdenado(true);
				} else {
					l = campo.getRespsOrdenadas();
				}
			}
			Iterator<Respuesta> itr = l.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.isVisible()) {
					if (resp.isContestada()) {
					}
					String multimediaR = "";
					// Multimedia de las respuestas
					Multimedia multi = ce.getMultimediaR().get(resp.getPubrr());
					if (multi != null) {
						Log.i(tag, "MultiR " + multi.toString());
						String mult = "";
						if ((multi.getFormato().equalsIgnoreCase("video"))) {
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
									multi.getUrlLocal());
							mult += mv.getHtml();
						} else if ((multi.getFormato().equalsIgnoreCase("image"))) {
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
									multi.getUrlLocal(), 40, 40);
							mult += mv.getHtml();
						} else if ((multi.getFormato().equalsIgnoreCase("audio"))) {
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
									multi.getUrlLocal(),
									Integer.toString(ce.getPubpr()),
									resp.getPubrr());
							mult += mv.getHtml();
						}
						if (mult != "") {
							multimediaR = "<td class=\"col-xs-2 col-sm-2 col-md-2\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"
									+ mult + "</div></td>";
						}
					}

					respuesta += "<li style=\"margin-top:15px;\" id=\""
							+ resp.getPubrr()
							+ "\" class=\"ui-state-default\">"
							+ multimediaR
							+ "<div id=\""
							+ resp.getPubrr()
							+ "\" name=\""
							+ resp.getPubpr()
							+ "\" class=\""
							+ ""
							+ "\" style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"
							+ resp.getLabel() + "</div>";
					respuesta += "</li>";
				}
			}
			respuesta += "</ul>";

			String multimedia = "";
			// Question-level images use the single-path constructor, so they are inlined as base64
			// data URIs and may be downscaled. Audio gets an empty answer id here.
			if (ce.multimediaP.size() > 0) {
				String mult = "";
				for (int i = 0; i < ce.multimediaP.size(); i++) {
					Multimedia multi = ce.multimediaP.get(i);
					if ((multi.getFormato().equalsIgnoreCase("video"))) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if ((multi.getFormato().equalsIgnoreCase("image"))) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if ((multi.getFormato().equalsIgnoreCase("audio"))) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(),
								Integer.toString(ce.getPubpr()), "");
						mult += mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}

			String required = "";
			// The class name passed to formarHTML marks the field as required (wellOb) or optional
			// (wellNoOb).
			if (campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt,
					"", respuesta, multimedia);
		}
	}

	/**
	 * Produces "pubrr|position;" pairs in list order, skipping answers that are not visible.
	 * Answered entries emit their stored valor, and contador counts only the unanswered ones. For
	 * visible unanswered B, A, C the result is "B|1;A|2;C|3;". A field that is not visible returns
	 * "".
	 */
	public String getValue() {
		String res = "";
		List<Respuesta> lista;
		if (campo.isVisible()) {
			if (campo.isContestada()) {
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				Collections.sort(lista, new RespuestaComparableValor());

			} else {
				if (!campo.isOrdenado()) {
					lista = new ArrayList<Respuesta>(campo.getRespuestas()
							.values());
					RespuestaOrden ro;
					if (campo.getOrdenrespuestas() != null){
						ro = new RespuestaOrden();
						lista = ro.reordenar(lista, campo.getOrdenrespuestas());
					}else{
						Collections.sort(lista, new RespuestaComparable());
					}
					campo.setRespsOrdenadas(lista);
					campo.setOrdenado(true);
				} else {
					lista = campo.getRespsOrdenadas();
				}
			}
			int contador=1;
			for (int indice = 0; indice < lista.size(); indice++) {
				Respuesta resp = lista.get(indice);
				if (resp.isVisible()) {
					if (resp.isContestada()) {
						res += resp.getPubrr() + "|" + resp.getValor() + ";";
					} else {
						res += resp.getPubrr() + "|" + contador + ";";
						contador++;
					}
				}
			}
			return res;
		} else {
			return res;
		}

	}

	/**
	 * Parses entries separated by ";" in the form "id|valor" or a bare "id". Ids not found in
	 * getRespuestas are ignored. For "7|2;9|1", answer 7 gets valor "2" and answer 9 gets "1", and
	 * both are marked contestada.
	 */
	public void setValue(String valor) {
		String[] array = valor.split("\\;");
		for (String val : array) {
			if (val.contains("|")) {
				String[] val1 = val.split("\\|");
				Respuesta resp = campo.getRespuestas().get(val1[0]);
				if (resp != null) {
					// valor is first set to the id. split drops a trailing empty part, so "7|"
					// yields one element and answer 7 keeps "7" as its valor.
					resp.setValor(val1[0]);
					resp.setContestada(true);
					if (val1.length > 1)
						resp.setValor(val1[1]);
				}
			} else {
				// A bare entry with no "|" also uses the id itself as the valor.
				Respuesta resp = campo.getRespuestas().get(val);
				if (resp != null) {
					resp.setValor(val);
					resp.setContestada(true);
				}
			}
		}
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
