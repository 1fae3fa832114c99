/*
 * Builds the HTML for a survey question whose answers are picked from a list, as a grid of rows, a
 * plain radio/checkbox list or clickable word spans. It also turns the chosen answers into a
 * delimited string and back. Every rendering path follows the same steps on the Campos_Encuesta it
 * receives. It applies any saved value through setValue and adds min/max text to the label. It
 * orders the answers once and caches that order on the field. It then joins one fragment per
 * visible answer with the question-level media and passes the result to campo.formarHTML. The
 * markup is kept in html for getHtml, while getValue reads the answered flags back from the same
 * Respuesta objects.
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
 * Holds the markup for one question; when the question isn't visible, html keeps its initial empty
 * string.
 */
public class P_CheckBoxHTML {

	/**
	 * Log tag for the answer-media and visibility messages; the question-media count is logged
	 * under a fixed literal tag instead.
	 */
	private static String tag = P_CheckBoxHTML.class.getName();
	/**
	 * Question the markup is built from; setValue and getValue change and read the Respuesta
	 * objects in its answer map, so anyone holding the same Campos_Encuesta sees those flags.
	 */
	private Campos_Encuesta campo;
	/**
	 * Stays "" until a rendering path finishes, so getHtml returns "" for a hidden question or for
	 * a config other than selectword.
	 */
	private String html = "";
	private String value;


	/**
	 * Grid layout: each answer is a row whose whole area carries the onclick, while the input
	 * inside it is disabled, so selection goes through the row's handlers.
	 */
	public P_CheckBoxHTML(String labelTxt, Campos_Encuesta ce, String valor, int calendar) {
		this.campo = ce;
		if(this.campo.isVisible()) {
			// A non-empty saved value marks answers as answered before rendering, so the checked
			// state and grey highlight below reflect it; valor must be non-null because length()
			// is called on it.
			if(valor.length()>0) {
				setValue(valor);
			} 
			Log.i("P_EditBox","multiP:"+ce.multimediaP.size());
			// Adds the range to the label only when both texts are non-null. For example, label
			// "Edad" with min "1" and max "5" becomes "Edad (1-5)", min "1" alone gives "Edad (Min
			// 1)", and two empty texts leave the label unchanged.
			if(ce.isMostrarMaxMin() && ce.getMaxtxt() != null && ce.getMintxt() != null) {
				if(ce.getMaxtxt().length()>0 &&  ce.getMintxt().length()>0) {
					labelTxt = labelTxt  + " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";    
				} else if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0) {
					labelTxt = labelTxt  + " (Min "+ce.getMintxt()+")";    
				} else if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0) {
					labelTxt = labelTxt  + " (Max "+ce.getMaxtxt()+")";    
				}
			}

			// Added to every input's class list when the question is flagged as a trigger, and
			// left empty otherwise.
			String trigger = "";
			if(ce.isTrigger()) {
				trigger = "trigger";
			}

			List<Respuesta> lista;
			String respuesta = "";
			// Orders the answers only on the first render. An explicit order from
			// getOrdenrespuestas wins, otherwise RespuestaComparable sorts them. The list and the
			// ordenado flag are then stored on campo, so later renders use that stored list rather
			// than the current map values.
			if(!campo.isOrdenado()) {
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				} else {
					Collections.sort(lista, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			} else {
				lista = campo.getRespsOrdenadas();
			}      
			Iterator<Respuesta> itr = lista.iterator();
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				// Hidden answers add no markup at all, neither the row nor the free-text field.
				if(resp.isVisible()) {
					String checked = "";
					String espaciado = "";
					// Written as a bare attribute so a saved answer shows as selected when the
					// page loads.
					if(resp.isContestada()) {
						checked = "checked";
					}

					String multimediaR = "";
					// Per-answer media is looked up by getPubrr, and images are built at 40 by 40;
					// a format other than video, image or audio adds no markup.
					Multimedia multi = ce.getMultimediaR().get(resp.getPubrr());
					if(multi!=null) {
						Log.i(tag,"MultiR "+multi.toString());
						String mult = "";
						if(multi.getFormato().equalsIgnoreCase("video")) {
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();
						} else if(multi.getFormato().equalsIgnoreCase("image")) {
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
							mult += mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("audio")) {
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), resp.getPubrr());
							mult +=  mv.getHtml();
						}
						// When one of the three formats matched, the media gets a two-column cell
						// and the label cell shrinks to nine columns, otherwise the label takes
						// eleven; with no media entry at all, espaciado stays empty and the label
						// cell gets no column class.
						if(mult!=""){
							multimediaR= "<td class=\"col-xs-2 col-sm-2 col-md-2\"><div class=\"col-xs-12 col-sm-12 col-md-12\">"+mult+ "</div></td>";
							espaciado = "col-xs-9 col-sm-9 col-md-9";
						} else {
							espaciado = "col-xs-11 col-sm-11 col-md-11";
						}
					}

					String estilo = "";
					// Answered rows start grey and bold, matching the checked input inside them.
					if(resp.isContestada()){
						estilo = "background-color: #E6E6E6 !important; font-weight: bold;";
					}
					// The four branches differ only in the input: isClean answers get radio
					// buttons sharing the name getPubpr, so the browser allows one choice per
					// question, and the others get checkboxes; otros answers are also followed by
					// a free-text row.
					if(!resp.isOtros()) {
						
						/*
						 * pregunta con respuesta unica
						 */
						if(resp.isClean()) {
							// The onclick passes the answer key, the question key and isClean as
							// quoted strings such as 'true' to marcarRespuestaCheck, then calls
							// marcarRespuestaColor.
							respuesta += "<div style=\""+estilo+"\" class=\"row\" id=\"marca"+resp.getPubrr()+"\" onclick=\"marcarRespuestaCheck('" + resp.getPubrr() + "', '" + resp.getPubpr() + "', '" + resp.isClean() + "'); marcarRespuestaColor()\">" +
							"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">" +
							"<table><tr>" +
							multimediaR + 
							"<td valign=\"middle\" class=\""+espaciado+"\">" +
							"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
							"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">" +
												resp.getLabel() +
							"\t\t\t\t</div>" +
							"\t\t\t</div>" +
							"</td>" +
							"<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
							"\t\t\t<div class=\"\">" +
							"\t\t\t\t<input disabled=\"disabled\" id=\""+resp.getPubrr()+"\" type=\"radio\""+ 
							" name=\""+resp.getPubpr()+
							"\t\t\t\t\t\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							"<label for=\""+resp.getPubrr()+"\"></label>" +
							"\t\t\t</div>" +
							"</td>" +
							"</tr></table>" +
							"\t\t</div>" +
							"  </div>";
						
						/*
						 * pregunta con respuesta múltiple
						 */
						}else{
							// Only this checkbox variant gives its label the cuadradoCheck class;
							// the otros checkbox further down leaves it off.
							respuesta += "<div style=\""+estilo+"\" class=\"row\" id=\"marca"+resp.getPubrr()+"\" onclick=\"marcarRespuestaCheck('" + resp.getPubrr() + "', '" + resp.getPubpr() + "', '" + resp.isClean() + "'); marcarRespuestaColor()\">" +
							"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">" +
							"<table><tr>" +
							multimediaR + 
							"<td valign=\"middle\" class=\"" + espaciado + "\">" +
							"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
							"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+
											resp.getLabel()+
							"\t\t\t\t</div>" +
							"\t\t\t</div>" +
							"</td>" +
							"<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
							"\t\t\t<div class=\"\">" +
							"\t\t\t\t<input disabled=\"disabled\" id=\""+resp.getPubrr()+"\" type=\"checkbox\""+ 
							" name=\""+resp.getPubpr()+
							"\t\t\t\t\t\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							"<label for=\""+resp.getPubrr()+"\" class=\"cuadradoCheck\"></label>" +
							"\t\t\t</div>" +
							"</td>" +
							"</tr></table>" +
							"\t\t</div>" +
							"  </div>";
						}
					} else {
						
						/*
						 * pregunta con respuesta unica / otros
						 */
						if(resp.isClean()) {
							respuesta += "<div style=\""+estilo+"\" class=\"row\" id=\"marca"+resp.getPubrr()+"\" onclick=\"marcarRespuestaCheck('" + resp.getPubrr() + "', '" + resp.getPubpr() + "', '" + resp.isClean() + "'); marcarRespuestaColor()\">" +
							"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">" +
							"<table><tr>" +
							multimediaR + 
							"<td valign=\"middle\" class=\"" + espaciado + "\">" +
							"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
							"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+
											resp.getLabel() +
							"\t\t\t\t</div>" +
							"\t\t\t</div>" +
							"</td>" +
							"<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
							"\t\t\t<div class=\"\">" +
							"\t\t\t\t<input disabled=\"disabled\" id=\""+resp.getPubrr()+"\" type=\"radio\""+ 
							" name=\""+resp.getPubpr()+
							"\t\t\t\t\t\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							"<label for=\""+resp.getPubrr()+"\"></label>" +
							"\t\t\t</div>" +
							"</td>" +
							"</tr></table>" +
							"\t\t</div>" +
							"  </div>";
						
						/*
						 * pregunta con respuesta múltiple / otros
						 */
						}else{
							respuesta += "<div style=\""+estilo+"\" class=\"row\" id=\"marca"+resp.getPubrr()+"\" onclick=\"marcarRespuestaCheck('" + resp.getPubrr() + "', '" + resp.getPubpr() + "', '" + resp.isClean() + "'); marcarRespuestaColor()\">" +
							"<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">" +
							"<table><tr>" +
							multimediaR + 
							"<td valign=\"middle\" class=\"" + espaciado + "\">" +
							"\t\t\t<div class=\"col-xs-12 col-sm-12 col-md-12\">" +
							"\t\t\t\t<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"+
											resp.getLabel()+
							"\t\t\t\t</div>" +
							"\t\t\t</div>" +
							"</td>" +
							"<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">" +
							"\t\t\t<div class=\"\">" +
							"\t\t\t\t<input disabled=\"disabled\" id=\""+resp.getPubrr()+"\" type=\"checkbox\""+ 
							" name=\""+resp.getPubpr()+
							"\t\t\t\t\t\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							"<label for=\""+resp.getPubrr()+"\"></label>" +
							"\t\t\t</div>" +
							"</td>" +
							"</tr></table>" +
							"\t</div></div>";
						}
						// The free-text row is hidden unless the otros answer is already answered.
						// Its div1-, div2- and t- ids are built from the answer key, which ties it
						// to that answer. The stored text is HTML-encoded before it goes into the
						// value attribute.
						String style = "display:none";
						if(resp.isContestada()) {
							style = "display:block";
						}
						respuesta += "<div id=\"div1-"+resp.getPubrr()+"\" class=\"row\" style=\"padding: 10px; background-color: #E6E6E6; "+style+"\">"+
						"\t\t <div id=\"div2-"+resp.getPubrr()+"\" class=\"col-xs-9 col-sm-9 col-md-9\" style=\""+style+"\">"+
						"\t\t\t<input type=\"text\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+
						TextUtils.htmlEncode(String.valueOf(resp.getTextoOtros()))+"\" placeholder=\""+
						"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+style+"\"/>" +
						"\t\t </div>"+
						"\t  </div>";
					}
				}
			}
			// Question-level media is rendered in list order, with images at their default size
			// and audio given an empty answer key; unknown formats add nothing, but any non-empty
			// list still produces the fotoMult wrapper.
			String multimedia = "";
			if(ce.multimediaP.size()>0){
				String mult = "";
				for(int i = 0; i<ce.multimediaP.size(); i++){
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					} else if(multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
						mult +=  mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";    	
			}    
			// The well class tells formarHTML whether the question is required.
			String required;
			if(campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}
			// formarHTML gets the title, the well class, the decorated label, an empty fourth
			// argument, the answer markup and the media block, and its result becomes the stored
			// html.
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", 
					respuesta, multimedia);
		}
	}

	/**
	 * List layout: enabled radio or checkbox inputs sit inside label elements, with the answer
	 * text after the input and no row-level click handlers.
	 */
	public P_CheckBoxHTML(String labelTxt, Campos_Encuesta ce, String valor) {
		this.campo = ce;
		if(this.campo.isVisible()) {
			if(valor.length()>0) {
				setValue(valor);
			} 
			Log.i("P_EditBox","multiP:"+ce.multimediaP.size());
			if(ce.isMostrarMaxMin() && ce.getMaxtxt() != null && ce.getMintxt() != null) {
				if(ce.getMaxtxt().length()>0 &&  ce.getMintxt().length()>0) {
					labelTxt = labelTxt  + " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";    
				} else if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0) {
					labelTxt = labelTxt  + " (Min "+ce.getMintxt()+")";    
				} else if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0) {
					labelTxt = labelTxt  + " (Max "+ce.getMaxtxt()+")";    
				}
			}

			String trigger = "";
			if(ce.isTrigger()) {
				trigger = "trigger";
			}

			List<Respuesta> lista;
			// Opens a wrapper whose id is the question's getPubpr; it is closed after the loop, so
			// every answer fragment must be appended between the two.
			String respuesta = "<div id=\""+ce.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
			if(!campo.isOrdenado()) {
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				} else {
					Collections.sort(lista, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			} else {
				lista = campo.getRespsOrdenadas();
			}      
			Iterator<Respuesta> itr = lista.iterator();
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				if(resp.isVisible()) {
					String checked = "";
					if(resp.isContestada()) {
						checked = "checked";
					}

					String multimediaR = "";
					Multimedia multi = ce.getMultimediaR().get(resp.getPubrr());
					if(multi!=null) {
						Log.i(tag,"MultiR "+multi.toString());
						String mult = "";
						if(multi.getFormato().equalsIgnoreCase("video")) {
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();
						} else if(multi.getFormato().equalsIgnoreCase("image")) {
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
							mult += mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("audio")) {
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), resp.getPubrr());
							mult +=  mv.getHtml();
						}
						// Unlike the grid layout, any media entry gets a span3 wrapper, even when
						// its format matched none of the three.
						multimediaR= "<div class=\"span3\">"+mult+ "</div>";
					}

					if(!resp.isOtros()) {
						
						/*
						 * pregunta con respuesta unica
						 */
						if(resp.isClean()) {
							// Radio inputs share the name getPubpr, so choosing one clears the
							// others of the same question.
							respuesta += multimediaR + 
							"<div class=\"\"><label class=\"radio\">" +
							"<input id=\""+resp.getPubrr()+"\" type=\"radio\""+ 
							" name=\""+resp.getPubpr()+
							"\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							resp.getLabel()+
							"</label></div>";
							
						/*
						 * pregunta con respuesta multiple
						 */
						}else{
							respuesta += multimediaR + 
							"<div class=\"\"><label class=\"checkbox\">" +
							"<input id=\""+resp.getPubrr()+"\" type=\"checkbox\""+ 
							" name=\""+resp.getPubpr()+
							"\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							resp.getLabel()+
							"</label></div>";
						}
					} else {
						
						/*
						 * pregunta con respuesta unica / otros
						 */
						if(resp.isClean()) {
							respuesta += multimediaR + 
							"<div class=\"\"><label class=\"radio\">" +
							"<input id=\""+resp.getPubrr()+"\" type=\"radio\""+ 
							" name=\""+resp.getPubpr()+
							"\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							resp.getLabel()+
							"</label></div>";
							
						/*
						 * pregunta con respuesta múltiple / otros
						 */
						}else{
							respuesta += multimediaR + 
							"<div class=\"\"><label class=\"checkbox\">" +
							"<input id=\""+resp.getPubrr()+"\" type=\"checkbox\""+ 
							" name=\""+resp.getPubpr()+
							"\" class=\"inputs "+trigger+"\" value=\""+resp.getPubrr()+"\" "+
							checked+" onClick=\"getValue(this.id, this.value);\">"+
							"</input>"+
							resp.getLabel()+
							"</label></div>";
						}
						// Same hidden-unless-answered free-text row as the grid layout, sized with
						// span classes instead of column classes.
						String style = "display:none";
						if(resp.isContestada()) {
							style = "display:block";
						}
						respuesta += "<div id=\"div1-"+resp.getPubrr()+"\" class=\"row-fluid\" style=\"margin-top: 10px; "+style+"\">"+
						"<div id=\"div2-"+resp.getPubrr()+"\" class=\"span9\" style=\""+style+"\">"+
						"<input type=\"text\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+
						TextUtils.htmlEncode(String.valueOf(resp.getTextoOtros()))+"\" placeholder=\""+
						"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style+"\"/>" +
						"</div>"+
						"</div>";
					}
				}
			}
			// Closes the question wrapper opened before the loop.
			respuesta += "</div>";
			String multimedia = "";
			if(ce.multimediaP.size()>0){
				String mult = "";
				for(int i = 0; i<ce.multimediaP.size(); i++){
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					} else if(multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
						mult +=  mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";    	
			}    
			String required;
			if(campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", 
					respuesta, multimedia);
		}
	}  
	
	/**
	 * Renders only when config equals selectword, ignoring case; any other config leaves html
	 * empty and applies no saved value. config must be non-null.
	 */
	public P_CheckBoxHTML(String labelTxt, Campos_Encuesta ce, String valor, String config) {    
		this.campo = ce;
		if(config.equalsIgnoreCase("selectword")) {
			generateSelectWord(labelTxt, ce, valor);
		} 
	}


	/**
	 * Draws each visible answer as an inline span whose id is its key, with class "mult" plus the
	 * question key. Answered spans get a lime background, and a click passes the id as both
	 * arguments of getValue. All spans are wrapped in one paragraph.
	 */
	private void generateSelectWord(String labelTxt, Campos_Encuesta ce,
			String valor) {

		if(this.campo.isVisible()) {
			if(valor.length()>0) {
				setValue(valor);
			} 
			// Shared padding for every span; on answered spans it follows the lime background.
			String style = "padding-left:5px;padding-right:5px;";
			if(ce.isMostrarMaxMin() && ce.getMaxtxt() != null && ce.getMintxt() != null) {
				if(ce.getMaxtxt().length()>0 &&  ce.getMintxt().length()>0) {
					labelTxt = labelTxt  + " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";    
				} else if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0) {
					labelTxt = labelTxt  + " (Min "+ce.getMintxt()+")";    
				} else if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0) {
					labelTxt = labelTxt  + " (Max "+ce.getMaxtxt()+")";    
				}
			}

			List<Respuesta> lista;
			String respuesta = "";
			if(!campo.isOrdenado()) {
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				if(campo.getOrdenrespuestas()!=null) {
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				} else {
					Collections.sort(lista, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			} else {
				lista = campo.getRespsOrdenadas();
			}      
			Iterator<Respuesta> itr = lista.iterator();
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				if(resp.isVisible()) {
					String multimediaR = "";
					Multimedia multi = ce.getMultimediaR().get(resp.getPubrr());
					if(multi!=null) {
						Log.i(tag,"MultiR "+multi.toString());
						String mult = "";
						if(multi.getFormato().equalsIgnoreCase("video")) {
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();
						} else if(multi.getFormato().equalsIgnoreCase("image")) {
							// Images here are built with 90 as the single size argument, unlike
							// the 40 by 40 used in the other layouts.
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 90);
							mult += mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("audio")) {
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), resp.getPubrr());
							mult +=  mv.getHtml();
						}
						multimediaR= "<div class=\"span3\">"+mult+ "</div>";
					}

					// The span itself shows the answered state, since this layout has no inputs to
					// check.
					if(resp.isContestada()) {
						respuesta += "<span id=\""+resp.getPubrr()+"\" style=\"background-color:lime;"+style+"\" class=\"mult"+resp.getPubpr()+"\" onClick=\"getValue(this.id, this.id);\">"+
						resp.getLabel()+" "+multimediaR+"</span>";
					} else {
						respuesta += "<span id=\""+resp.getPubrr()+"\" style=\""+style+"\" class=\"mult"+resp.getPubpr()+"\" onClick=\"getValue(this.id, this.id);\">"+
						resp.getLabel()+" "+multimediaR+"</span>";
					}
				}
			}
			String multimedia = "";
			if(ce.multimediaP.size()>0){
				String mult = "";
				for(int i = 0; i<ce.multimediaP.size(); i++){
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video")) {
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					} else if(multi.getFormato().equalsIgnoreCase("image")) {
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult += mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("audio")) {
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
						mult +=  mv.getHtml();
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";    	
			}    
			String required;
			if(campo.isRequired()) {
				required = "wellOb";
			} else {
				required = "wellNoOb";
			}
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", 
					"<p>"+respuesta+"</p>", multimedia);
		} else {
			// A hidden question only logs its type and key, and html stays empty.
			Log.i(tag,campo.getType()+" "+campo.getPubpr()+" not visible!");
		}
	}


	/**
	 * Serialises answered answers as their valor followed by ';', and otros answers add '|' and
	 * their free text. For example, answered answers with valor 3 and 7, where 7 is otros with
	 * text "azul", give "3;7|azul;". The order follows the map's iteration, not the display order.
	 * A hidden question returns "".
	 */
	public String getValue() {
		String res = "";
		if(this.campo.isVisible()) {
			Collection<Respuesta> coleccion = campo.getRespuestas().values();
			// asignamos el iterator a la collecion
			Iterator<Respuesta> itr = coleccion.iterator();
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				// Unanswered answers are left out entirely, so a question with no answers gives
				// "".
				if(resp.isContestada()) {
					//Si es un otros, se añade su texto otros
					if(resp.isOtros()) {
						res += resp.getValor() + "|"+resp.getTextoOtros() + ";";
					} else {
						res += resp.getValor() + ";";
					}
				}
			}     
			return res;
		} else {
			return res;
		}
	}

	/**
	 * Parses the format getValue produces: it splits on ';', and any piece containing '|' is split
	 * into key and free text. Each key found in the map gets its valor set to that key and is
	 * marked answered. Unknown keys are ignored, and answers not mentioned keep their current
	 * flags, since nothing is cleared.
	 */
	public void setValue(String valor) {
		String[] array = valor.split("\\;");
		for(String val:array){
			//si es un otros la respuesta viene concatenada con su texto asociado
			if(val.contains("|")) {
				// For example, "7|azul" stores "azul" as answer 7's text, while "7|" sets no text
				// because split drops the trailing empty piece and leaves one element.
				String valores[] = val.split("\\|");
				Respuesta resp = campo.getRespuestas().get(valores[0]);
				if(resp!=null) {
					resp.setValor(valores[0]);
					resp.setContestada(true);
					if(valores.length>1) {
						resp.setTextoOtros(valores[1]);
					} 
				}
			} else {
				// Pieces without '|' are looked up whole, so "3" marks answer 3 as answered
				// without touching its free text.
				Respuesta resp = campo.getRespuestas().get(val);
				if(resp!=null) {
					resp.setValor(val);
					resp.setContestada(true);
				}
			}
		}
	}
	
	/**
	 * Returns whatever the constructor or setHtml left in html.
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * Replaces only the markup; the answer flags on campo, and so getValue, are unaffected.
	 */
	public void setHtml(String html) {
		this.html = html;
	}
}
