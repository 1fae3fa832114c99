/*
 * Builds JavaScript fragments as strings for the survey's web pages. genScriptJS wraps any code in
 * a script element, and genTouchStart and genJQAutocomplete use it for fixed calls. genJSList
 * builds a JavaScript array literal whose items pass through escJS, and genPopUpList only
 * delegates to it.
 */
package es.zentevia.preguntas;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.List;

/*
 * esta clse lo que hace es
 * generar importantes JS para el correcto 
 * funcionamiento de la alplicaocion web
 * */
public class P_GeneradorHTML_JS {

	//variables
	private static final String tag = (P_GeneradorHTML_JS.class.getName());

	//metodos publicos
	/**
	 * genera el tag de java script
	 * @param jsCode
	 * @return
	 */
	public String genScriptJS(final String jsCode){
		return 	"<script>"  + jsCode + "</script>";
	}

	/**
	 * genTouchStart
	 * genera el javascript para el touchStart a true
	 * */
	public String genTouchStart(){
		return genScriptJS("document.addEventListener('touchstart', onTouchStart, false);");

	}
	/**
	 *genJSList
	 *genera una lista en javascript
	 */
	public String genJSList(final String pubpr , final String title, final List<String> elements){
		// The title becomes the first array item and the elements follow in list order, each
		// single-quoted after escaping. So title A with elements b and c gives new
		// Array('A','b','c'), and an empty list gives new Array('A'). The pubpr argument is not
		// read.
		String JSList = ("new Array('" + escJS(title) + "'");
		for (final String element: elements)
			JSList += (",'" + escJS(element) + "'"); 
		return JSList + ")";
	}

	private static String escJS(final String s){
		final StringBuilder sb = new StringBuilder();
		// String.valueOf turns a null input into the text null instead of throwing.
		for (final char c : String.valueOf(s).toCharArray()){
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * genJQAutocomplete
	 * genera el autocoplete de una caja de texto por valor en f(x)
	 * */
	public String genJQAutocomplete(final String id){
		// Runs on document ready through jQuery and calls combobox() on the element whose id is
		// given.
		final String script  = genScriptJS(
				"$(function() {$( \"#" + id + "\" ).combobox();});");
		return script;
	}
	
	/**
	 * genPopUpList
	 * genera la lista en javascript para un PopUp
	 * */
	public String genPopUpList(final String spubpr, final String title, final List<String> elements){

		final  String PopUpList = this.genJSList 	( spubpr						,
				title						,
				elements );

		return PopUpList;
	}
	public String genIndicePreguntas(final List<Campos_Encuesta> preguntas){
		
		
		
		return "";
	}
	
	public String genFooter(final int hayGPS, final String gpsActivo){
		
		return "";
	}
	
}
