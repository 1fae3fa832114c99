/*
 * Builds the HTML for a question with several text or number boxes, one per visible answer of a
 * Campos_Encuesta, and converts between those answers and a "key|value;" string. The constructor
 * first parses a non-empty initial string into the answers through setValue. It then fixes a
 * display order once and caches it on the field. Next it emits a labelled input per visible
 * answer, each with its own media and min/max hint, before passing the pieces to formarHTML.
 * getValue reads the same Respuesta objects back, keeping only answered, non-empty ones.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_EditBoxMLTextHTML {

	private String value;
	/**
	 * Field whose answers map, keyed by answer id, holds every box's value; the constructor,
	 * getValue and setValue all share it.
	 */
	private Campos_Encuesta campo;
	/**
	 * Stays "" when the field is hidden.
	 */
	private String html = "";
	private static String tag = P_EditBoxMLTextHTML.class.getName();

	/**
	 * Constructor
	 * 
	 * @param labelTxt
	 *            Texto a mostrar en el Label
	 * @param ce
	 *            Campo de encuesta
	 * @param valor
	 *            , Valor que contendrá el EditBox INIT
	 */
	public P_EditBoxMLTextHTML(String labelTxt, Campos_Encuesta ce, String valor) {
		this.campo = ce;
		if (this.campo.isVisible()) {
			// Parsing runs before the inputs are built so their value attributes show the parsed
			// answers; valor must not be null.
			if (valor.length() > 0) {
				setValue(valor);
			}

			String tipo = null;
			// Matched ignoring case: "mltext" gives type text and "mlnum" gives type number.
			if (this.campo.getType().equalsIgnoreCase("mltext")) {
				tipo = "text";
			} else if (this.campo.getType().equalsIgnoreCase("mlnum")) {
				tipo = "number";
			}

			String respuesta = "";
			List<Respuesta> respuestas = null;
			// The order is computed only on the first build of this field. The answers are copied
			// into a new list, arranged by getOrdenrespuestas when present and otherwise sorted
			// with RespuestaComparable, then stored on the field with its flag set so later builds
			// reuse the same order. The cached list includes hidden answers, which are skipped
			// below.
			if (!campo.isOrdenado()) {
				respuestas = new ArrayList<Respuesta>(this.campo
						.getRespuestas().values());
				if (campo.getOrdenrespuestas() != null) {
					RespuestaOrden ro = new RespuestaOrden();
					respuestas = ro.reordenar(respuestas,
							campo.getOrdenrespuestas());
				} else {
					Collections.sort(respuestas, new RespuestaComparable());
				}

				campo.setRespsOrdenadas(respuestas);
				campo.setOrdenado(true);
			} else {
				respuestas = this.campo.getRespsOrdenadas();
			}
			Iterator<Respuesta> itr1 = null;
			itr1 = respuestas.iterator();

			while (itr1.hasNext()) {

				Respuesta resp = itr1.next();

				// A hidden answer adds no markup.
				if (resp.isVisible()) {
					String multimediaR = "";

					// Each answer's media is looked up by its own key; images are 40 by 40 and
					// audio receives both the question id and that answer's id.
					Multimedia multi = ce.getMultimediaR().get(resp.getPubrr());
					if (multi != null) {
						String mult = "";
						if (multi.getFormato().equalsIgnoreCase("video")) {

							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
									multi.getUrlLocal());
							mult = mult + mv.getHtml();

						} else if (multi.getFormato().equalsIgnoreCase("image")) {

							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
									multi.getUrlLocal(), 40.0F, 40.0F);
							mult = mult + mv.getHtml();

						} else if (multi.getFormato().equalsIgnoreCase("audio")) {

							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
									multi.getUrlLocal(), Integer.toString(ce
											.getPubpr()), resp.getPubrr());

							mult = mult + mv.getHtml();

						}

						// Multimedia Respuesta
						multimediaR = "<div class=\"span3\">" + mult + "</div>";

					}

					String labelR = resp.getLabel();

					// Each answer's own bounds extend its label; for example, min 1 and max 10
					// turn "Hijos" into "Hijos (1-10)". Both bounds must be non-null.
					if (this.campo.isMostrarMaxMin()) {
						if (resp.getMaxTxt() != null
								&& resp.getMinTxt() != null) {
							if (resp.getMaxTxt().length() > 0
									&& resp.getMinTxt().length() > 0) {
								labelR = labelR + " (" + resp.getMinTxt() + "-"
										+ resp.getMaxTxt() + ")";
							} else if (resp.getMinTxt().length() > 0
									&& resp.getMaxTxt().length() == 0) {
								labelR = labelR + " (Min " + resp.getMinTxt()
										+ ")";
							} else if (resp.getMinTxt().length() == 0
									&& resp.getMaxTxt().length() > 0) {
								labelR = labelR + " (Max " + resp.getMaxTxt()
										+ ")";
							}
						}
					}
					// Markup is appended, so answers appear in the cached order. A pattern
					// containing a backslash followed by a comma forces type text; otherwise the
					// mapped type is used. Each input takes the answer's id and name and its own
					// encoded stored value, and on blur calls setOnBlur with the question id.
					if (resp.getPatron() == null) {
						respuesta = respuesta
								+ "<div id=\""
								+ ce.getPubpr()
								+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
								+ "<div class=\"span9\">" + multimediaR
								+ "<label class=\"radio\">" + labelR
								+ "</label>"
								+ "<input type=\"" + tipo + "\" id=\""
								+ resp.getPubrr() + "\" name=\""
								+ resp.getPubpr() + "\" value=\""
								+ codificarAtributo(resp.getValor()) + "\" "
								+ "placeholder=\"" + "\" "
								+ "onKeyUp=\"getValue(this.id, this.value);\" "
								+ "class=\"inputs span12\" " + "onBlur=\"setOnBlur("
								+ ce.getPubpr() + ")\"/>" + "</div></div>";
					} else if (resp.getPatron().length() > 0) {
						if (resp.getPatron().contains("\\,")) {
							respuesta = respuesta
									+ "<div id=\""
									+ ce.getPubpr()
									+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
									+ "<div class=\"span9\">"
									+ multimediaR
									+ "<label class=\"radio\">"
									+ labelR
									+ "</label>"
									+ "<input type=\"text\" id=\""
									+ resp.getPubrr()
									+ "\" name=\""
									+ resp.getPubpr()
									+ "\" value=\""
									+ codificarAtributo(resp.getValor())
									+ "\" "
									+ "placeholder=\""
									+ "\" "
									+ "onKeyUp=\"getValue(this.id, this.value);\" "
									+ "class=\"inputs span12\" "
									+ "onBlur=\"setOnBlur("
									+ ce.getPubpr() + ")\"/>" + "</div></div>";

						} else {
							respuesta = respuesta
									+ "<div id=\""
									+ ce.getPubpr()
									+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
									+ "<div class=\"span9\">"
									+ multimediaR
									+ "<label class=\"radio\">"
									+ labelR
									+ "</label>"
									+ "<input type=\""
									+ tipo
									+ "\" id=\""
									+ resp.getPubrr()
									+ "\" name=\""
									+ resp.getPubpr()
									+ "\" value=\""
									+ codificarAtributo(resp.getValor())
									+ "\" "
									+ "placeholder=\""
									+ "\" "
									+ "onKeyUp=\"getValue(this.id, this.value);\" "
									+ "class=\"inputs span12\" "
									+ "onBlur=\"setOnBlur("
									+ ce.getPubpr() + ")\"/>"
									+ "</div></div>";
						}

					} else {
						respuesta = respuesta
								+ "<div id=\""
								+ ce.getPubpr()
								+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
								+ "<div class=\"span9\">"
								+ multimediaR
								+ "<label class=\"radio\">"
								+ labelR
								+ "</label>"
								+ "<input type=\""
								+ tipo
								+ "\" id=\""
								+ resp.getPubrr()
								+ "\" name=\""
								+ resp.getPubpr()
								+ "\" value=\""
								+ codificarAtributo(resp.getValor())
								+ "\" "
								+ "placeholder=\""
								+ "\" "
								+ "onKeyUp=\"getValue(this.id, this.value);\" "
								+ "class=\"inputs span12\" "
								+ "onBlur=\"setOnBlur("
								+ ce.getPubpr() + ")\"" + "/>"
								+ "</div></div>";
					}
				}
			}
			// Question media are built after the answers but handed to formarHTML as a separate
			// argument.
			String multimedia = "";
			if (ce.multimediaP.size() > 0) {
				String mult = "";
				for (int i = 0; i < ce.multimediaP.size(); i++) {
					Multimedia multi = ce.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")) {

						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult = mult + mv.getHtml();

					} else if (multi.getFormato().equalsIgnoreCase("image")) {

						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal());
						mult = mult + mv.getHtml();

					} else if (multi.getFormato().equalsIgnoreCase("audio")) {

						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(), Integer.toString(ce
										.getPubpr()), "");

						mult = mult + mv.getHtml();

					}

				}

				// Multimedia Pregunta
				multimedia = "<div class=\"span12 fotoMult\">" + mult
						+ "</div>";
			}

			// "wellOb" for required fields, "wellNoOb" otherwise.
			String obligatorio = "wellNoOb";
			if (this.campo.isRequired()) {
				obligatorio = "wellOb";
			}

			html = this.campo.formarHTML(ce.getTitulo(), obligatorio, labelTxt,
					"", respuesta, multimedia);
		}
	}

	// ================ GETTERS Y SETTERS ================================

	/**
	 * Devuelve el valor de todas las respuestas dadas en la pregunta
	 * 
	 * @return valores Todas las respuestas concatenadas y separadas con ";"
	 */
	public String getValue() {

		// Walks the answers map in its own iteration order, not the display order, and appends
		// "key|value;" for each answered, non-empty answer. Answers 3 = "abc" and 5 = "7" give
		// "3|abc;5|7;" in map order; nothing answered, or a hidden field, gives "".
		String res = "";
		if (this.campo.isVisible()) {
			Iterator<Respuesta> itr1 = null;
			Collection<Respuesta> valores = this.campo.getRespuestas().values();
			itr1 = valores.iterator();

			while (itr1.hasNext()) {
				Respuesta resp = itr1.next();

				if (resp.isContestada()) {

					if (resp.getValor().length() > 0) {
						res = res + resp.getPubrr() + "|" + resp.getValor()
								+ ";";
					}
				}
			}
		}
		return res;

	}

	/**
	 * Establece el valor a un EditBox
	 * 
	 * @param valor
	 *            Valor a escribir en el EditBox
	 */
	public void setValue(String valor) {
		// Splits on a ";" that ends the value or comes before the next key, so a ";" typed in
		// the text stays in it. An empty trailing piece from a final ";" is dropped.
		String[] array = valor.split(";(?=\\d+[|;]|$)");

		// Each piece is either "key|value" or a bare key.
		for (String val : array) {
			if (val.contains("|")) {
				// "3|abc" stores "abc" under key "3", and "3|a|b" stores "a|b". A piece like "3|"
				// stores "".
				String[] val1 = val.split("\\|", 2);
				// A key with no answer in the map is ignored.
				Respuesta resp = this.campo.getRespuestas().get(val1[0]);

				if (resp != null) {
					resp.setValor(val1[1]);
					resp.setContestada(true);
				}
			} else {
				// A piece without "|" is used both as key and as value: "5" stores "5" under key
				// "5".
				Respuesta resp = this.campo.getRespuestas().get(val);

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

	/**
	 * Null passes through; other strings have HTML special characters turned into entities before
	 * going into a value attribute.
	 */
	private static String codificarAtributo(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

}
