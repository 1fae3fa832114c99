package es.zentevia.fragments;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.pasarela.Parser_Preg_From_XML;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_GeneradorHTML_JS;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity  implements CordovaInterface, LocationListener {
	protected String tag = Flujo.class.getName();
	
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd; // BBDD
		
    protected int idc = -1;
    
    // lista de preguntas a mostrar en la pagina actual
  	protected ArrayList<Campos_Encuesta> preguntasPagActual;
  	
  	protected String html = "";

  	protected int estadoEnvio;
  	protected int idseleccionada;
  	protected int contestada;
  	protected int posCampo;
  	protected String gpsActivo = "GPS NO Activo";
  	protected int calendar = 0;
  	
  	/**
  	 * Builds the HTML for the questions whose page equals theForm's current page and appends them
  	 * to preguntasPagActual. Returns false when a salto, cierre or dummy field is reached, when
  	 * every field of a group turns out hidden, when comprobarCamposOcultos reports the first
  	 * question of the page as hidden, or when any exception is thrown; the caller can then treat
  	 * the page as not shown.
  	 */
  	protected boolean CrearContenido(Encuesta theForm){
	    	Log.i(tag, "CrearContenido "+theForm.getPagina_actual()+ " calendar " 
		            +calendar);
		    boolean resultado = true;
		    List<Campos_Encuesta> preguntasPorPagina = new ArrayList<Campos_Encuesta>();
			try{    			
	        	Campos_Encuesta primeroPagActual = null;
	            // genera el HTML que representa el formulario
	            html = "<div>";
	            
	            // recorre todos los campos del formulario
	            for (int i1=0; i1<theForm.fields.size(); i1++)
	            {
	            	Campos_Encuesta ce = theForm.fields.elementAt(i1);
	            	Log.i(tag, "CrearContenido "+theForm.getPagina_actual()+ " pubpr "+ ce.getPubpr());
	            	//Comprobamos si es un grupo
	            	if (!existeEnGrupo(ce.getPubpr())){
	            		ce.setVisible(true);
	            	}
	            	//Si la pagina de la pregunta = pagina actual entonces mostramos la pregunta
	            	if(ce.getPage()==theForm.getPagina_actual())
	            	{
	            		Log.i(tag, "select idc "+idc);
	                	// When the survey has not been sent, the question is not marked answered
	                	// and a record is open, any stored answer for this pubpr is deleted before
	                	// the page is drawn. Every question on the page is therefore shown empty.
	                	if(estadoEnvio!=1 && contestada==0 && idc!=-1){
	                		setManejador();
	                		db = manejadorbd.getReadableDatabase();   
	                		CuestionarioRespuestaAccesoBD crABD = new CuestionarioRespuestaAccesoBD();
	                		crABD.borrarCRfromPubpr(db,ce.getPubpr(), idc);
	                		manejadorbd.cerrarBasedatos(db);
	                	}
	            		// carga las opciones o los saltos para el campo si es necesario
	            		if(ce.getType().equalsIgnoreCase("grupo") || ce.getType().equalsIgnoreCase("salto") 
	            				|| ce.getType().equalsIgnoreCase("cierre") || ce.getType().equalsIgnoreCase("dummy") ){
	            			
	            			if(ce.getType().equalsIgnoreCase("dummy")){
	            				if(ce.getRespuestas().size()==0){
	                				setManejador();
	                      			db = manejadorbd.getReadableDatabase();   
		            				String[] args_r = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()),
			            					Integer.toString(ce.getPubfr()), Integer.toString(ce.getPubbr()), Integer.toString(ce.getPubpr()) };
				            		// Select a Cursor
		                			Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", args_r);
		                    		// A dummy field gets one Respuesta per catalogue row, keyed by
		                    		// pubrr, and its options and jumps are cleared. With no rows
		                    		// it keeps an empty answer map, so the query runs again on the
		                    		// next build.
		                    		if (cr.moveToFirst()){
		                    			do{
		                    				ce.setOptions(null);
				    						ce.setSalto(null);
				    						ce.setPubrr(cr.getString(0));
				    						//COGER LA RESPUESTA
				    						Respuesta resp = new Respuesta();
				    						resp.setPubpr(ce.getPubpr());
				    						resp.setPubrr(cr.getString(0));
											resp.setOrden(0);
											ce.getRespuestas().put(cr.getString(0), resp);
		                    			}while(cr.moveToNext());
		        					}
		                    		cr.close(); 
		                    		manejadorbd.cerrarBasedatos(db);
	            				}
	            			}
	            			else{
	            				Log.i(tag, "???????");
	            			}
	            		}
	            		else{
	            			if(ce.getRespuestas().size()==0){
	            				setManejador();
	                      		db = manejadorbd.getReadableDatabase();
	                      		
	                      		String[] args_r = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()),
		            					Integer.toString(ce.getPubfr()), Integer.toString(ce.getPubbr()), Integer.toString(ce.getPubpr()) };
			            		// Select a Cursor
	                			Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", args_r);
	                			// "-1" means that no catalogue row matched. With several rows, the
	                			// last pubrr read wins.
	                			String pubrr = "-1";
	                    		if (cr.moveToFirst()){
	                    			do{
	                    				pubrr = cr.getString(0);
	                    			}while(cr.moveToNext());
	        					}
	                			cr.close();
	                			manejadorbd.cerrarBasedatos(db);
	                			
	                			//Cargamos si es necesario
		                      	if(Integer.parseInt(pubrr)==-1 && !ce.getType().equalsIgnoreCase("info")){
		                      			if(ce.getType().equalsIgnoreCase("matriz")){
		                      				loadRespuestas(ce);
		                      				for(int j=0; j<ce.getPreguntasMatriz().size(); j++){
		                      					Campos_Encuesta campo = (Campos_Encuesta) ce.getPreguntasMatriz().get(j);
		                      					loadRespuestas(campo);
		                      				}
		                      			}
		                      			else{
		                      				loadRespuestas(ce);
		                      			}
	                      		}
			                	else{
			                		// An autocomplete field is not forced to the catalogue value,
			                		// because its options are built later from XML.
			                		if(!ce.getType().equalsIgnoreCase("autocomplete")){
			                			ce.setOptions(null);
			                			ce.setSalto(null);
			                			ce.setPubrr(pubrr);
			                			//COGER LA RESPUESTA
	    								Respuesta resp = new Respuesta();
	    								resp.setPubpr(ce.getPubpr());
	    								resp.setPubrr(pubrr);
	    								resp.setOrden(0);
	    								ce.getRespuestas().put(pubrr, resp);
			                		}
			                		else{
			                			Log.i(tag, "No carga pubrr por ser autocomplete");
			                		}
			                	}
	            			}else{
	            				Log.i(tag, "CrearContenido Pregunta "+ce.getType()+" "+ce.getPubpr()+" ce.respuestas > 0");
	            			}
	            			setManejador();
	                  		db = manejadorbd.getReadableDatabase();
	            			// cargarReglasResp may return a different object, so ce is reassigned,
	            			// and the rest of the loop works on the returned field.
	            			ce = cargarReglasResp(ce);
	                  		manejadorbd.cerrarBasedatos(db);
	            		}
	                  	//Para asegurarnos que cogemos la primera que no sea grupo, salto....
		            	if ((primeroPagActual == null) && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto")
		            			&& !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy")){
		        			primeroPagActual = ce;
		        		}
	                  	
	                  	// posCampo holds the index of the field being processed, and
	                  	// comprobarReglaPriori reads it.
	                  	posCampo=i1;
	                  	
	    				if ((!ce.getType().equalsIgnoreCase("grupo"))){
	    					// Priority rules run before the index and the HTML are built, so
	    					// visibility changes are applied first. A salto, cierre or dummy field
	    					// ends the page and makes the method return false.
	    					comprobarReglaPriori();
	    					if (ce.getType().equalsIgnoreCase("salto") || ce.getType().equalsIgnoreCase("cierre")
	    							|| ce.getType().equalsIgnoreCase("dummy")){
	    						resultado = false;
	    						break;
	    					}
	    				}
	        			//Rellenamos la lista del indice de la página:
	        			//Se realiza aqui y no arriba ya que es posible que sea visible al principio
	        			//pero luego al pasar por las reglas de prioridad deje de ser visible.
	        			//de esta manera se asegura que no se van a mostrar en el inidice si no son visibles
	        			if(!ce.getType().equalsIgnoreCase("info") && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto")
		            			&& !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy")){
		        			// Only questions that are still visible after the priority rules are
		        			// put in the page index.
		        			if(ce.isVisible()){
		        				preguntasPorPagina.add(ce);
		        			}
	        			}
		            	// Crea el control HTML que corresponde a la pregunta
		            	if (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")){
		            		if(calendar==0)
			            		ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "");
			            	else
			            		ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "", calendar);
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("info")){
		            		ce.obj = new P_InfoHTML(getActivity(), ce.getLabel(), ce);
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("countdown")){
		            		ce.obj = new P_CountDownHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("choice")){
		            		SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    // A selectword template takes precedence over the "desplegable"
		            	    // preference. The "default" value picks the stock drop-down, and any
		            	    // other value uses the custom widget.
		            	    String desplegable = mPreferences.getString("desplegable", "custom");
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword")){
		            			ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		}
		            		else if(desplegable.equalsIgnoreCase("default")){
		            			ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", desplegable);
		            		}
		            		else{
		            			if(calendar==0)
		            				ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "");
		            			else
		            				ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("datepicker")){
		            		ce.obj = new P_DatePickerHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if(ce.getType().equalsIgnoreCase("checkbox")){
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword"))
		            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		else{
		            			if(calendar==0)
			            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "");
			            		else
			            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("groupbutton")){
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword"))
		            			ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		else{
		            			if(calendar==0)
		            				ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "");
		            			else
		            				ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("autocomplete")){
		            		// solo se vuelve a cargar si aun no tiene respuestas
		            		if(ce.isVisible() && ce.getRespuestas().size() == 0){
		            			Parser_Preg_From_XML ppfXML = new Parser_Preg_From_XML();
		            			ce = ppfXML.parser_autocomplete(getActivity(), ce.getPubpr(), ce.isVisible(), ce.getReglasPreg()); 
		            			ce = cargarPregunta(ce);
		            			theForm.fields.setElementAt(ce, i1);
		            		}
		            		ce.obj = new P_AutocompleteHTML(ce.getLabel(), ce, "", "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("barcode")){
		            		ce.obj = new P_BarcodeHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("ordenacion")){
		            		ce.obj = new P_OrdenacionHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("photography")){ 
		            		SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    String foto = mPreferences.getString("foto", "default");
		            	    String galeria =  mPreferences.getString("galeria", "true");
		            		if(foto.equalsIgnoreCase("custom")){
		            			ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", foto, galeria);
		            		}
		            		else{
		            			ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", galeria);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("gps")) 
		            	{
		                	// The native GPS control produces no HTML, so nothing is appended to
		                	// the page for it.
		                	ce.obj = new P_Gps(getActivity(), ce.getLabel(), calculaVisibilidad(ce.getPage(), theForm.getPagina_actual()));
		            	}
		                else if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")){
		                	ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, "");
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("matriz")){
		                	SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    String matriz = mPreferences.getString("matriz", "nopag");
		                	ce.obj = new P_MatrizHTML(ce.getLabel(), ce, "", matriz, getApplicationContext());
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("busqueda")){
		                	ce.obj = new P_BusquedaHTML(ce.getLabel(), ce, "");
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("grupo")){
		                	//Si la pregunta es un grupo
    						if (!ce.isOrdenado()){
    							//Reordenamos la lista:
    							Log.i(tag, "Desordenado!");
    							if(ce.getOrdenrespuestas()!=null){
    								PreguntaOrden ro =new PreguntaOrden();
    								if(ce.getOrdenrespuestas().equalsIgnoreCase("orden"))
    									ce.setOrdenrespuestas("PAGORDEN");
    								// The reorder result is copied into a new list, so later
    								// changes to preguntasDelGrupo do not touch the list that
    								// reordenar returned.
    								ce.preguntasDelGrupo = new ArrayList<Campos_Encuesta>(ro.reordenar(ce.getPreguntasDelGrupo(), ce.getOrdenrespuestas()));
    							}
    							else{
    								Collections.sort(ce.getPreguntasDelGrupo(), new PreguntaPagComparable());
    							}
    							// Marking the group as ordered means each later visit skips the
    							// reordering and keeps the same order.
    							ce.setOrdenado(true);
    						}
    						else{
    							Log.i(tag, "Ordenado!");
    						}
    						
		
    							// Group members are placed on consecutive pages starting at the
    							// current one: the page number goes up by one each time a member's
    							// original page differs from the previous member's. For example,
    							// members on pages 5,5,7 with current page 3 end up on pages
    							// 3,3,4.
    							int paginaAct = theForm.getPagina_actual();
    							int pagAnt = -1;
    							int pagAct =0;
    							for (Campos_Encuesta campo: ce.preguntasDelGrupo){
    								pagAct = campo.getPage();
    								if((pagAnt!=pagAct && pagAnt!=-1)){
				            			paginaAct++;
				            		}
    								//Preguntamos si ya esta en el theForm
    								boolean contains = false;
    								// Membership is tested by pubpr alone, so a question already
    								// in theForm keeps its own page and is not appended again.
    								// Members that are appended to theForm.fields are then reached
    								// by the outer loop, because its bound is read again on every
    								// pass.
    								for(int j=0; j<theForm.fields.size(); j++){
    		                      		if(theForm.fields.get(j).getPubpr()==campo.getPubpr()){
    		                      			contains = true;
    		                      			break;
    		                      		}
    		                      	}
    								if(!contains){
    									//Añadimos en el thisform la pregunta
    				            		Log.i(tag, "Grupo "+campo.getType()+" "+paginaAct);
    				            		campo.setPage(paginaAct);
    				            		theForm.fields.add(campo);
	    							}
    								pagAnt=pagAct;
		    					}
    							
    							// Priority rules are evaluated again after the members are added,
    							// so that comprobarCamposGrupoOcultos sees their final visibility.
    							comprobarReglaPriori();
    							if(comprobarCamposGrupoOcultos(ce)){
    								Log.i(tag, "comprobarCamposGrupoOcultos BREAK");
    								resultado = false;
                					break;
    							}
		                }
	            		// Groups are never added to the page list, and contains() keeps a question
	            		// from being listed twice when the page is built again.
	            		if(!ce.getType().equalsIgnoreCase("grupo") && !preguntasPagActual.contains(ce)){
	            			preguntasPagActual.add(ce);
	            		}
	                }
	            }
	            
	            //Una vez generado el HTML de todas las preguntas comprobamos si podemos
	            //dar saltos:
	            //Aqui ya recogiamos todas las preguntas que pasaban los filtros
	        	//Comprobamos si es un grupo y si tiene las priorida > 0
	        	//Si las cumple todas no se muestra
	        	//Esto pasará cuando solo haya una pregunta dentro del grupo
	        	//Y esta tiene prioridad > 0
    			
	        	if (primeroPagActual != null && !primeroPagActual.getType().equalsIgnoreCase("grupo") && !primeroPagActual.getType().equalsIgnoreCase("cierre")
	        			&& !primeroPagActual.getType().equalsIgnoreCase("salto") && !primeroPagActual.getType().equalsIgnoreCase("dummy")){
	        			//Comprobamos si todas las prioridades de las pregutnas ocultas superan el limite
	        			//Con que una no supere el limite es suficiente
						if(comprobarCamposOcultos(primeroPagActual)){
							Log.i(tag, "comprobarCamposOcultos BREAK");
							resultado = false;
						}
	            }
	            
	            String htmlGPS ="";
	            //Solo mostraremos el GPS si desde el Admin esta activa y es la ultima página
	            if(theForm.getPagina_actual()==theForm.getPages() && theForm.getHayGPS()==1){
		            if(html.contains("</form></div>")){
		            }
		            else{
		            	Campos_Encuesta ce = new Campos_Encuesta();
		            	ce.setType("gps");
		            	SharedPreferences mPreferences = getSharedPreferences(
		                	    "configuracion", MODE_PRIVATE
		        		);
		                String lat = mPreferences.getString("latitud", "-999");
		                String lon = mPreferences.getString("longitud", "-999");

		                //Si no recogemos bien las coordenadas
		              	if(Double.parseDouble(lat)==theForm.getLatitud() && Double.parseDouble(lon)==theForm.getLongitud()){
		        			theForm.setLatitud(-999);
		        			theForm.setLongitud(-999);
		        		}
		        		
		              	// -999 in either coordinate shows the no-data text in place of the
		              	// formatted position.
		              	if(theForm.getLatitud()!=-999 && theForm.getLongitud()!=-999){
		              		ce.obj = new P_GpsHTML(String.format(getResources().getString(R.string.gps_data), theForm.getLatitud(), theForm.getLongitud()), ce);
		              	}
		              	else{
		              		ce.obj = new P_GpsHTML(getText(R.string.gps_no_data).toString(), ce);
		              	}
		              	htmlGPS= ce.getHtml();
		            }
	            }
	            html+= htmlGPS+"</div>";
	            
	            // Genera el los JavaScript y el CSS necesario
	            P_GeneradorHTML_JS genHTML = new P_GeneradorHTML_JS(); 
	            // The footer scripts and the page index are placed before the body HTML. The index
	            // is built only from visible, non-control questions.
	            html = genHTML.genFooter(theForm.getHayGPS(), gpsActivo) + genHTML.genIndicePreguntas(preguntasPorPagina) + html;
			} 
			catch (Exception ex)
			{
				Log.e(tag, "CREAR CONTENIDO:" + ex.toString());
	            ex.printStackTrace();
	            // Any failure leaves html half built and returns false. Stored answers that were
	            // already deleted stay deleted.
	            return false;
			}
			return resultado;
	}
}
