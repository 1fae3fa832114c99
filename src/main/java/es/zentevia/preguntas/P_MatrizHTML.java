/*
 * Builds the HTML for a matrix survey question from a Campos_Encuesta whose subquestions
 * (getPreguntasMatriz) share a set of responses, and maps saved answers back onto those responses.
 * The five-argument constructor reads the screen size, then picks one of two layouts: a scrollable
 * table with one row per visible subquestion and one column per response, or a paged table where
 * each column is a subquestion and only one column shows at a time, switched by page-script
 * buttons. Both layouts order responses and subquestions, cache that order on the Campos_Encuesta,
 * and call getInputRespuesta for each cell. The cell's control depends on the subquestion type.
 * setValue parses a "pubrr|valor;" string into response state, and getValue writes it back in the
 * same form.
 */
package es.zentevia.preguntas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Answer state lives in the Respuesta objects of the shared Campos_Encuesta, which setValue
 * changes in place; an instance itself only keeps the built markup and the sizes used to build it.
 */
public class P_MatrizHTML {
	
	/**
	 * Log tag, the fully qualified class name.
	 */
	private static String tag = P_MatrizHTML.class.getName();
	private Campos_Encuesta campo = null;
	/**
	 * Raw string last passed to setValue; getValue rebuilds its result from the responses instead
	 * of reading this field.
	 */
	private String value = "";
	/**
	 * Stays null until a builder method runs, so an instance made with the two-argument
	 * constructor returns null from getHtml.
	 */
	private String html;
		
	/**
	 * Display size in pixels, set only by the five-argument constructor; the two-argument one
	 * leaves both at 0.
	 */
	private float width = 0;
	private float height = 0;
	/**
	 * Pixel width of each response column, set by setAnchoResp in the scrollable layout only; the
	 * paged layout leaves it at 0.
	 */
	private float anchoResp = 0;
	private float altoPreg = 0;
	
	/**
	 * Loads a saved answer without building HTML. valor must be non-null because its length is
	 * read, and an empty string or a hidden question leaves every response untouched.
	 */
	public P_MatrizHTML(Campos_Encuesta ce, String valor){
		
		this.campo = ce;
		
		if(this.campo.isVisible())
		{
			// Se carga la respuesta si la tuviera
			if(valor.length() > 0)
			{
				this.setValue(valor);
			}
		}// if
	
	}
	
	/**
	 * The display is measured before dispatching because the column width and the size limits
	 * written into the markup are derived from width and height.
	 */
	@SuppressLint("NewApi")
	public P_MatrizHTML(String labelTxt, Campos_Encuesta ce, String valor, String tipo, Context context){
		
		// Get size of Display (pixels)
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.width = 0;
		this.height =  0;
		this.anchoResp = 0;
		this.altoPreg = 0;
		
		// Display.getSize exists from API 13 on; older devices use the deprecated getWidth and
		// getHeight, which is why the NewApi lint check is suppressed.
		if(Build.VERSION.SDK_INT >= 13){
			
			Point p = new Point();
			display.getSize(p);
			this.width  = p.x;
			this.height = p.y;
		
		}
		else
		{
			this.width  = display.getWidth();
			this.height = display.getHeight();
		}// if-else
		
		// Only "pagporresp", compared ignoring case, selects the paged layout; "nopag" and every
		// other value build the scrollable table.
		if(tipo.equalsIgnoreCase("pagporresp"))
			this.crearMatPaginadaPorRespuesta(labelTxt, ce, valor, tipo);
		else if (tipo.equalsIgnoreCase("nopag"))
			this.crearMatNoPaginada(labelTxt, ce, valor, tipo);
		else
			this.crearMatNoPaginada(labelTxt, ce, valor, tipo);
		
		
	}// Constructor
	
	/**
	 * Scrollable layout: a header row of the parent's visible response labels, then one row per
	 * visible subquestion holding one input per response of that subquestion.
	 */
	private void crearMatNoPaginada(String labelTxt, Campos_Encuesta ce, String valor, String tipo){
		
		html = "";
		campo = ce;
		
		if(this.campo.isVisible())
		{
			// Se carga la respuesta si la tuviera
			if(valor.length() > 0)
			{
				this.setValue(valor);
			}
			
			
			double altoBase = width * 0.0449;
			
			
			String multimedia= "";
			String textos = "";
			//Abrir la fila
			String respuesta = "";
			
			// Below API 11 the div gets the "overthrow" class and a max-width of the screen minus
			// 50 instead of CSS overflow:auto; in both cases its height is capped at the display
			// height minus 300, e.g. 800 px gives max-height 500px.
			if(Build.VERSION.SDK_INT < 11)
				respuesta = "<div id='matdiv' class=\"row-fluid overthrow\" style=\"margin-top: 10px;max-height:"+(this.height - 300)+"px;max-width:"+(this.width-50) +"px;\">";
			else
				respuesta = "<div id='matdiv' class=\"row-fluid\" style=\"margin-top: 10px;max-height:"+(this.height - 300)+"px;width:100%;overflow:auto;\">";
			
			
			//Obtención de las subpreguntas:
			List<Campos_Encuesta> listaPreguntas = new ArrayList<Campos_Encuesta>(campo.getPreguntasMatriz());		
			// Subquestions are reordered only when the parent has an explicit order; otherwise the
			// order of getPreguntasMatriz is kept.
			PreguntaOrden po = new PreguntaOrden();
			if(ce.getOrdenpreguntas() != null){
				listaPreguntas = po.reordenar(listaPreguntas, ce.getOrdenpreguntas()); //Reordenación
			}//if
			//Asignar el alto en función del número de preguntas
			this.setAltoPreg(listaPreguntas.size());
			
			//Obtencion de las respuestas de la matriz
			List<Respuesta> listaRespMatriz;
			// The parent's ordered responses are computed once and cached on campo with
			// setOrdenado(true); later builds reuse that list, so a changed ordenrespuestas only
			// takes effect if isOrdenado is false again.
			if(!campo.isOrdenado())
			{
			listaRespMatriz = new ArrayList<Respuesta>(campo.getRespuestas().values());
			if(campo.getOrdenrespuestas() != null)
			{
				//Orden de las respuestas
				RespuestaOrden ro = new RespuestaOrden();
				listaRespMatriz = ro.reordenar(listaRespMatriz, campo.getOrdenrespuestas());
			}// if	
			else
				Collections.sort(listaRespMatriz, new RespuestaComparable());
			
			//Guardar las respuestas ordenadas
			campo.setRespsOrdenadas(listaRespMatriz);
			campo.setOrdenado(true);
			}// if
			else
				listaRespMatriz = campo.getRespsOrdenadas();
			
			// The column width counts every parent response, visible or not, while the header loop
			// below prints only visible ones.
			this.setAnchoResp(listaRespMatriz.size());
			
			//Titulos de las columnas de respuestas de la matriz
			respuesta += "<table class=\"table\"><tr><td></td>" ;
			
			// Legend cell: the bulb image carries the parent's pubpr in its id and passes it to
			// showLeyendaMatriz.
			textos = "<table><tr><td style=\"width:8%;vertical-align:bottom;\"><img id=\"bulb"+ce.getPubpr()+"\" src='img/bulb.png' onClick=\"showLeyendaMatriz('"+ce.getPubpr()+"')\"/></td>"+
					 "<td style=\"width:46%;vertical-align:top;\">";
			for(Respuesta resp: listaRespMatriz)
			{
				if(resp.isVisible())
				{

					respuesta += "<td style=\"padding-top:10px;width:0px;\">"+resp.getLabel()+"</td>";
					
									
				}// if
				
				
			}// for
			textos += "</table>";
			
			//Se deben de crear las etiquetas de las respuestas (tantas columnas como respuestas haya)
			//Obtener las respuestas de cada pregunta
			Log.i(tag, "Preguntas matriz "+listaPreguntas.size());
			Iterator<Campos_Encuesta> itr = listaPreguntas.iterator();
			int preguntasVisibles = 0;
			while(itr.hasNext())
			{
				// This local campo shadows the field for the rest of the loop body, so inside it
				// campo is the subquestion; after the loop campo is the parent field again.
				Campos_Encuesta campo = itr.next();
				Log.i(tag, "Respuestas pregunta matriz "+campo.getRespuestas().size());
				if(campo.isVisible())
				{
					respuesta += "<tr class=\"" + campo.getPubrr() + " respuestaMatriz\">";
					//Texto de la fila
					respuesta += "<td style=\"width: 25%;padding-top:10px;\">" + campo.getLabel() + "</td>";  
						
					List<Respuesta> listaRespSubPreg;
					// Unlike the parent list, each subquestion's order is recomputed on every
					// build and overwrites its cache: an explicit ordenrespuestas wins, otherwise
					// RespuestaComparable sorts.
					listaRespSubPreg = new ArrayList<Respuesta>(campo.getRespuestas().values());
					if(campo.getOrdenrespuestas() != null)
					{
						//Orden de las respuestas
						RespuestaOrden ro = new RespuestaOrden();
						listaRespSubPreg = ro.reordenar(listaRespSubPreg, campo.getOrdenrespuestas());
					}// if	
					else
						Collections.sort(listaRespSubPreg, new RespuestaComparable());
					
					//Guardar las respuestas ordenadas
					campo.setRespsOrdenadas(listaRespSubPreg);
					campo.setOrdenado(true);
					
						
					List<Respuesta> listaRespuestas = campo.getRespsOrdenadas();
					// With several responses each cell gets a 1-based position label (1, 2, 3...).
					// A lone response is labelled "1", and an empty list adds no cells.
					if(listaRespuestas.size() > 1)
					{						
						int x = 1;
						for(Respuesta resp: listaRespuestas)
						{
							
							Log.i(tag, "Respuestas pregunta matriz "+resp.toString());
							
							if(campo.multimediaR.size() > 0)
							{
								Multimedia multi = campo.getMultimediaR().get(resp.getPubrr()) ;
								if(multi != null)
								{
									String mult = "";									
									if(multi.getFormato().equalsIgnoreCase("video"))
									{
										P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
										mult += mv.getHtml();										
										
									}// if
									else if(multi.getFormato().equalsIgnoreCase("image"))
									{
										P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
										mult += mv.getHtml();	
									}// if
									else if(multi.getFormato().equalsIgnoreCase("audio"))
									{
										P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(campo.getPubpr()), campo.getPubrr());
										mult += mv.getHtml();	
									}// else if
									
									multimedia = "<div class=\"span3\">"+mult+"</div>";
								}// if
							}// if
							//Fila de respuestas
							respuesta+="<td id=\""+campo.getPubpr()+"\" class=\"col"+ce.getPubpr()+'-'+listaPreguntas.indexOf(campo)+"\">"+ getInputRespuesta(campo, resp, valor, tipo, Integer.toString(x), ce.getPubpr())+"</td>";
							x++;
						}// for
					}// if
					else
					{
						for(Respuesta resp: listaRespuestas)
						{
							//Fila de respuestas
							if(campo.multimediaR.size() > 0)
							{
								Multimedia multi = campo.getMultimediaR().get(resp.getPubrr()) ;
								if(multi != null)
								{
									String mult = "";									
									if(multi.getFormato().equalsIgnoreCase("video"))
									{
										P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
										mult += mv.getHtml();										
										
									}// if
									else if(multi.getFormato().equalsIgnoreCase("image"))
									{
										P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
										mult += mv.getHtml();	
									}// if
									else if(multi.getFormato().equalsIgnoreCase("audio"))
									{
										P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(campo.getPubpr()), campo.getPubrr());
										mult += mv.getHtml();	
									}// else if
									
									multimedia = "<div class=\"span3\">"+mult+"</div>";
								}// if
							}// if
							
							respuesta+="<td id=\""+campo.getPubpr()+"\" class=\"col"+ce.getPubpr()+'-'+listaPreguntas.indexOf(campo)+"\">"+ getInputRespuesta(campo, resp, valor, tipo, Integer.toString(1), ce.getPubpr())+"</td>";
							
						}// for
					}// else					
						//Cerrar la opcion
						
					preguntasVisibles++;
					respuesta += "</tr>";
				}// if
				
			
			}// while			
			
			//Cerrar la tabla
			respuesta += "</tr></table></div>";
			
			 multimedia= "";
			// Question-level media of the parent: every multimediaP entry is rendered in list
			// order, images at their default size and audio with an empty pubrr.
			if(ce.multimediaP.size() > 0){
				
				String mult = "";
				for(int j= 0; j < ce.multimediaP.size(); j++)
				{
					Multimedia multi = ce.multimediaP.get(j);
					if(multi.getFormato().equalsIgnoreCase("video"))
					{
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult += mv.getHtml();		
						
					}// if
					else if(multi.getFormato().equalsIgnoreCase("image"))
					{
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult += mv.getHtml();		
					}// if
					else if(multi.getFormato().equalsIgnoreCase("audio"))
					{
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(ce.getPubpr()), "");
						mult += mv.getHtml();	
					}// else if
		
				}// for 			    
				
				
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
				
			}// if ce.multimedia.size()
			
			//Se tiene que saber si necesita clase de requerida o no
			String required;
			// this.campo is the parent set at the top of the method, so wellOb or wellNoOb
			// reflects whether the whole matrix is required.
			if(this.campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";
				
			//Creación del html
			html = campo.formarHTML(ce.getTitulo(), required, "<div id=\"" + ce.getPubpr()+"\"></div>" + labelTxt+textos, "", respuesta, multimedia);
											
					
		}// if
				
	}// crearMatNoPaginada()

	/**
	 * Float division, so a size of 0 gives Infinity rather than an exception; e.g. height 800 over
	 * 4 subquestions gives 200.
	 */
	private void setAltoPreg(int size) {
		this.altoPreg = this.height / size;
		
	}

	/**
	 * Half the display width split evenly over size columns, e.g. width 1280 with 4 responses
	 * gives 640 / 4 = 160 px; a size of 0 yields Infinity.
	 */
	private void setAnchoResp(int size) {
		this.anchoResp = (float)((this.width - (this.width * 0.5)) / size);
		
	}



	/**
	 * Paged layout: the header row holds one cell per subquestion, and each later row pairs one
	 * parent response with the response at the same position in every subquestion. Only index 0
	 * starts visible, and the page script reveals the other columns.
	 */
	private void crearMatPaginadaPorRespuesta(String labelTxt, Campos_Encuesta ce, String valor, String tipo) {
		
		html = "";
		campo = ce;
		
		if(this.campo.isVisible())
		{
			// Se carga la respuesta si la tuviera
			if(valor.length() > 0)
			{
				this.setValue(valor);
			}
			String multimedia= "";
			//Abrir la fila
			String respuesta = "<div id=\"" + ce.getPubpr() + "\" class=\"row-fluid\" style=\"margin-top: 10px;\">";
			respuesta += "<table class=\"table\"><tr><td></td>";
			
			//Obtención de las subpreguntas
			List<Campos_Encuesta> listaPreguntas = new ArrayList<Campos_Encuesta>(campo.getPreguntasMatriz());		
			PreguntaOrden po = new PreguntaOrden();
			if(ce.getOrdenpreguntas() != null){
				listaPreguntas = po.reordenar(listaPreguntas, ce.getOrdenpreguntas()); //Reordenación
			}//if
		
			//Titulos de las columnas de respuestas de la matriz
			String textos = "";
			List<Respuesta> listaRespMatriz;
			// Same one-time ordering and caching of the parent's responses as in the scrollable
			// layout.
			if(!campo.isOrdenado())
			{
				listaRespMatriz = new ArrayList<Respuesta>(campo.getRespuestas().values());
			
				if(campo.getOrdenrespuestas() != null)
				{
					//Orden de las respuestas
					RespuestaOrden ro = new RespuestaOrden();
					listaRespMatriz = ro.reordenar(listaRespMatriz, campo.getOrdenrespuestas());
				}// if	
				else
					Collections.sort(listaRespMatriz, new RespuestaComparable());
				
				//Guardar las respuestas ordenadas
				campo.setRespsOrdenadas(listaRespMatriz);
				campo.setOrdenado(true);
			}// if
			else
				listaRespMatriz = campo.getRespsOrdenadas();
			
			//Preguntas
			for(Campos_Encuesta c: listaPreguntas)
			{
				multimedia = "";
				//Multimedia de la pregunta				
				if(c.multimediaP.size() > 0){
					
					String mult = "";
					for(int j= 0; j < c.multimediaP.size(); j++)
					{
						Multimedia multi = c.multimediaP.get(j);
						if(multi.getFormato().equalsIgnoreCase("video"))
						{
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();		
							
						}// if
						else if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult += mv.getHtml();		
						}// if
						else if(multi.getFormato().equalsIgnoreCase("audio"))
						{
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(c.getPubpr()), "");
							mult += mv.getHtml();	
						}// else if
			
					}// for 			    
					
					
					multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
					
				}// if c.multimedia.size()
				
				
				
				
				// Only the first subquestion's header cell starts as display:block. Each header id
				// is <parent pubpr>-<index>, so the script can switch columns by index.
				if(listaPreguntas.indexOf(c) == 0)
				{
					//La primera será la que se vea
					respuesta +=	"<td class=\"" + c.getPubpr() + " columna" + ce.getPubpr() + " "+c.getType() +"\" id=\"" + ce.getPubpr() + '-' + listaPreguntas.indexOf(c) + "\" style=\"display:block; width: 75%\">" +
																	multimedia+c.getLabel() +
																"</td>"; 
																
					// textos gathers every subquestion label followed by ";", e.g. "A;B;C;" for
					// three subquestions, for the navigation buttons.
					textos += c.getLabel() +";";
				}// if						
				else
				{
					respuesta +=	"<td class=\"" + c.getPubpr() + " columna" + ce.getPubpr() + " "+c.getType() +"\" id=\"" + ce.getPubpr() + '-' + listaPreguntas.indexOf(c) + "\" style=\"display:none; width: 75%\">" +
									multimedia+c.getLabel() +
									"</td>"; 
									
					textos += c.getLabel() +";";
				}	// else	
				
			}// for
			
			//Cerramos la fila de preguntas
			respuesta += "</tr>";
			
			//Respuestas de la matriz
			//Poner las respuestas como columnas de la pregunta correspondiente
			
			//Obtener las respuestas de cada pregunta
			Iterator<Respuesta> itr = listaRespMatriz.iterator();
			// i is the row's position in the parent's ordered responses and picks the same
			// position from every subquestion's list.
			int i = 0;
			while(itr.hasNext())
			{
				Respuesta resp = itr.next();
				
				respuesta += "<tr class=\"" + resp.getPubrr() + " respuestaMatriz\">";
						
				respuesta += "<td style=\"width: 25%;padding-top:10px;\">" + resp.getLabel() + "</td>";
				
				//Solo la primera subpregunta se muestra al principio
				int j = 0;
				// j counts subquestions so that only the first one's cells start visible; it
				// advances even for subquestions that add no cell.
				for(Campos_Encuesta c: listaPreguntas){
					List<Respuesta> listaRespSubPreg;
					listaRespSubPreg = new ArrayList<Respuesta>(c.getRespuestas().values());
				
					if(c.getOrdenrespuestas() != null)
					{
						//Orden de las respuestas
						RespuestaOrden ro = new RespuestaOrden();
						listaRespSubPreg = ro.reordenar(listaRespSubPreg, c.getOrdenrespuestas());
					}// if	
					else
						Collections.sort(listaRespSubPreg, new RespuestaComparable());
					
					//Guardar las respuestas ordenadas
					c.setRespsOrdenadas(listaRespSubPreg);
					c.setOrdenado(true);
					
							
					List<Respuesta> listaRespuestas = c.getRespsOrdenadas();
					
					// Subquestions with fewer than two responses add no cell to this row.
					// Otherwise row i takes their i-th ordered response, so each such list must be
					// at least as long as the parent's, or get throws IndexOutOfBoundsException.
					if(listaRespuestas.size() > 1)
					{						
						// resp is reused for the subquestion's response; the row label was already
						// written from the parent's.
						resp = listaRespuestas.get(i);
						
						//Obtención del Multimedia para las respuestas si fuera necesario
						String multimediaR = "";
						if(c.multimediaR.size() > 0)
						{
							Multimedia multi = c.getMultimediaR().get(resp.getPubrr()) ;
							if(multi != null)
							{
								String mult = "";									
								if(multi.getFormato().equalsIgnoreCase("video"))
								{
									P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
									mult += mv.getHtml();										
									
								}// if
								else if(multi.getFormato().equalsIgnoreCase("image"))
								{
									P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
									mult += mv.getHtml();	
								}// if
								else if(multi.getFormato().equalsIgnoreCase("audio"))
								{
									P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(c.getPubpr()), c.getPubrr());
									mult += mv.getHtml();	
								}// else if
								
								multimediaR = "<div class=\"span3\">"+mult+"</div>";
							}// if
						}// if
						//Fila de respuestas
						if (j == 0)
							respuesta += "<td id=\""+c.getPubpr()+"\" class=\"col"+ce.getPubpr()+'-'+listaPreguntas.indexOf(c)+"\" style=\"display:block;\">"+"<div style='float:right'>"+multimediaR+"</div>"+ getInputRespuesta(c, resp, valor, tipo, "", ce.getPubpr())+"</td>";
						else
							respuesta += "<td id=\""+c.getPubpr()+"\" class=\"col"+ce.getPubpr()+'-'+listaPreguntas.indexOf(c)+"\" style=\"display:none;\">"+"<div style='float:right'>"+multimediaR+"</div>"+ getInputRespuesta(c, resp, valor, tipo, "", ce.getPubpr())+"</td>";
					}// if
				j++;
				}//for
				
				i++;
			}// while	
			respuesta += "</tr></table></div>";
			
			//Controles de movimiento de pregunta
			try {
				// URL-encoding keeps quotes and spaces in the labels from breaking the
				// single-quoted script argument, and spaces become "+". If encoding failed, the
				// raw text would be used.
				textos = URLEncoder.encode(textos, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}		
			respuesta +="<div style=\"width:100%\">";
			// The back button starts hidden because page 1 shows first. The counter starts at
			// "1/N" with N subquestions, and the forward button is added only when N exceeds 1.
			respuesta += "<div style=\"float:left;width:10%\"><input id=\"ant"+ce.getPubpr()+"\" type=\"image\" value=\"<<\"  src=\"img/ic_menu_back.png\" style=\"visibility:hidden;\" onclick=\"disminuirColumna(this,"+ce.getPubpr()+", '"+textos+"');\"></div>";
			respuesta += "<div style=\"float:left;width:80%;text-align:center;\"><p id=\"numpag"+ce.getPubpr()+"\" style=\"padding-top:10%;\">1/"+listaPreguntas.size()+"</p></div>";
			if(listaPreguntas.size() > 1)
				respuesta += "<div style=\"float:right;width:10%\"><input id=\"sig"+ce.getPubpr()+"\" type=\"image\" value=\">>\"  src=\"img/ic_menu_forward.png\" onclick=\"aumentarColumna('"+listaPreguntas.size()+"', this, "+ce.getPubpr()+", '"+textos+"');\"></div>";
			
			 multimedia= "";
				// Parent-level media, built the same way as in the scrollable layout.
				if(ce.multimediaP.size() > 0){
					
					String mult = "";
					for(int j= 0; j < ce.multimediaP.size(); j++)
					{
						Multimedia multi = ce.multimediaP.get(j);
						if(multi.getFormato().equalsIgnoreCase("video"))
						{
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();		
							
						}// if
						else if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult += mv.getHtml();		
						}// if
						else if(multi.getFormato().equalsIgnoreCase("audio"))
						{
							P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML((multi.getUrlLocal()), Integer.toString(ce.getPubpr()), "");
							mult += mv.getHtml();	
						}// else if
			
					}// for 			    
					
					
					multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
				}// if ce.multimedia.size()
			//Se tiene que saber si necesita clase de requerida o no
			String required;
			if(this.campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";
				
			//Creación del html
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "", respuesta, multimedia);
								
		}// if
		
	}// crearMatPaginadaPorRespuesta
	
	
	/**
	 * Returns the control markup for one response of subquestion ce, chosen by ce's type; unknown
	 * types give an empty string. pos is the visible position label, and pubpr is the parent's id
	 * used in the ayuda<pubpr> label class.
	 */
	private String getInputRespuesta(Campos_Encuesta ce, Respuesta resp, String valor, String tipo, String pos, int pubpr){
		
		String input = "";
		String span = "span5";
		String style = "";
		// Outside the paged layout, the span5 grid class is dropped in favour of an explicit width
		// of anchoResp pixels.
		if(!tipo.equalsIgnoreCase("pagporresp"))
		{
			span = "";
			style = "style='width:"+this.anchoResp+"px;'";
		}// if		
		
		// info subquestions show their own label instead of a control.
		if(ce.getType().equalsIgnoreCase("info"))
																									
			input = ce.getLabel();
		
		else if(ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum"))
		{
			String type = null;
			// mltext gives a text input and mlnum a number input.
			if(ce.getType().equalsIgnoreCase("mltext"))
				type = "text";
			else if(ce.getType().equalsIgnoreCase("mlnum"))
				type = "number";
			
			String valor1 = resp.getValor();
			try {
				 URLEncoder.encode(valor1, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
			// The value is HTML-encoded for the attribute. On click the wrapper grows through
			// aumentarInput to half the screen minus the column width, e.g. 1280 / 2 - 160 = 480,
			// and on blur it shrinks back to anchoResp.
			input =  "<div id=\"div"+ce.getPubpr()+"|"+resp.getPubrr()+"\" class=\"row-fluid\" style=\"margin-top: 5px;width:"+this.anchoResp+"px;\"><label class='ayudaMat ayuda"+pubpr+"'>"+pos+"</label><input type=\"" + type + "\" id=\"" + ce.getPubpr()+"|"+resp.getPubrr() + "\" name=\"" + ce.getPubpr() + "\" value=\"" + TextUtils.htmlEncode(resp.getValor()) + 
					 	
					  "\" placeholder=\"\" onChange=\"getValue(this.id, this.value);\" onFocus=\"disableZoom();\" onclick=\"aumentarInput('div"+ce.getPubpr()+"|"+resp.getPubrr()+"', "+(this.width / 2 - this.anchoResp)+");\" onBlur=\"disminuirInput('div"+ce.getPubpr()+"|"+resp.getPubrr()+"', "+this.anchoResp+");\" class=\"inputs "+ span +"\" "+ style +"/></div>";
		}// if-else
		else if(ce.getType().equalsIgnoreCase("datepicker"))
		{
			//Se tiene que calcular el máximo y mínimo para las fechas
			String val = "";
			String min = "";
			String max = "";
			
			// Bounds apply only when both getters are non-null; then each non-empty bound is
			// copied and an empty one stays "".
			if (ce.getMax() != null && ce.getMin() != null)
			{
				if (ce.getMax().length() > 0 && ce.getMin().length() > 0)
				{
					min = ce.getMin();
					max = ce.getMax();
				}
				else if (ce.getMin().length() > 0 && ce.getMax().length() == 0)
				{
					min = ce.getMin();
				}
				else if (ce.getMin().length() == 0 && ce.getMax().length() > 0)
				{
					max = ce.getMax();
				}// if
			}// if
			
			
			
			String dato = "";
			if (ce.getDato() != null)
				dato = ce.getDato();
			
			String img;
			// The calendar icon is green once the response has a value, and blue otherwise.
			if(resp.getValor().length() > 0)
			{
				img = "img/calendario_64_verde.png"; 
			}
			else
			{
				img = "img/calendario_64_azul.png"; 
			}// else
			
			String s;
			// The picker mode follows the format in dato: any space means datetime, exactly
			// "hh:mm" in any case means time, and anything else, including a missing dato, means
			// date.
			if(dato.contains(" "))
				s = "datetime";
			else if(dato.equalsIgnoreCase("hh:mm"))	
				s = "time";
			else
				s = "date";						
			// The saved value travels in the image's name attribute; the val argument passed to
			// showDate is always empty.
			input = "<div class=\"row-fluid\" style=\"margin-top: 10px;\"><img " +
					" id=\"" + resp.getPubpr()+"|"+resp.getPubrr() + "\"" +
					"  name=\"" + TextUtils.htmlEncode(resp.getValor()) + "\"" +
					" class=\"ui-state-default\" " +												
					
					"onclick=\"showDate('" + s + "' , '"+min+"', '"+max+"', '"+resp.getPubpr()+"|"+resp.getPubrr()+"', '"+val+"')\"" +
					
					" src=\"" + img + "\"/></div>" ;
		}// if
		else if(ce.getType().equalsIgnoreCase("checkbox"))
		{
			String checked = "img/check_off.png";
			// The image and the hidden input both mirror isContestada, the hidden one as the text
			// "true" or "false". The image is half the column width, e.g. 80 px for a 160 px
			// column.
			if(resp.isContestada())
			{
				checked = "img/check_on.png";
			}// if	
			input =  "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+this.anchoResp+"px;\"><label class='ayudaMat ayuda"+pubpr+"'>"+pos+"</label><img width='"+(this.anchoResp*0.5)+"' height='auto' class='checkMat' id=\"" + resp.getPubpr()+"|"+resp.getPubrr() + "\" name='' onclick=\"setValueCheck(this.id, '"+resp.getPubrr()+"', '"+resp.getPubpr()+"');\" src=\"" + checked + "\"/><input  id=\"hidden"+resp.getPubpr()+"|"+resp.getPubrr()+"\" type='hidden' name='"+resp.getPubpr()+"' value='"+resp.isContestada()+"'/></div>";
		}// else if
		else if(ce.getType().equalsIgnoreCase("groupbutton"))
		{
			// Radio variant of the checkbox markup, calling setValueRadio instead of
			// setValueCheck.
			String checked = "img/radio_off.png";
			if(resp.isContestada())
			{
				checked = "img/radio_on.png";
			}// if										
			input =  "<div class=\"row-fluid\" style=\"margin-top: 5px;width:"+this.anchoResp+"px;\"><label class='ayudaMat ayuda"+pubpr+"'>"+pos+"</label><img width='"+(this.anchoResp*0.5)+"' height='auto' id=\"" + resp.getPubpr()+"|"+resp.getPubrr() + "\" name='' onclick=\"setValueRadio(this.id, '"+resp.getPubrr()+"', '"+resp.getPubpr()+"');\" src=\"" + checked + "\"/><input  id=\"hidden"+resp.getPubpr()+"|" +resp.getPubrr()+"\" type='hidden' name='"+resp.getPubpr()+"' value='"+resp.isContestada()+"'/></div>";
			
		}// else if
		return input;
		
	}// getInputRespuesta

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Rebuilds the answer from the responses: each answered response with a non-empty value adds
	 * "pubrr|valor;", e.g. "12|yes;13|4;". It walks the subquestions and then each response map in
	 * iteration order, and a hidden question gives "".
	 */
	public String getValue() {
		
		String res = "";
		if(this.campo.isVisible())
		{
			Iterator<Campos_Encuesta> itrC = campo.getPreguntasMatriz().iterator();
			while(itrC.hasNext())
			{
				Campos_Encuesta campoEncuesta = itrC.next();
				Collection<Respuesta> c = campoEncuesta.getRespuestas().values(); // Coger el campo respuesta
				//obtain an Iterator for Collection
				Iterator<Respuesta> itr = c.iterator();
				//iterate through values Iterator
				while(itr.hasNext())
				{
					Respuesta resp = itr.next();
					if(resp.isContestada())
						if(resp.getValor().length() > 0)
							res += resp.getPubrr()+"|"+resp.getValor() + ";";
						
				}// While
			
			}// While 
						
			return res;
		}// if
		
		return res;
		
	}//getValue

	/**
	 * Marks each response named in valor as answered with its value. Responses not named keep
	 * their current state, and an entry without "|" matches nothing.
	 */
	public void setValue(String valor) {
		
		this.value = valor;
				
		//Modificar las respuestas para que coincidan con la contestación realizada anteriormente
		
		// A ";" typed in the text is kept: only one that ends the value or comes before the next
		// pubrr separates.
		String[] respuestas = valor.split(";(?=\\d+[|;]|$)");
			
		
		// E.g. "12|a;b;13|c;" splits into "12|a;b" and "13|c"; split drops the empty piece after
		// the last ";".
		for(String s: respuestas){
			
			// The limit of 2 keeps any further "|" inside the value.
			String[] respvals = s.split("\\|", 2);
			Iterator<Campos_Encuesta> itrC = this.campo.getPreguntasMatriz().iterator();
			while(itrC.hasNext())
			{
				Campos_Encuesta campoEncuesta = itrC.next();
				Collection<Respuesta> c = campoEncuesta.getRespuestas().values(); // Coger el campo respuesta
				//obtain an Iterator for Collection
				Iterator<Respuesta> itr = c.iterator();
				//iterate through values Iterator
				while(itr.hasNext())
				{
					Respuesta resp = itr.next();
					//Si la respuesta en el campo es la misma que la encontrada en la guardada, se pone la contestada y su valor
					if(resp.getPubrr().equalsIgnoreCase(respvals[0]) && respvals.length > 1)
					{
						resp.setValor(respvals[1]);
						resp.setContestada(true);	
					}// if
					
				}// while
			
			}// while
		}// for
				
	}// setvalue

	public Campos_Encuesta getCampo() {
		return campo;
	}

	/**
	 * Replacing campo changes which responses getValue and setValue work on; html already built is
	 * not rebuilt.
	 */
	public void setCampo(Campos_Encuesta campo) {
		this.campo = campo;
	}
}
