/*
 * Builds the markup for a survey question that is answered by choosing one option from a select
 * list, in three layout variants chosen by constructor overload. When the field is visible, each
 * constructor applies any previous value and appends the min/max hint to the label. It then fixes
 * and caches the answer order on the Campos_Encuesta, marks a default selection, and emits the
 * options, a text box for each answer flagged by isOtros, and any media, before passing the pieces
 * to campo.formarHTML. The constructors, getValue and setValue all read and write the contestada
 * flags on the field's shared Respuesta objects, so building the HTML also changes the field's
 * answer state.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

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

/**
 * Holds the generated markup and popup script; both are assigned only inside a constructor's
 * visibility check.
 */
public class P_AutocompleteHTML {
	private static String tag = P_AutocompleteHTML.class.getName();
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	/**
	 * Starts empty, so getHtml returns "" rather than null for a hidden field.
	 */
	private String html = "";
	private String value;
	private Campos_Encuesta campo;
	/**
	 * Stays null when the field is hidden, because only the visible branch assigns it.
	 */
	private String script;
	
	/**
	 * Layout using row-fluid/span classes, with genJQAutocomplete output placed before the select;
	 * the select is rendered disabled and opens the popup list from ontouchstart through showlist.
	 * valor must be non-null, since its length is read.
	 */
	public P_AutocompleteHTML(String labelTxt, Campos_Encuesta ce, String valor){
		campo = ce;
		if (campo.isVisible()){
			// An empty valor keeps whatever selection the answers already carry; a non-empty value
			// that matches no answer key also changes nothing, because setValue ignores unknown
			// keys.
			if (valor.length() > 0){
				setValue(valor);
			}
			// Both bounds must be non-null for any hint; for example min "1" and max "5" add "
			// (1-5)", min "1" and max "" add " (Min 1)", and two empty strings add nothing.
			if (ce.getMaxtxt() != null && ce.getMintxt() != null){
				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0){
					labelTxt += " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";
				}else if (ce.getMintxt().length() > 0 && ce.getMaxtxt().length() == 0){
					labelTxt += " (Min "+ce.getMintxt()+")";
				}else if (ce.getMintxt().length() == 0 && ce.getMaxtxt().length() > 0){
					labelTxt += " (Max "+ce.getMaxtxt()+")";
				}
			}
			String options = "";
			List<Respuesta> l0;
			// The ordered list is computed once and cached on campo together with the ordenado
			// flag, so later renders reuse the same order. An explicit ordenrespuestas takes
			// precedence over sorting with RespuestaComparable.
			if (!campo.isOrdenado()){
				l0 = new ArrayList<Respuesta> (campo.getRespuestas().values());
				if (campo.getOrdenrespuestas() != null){
					RespuestaOrden ro = new RespuestaOrden();
					l0 = ro.reordenar(l0, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l0, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(l0);
				campo.setOrdenado(true);
			}else{
				l0 = campo.getRespsOrdenadas();
			}
			// First pass: records whether any visible answer is already chosen, and clears the
			// choice on hidden answers so they can neither be returned by getValue nor block the
			// default below.
			Iterator<Respuesta> itr0 = l0.iterator();
			boolean hayContestada = false;
			while(itr0.hasNext()){
				Respuesta resp = itr0.next();
				if (resp.isVisible()){
					if (resp.isContestada()){
						hayContestada = true;
					}
				}else{
					resp.setContestada(false);
				}
			}
			// getRespsOrdenadas is the same list as l0 here, either just stored on campo or just
			// read from it.
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			// j only ever rises once, so at most one answer receives the default selection. For
			// example, with visible answers A, B and C and none chosen, A is selected and its
			// valor becomes its pubrr. If B was already chosen, hayContestada is true and only B
			// is marked selected.
			int j = 0;
			while (itr.hasNext()){
				Respuesta resp = itr.next();
				Log.i(tag,resp.getLabel()+" "+resp.getOrden());
				if (resp.isVisible()){
					if (resp.isContestada()){
						options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}else{
						// With nothing answered yet, the first visible answer becomes the selected one
						if (j == 0 && hayContestada == false){
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());
							options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j = j + 1;
						}else{
							options += "<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
						}
					}
					// Collects the visible labels in display order; this list feeds genPopUpList
					// both inside the ontouchstart attribute and for script.
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			// The wrapper div's id is the bare pubpr, while the select's id is "n0" followed by
			// pubpr, so scripts that address the select must use the prefixed id.
			String respuesta = "<div id=\""+ce.getPubpr()+"\" class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += genHTML_JS.genTouchStart()+genHTML_JS.genJQAutocomplete("n0"+ce.getPubpr())+
					"<div class=\"span8\"><select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+ce.getPubpr()+"',"+
					genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()),"", listaDesplegable)+")\" disabled>"+options+"</select></div>";
			// Third pass: each visible answer flagged by isOtros gets a free-text input with id
			// "t-" plus its pubrr. The input is displayed only while that answer is selected, and
			// its text is encoded through escaparHtml.
			Iterator<Respuesta> itr1 = campo.getRespsOrdenadas().iterator();
			while (itr1.hasNext()){
				Respuesta resp = itr1.next();
				if (resp.isVisible()){
					String style = "display:none";
					if (resp.isContestada()){
						style = "display:block";
					}
					if (resp.isOtros()){
						respuesta += "<div class=\"row-fluid\" style=\"margin-top: 10px;"+style+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+
							resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+escaparHtml(resp.getTextoOtros())+"\" placeholder=\""+"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style+"\"/></div></div>";
					}
				}
			}
			// Media items are rendered in list order; any format other than video, image or audio
			// (compared ignoring case) is skipped, and the fotoMult wrapper appears only when the
			// list is non-empty.
			String multimedia = "";
	    	if (ce.multimediaP.size() > 0){
	    		String mult = "";
	    		P_MultimediaVideoHTML mv;
	    		P_MultimediaImagenHTML mi;
	    		P_MultimediaAudioHTML ma;
	    		for (int i = 0; i < ce.multimediaP.size(); i++){
	    			Multimedia multi = ce.multimediaP.get(i);
	    			if (multi.getFormato().equalsIgnoreCase("video")){
	    				mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("image")){
	    				mi = new P_MultimediaImagenHTML(multi.getUrlLocal());
	    				mult += mi.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("audio")){
	    				ma = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()),"");
						mult += ma.getHtml();
	    			}
	    		}
	    		multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
	    	}
			// Chooses the container class passed to formarHTML, which separates mandatory from
			// optional questions.
			String required;
			if (campo.isRequired()){
				required = "wellOb";
			}else{
				required = "wellNoOb";
			}
			// Repeats the genPopUpList call used in the select's ontouchstart attribute, so
			// callers can obtain the list script on its own.
			this.script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()),"", listaDesplegable);
			this.html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", respuesta, multimedia);
		}
	}
	
	/**
	 * Same flow as the first constructor, but it emits col-xs/col-sm/col-md grid classes and
	 * form-control inputs, and it does not insert genJQAutocomplete output before the select.
	 */
	public P_AutocompleteHTML(String labelTxt, Campos_Encuesta ce, String valor, int calendar){
		campo = ce;
		if (campo.isVisible()){
			if (valor.length() > 0){
				setValue(valor);
			}
			if (ce.getMaxtxt() != null && ce.getMintxt() != null){
				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0){
					labelTxt += " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";
				}else if (ce.getMintxt().length() > 0 && ce.getMaxtxt().length() == 0){
					labelTxt += " (Min "+ce.getMintxt()+")";
				}else if (ce.getMintxt().length() == 0 && ce.getMaxtxt().length() > 0){
					labelTxt += " (Max "+ce.getMaxtxt()+")";
				}
			}
			String options = "";
			List<Respuesta> l0;
			if (!campo.isOrdenado()){
				l0 = new ArrayList<Respuesta> (campo.getRespuestas().values());
				if (campo.getOrdenrespuestas() != null){
					RespuestaOrden ro = new RespuestaOrden();
					l0 = ro.reordenar(l0, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l0, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(l0);
				campo.setOrdenado(true);
			}else{
				l0 = campo.getRespsOrdenadas();
			}
			Iterator<Respuesta> itr0 = l0.iterator();
			boolean hayContestada = false;
			while(itr0.hasNext()){
				Respuesta resp = itr0.next();
				if (resp.isVisible()){
					if (resp.isContestada()){
						hayContestada = true;
					}
				}else{
					resp.setContestada(false);
				}
			}
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			int j = 0;
			while (itr.hasNext()){
				Respuesta resp = itr.next();
				Log.i(tag,resp.getLabel()+" "+resp.getOrden());
				if (resp.isVisible()){
					if (resp.isContestada()){
						options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}else{
						// With nothing answered yet, the first visible answer becomes the selected one
						if (j == 0 && hayContestada == false){
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());
							options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j = j + 1;
						}else{
							options += "<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
						}
					}
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			String respuesta = "<div id=\""+ce.getPubpr()+"\" class=\"row respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += genHTML_JS.genTouchStart()+
					"<div class=\"col-xs-12 col-sm-12 col-md-12\"><select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"respuestas form-control input-lg col-xs-12 col-sm-12 col-md-12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+
					ce.getPubpr()+"',"+genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()),"", listaDesplegable)+")\" disabled>"+options+"</select></div>";
			Iterator<Respuesta> itr1 = campo.getRespsOrdenadas().iterator();
			while (itr1.hasNext()){
				Respuesta resp = itr1.next();
				if (resp.isVisible()){
					String style = "display:none";
					if (resp.isContestada()){
						style = "display:block";
					}
					if (resp.isOtros()){
						respuesta += "<div class=\"row\" style=\"margin-top: 10px;"+style+"\"><div class=\"col-xs-9 col-sm-9 col-md-9\"><input type=\"text\" id=\"t-"+
							resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+escaparHtml(resp.getTextoOtros())+"\" placeholder=\""+"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+
							style+"\"/></div></div>";
					}
				}
			}
			String multimedia = "";
	    	if (ce.multimediaP.size() > 0){
	    		String mult = "";
	    		P_MultimediaVideoHTML mv;
	    		P_MultimediaImagenHTML mi;
	    		P_MultimediaAudioHTML ma;
	    		for (int i = 0; i < ce.multimediaP.size(); i++){
	    			Multimedia multi = ce.multimediaP.get(i);
	    			if (multi.getFormato().equalsIgnoreCase("video")){
	    				mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("image")){
	    				mi = new P_MultimediaImagenHTML(multi.getUrlLocal());
	    				mult += mi.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("audio")){
	    				ma = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()),"");
						mult += ma.getHtml();
	    			}
	    		}
	    		multimedia = "<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">"+mult+"</div>";
	    	}
			String required;
			if (campo.isRequired()){
				required = "wellOb";
			}else{
				required = "wellNoOb";
			}
			this.script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()),"", listaDesplegable);
			this.html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", respuesta, multimedia);
		}
	}
	
	/**
	 * Variant whose select is enabled and has no touch popup. A hidden image's onload calls
	 * loadAutocomplete with the select id, and the genJQAutocomplete output is appended after the
	 * select. Its wrapper div carries no id and is closed right after the image.
	 */
	public P_AutocompleteHTML(String labelTxt, Campos_Encuesta ce, String valor, String tipo){
		campo = ce;
		if (campo.isVisible()){
			if (valor.length() > 0){
				setValue(valor);
			}
			if (ce.getMaxtxt() != null && ce.getMintxt() != null){
				if (ce.getMaxtxt().length() > 0 && ce.getMintxt().length() > 0){
					labelTxt += " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";
				}else if (ce.getMintxt().length() > 0 && ce.getMaxtxt().length() == 0){
					labelTxt += " (Min "+ce.getMintxt()+")";
				}else if (ce.getMintxt().length() == 0 && ce.getMaxtxt().length() > 0){
					labelTxt += " (Max "+ce.getMaxtxt()+")";
				}
			}
			String options = "";
			List<Respuesta> l0;
			if (!campo.isOrdenado()){
				l0 = new ArrayList<Respuesta> (campo.getRespuestas().values());
				if (campo.getOrdenrespuestas() != null){
					RespuestaOrden ro = new RespuestaOrden();
					l0 = ro.reordenar(l0, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l0, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(l0);
				campo.setOrdenado(true);
			}else{
				l0 = campo.getRespsOrdenadas();
			}
			Iterator<Respuesta> itr0 = l0.iterator();
			boolean hayContestada = false;
			while(itr0.hasNext()){
				Respuesta resp = itr0.next();
				if (resp.isVisible()){
					if (resp.isContestada()){
						hayContestada = true;
					}
				}else{
					resp.setContestada(false);
				}
			}
			// Same default-selection pass as the other constructors, without logging each answer.
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			int j = 0;
			while (itr.hasNext()){
				Respuesta resp = itr.next();
				if (resp.isVisible()){
					if (resp.isContestada()){
						options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}else{
						// With nothing answered yet, the first visible answer becomes the selected one
						if (j == 0 && hayContestada == false){
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());
							options += "<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j = j + 1;
						}else{
							options += "<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
						}
					}
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			String respuesta = "<div class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += "<img  onload=\"loadAutocomplete('n0"+ce.getPubpr()+"');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\" style=\"display:none;\"/></div><div class=\"span8\"><div class=\"ui-widget\">"+
					"<select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" >"+options+"</select></div></div>"+genHTML_JS.genJQAutocomplete("n0"+ce.getPubpr());
			Iterator<Respuesta> itr1 = campo.getRespsOrdenadas().iterator();
			while (itr1.hasNext()){
				Respuesta resp = itr1.next();
				if (resp.isVisible()){
					String style = "display:none";
					if (resp.isContestada()){
						style = "display:block";
					}
					if (resp.isOtros()){
						respuesta += "<div class=\"row-fluid\" style=\"margin-top: 10px;"+style+"\"><div class=\"span9\"><input type=\"text\" id=\"t-"+
							resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+escaparHtml(resp.getTextoOtros())+"\" placeholder=\""+"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style+"\"/></div></div>";
					}
				}
			}
			String multimedia = "";
	    	if (ce.multimediaP.size() > 0){
	    		String mult = "";
	    		P_MultimediaVideoHTML mv;
	    		P_MultimediaImagenHTML mi;
	    		P_MultimediaAudioHTML ma;
	    		for (int i = 0; i < ce.multimediaP.size(); i++){
	    			Multimedia multi = ce.multimediaP.get(i);
	    			if (multi.getFormato().equalsIgnoreCase("video")){
	    				mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("image")){
	    				mi = new P_MultimediaImagenHTML(multi.getUrlLocal());
	    				mult += mi.getHtml();
	    			}else if (multi.getFormato().equalsIgnoreCase("audio")){
	    				ma = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()),"");
						mult += ma.getHtml();
	    			}
	    		}
	    		multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
	    	}
			String required;
			if (campo.isRequired()){
				required = "wellOb";
			}else{
				required = "wellNoOb";
			}
			this.script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()),"", listaDesplegable);
			this.html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", respuesta, multimedia);
		}
	}
	
	/**
	 * Scans every answer in the order values() yields, not the display order. If several are
	 * chosen, the last one seen wins. It returns "" when the field is hidden or nothing is chosen.
	 * For example, an isOtros answer with valor "3" and text "abc" yields "3|abc".
	 */
	public String getValue(){
		String res = "";
		if (campo.isVisible()){
			Collection<Respuesta> c = campo.getRespuestas().values();
			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()){
				Respuesta resp = itr.next();
				if (resp.isContestada()){
					res = resp.getValor();
					if(resp.isOtros()){
						res = res+"|"+resp.getTextoOtros();
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Accepts either a plain answer key or key|text. For example, "7|abc" selects key "7" and
	 * stores "abc" as its free text. All flags are cleared only when the key exists, so an unknown
	 * value keeps the previous selection.
	 */
	public void setValue(String v){
		if(v.contains("|")){
			// String.split drops trailing empty strings, so "7|" gives a single element, and any
			// text already stored on that answer is kept; in "7|a|b" only "a" is used.
			String[] val1 = v.split("\\|");
			Respuesta resp = campo.getRespuestas().get(val1[0]);
			if (resp != null){
				limpiarContestadas();
				resp.setValor(val1[0]);
				resp.setContestada(true);
				if (val1.length > 1){
					resp.setTextoOtros(val1[1]);
				}
			}
		}else{
			Respuesta resp = campo.getRespuestas().get(v);
			if (resp != null){
				limpiarContestadas();
				resp.setValor(v);
				resp.setContestada(true);
			}
		}
	}
	
	/**
	 * Clears every answer, including hidden ones, so that exactly one stays selected once setValue
	 * marks its match.
	 */
	private void limpiarContestadas(){
		for (Respuesta r : campo.getRespuestas().values()){
			r.setContestada(false);
		}
	}
	
	/**
	 * String.valueOf turns a null text into the four characters "null" before encoding; htmlEncode
	 * escapes ampersands, angle brackets and quotes so the text cannot break out of the value
	 * attribute.
	 */
	private static String escaparHtml(String s){
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	public String getHtml() {
		return html;
	}

	/**
	 * Replaces the generated markup; getHtml then returns this value instead of the constructor's
	 * output.
	 */
	public void setHtml(String html) {
		this.html = html;
	}

	public String getScript() {
		return script;
	}

	/**
	 * Replaces the popup list script built by the constructor.
	 */
	public void setScript(String script) {
		this.script = script;
	}

}
