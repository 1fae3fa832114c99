/*
 * Builds a GPS question's HTML once, in the constructor: a 60 by 60 gps icon in a span2 div is
 * passed with the field title and label to the field's formarHTML, with an empty answer, and
 * getHtml returns the result.
 */
package es.zentevia.preguntas;

import es.zentevia.estructura.Campos_Encuesta;

/**
* Clase HTML de GPS
* 
*/
public class P_GpsHTML {
	//variables
	private static String tag = P_InfoHTML.class.getName();
	private String html;
	private Campos_Encuesta campo;

	//  constructor
	
	public P_GpsHTML(final String labelTxt,  Campos_Encuesta ce){
		this.html = "";
		this.campo = ce;
		String respuesta = "";
		P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML("img/gps.png", 60.0f, 60.0f);
		String multimedia = "<div class=\"span2\">"+mv.getHtml()+"</div>";
		
		this.html = campo.formarHTML(ce.getTitulo(), "", labelTxt, "", respuesta, multimedia, "");
	}
	


	public String getHtml() {
		return html;
	}
	
}
