/*
 * Builds, once in the constructor, a div holding a 32 by 32 music icon whose click calls
 * showDialogAudio with path, pubpr and pubrr as quoted JavaScript strings; setHtml can replace
 * that markup.
 */
package es.zentevia.preguntas;

/**
* Clase HTML de Multimedia 
* 
*/
public class P_MultimediaAudioHTML {
	//variables
	private String html;
	//  constructor
	
	public P_MultimediaAudioHTML(final String path, final String pubpr, final String pubrr){
		
		this.html 	= "<div>" + 
						"<img src='img/music.png' " +
						"onclick=\"showDialogAudio('"+ path+"', '"+ pubpr +"', '"+ pubrr +"');\" "+
						"height=\"32\" width=\"32\"/></div>";
		}


	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
	
}
