/*
 * Builds the HTML for a single-choice survey question from a Campos_Encuesta field, in one of
 * three layouts picked by the constructor overload: a basic row-fluid/span radio list, a
 * row-and-column radio table, or a line of clickable word spans. Each layout first applies any
 * previous answer through setValue and adds the min/max text to the label. It then orders the
 * answers once and caches that order on the field, renders each visible answer with its optional
 * media, and appends the question-level media before handing everything to campo.formarHTML. The
 * answered state lives in the field's Respuesta objects, so setValue marks what is rendered as
 * checked and getValue later reads it back as "valor" or "valor|otherText".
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

public class P_GroupButtonHTML {
	
	/**
	 * Log tag is the fully qualified class name, shared by every instance.
	 */
	private static String tag= P_GroupButtonHTML.class.getName();
	
	private String value;
	/**
	 * Starts empty and stays empty when the field is hidden or the config constructor gets
	 * anything other than "selectword", so getHtml then returns "".
	 */
	private String html="";
	/**
	 * The survey field whose answer map holds the checked state; the ordering cache is also
	 * written onto it, so it is shared with every other renderer of the same field.
	 */
	private Campos_Encuesta campo;
	
	
	/**
	 * Construye la pregunta de tipo radio con el estilo basico (row-fluid / span).
	 *@param label etiqueta de la pregunta
	 *@param val campo de la encuesta con las respuestas
	 *@param valor valor previo de la respuesta
	 */
	public P_GroupButtonHTML (String label, Campos_Encuesta val, String valor){
		// campo has to be assigned before the visibility check and setValue, because both read
		// from it.
		this.campo = val;
		if(campo.isVisible()){	
			//Ponemos el valor correspondiente
			if(valor.length() > 0){
				// valor must not be null; an empty string means there is no previous answer, so
				// nothing gets marked.
				this.setValue(valor);
			}
			//Mostrar Min y Max
			if(val.isMostrarMaxMin() && val.getMaxtxt()!=null && val.getMintxt()!=null){
				// Both texts must be non-null to get here. For example, min "1" and max "10" turn
				// "Edad" into "Edad (1-10)", min "1" alone gives "Edad (Min 1)", max "10" alone
				// gives "Edad (Max 10)", and two empty texts leave the label unchanged.
				if(val.getMaxtxt().length() > 0 && val.getMintxt().length() > 0)
					label = label + " (" + val.getMintxt() + "-" + val.getMaxtxt() + ")" ; 
				//Si solo tiene Minimo
				else if(val.getMintxt().length() > 0 && val.getMaxtxt().length() == 0)
					label = label + " (Min " + val.getMintxt() + ")"; 
				else if(val.getMintxt().length() == 0 && val.getMaxtxt().length() > 0)
					label = label + " (Max " + val.getMaxtxt() + ")";
			}
			String trigger="";
			// When the field is flagged as a trigger, the "trigger" class is added next to
			// "inputs" on every radio input of this question.
			if(val.isTrigger()){
				trigger="trigger";
			}
				
			String respuesta="";
			
			List<Respuesta> l ;
			
			// The order is computed only on the first render of this field. The map values are
			// copied, then reordered by ordenrespuestas if one is set or sorted with
			// RespuestaComparable otherwise, and the list and flag are stored on the field. Every
			// later render of any layout reuses that cached list, so answers added to the map
			// afterwards are not shown.
			if(!campo.isOrdenado()){
				l= new ArrayList<Respuesta>( campo.getRespuestas().values() );
				//Si tiene un orden preestablecido se usa
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					l = ro.reordenar(l, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(l);
				campo.setOrdenado(true);	
			}
			else{
				l=campo.getRespsOrdenadas();
			}
			//Creamos la lista de las respuestas (las ponemos en orden)
			Iterator<Respuesta> itr = l.iterator();
			
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				// Hidden answers produce no markup at all, not even a disabled input.
				if(resp.isVisible()){
					//Controlamos si esta seleccionada para pintarla
					String selected = "";
					if(resp.isContestada())selected = "checked";
					
					String multimediaR = "";
					// Per-answer media is looked up by the answer's pubrr. A format other than
					// video, image or audio still yields an empty span3 wrapper.
					Multimedia multi = val.getMultimediaR().get(resp.getPubrr());
					if(multi!=null){
						Log.i(tag, "MultiR "+multi.toString());
						String mult = "";
						if (multi.getFormato().equalsIgnoreCase("video")){
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult = mult + mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("image")){
							// Answer images pass 90.0F to the image renderer; the question-level
							// image further down uses the one-argument constructor instead.
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 90.0F);
							mult = mult + mv.getHtml(); 
						}else if(multi.getFormato().equalsIgnoreCase("audio")){
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), resp.getPubrr());
							mult = mult + mv.getHtml(); 
						}
						multimediaR ="<div class=\"span3\">" + mult + "</div>";
					}
					
					// Both branches emit the same radio row; the "Otros" branch then adds a text
					// box row for the free text.
					if(!resp.isOtros()){
						//Creamos el contenido para cada boton
						respuesta = respuesta 
								+ "<div id=\""+ val.getPubpr() + "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
								+ multimediaR
								+ "<div class=\"span9\">"
								+"<label class=\"radio\"><input id=\"" + resp.getPubrr() +"\" type=\"radio\"" 
								+ " name=\"" +resp.getPubpr()+"\" class=\"inputs " + trigger+ "\" value=\""+ resp.getPubrr()+"\" "+selected+" onClick=\"getValue(this.id, this.value);\">"
								+ "</input>" + resp.getLabel()+"</label></div></div>";			
					}else{//Si tiene el boton Otros
						//Creamos el contenido para cada boton
						respuesta = respuesta 
								+ "<div id=\""+ val.getPubpr() + "\" class=\"row-fluid\" style=\"margin-top: 10px;\">"
								+ multimediaR
								+ "<div class=\"span9\">"
								+"<label class=\"radio\"><input id=\"" + resp.getPubrr() +"\" type=\"radio\"" 
								+ " name=\"" +resp.getPubpr()+"\" class=\"inputs " + trigger+ "\" value=\""+ resp.getPubrr()+"\" "+selected+" onClick=\"getValue(this.id, this.value);\">"
								+ "</input>" + resp.getLabel()+"</label></div></div>";
						
						//Ponemos una caja de texto para el otros
						String style = "display:none";
						// The text row and its input are shown only when this answer is answered,
						// so a restored "valor|text" answer shows its text again.
						if(resp.isContestada())style = "display:block";
						
						// The text input shares the radio's name (pubpr) and uses id "t-" plus
						// pubrr. Its saved text is encoded with codificarAtributo, so quotes in it
						// cannot end the value attribute.
						respuesta = respuesta 
								+ "<div id=\"div1-" + resp.getPubrr() + "\" class=\"row-fluid\" style=\"margin-top: 10px;"+style+"\">"
								+ "<div id=\"div2-" + resp.getPubrr() + "\" class=\"span9\">"
								+ "<input type=\"text\" id=\"t-" + resp.getPubrr() + "\" name=\"" + resp.getPubpr() + "\" value=\"" + codificarAtributo(resp.getTextoOtros()) + "\" placeholder=\"" 
									+ "\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style+"\"/>"
								+ "</div></div>";
					}
				}
			}
			//Si existe fichero multimedia se aniade
			String multimedia="";
			// multimediaP is read directly from the field. All items are concatenated in list
			// order into a single fotoMult div, and audio gets an empty answer id because it
			// belongs to the question rather than to an answer.
			if(val.multimediaP.size()>0){
				String mult="";
				for(int i=0; i<val.multimediaP.size(); i++){
					Multimedia multi = val.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml(); 
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), "");
						mult = mult + mv.getHtml(); 
					}

				}
				multimedia ="<div class=\"span12 fotoMult\">" + mult + "</div>";
			}
			
			// Required fields get the class "wellOb" and optional ones "wellNoOb". formarHTML
			// receives the title, that class, the decorated label, an empty string, the answer
			// markup and the question media.
			String required;
			if(campo.isRequired()){
				required="wellOb";
			}else{
				required="wellNoOb";
			}
			//Creamos la pregunta al completo
			html = campo.formarHTML(val.getTitulo(), required, label, "",respuesta, multimedia);
		}else{
			// A hidden field only logs this message; html keeps its initial "".
			Log.i(tag, campo.getType() + " " + campo.getPubpr() + " not visible!");
		}
	}
	
	/**
	 * Construye la pregunta de tipo radio con el estilo de filas y columnas (col-xs / col-sm / col-md).
	 *@param label etiqueta de la pregunta
	 *@param val campo de la encuesta con las respuestas
	 *@param valor valor previo de la respuesta
	 *@param calendar selecciona este estilo; su valor no se usa
	 */
	public P_GroupButtonHTML (String label, Campos_Encuesta val, String valor, int calendar){
		// Same flow as the basic constructor; only the markup differs, and the int argument only
		// selects this overload.
		this.campo = val;
		if(campo.isVisible()){	
			//Ponemos el valor correspondiente
			if(valor.length() > 0){
				this.setValue(valor);
			}
			//Mostrar Min y Max
			if(val.isMostrarMaxMin() && val.getMaxtxt()!=null && val.getMintxt()!=null){
				if(val.getMaxtxt().length() > 0 && val.getMintxt().length() > 0)
					label = label + " (" + val.getMintxt() + "-" + val.getMaxtxt() + ")" ; 
				//Si solo tiene Minimo
				else if(val.getMintxt().length() > 0 && val.getMaxtxt().length() == 0)
					label = label + " (Min " + val.getMintxt() + ")"; 
				else if(val.getMintxt().length() == 0 && val.getMaxtxt().length() > 0)
					label = label + " (Max " + val.getMaxtxt() + ")";
			}
			String trigger="";
			if(val.isTrigger()){
				trigger="trigger";
			}
				
			String respuesta="";
			
			List<Respuesta> l ;
			
			// Shares the ordering cache with the other layouts, so whichever renders first fixes
			// the order for all of them.
			if(!campo.isOrdenado()){
				l= new ArrayList<Respuesta>( campo.getRespuestas().values() );
				//Si tiene un orden preestablecido se usa
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					l = ro.reordenar(l, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l, new RespuestaComparable());
				}
				campo.setRespsOrdenadas(l);
				campo.setOrdenado(true);	
			}
			else{
				l=campo.getRespsOrdenadas();
			}
			//Creamos la lista de las respuestas (las ponemos en orden)
			Iterator<Respuesta> itr = l.iterator();
			
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				
				// Reset for each answer. It stays "" when the answer has no media, which leaves
				// the text cell with an empty class.
				String espaciado = "";
				
				if(resp.isVisible()){
					//Controlamos si esta seleccionada para pintarla
					String selected = "";
					if(resp.isContestada())selected = "checked";
					
					String multimediaR = "";
					Multimedia multi = val.getMultimediaR().get(resp.getPubrr());
					if(multi!=null){
						Log.i(tag, "MultiR "+multi.toString());
						String mult = "";
						if (multi.getFormato().equalsIgnoreCase("video")){
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult = mult + mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("image")){
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 90.0F);
							mult = mult + mv.getHtml(); 
						}else if(multi.getFormato().equalsIgnoreCase("audio")){
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), resp.getPubrr());
							mult = mult + mv.getHtml(); 
						}
						// This compares references, not contents: mult is still the literal ""
						// only when no format branch ran. Otherwise the media cell takes 2 columns
						// and the text cell 9; with an unmatched format the text cell takes 11 and
						// no media cell is emitted.
						if(mult != ""){
							multimediaR ="<td class=\"col-xs-2 col-sm-2 col-md-2\"><div class=\"col-xs-12 col-sm-12 col-md-12\">" + mult + "</div></td>";
							espaciado = "col-xs-9 col-sm-9 col-md-9";
						}else{
							espaciado = "col-xs-11 col-sm-11 col-md-11";
						}
						
					}
					
					// Answered rows get an inline gray background and bold text in addition to the
					// checked radio.
					String clase = "";
					if(resp.isContestada()){
						clase = "background-color: #E6E6E6 !important; font-weight: bold;";
					}
					// Clicking anywhere on the row calls marcarRespuestaRadio with the answer and
					// question ids, then marcarRespuestaColor. The radio itself still reports
					// through getValue on click.
					if(!resp.isOtros()){
						//Creamos el contenido para cada boton
						respuesta = respuesta 
								+ "<div class=\"row\" style=\""+ clase + "\" id=\"marca" + resp.getPubrr() + "\" onclick=\"marcarRespuestaRadio('" + resp.getPubrr() +"', '" + resp.getPubpr() +"'); marcarRespuestaColor()\">"
								+ "<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">"
									+ "<div class=\"row\">"
										+ "<table><tr>"
											+ multimediaR
											+ "<td valign=\"middle\" class=\""+espaciado+"\">"								// COLUMNA PARA LA TEXTO
												+ "<div class=\"col-xs-12 col-sm-12 col-md-12\">"
													+ "<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"
														+ resp.getLabel()
													+ "</div>"
												+"</div>"
											+"</td>"
											+ "<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">"
												+"<div class=\"\">"				// COLUMNA PARA LA CHECK
													+ "<input id=\""+ resp.getPubrr() +"\" type=\"radio\"" 
													+ " name=\"" +resp.getPubpr()+"\" class=\"inputs "+ trigger+ "\" value=\""+ resp.getPubrr()+"\" "+selected+" onClick=\"getValue(this.id, this.value);\">"
													+"</input>"
													+ "<label for=\""+ resp.getPubrr()+"\" class=\"radioCheck\"></label>"
												+"</div>"
											+"</td>"
										+ "</tr></table>"
									+"</div>"				// FIN FILA
								+"</div>"		+"</div>";			
								
					}else{//Si tiene el boton Otros
						//Creamos el contenido para cada boton
						respuesta = respuesta
								+ "<div class=\"row \" style=\""+ clase + "\" id=\"marca" + resp.getPubrr() + "\" onclick=\"marcarRespuestaRadio('" + resp.getPubrr() + "', '" + resp.getPubpr() +"'); marcarRespuestaColor()\">"
									+ "<div class=\"col-xs-12 col-sm-12 col-md-12\" style=\"border-bottom: 1px solid #d7d7d7; padding-top: 10px; padding-bottom: 10px\">"
								
									+ "<div id=\""+ val.getPubpr() + "\" class=\"row\">"
										+ "<table><tr>"
											+ multimediaR
											+ "<td valign=\"middle\" class=\""+espaciado+"\">"								// COLUMNA PARA LA TEXTO
												+ "<div class=\"col-xs-11 col-sm-11 col-md-11\">"
													+ "<div style=\"color: #808080 !important; font-family: nuevaFuente, Arial\">"
														+ resp.getLabel()
													+ "</div>"
												+"</div>"
											+"</td>"
											+ "<td valign=\"middle\" class=\"col-xs-1 col-sm-1 col-md-1\">"
												+"<div class=\"\">"				// COLUMNA PARA LA CHECK
													+ "<input id=\""+ resp.getPubrr() +"\" type=\"radio\"" 
													+ " name=\"" +resp.getPubpr()+"\" class=\"inputs " + trigger+ "\" value=\""+ resp.getPubrr()+"\" "+selected+" onClick=\"getValue(this.id, this.value);\">"
													+"</input>"
													+ "<label for=\""+ resp.getPubrr()+"\" class=\"radioCheck\"></label>"
												+"</div>"
											+"</td>"
										+ "</tr></table>"
									+"</div>";				// FIN FILA
						
						//Ponemos una caja de texto para el otros
						String style = "display:none";
						if(resp.isContestada())style = "display:block";
						// The "Otros" row above leaves its outer row div and column div open, so
						// this text box is nested inside that answer's row; the extra
						// "</div></div>" right after closes both. The text input again keeps the
						// radio's name, and its value is encoded.
						respuesta = respuesta	
								+ "<div id=\"div1-" + resp.getPubrr() + "\" class=\"row\" style=\"margin-top: 10px;"+style+"\">"
										+ "<div id=\"div2-" + resp.getPubrr() + "\" class=\"col-xs-9 col-sm-9 col-md-9\" style=\"margin-top: 10px;\">"
											+ "<input type=\"text\" id=\"t-" + resp.getPubrr() + "\" name=\"" + resp.getPubpr() + "\" value=\"" + codificarAtributo(resp.getTextoOtros()) + "\" placeholder=\"" 
												+ "\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+style+"\"/>"
											+ "\t\t</div>"
									+"\t  </div>";
						
						//Cerramos la fila de la respuesta
						respuesta = respuesta + "</div></div>";
					}
				}
			}
			//Si existe fichero multimedia se aniade
			String multimedia="";
			if(val.multimediaP.size()>0){
				String mult="";
				for(int i=0; i<val.multimediaP.size(); i++){
					Multimedia multi = val.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml(); 
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), "");
						mult = mult + mv.getHtml(); 
					}

				}
				// Question media uses the full-width column classes of this layout instead of
				// span12.
				multimedia ="<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">" + mult + "</div>";
			}
			
			String required;
			if(campo.isRequired()){
				required="wellOb";
			}else{
				required="wellNoOb";
			}
			//Creamos la pregunta al completo
			html = campo.formarHTML(val.getTitulo(), required, label, "",respuesta, multimedia);
		}else{
			Log.i(tag, campo.getType() + " " + campo.getPubpr() + " not visible!");
		}
	}
	
	/**
	 * Only a config equal to "selectword", in any letter case, builds anything. Any other value
	 * leaves html empty and does not even apply valor.
	 */
	public P_GroupButtonHTML (String label, Campos_Encuesta val, String valor, String config){
		this.campo = val;
		if(config.equalsIgnoreCase("selectword")){
			this.generateSelectWord(label, val, valor);
		}
	}


	/**
	 * Construye la pregunta en la que se elige una palabra entre varias.
	 * @param label etiqueta de la pregunta
	 * @param val campo de la encuesta con las respuestas
	 * @param valor valor previo de la respuesta
	 */
	private void generateSelectWord(String label, Campos_Encuesta val, String valor) {
		// Follows the same visibility, previous-value, label and ordering steps as the radio
		// layouts, but emits inline spans instead of inputs.
		if(campo.isVisible()){	
			//Ponemos el valor correspondiente
			if(valor.length() > 0){
				this.setValue(valor);
			}
			// Horizontal padding applied to every word span so that adjacent words stay apart.
			String style="padding-left:5px;padding-right:5px;";
			//Mostrar Min y Max
			if(val.isMostrarMaxMin() && val.getMaxtxt()!=null && val.getMintxt()!=null){
				if(val.getMaxtxt().length() > 0 && val.getMintxt().length() > 0)
					label = label + " (" + val.getMintxt() + "-" + val.getMaxtxt() + ")" ; 
				//Si solo tiene Minimo
				else if(val.getMintxt().length() > 0 && val.getMaxtxt().length() == 0)
					label = label + " (Min " + val.getMintxt() + ")"; 
				else if(val.getMintxt().length() == 0 && val.getMaxtxt().length() > 0)
					label = label + " (Max " + val.getMaxtxt() + ")";
			}
			
			String respuesta="";
			
			List<Respuesta> l ;
			
			if(!campo.isOrdenado()){
				l= new ArrayList<Respuesta>( campo.getRespuestas().values() );
				//Si tiene un orden preestablecido se usa
				if(campo.getOrdenrespuestas()!=null){
					RespuestaOrden ro = new RespuestaOrden();
					l = ro.reordenar(l, campo.getOrdenrespuestas());
				}else{
					Collections.sort(l, new RespuestaComparable());
				}
				
				campo.setRespsOrdenadas(l);
				campo.setOrdenado(true);	
			}
			else{
				l=campo.getRespsOrdenadas();
			}

			//Creamos la lista de las respuestas (las ponemos en orden)
			Iterator<Respuesta> itr = l.iterator();

			while(itr.hasNext()){
				Respuesta resp = itr.next();
				if(resp.isVisible()){

					String multimediaR = "";
					Multimedia multi = val.getMultimediaR().get(resp.getPubrr());
					if(multi!=null){
						Log.i(tag, "MultiR "+multi.toString());
						String mult = "";
						if (multi.getFormato().equalsIgnoreCase("video")){
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult = mult + mv.getHtml();
						}else if(multi.getFormato().equalsIgnoreCase("image")){
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 90.0F);
							mult = mult + mv.getHtml(); 
						}else if(multi.getFormato().equalsIgnoreCase("audio")){
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), resp.getPubrr());
							mult = mult + mv.getHtml(); 
						}
						// Answer media is wrapped in a span3 div placed inside the word's span,
						// after the label.
						multimediaR ="<div class=\"span3\">" + mult + "</div>";
					}
					
					//Controlamos si esta seleccionada para pintarla
					if(resp.isContestada()){
						//Creamos el contenido para cada boton
						
						respuesta = respuesta +"<span id=\""+resp.getPubrr()+"\" style=\"background-color:lime;"+style+"\" class=\""+resp.getPubpr()+"\" "
							+ "onClick=\"getValue(this.id, this.id);\">"+
								resp.getLabel()+" "
								+ multimediaR
								+ "</span>";	
					}else{
						// Unanswered words get only the padding, while answered ones also get a
						// lime background. Each span's class is the question's pubpr, and its
						// onClick passes the span id as both arguments to getValue, because spans
						// carry no value.
						respuesta = respuesta +"<span id=\""+resp.getPubrr()+"\" style=\""+style+"\" class=\""+resp.getPubpr()+"\" "
							+ "onClick=\"getValue(this.id, this.id);\">"+
								resp.getLabel()+" "
								+ multimediaR
								+ "</span>";	
					}
					
				}
			}
			//Si existe fichero multimedia se aniade
			String multimedia="";
			// Same question-level media handling as the basic layout, including the empty answer
			// id for audio.
			if(val.multimediaP.size()>0){
				String mult="";
				for(int i=0; i<val.multimediaP.size(); i++){
					Multimedia multi = val.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml();
					}else if(multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult = mult + mv.getHtml(); 
					}else if(multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(val.getPubpr()), "");
						mult = mult + mv.getHtml(); 
					}

				}
				multimedia = "<div class=\"span12 fotoMult\">" + mult + "</div>";
			}
			
			// In this layout formarHTML receives the word spans wrapped in a single paragraph.
			String required;
			if(campo.isRequired()){
				required="wellOb";
			}else{
				required="wellNoOb";
			}
			//Creamos la pregunta al completo
			html = campo.formarHTML(val.getTitulo(), required, label, "","<p>"+respuesta+"</p>",multimedia);
		}else{
			Log.i(tag, campo.getType() + " " + campo.getPubpr() + " not visible!");
		}
	}

	/**
	 * Returns "" when the field is hidden or nothing is answered. It walks the unordered map
	 * values, so if several answers are marked, the last one met wins. For example, an answer with
	 * valor "3" and other text "azul" yields "3|azul".
	 */
	public String getValue() {         
		String res="";
		if(campo.isVisible()){	
			Collection<Respuesta> c = campo.getRespuestas().values();
			Iterator<Respuesta> itr = c.iterator();
			while(itr.hasNext()){
				Respuesta resp = itr.next();
				if(resp.isContestada()){
					res = resp.getValor();
					if(resp.isOtros()){
						res = res + "|" + resp.getTextoOtros();
					}
				}
			}
		}
		return res;	
	}

	/**
	 * Inverse of getValue. "3|azul" is split on the escaped pipe (split takes a regex) into ["3",
	 * "azul"]; answer "3" gets valor "3", is marked answered and gets the other text "azul". For
	 * "3|", split drops the trailing empty part, so the length is 1 and the old text is kept.
	 * Unknown keys are ignored, and earlier marks are never cleared.
	 */
	public void setValue(String v){
		if(v.contains("|")){
			String [] partes=v.split("\\|");
			Respuesta resp = campo.getRespuestas().get(partes[0]);
			if(resp != null){
				resp.setValor(partes[0]);
				resp.setContestada(true);
				if(partes.length>1){
					resp.setTextoOtros(partes[1]);
				}
			}
		}else{
			Respuesta resp = campo.getRespuestas().get(v);
			if(resp != null){
				resp.setValor(v);
				resp.setContestada(true);
			}
		}
	}

	/**
	 * Returns the markup built by the constructor, or whatever setHtml stored last.
	 */
	public String getHtml() {
		return html;
	}

	/**
	 * String.valueOf turns a null text into the literal "null" before TextUtils.htmlEncode escapes
	 * characters such as quotes, ampersands and angle brackets.
	 */
	private static String codificarAtributo(String texto) {
		return TextUtils.htmlEncode(String.valueOf(texto));
	}

	/**
	 * Replaces the rendered markup as a whole; it does not touch the answer state held in campo.
	 */
	public void setHtml(String html) {
		this.html = html;
	}


	
}
