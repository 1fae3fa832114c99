/*
 * Builds the HTML fragment for one photo question of a survey, once at construction, and exposes
 * it through getHtml. Each constructor reads the field's current answer and appends a min/max hint
 * to the label. It renders question-level media from multimediaP and answer-level media from
 * multimediaR, then builds the photo area and passes everything to the field's formarHTML with a
 * required or optional style class. The five-argument constructor splits the picker into separate
 * gallery and camera tiles. setValue writes through to the field's answer and marks it answered,
 * and getValue reads that answer back.
 */
package es.zentevia.preguntas;

import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

public class P_PhotographyHTML {
	/**
	 * Survey field being rendered; every method looks up its answer entry by the field's
	 * getPubrr(), so the field must be assigned before setValue runs, as both constructors do
	 * first.
	 */
	private Campos_Encuesta campo;
	/**
	 * Image source for the photo tile; holds the placeholder path when the answer is empty.
	 */
	private String value;
	/**
	 * Generated markup; stays empty for a hidden field because both constructors build only inside
	 * the visibility check.
	 */
	private String html = "";
	private static String tag = P_PhotographyHTML.class.getName();

	public P_PhotographyHTML(String labelTxt, Campos_Encuesta ce, String valor, String galeria) {
		super();
		this.campo = ce;
		if (campo.isVisible()) {

			// A non-empty incoming value is written into the answer first, and value is re-read
			// from the answer below, so an empty valor keeps whatever the answer already held.
			if (valor.length() > 0)
				this.setValue(valor);
			/**
			 * Si hay información del numero maximo y mínimo se
			 * muestra en el label
			 */
			Respuesta resp = campo.getRespuestas().get(
					campo.getPubrr());
			// The hint is added only when both texts are non-null: min "2" and max "5" give "
			// (2-5)", min alone gives " (Min 2)", max alone gives " (Max 5)", and two empty texts
			// add nothing.
			if (ce.getMaxtxt() != null && ce.getMintxt() != null) {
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

			String display = "display:block;";
			value = resp.getValor();
			// With no stored photo, the placeholder image is shown and the delete button starts
			// hidden; otherwise the answer value is used directly as the img src.
			if (value.length() == 0) {
				value = "img/img_landscape_add.png";
				display = "display:none;";
			}

			// Miramos si entre los multimediaP hay algun multimedia
			// Añadimos el multimedia entre label y pregunta
			String multimedia = "";
			// Question-level media are concatenated in list order into one block that formarHTML
			// receives separately from the answer markup. Formats other than video, image or audio
			// are skipped. Audio gets the question id and an empty answer id.
			if (ce.multimediaP.size() > 0) {
				String mult = "";

				for (int i = 0; i < ce.multimediaP.size(); i++) {
					Multimedia multi = ce.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(), Integer.toString(ce
										.getPubpr()), "");
						mult += mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">" + mult
						+ "</div>";
			}

			// Miramos si entre los multimediaR esta el de la respuesta
			// Añadimos el multimedia antes del icono de la camara
			String multimediaR = "";
			// Only the one answer-level media entry keyed by the field's getPubrr() is shown,
			// placed before the photo. Unlike the question media, images here get explicit size
			// arguments and audio receives the answer id.
			if (ce.multimediaR.size() > 0) {
				Multimedia multi = campo.getMultimediaR().get(
						campo.getPubrr());

				if (multi != null) {
					Log.i(tag, "MultiR " + multi.toString());
					String mult = "";
					if (multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal(), 40f, 40f);
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(),
								Integer.toString(ce.getPubpr()), resp.getPubrr());
						mult += mv.getHtml();
					}
					multimediaR = "<div class=\"span3\">" + mult + "</div>";
				}
			}

			// Click handler text for the photo tile; the answer id and two localized captions, for
			// choosing an image and for taking a photo, are embedded as script arguments.
			String loadFoto = "loadFoto(" + resp.getPubrr() + ", '"
					+ EnquestSurvey.applicationContext
							.getString(R.string.camera_select_image) + "', '"
					+ EnquestSurvey.applicationContext
							.getString(R.string.camera_take_photo) + "')";

			// The comparison ignores case, so "FALSE" also selects the handler without a gallery;
			// every other value keeps the gallery option.
			if (galeria.equalsIgnoreCase("false")) {
				loadFoto = "loadFotoSinGaleria(" + resp.getPubrr() + ", '"
						+ EnquestSurvey.applicationContext
								.getString(R.string.camera_select_image)
						+ "', '"
						+ EnquestSurvey.applicationContext
								.getString(R.string.camera_take_photo) + "')";
			}

			// The img id is the answer id and the delete tile's id is "b-" plus that same id, so
			// the page can address both; the delete tile's initial visibility comes from display
			// chosen above.
			String respuesta = multimediaR
					+ "<div id=\""
					+ ce.getPubpr()
					+ "\" class=\"span9\"><div class=\"fotoDiv\" onclick=\""
					+ loadFoto
					+ "\"><"
					+ "img class=\"imagen\" style=\"center;\" "
					+ "id=\""
					+ resp.getPubrr()
					+ "\" "
					+ "name=\""
					+ resp.getPubpr()
					+ "\" "
					+ "src=\""
					+ value
					+ "\"/></div>"
					+

					"<div id=\"b-" + resp.getPubrr()
					+ "\" class=\"borrarFotoDiv\" onclick=\"borrarFoto("
					+ resp.getPubrr() + ")\"" + " style=\"" + display + "\">"
					+

					"<img class=\"imagen\" style=\"center;\" " + "src="
					+ "\"img/delete.png" + "\"/></div>" +

					"</div>";
			String required;
			if (campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}

			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "",
					respuesta, multimedia);
		}

	}

	/**
	 * Follows the same flow as the first constructor, but the photo area is split into separate
	 * gallery and camera tiles.
	 */
	public P_PhotographyHTML(String labelTxt, Campos_Encuesta ce, String valor,
			String tipo, String galeria) {
		super();
		this.campo = ce;
		if (campo.isVisible()) {
			if (valor.length() > 0)
				this.setValue(valor);

			/**
			 * Si hay información del numero maximo y mínimo se
			 * muestra en el label
			 */
			Respuesta resp = campo.getRespuestas().get(
					campo.getPubrr());
			if (ce.getMaxtxt() != null && ce.getMintxt() != null) {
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

			String display = "display:block;";
			String validimage = "";
			value = resp.getValor();
			if (value.length() == 0) {
				value = "img/img_landscape_add.png";
				display = "display:none;";
				// The camera tile shows an add icon only while no photo exists; once a photo is
				// answered, its src is left empty.
				validimage = "img/camera-add-icon.png";
			}

			// Miramos si entre los multimediaP hay algun multimedia
			// Añadimos el multimedia entre label y pregunta
			String multimedia = "";
			if (ce.multimediaP.size() > 0) {
				String mult = "";

				for (int i = 0; i < ce.multimediaP.size(); i++) {
					Multimedia multi = ce.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(), Integer.toString(ce
										.getPubpr()), "");
						mult += mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">" + mult
						+ "</div>";
			}

			// Miramos si entre los multimediaR esta el de la respuesta
			// Añadimos el multimedia antes del icono de la camara
			String multimediaR = "";
			if (ce.multimediaR.size() > 0) {
				Multimedia multi = campo.getMultimediaR().get(
						campo.getPubrr());

				if (multi != null) {
					String mult = "";
					if (multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(
								multi.getUrlLocal());
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(
								multi.getUrlLocal(), 40f, 40f);
						mult += mv.getHtml();
					} else if (multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(
								multi.getUrlLocal(),
								Integer.toString(ce.getPubpr()), resp.getPubrr());
						mult += mv.getHtml();
					}
					multimediaR = "<div class=\"span3\">" + mult + "</div>";
				}
			}

			String gale = "";
			// Only "true", ignoring case, adds the gallery tile, which shows the current photo or
			// the placeholder and calls loadFotoCustom; any other value leaves only the camera
			// tile.
			if (galeria.equalsIgnoreCase("true")) {
				gale += "<div class=\"fotoDiv2\" onclick=\"loadFotoCustom("
						+ resp.getPubrr() + ");\">"
						+

						"<img class=\"imagen\" style=\"center;\" " + "id=\""
						+ resp.getPubrr() + "\" " + "name=\"" + resp.getPubpr()
						+ "\" " + "src=\"" + value +

						"\"/>" +

						"</div>";
			}
			// Both tiles reuse the answer id as their img id, and the delete tile again gets "b-"
			// plus that id.
			String respuesta = multimediaR
					+ "<div id=\""
					+ ce.getPubpr()
					+ "\" class=\"span9\"><div class=\"fotoDiv\">"
					+ gale
					+ "<div class=\"fotoDiv2\" onclick=\"takeFoto("
					+ resp.getPubrr()
					+ ");\">"
					+

					"<img class=\"imagen\" style=\"center;\" " + "id=\""
					+ resp.getPubrr() + "\" " + "name=\"" + resp.getPubpr() + "\" "
					+ "src=\"" + validimage +

					"\"/>" +

					"</div>" + "</div>"
					+ "<div id=\"b-" + resp.getPubrr()
					+ "\" class=\"borrarFotoDiv\" onclick=\"borrarFoto("
					+ resp.getPubrr() + ")\"" + " style=\"" + display + "\">"
					+

					"<img class=\"imagen\" style=\"center;\" " + "src="
					+ "\"img/delete.png" + "\"/>"
					+ "</div>" +

					"</div>";
			String required;
			if (campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}

			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "",
					respuesta, multimedia);
		}

	}

	/**
	 * Reads the live answer rather than the value field, and returns an empty string for a hidden
	 * field.
	 */
	public String getValue() {
		String valor;
		if (campo.isVisible()) {
			Respuesta resp = campo.getRespuestas().get(
					campo.getPubrr());
			valor = resp.getValor();
		} else {
			valor = "";
		}
		return valor;
	}

	/**
	 * Updates the local copy and, when an answer entry exists for the field, stores the value
	 * there and flags it as answered; if the entry is missing, only the local copy changes.
	 */
	public void setValue(String v) {
		value = v;
		Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
		if (resp != null) {
			resp.setValor(v);
			resp.setContestada(true);
		}
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
