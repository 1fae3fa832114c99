/*
 * Builds the HTML fragment for a single text or number answer box of a Campos_Encuesta and keeps
 * that field's answer in step with it. Each constructor first stores a non-empty initial value
 * through setValue. It then reads the answer keyed by getPubrr back out, HTML-encodes it into the
 * input's value attribute, adds any min/max hint to the label, collects question and answer media
 * markup, and passes everything to the field's formarHTML. The two constructors differ in the grid
 * and input classes they emit and in the event handlers on the input. getValue and setValue work
 * on the same Respuesta object, so the shown value and the stored answer share state.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

/**
 * Cuadros de texto
 */
public class P_EditBoxHTML {

	/**
	 * Log tag, used only for the answer-media log line; the other log call uses a literal tag.
	 */
	private static String tag = P_EditBoxHTML.class.getName();
	/**
	 * Field whose answer map, keyed by getPubrr, this box reads and writes; each constructor sets
	 * it first so setValue can reach it.
	 */
	private Campos_Encuesta campo;
	/**
	 * Stays "" when the field is not visible, because only the visible branch assigns it.
	 */
	private String html = "";
	/**
	 * Holds the raw text from setValue until the constructor replaces it with the HTML-encoded
	 * stored answer.
	 */
	private String value;

	/**
	 * Constructor
	 * 
	 * @param labelTxt
	 *            Texto a mostrar en el Label
	 * @param ce
	 *            Campo de encuesta
	 * @param valor
	 *            Valor a mostrar en la edicion INIT
	 */
	public P_EditBoxHTML(String labelTxt, Campos_Encuesta ce, String valor) {
		// Must be set before setValue below, which looks up the answer through campo.
		this.campo = ce;
		// A hidden field builds nothing and leaves html as "".
		if (this.campo.isVisible()) {

			// An empty initial value keeps whatever answer is already stored; valor must not be
			// null, since length() is called on it.
			if (valor.length() > 0) {
				setValue(valor);
			}

			// Reading back from the answer map rather than using valor shows a previously stored
			// answer when valor is empty. Encoding writes an answer such as a"b as a&quot;b, so it
			// does not end the value attribute early.
			value = codificarAtributo(this.campo.getRespuestas()
					.get(this.campo.getPubrr()).getValor());
			Log.i("P_EditBox", "multiP:" + ce.multimediaP.size() + " patron "
					+ ce.getPatron());

			// The hint needs both bounds non-null. With min 1 and max 10 a label "Edad" becomes
			// "Edad (1-10)", with only min 18 it becomes "Edad (Min 18)", and with both empty it
			// is left as it is.
			if ((ce.isMostrarMaxMin()) && (ce.getMaxtxt() != null)
					&& (ce.getMintxt() != null)) {

				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0) {
					labelTxt = labelTxt + " (" + ce.getMintxt() + "-"
							+ ce.getMaxtxt() + ")";
				} else if (ce.getMintxt().length() > 0
						&& ce.getMaxtxt().length() == 0) {
					labelTxt = labelTxt + " (Min " + ce.getMintxt() + ")";
				} else if (ce.getMintxt().length() == 0
						&& ce.getMaxtxt().length() > 0) {
					labelTxt = labelTxt + " (Max " + ce.getMaxtxt() + ")";
				}
			}

			String tipo = null;
			// Type names are matched ignoring case: "text" gives an input of type text and
			// "numeric" gives type number.
			if (this.campo.getType().equalsIgnoreCase("text")) {
				tipo = "text";
			} else if (this.campo.getType().equalsIgnoreCase("numeric")) {
				tipo = "number";
			}

			// Question media: every item of multimediaP is rendered in list order and
			// concatenated, and formats other than video, image and audio add nothing. Audio gets
			// the question id as text and an empty answer id.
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
				multimedia = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}

			String multimediaR = "";
			// Answer media: only the single entry keyed by this field's getPubrr is used; images
			// are drawn at 40 by 40 and audio also gets the answer id.
			if (ce.multimediaR.size() > 0) {

				Multimedia multi = this.campo.getMultimediaR().get(
						this.campo.getPubrr());
				if (multi != null) {
					Log.i(tag, "MultiR " + multi.toString());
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
										.getPubpr()), ce.getPubrr());

						mult = mult + mv.getHtml();

					}

					// Multimedia Respuesta
					multimediaR = "<div class=\"span3\">" + mult + "</div>";

				}
			}
			String respuesta = "";
			// With no pattern the outer div carries the question id. A pattern containing a
			// backslash followed by a comma forces type text whatever the field type, and adds an
			// oncopy handler; an empty or other pattern uses the mapped type. In every case the
			// input's id is the answer key and its name is the question id, and the page's
			// getValue receives the id and value on key release and on blur.
			if (ce.getPatron() == null) {
				respuesta = "<div id=\""
						+ ce.getPubpr()
						+ "\" class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span9\">"
						+ multimediaR
						+ "<input type=\""
						+ tipo
						+ "\" id=\""
						+ ce.getPubrr()
						+ "\" name=\""
						+ ce.getPubpr()
						+ "\" value=\""
						+ value
						+ "\" "
						+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
			} else if (ce.getPatron().length() > 0) {

				if (ce.getPatron().contains("\\,")) {
					respuesta = "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span9\">"
							+ multimediaR
							+ "<input type=\"text\" id=\""
							+ ce.getPubrr()
							+ "\" name=\""
							+ ce.getPubpr()
							+ "\" value=\""
							+ value
							+ "\" "
							+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" "
							+ "oncopy=\"getValue(this.id, this.value);\"  "
							+ "onblur=\"getValue(this.id, this.value);\" "
							+ "class=\"inputs span12\"/></div></div>";
				} else {
					respuesta = "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span9\">"
							+ multimediaR
							+ "<input type=\""
							+ tipo
							+ "\" id=\""
							+ ce.getPubrr()
							+ "\" name=\""
							+ ce.getPubpr()
							+ "\" value=\""
							+ value
							+ "\" "
							+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\"  "
							+ "onblur=\"getValue(this.id, this.value);\" class=\"inputs span12\"/></div></div>";
				}
			} else {
				respuesta = "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><div class=\"span9\">"
						+ multimediaR
						+ "<input type=\""
						+ tipo
						+ "\" id=\""
						+ ce.getPubrr()
						+ "\" name=\""
						+ ce.getPubpr()
						+ "\" value=\""
						+ value
						+ "\" "
						+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\"  "
						+ "onblur=\"getValue(this.id, this.value);\" "
						+ "class=\"inputs span12\"/></div></div>";
			}

			// Class name passed to formarHTML: "wellOb" for required fields, "wellNoOb" otherwise.
			String obligatorio = "wellNoOb";
			if (this.campo.isRequired()) {
				obligatorio = "wellOb";
			}

			// The question media go to formarHTML separately from the answer markup, with an empty
			// fourth argument; its result becomes html.
			html = this.campo.formarHTML(ce.getTitulo(), obligatorio, labelTxt,
					"", respuesta, multimedia);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param labelTxt
	 *            Texto a mostrar en el Label
	 * @param ce
	 *            Campo de encuesta
	 * @param valor
	 *            Valor a mostrar en la edicion INIT
	 */
	public P_EditBoxHTML(String labelTxt, Campos_Encuesta ce, String valor,
			int calendar) {
		// Same order of steps as the first constructor: campo is set, then the initial value is
		// stored, then the answer is read back.
		this.campo = ce;
		if (this.campo.isVisible()) {
			if (valor.length() > 0) {
				setValue(valor);
			}
			value = codificarAtributo(this.campo.getRespuestas()
					.get(this.campo.getPubrr()).getValor());
			Log.i("P_EditBox", "multiP:" + ce.multimediaP.size());

			if ((ce.isMostrarMaxMin()) && (ce.getMaxtxt() != null)
					&& (ce.getMintxt() != null)) {

				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0) {
					labelTxt = labelTxt + " (" + ce.getMintxt() + "-"
							+ ce.getMaxtxt() + ")";
				} else if (ce.getMintxt().length() > 0
						&& ce.getMaxtxt().length() == 0) {
					labelTxt = labelTxt + " (Min " + ce.getMintxt() + ")";
				} else if (ce.getMintxt().length() == 0
						&& ce.getMaxtxt().length() > 0) {
					labelTxt = labelTxt + " (Max " + ce.getMaxtxt() + ")";
				}
			}

			String tipo = null;
			if (this.campo.getType().equalsIgnoreCase("text")) {
				tipo = "text";
			} else if (this.campo.getType().equalsIgnoreCase("numeric")) {
				tipo = "number";
			}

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
				multimedia = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}

			String multimediaR = "";
			if (ce.multimediaR.size() > 0) {

				Multimedia multi = this.campo.getMultimediaR().get(
						this.campo.getPubrr());
				if (multi != null) {
					Log.i(tag, "MultiR " + multi.toString());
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
										.getPubpr()), ce.getPubrr());

						mult = mult + mv.getHtml();

					}

					// Multimedia Respuesta
					multimediaR = "<div class=\"col-md-3\">" + mult + "</div>";

				}
			}
			String respuesta = "";
			// This variant uses row and col-xs/sm/md-12 containers with form-control input-lg
			// classes. Its inputs have only an onKeyUp handler, with no onblur or oncopy; the
			// pattern's effect on the input type is the same as in the first constructor.
			if (ce.getPatron() == null) {
				respuesta = "<div id=\""
						+ ce.getPubpr()
						+ "\" class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"
						+ multimediaR
						+ "<input type=\""
						+ tipo
						+ "\" id=\""
						+ ce.getPubrr()
						+ "\" name=\""
						+ ce.getPubpr()
						+ "\" value=\""
						+ value
						+ "\" "
						+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" "
						+ "class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/>"
						+ "</div></div>";
			} else if (ce.getPatron().length() > 0) {

				if (ce.getPatron().contains("\\,")) {
					respuesta = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"
							+ multimediaR
							+ "<input type=\"text\" id=\""
							+ ce.getPubrr()
							+ "\" name=\""
							+ ce.getPubpr()
							+ "\" value=\""
							+ value
							+ "\" "
							+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" "
							+ "class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";

				} else {

					respuesta = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"
							+ multimediaR
							+ "<input type=\""
							+ tipo
							+ "\" id=\""
							+ ce.getPubrr()
							+ "\" name=\""
							+ ce.getPubpr()
							+ "\" value=\""
							+ value
							+ "\" "
							+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" "
							+ "class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";

				}
			} else {
				respuesta = "<div class=\"row\" style=\"margin-top: 10px;\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"
						+ multimediaR
						+ "<input type=\""
						+ tipo
						+ "\" id=\""
						+ ce.getPubrr()
						+ "\" name=\""
						+ ce.getPubpr()
						+ "\" value=\""
						+ value
						+ "\" "
						+ "placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" "
						+ "class=\"inputs form-control input-lg col-xs-9 col-sm-9 col-md-9\"/></div></div>";
			}

			String obligatorio = "wellNoOb";
			if (this.campo.isRequired()) {
				obligatorio = "wellOb";
			}

			html = this.campo.formarHTML(ce.getTitulo(), obligatorio, labelTxt,
					"", respuesta, multimedia);
		}

	}

	// ================ GETTERS Y SETTERS ============================

	/**
	 * Devuelve el valor de la respuesta
	 * 
	 * @return valor Valor del EditBox
	 */
	public String getValue() {

		// Returns "" when the field is hidden or its answer is not marked contestada; otherwise
		// the stored, unencoded value.
		String valor = "";
		if (this.campo.isVisible()) {
			Respuesta resp = this.campo.getRespuestas().get(
					this.campo.getPubrr());
			if (resp.isContestada()) {
				valor = resp.getValor();
			}
		}
		return valor;
	}

	/**
	 * Establece el valor a un EditBox
	 * 
	 * @param valor
	 *            Valor a escribir en el EditBox
	 */
	public void setValue(String valor) {
		// Updates value even when no answer exists for the key. When one exists it is marked
		// contestada even for an empty string, and getValue then returns "".
		this.value = valor;
		Respuesta resp = this.campo.getRespuestas().get(this.campo.getPubrr());

		if (resp != null) {
			resp.setValor(valor);
			resp.setContestada(true);
		}
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Null passes through unchanged; any other string has its HTML special characters replaced by
	 * entities.
	 */
	private static String codificarAtributo(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

}
