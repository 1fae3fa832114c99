/*
 * Builds the HTML for an information question from a Campos_Encuesta. Only a visible field gets
 * markup: each attached multimedia item becomes a video, image or audio snippet, and the snippets
 * are joined in list order inside one div. That div goes with the title and label to formarHTML,
 * while a hidden field leaves html empty. getValue and setValue read and write the field's label.
 */
package es.zentevia.preguntas;

import android.content.Context;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.multimedia.Multimedia;

/**
* Clase HTML de INFO.
* Esta clase se construye usando los atributos de la clase 
* Multimedia.
* 
*/
public class P_InfoHTML {
	//variables
	private static String tag = P_InfoHTML.class.getName();
	private String html;
	private Campos_Encuesta campo;

	//  constructor

	public P_InfoHTML(Context context, final String labelTxt,  Campos_Encuesta ce){
		this.html = "";
		this.campo = ce;
		if (this.campo.isVisible()) {
			String respuesta = "";
			String multimedia = "";

			if (ce.multimediaP.size() > 0) {
				String mult = "";
				for (int i=0;i<ce.multimediaP.size();i++){
					Multimedia multi = ce.multimediaP.get(i);

					//Tendra que sacar imagen, video o audio 
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML( context,multi.getUrlLocal());
						mult += mv.getHtml();

					} else if (multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult += mv.getHtml();

					} else if (multi.getFormato().equalsIgnoreCase("audio")){
						// The audio snippet gets the field's pubpr as text and an empty third
						// argument.
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
						mult += mv.getHtml();

					}
				}
				// The div id is the field's pubpr, so pubpr 12 gives a div with id 12 and classes
				// span12 fotoMult.
				multimedia = "<div id=\""+ce.getPubpr()+"\" class=\"span12 fotoMult\">"+mult+"</div>";

			}
			this.html = campo.formarHTML(ce.getTitulo(), "", labelTxt, "", respuesta, multimedia, "");
		}
	}

	public String getValue() {
		// A hidden field reports an empty value even when it has a label.
		return this.campo.isVisible() ? this.campo.getLabel() : "";
	}

	public void setValue(final String v) {
		this.campo.setLabel(v);
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
