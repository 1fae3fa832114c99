package es.zentevia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.utilidades.Camara;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Form flow screen. Handles answer values coming from the web view, the matrix and
 * group questions, the location updates and the results of the activities launched
 * from this screen.
 */
public class Flujo extends ActionBarActivity implements CordovaInterface,LocationListener {
	protected String tag = Flujo.class.getName();
	protected boolean isPhotoSelected = false;
	protected boolean isCamaraSelected = false;
	protected Encuesta theForm;
	protected String idFoto;
	protected CordovaWebView wv;
	protected ArrayList<Campos_Encuesta> preguntasPagActual;
	protected boolean isVideoPlaySelected = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 Log.i(tag, "onActivityResult " + resultCode + " request " + requestCode);
		    // Request 2000 is the video player; its return toggles the flag that blocks the back
		    // key while a video plays.
		    if(requestCode==2000)
		    {
		    	isVideoPlaySelected=!isVideoPlaySelected;
		    }
		    else if(requestCode == 0) 
		    {
				String codigo=null;
				if(resultCode == RESULT_OK) 
				{
					// Both branches read the same scan result; the format extra is read but not
					// used.
					if (Build.VERSION.SDK_INT < 13) //13 is Honeycomb
					{
						codigo = data.getStringExtra("SCAN_RESULT");
						setSelectBarcode(codigo);
					}
					else
					{
						String contents = data.getStringExtra("SCAN_RESULT");
						data.getStringExtra("SCAN_RESULT_FORMAT");
						codigo = contents;
						setSelectBarcode(codigo);
					}
				}
				isPhotoSelected = false;
		    }
		    else if (requestCode == 1) 
			{
			    if (resultCode == RESULT_OK) 
			    {
			        String codigo = data.getStringExtra("SCAN_RESULT");
			        setSelectBarcode(codigo);
			        Toast.makeText(this, codigo, Toast.LENGTH_SHORT).show();
			    } 
			    else 
			    if (resultCode == RESULT_CANCELED && data != null) 
			    {
			        String error = data.getStringExtra("ERROR_INFO");
			        if (!TextUtils.isEmpty(error)) 
			        {
			            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			        }
			    }
			    isPhotoSelected = false;
			}
		    else
		    {
				if(resultCode == RESULT_OK)
				{
					// Photo Selected phone
			        if(requestCode == 2)
			        {
			        	// A gallery pick under code 2 is ignored while the camera is the active
			        	// source; camera results arrive under code 10.
			        	if(!isCamaraSelected)
		        		{	
			        		if(data != null)
			        		{
					            Uri mImageCaptureUri = data.getData();
					            
					            String path = getRealPathFromURI(mImageCaptureUri);
					            if(path == null && mImageCaptureUri != null)
					            	path = mImageCaptureUri.getPath();
					    		
					            setSelectPhoto(path);
			        		}
			        		isPhotoSelected = false;
		        		}
			        }
			        else if(requestCode == 3)
				    {
			        	if(data != null)
			        	{
				        	Uri imageUri = data.getData();
					        if (imageUri != null && imageUri.getScheme() != null) 
					        {
					            String imageFilePath = null;
					            if (imageUri.getScheme().contains("file")) 
					            {
					            	imageFilePath = imageUri.getPath();
					            } 
					            else 
					            {
					                try 
					                {
					                	imageFilePath = ut.getPath(imageUri);
					                }
					                catch (Exception e)
					                {
					                	Log.e("onActivityResult","Gallery "+ e.toString());
					                }
					            }
					            
					            // guardar imagen seleccionada
					            if(imageFilePath!=null)
					            {
					            	ut.scaleAndRotatePicture(imageFilePath);
					            	setSelectPhoto(imageFilePath);
					            }
					            isPhotoSelected = false;
					        }
			        	}
				    }
			        else if (requestCode == 10)
		        	{
			        	if(isCamaraSelected)
		        		{
			        	 // For the camera flow the activity returns the saved path in the "data"
			        	 // extra and it is written to the answer named by idFoto. data must not be
			        	 // null here.
			        	 String path = data.getStringExtra("data");
		    			 setValue(idFoto, path);
		    			 DisplayForm();
		    			 isPhotoSelected = false;
		        		}
		        	}
			        else if(requestCode==11)
			        {
			        
			        	// The path was set before launching the capture; it is cleared after use
			        	// so a later result cannot reuse it.
			        	if(currentPicturePath != null)
			        	{
			        		ut.addMediaToGallery(currentPicturePath);
			        		ut.scaleAndRotatePicture(currentPicturePath);
			        		setSelectPhoto(currentPicturePath);
			        		currentPicturePath = null;
			        	}
			        	isPhotoSelected = false;
			        }
				}
			}
	 }
	
	public void setValue(String idresp, String valorResp)
	{
		Campos_Encuesta ce;
		
		Log.i(tag, "id: " + idresp + " value: " + valorResp + " - " + preguntasPagActual.size());
		Respuesta resp;
		
		if(idresp != null)
		{
			// Set once a "t-" prefix is seen and never reset, so after the first match it stays
			// true for the rest of the loop over the page questions.
			boolean hayOtros = false;
			
			// Non-breaking space entities from the web view are turned into plain spaces before
			// storing. A null valorResp throws here, so the later null checks never see null.
			if(valorResp.contains("&nbsp;"))
				valorResp = valorResp.replace("&nbsp;", " ");
			
			for(int i=0; i<preguntasPagActual.size(); i++)
			{
				ce  = preguntasPagActual.get(i);
				if(idresp.contains("|"))
				{
					// A pipe-separated id is "question|answer" inside a matrix; only matrix
					// questions on the page consume it, every other type is skipped for such ids.
					if(ce.getType().equalsIgnoreCase("matriz"))
					{
						String[] idresppreg = idresp.split("\\|");
						Log.i(tag, ce.getPubpr() + " idPreg: " + idresppreg[0] + "   idResp = " + idresppreg[1]  + "  valor: " + valorResp);
						Campos_Encuesta cePreg = null;
						for(Campos_Encuesta ce2: ce.getPreguntasMatriz())
						{
							// The matrix row question is matched by its numeric id; if several
							// rows share it, the last one wins. A non-numeric first part throws
							// NumberFormatException.
							if(ce2.getPubpr() == Integer.parseInt(idresppreg[0]))
								cePreg = ce2;
						
						}
						
						if(cePreg == null)
						{
							Log.i(tag, "cePreg == null");
						}
						else
						{
							// The parent matrix is marked answered as soon as the row question is
							// found, even when the answer key is then missing.
							ce.setContestada(true);
							
							resp = cePreg.getRespuestas().get(idresppreg[1]);
							if(resp == null)
							{
								Log.i(tag, "resp == null");
							}
							else
								Log.i(tag, "Resp de preg matriz " + resp.getPubpr() + " " + resp.getPubrr() ); 
							if(resp != null)
								setValueMatriz(cePreg, resp, valorResp, idresppreg[0], ce.isTrigger());
						}
					
					}	
				}
				else
				{
				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
						|| ce.getType().equalsIgnoreCase("mlnum"))
				{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							if(ce.isTrigger())
							{
								Log.i(tag, "Text:Trigger:DisplayForm");
								DisplayForm();
							}
						}
				}
				else
					if(ce.getType().equalsIgnoreCase("datepicker") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							
							Log.i(tag, "datepicker:Trigger:DisplayForm");
							DisplayForm();
						}						
					}	
				else
					// CONTAR ATRAS
					if(ce.getType().equalsIgnoreCase("countdown") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							
							Log.i(tag, "countdown:Trigger:DisplayForm");
							DisplayForm();
						}						
					}	
					else if(ce.getType().equalsIgnoreCase("barcode") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							// Comprobar Trigger
							if(ce.isTrigger() || idFoto != null)
							{
								Log.i(tag, "barcode:Trigger:DisplayForm");
								DisplayForm();
								idFoto = null;
							}
						}
					}
				else
					if(ce.getType().equalsIgnoreCase("ordenacion") )
					{
						// For ordering the id is the question id and valorResp lists answer keys
						// in the chosen order; each answer gets its 1-based position. For example
						// "5,3,9" gives 5 the value 1, 3 the value 2 and 9 the value 3. Unknown
						// keys are skipped but still use up a position.
						if(ce.getPubpr() == Integer.parseInt(idresp))
						{
							if(valorResp != null )
							{
								String[] orden = valorResp.split("\\,");
								for(int j=0; j<orden.length; j++)
								{
									resp = ce.getRespuestas().get(orden[j]);
									if(resp != null)
									{
											ce.setContestada(true);
											resp.setValor(Integer.toString(j+1));
											resp.setContestada(true);
									}
								}
							
								// Comprobar Trigger
								if(ce.isTrigger())
								{
									Log.i(tag, "barcode:Trigger:DisplayForm");
									DisplayForm();
									idFoto = null;
								}						
							}
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("photography") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							DisplayForm();
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("groupbutton"))
					{
							// A "t-" prefix marks the free text of an "others" option: the prefix
							// is stripped to get the answer key and valorResp is then stored as
							// the typed text, not as the selection. For example "t-7" selects
							// answer 7 and saves the text.
							if(idresp.contains("t-"))
							{
									idresp = idresp.replace("t-", "");
									hayOtros = true;
							}
							resp = ce.getRespuestas().get(idresp);
							if(resp != null)
							{
								Log.i(tag, "t- resp != null");
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									Respuesta resp1 = itr.next();
									if(resp1 != null )
									{	
										// Selecting one answer clears every other answer of the
										// same question, giving single-choice behaviour; the
										// chosen key is stored as the value.
										if(resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											if(idresp != null)
											{
												ce.setContestada(true);
												resp1.setValor(idresp);
												resp1.setContestada(true);
												Log.i(tag, "t- antes otros");
												if(resp1.isOtros())
												{
													Log.i(tag, "t- resp.isOtros()");
													if(hayOtros)
													{	
														Log.i(tag, "t- hayOtros");
														if(valorResp != null )
															resp1.setTextoOtros(valorResp);
													}
												}
											}
										}
										else
										{
											ce.setContestada(true);
											resp1.setContestada(false);
										}
									}
								}
								
								if(ce.isTrigger())
								{
									// Typing into an "others" box does not redraw the form, so the
									// text field is not rebuilt while the user is still writing.
									if(hayOtros == false)
									{
										Log.i(tag, "Trigger:DisplayForm");
										DisplayForm();
									}
								}
							}
					}
					else
					if(ce.getType().equalsIgnoreCase("autocomplete"))
					{
							if(idresp.contains("t-"))
							{
									idresp = idresp.replace("t-", "");
									hayOtros = true;
							}
							resp = ce.getRespuestas().get(idresp);
							if(resp != null)
							{
								Log.i(tag, "t- resp != null");
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									Respuesta resp1 = itr.next();
									if(resp1 != null)	
									{
										if(resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											
											if(idresp != null)
											{
												ce.setContestada(true);
												resp1.setValor(idresp);
												resp1.setContestada(true);
												Log.i(tag, "t- antes otros");
												if(resp1.isOtros())
												{
													Log.i(tag, "t- resp.isOtros()");
													if(hayOtros)
													{	
														Log.i(tag, "t- hayOtros");
														if(valorResp != null )
															resp1.setTextoOtros(valorResp);
													}
												}
											}
										}
										else
										{
											ce.setContestada(true);
											resp1.setContestada(false);
								
										}
									}
								}
								if(ce.isTrigger())
								{
									if(hayOtros == false)
									{
										Log.i(tag, "Trigger:DisplayForm");
										DisplayForm();
									}
								}
							}
					}
				else
					if(ce.getType().equalsIgnoreCase("choice"))
					{
						if(idresp.contains("t-"))
						{
								idresp = idresp.replace("t-", "");
								hayOtros = true;
						}
						
						// For a plain choice the id may be the question id itself, with valorResp
						// holding the visible label; the label is then mapped back to the answer
						// key. For example id "12" and value "Yes" pick the answer of question 12
						// whose label is "Yes". A non-numeric id throws NumberFormatException
						// here.
						if(hayOtros == false && idresp != null)
							if(ce.getPubpr() == Integer.parseInt(idresp))
							{
								Collection<String> c1 = ce.getRespuestas().keySet();
								Iterator<String> itr1 = c1.iterator();
								while(itr1.hasNext())
								{
									 String key = itr1.next();
								
									resp = ce.getRespuestas().get(key);
								
									 if(resp != null)
									 {
										 if(resp.getLabel().equalsIgnoreCase(valorResp))
										 {
										 	idresp = resp.getPubrr();
										 	break;
										 }
									 }
								}
							}
				
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							Log.i(tag, "t- resp != null");
							Collection<Respuesta> c = ce.getRespuestas().values();
							Iterator<Respuesta> itr = c.iterator();
							while(itr.hasNext())
							{
								Respuesta resp1 = itr.next();
								if(resp1 != null )
								{	
									if(resp1.getPubrr().equalsIgnoreCase(idresp))
									{
										
										if(idresp != null)
										{
											ce.setContestada(true);
											resp1.setValor(idresp);
											resp1.setContestada(true);
											Log.i(tag, "t- antes otros");
											if(resp1.isOtros())
											{
												Log.i(tag, "t- resp.isOtros()");
												if(hayOtros)
												{	
													Log.i(tag, "t- hayOtros");
													if(valorResp != null )
														resp1.setTextoOtros(valorResp);
												}
											}
										}
									}
									else
									{
										ce.setContestada(true);
										resp1.setContestada(false);
									}
								
								}
							}
							// Choice redraws the form on every selection whether or not it is a
							// trigger, except while "others" text is being typed.
							if(hayOtros == false)
							{
								Log.i(tag, "Choice:DisplayForm");
								DisplayForm();
							}
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("checkbox"))
					{
						Respuesta resp1;
						if(idresp.contains("t-"))
						{
								idresp = idresp.replace("t-", "");
								hayOtros = true;
						}
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							resp.setValor(idresp);
							// Tapping an already checked, non-clean box toggles it off; a "t-"
							// text update never unchecks it.
							if(resp.isContestada() && !resp.isClean() && hayOtros == false)
							{
								ce.setContestada(true);
								resp.setContestada(false);
							}
							else
							{
								ce.setContestada(true);
								resp.setContestada(true);
							}
							if(resp.isOtros() && hayOtros == true)
							{
								if(valorResp != null )
									resp.setTextoOtros(valorResp);
							}
								
								
							// A clean answer is exclusive: checking it unchecks all others.
							// Checking any other answer unchecks only the clean answers, so normal
							// boxes stay combined.
							if(resp.isClean())
							{
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									resp1 = itr.next();
									if(resp1 !=null)
									{
										if(!resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											resp1.setContestada(false);
										}
									}
								}
							}
							else
							{
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									resp1 = itr.next();
									if(resp1 !=null)
									{
										if(!resp1.getPubrr().equalsIgnoreCase(idresp) && resp1.isClean())
										{
											resp1.setContestada(false);
										}
									}
								}
							}
							if(ce.isTrigger())
							{
								if(hayOtros == false)
								{
									Log.i(tag, "DisplayForm:Trigger2");
									DisplayForm();
								}
							}
						}
					}
				else
					if(ce.getType().equalsIgnoreCase("busqueda"))
					{
						resp = ce.getRespuestas().get(idresp); // obj a editar
						if(resp != null && valorResp != null)
						{
							Respuesta resp1;
							// Each answer must carry at least one Busqueda, or get(0) throws.
							// Editing one level clears the answers at the same or deeper levels,
							// so dependent lookups must be chosen again.
							Busqueda busc = resp.getBusquedas().get(0);
							int nivel = busc.getNivel();
							
							Collection<Respuesta> c = ce.getRespuestas().values();
							Iterator<Respuesta> itr = c.iterator();
							while(itr.hasNext())
							{
								resp1 = itr.next();
								if(resp1 != null )
								{	
									if(resp1.getPubrr().equalsIgnoreCase(idresp))
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
									else
									{
										busc = resp1.getBusquedas().get(0);
										int nivel2 = busc.getNivel();
										Log.i(tag, "Nivel " + nivel + " != " + nivel2);
										if(nivel <= nivel2)
											resp1.setContestada(false);
									}
									ce.setContestada(true);
								}
							}
							
							Log.i(tag, "Busqueda " + idresp +  " valor:" + valorResp);
							DisplayForm();
			
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores one answer of a matrix row question. The row is matched by pubpr, so only answers of
	 * that row are cleared in single-choice types. The form is redrawn by the row's own trigger
	 * and again by the parent matrix trigger, so it can be drawn twice.
	 */
	public void setValueMatriz(Campos_Encuesta ce, Respuesta resp, String valorResp, String pubpr, boolean trigger)
	{
		Collection<Respuesta> c;
		Respuesta resp1, resp2;
		Iterator<Respuesta> itr;
		if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
				|| ce.getType().equalsIgnoreCase("mlnum") || ce.getType().equalsIgnoreCase("datepicker"))
		{
					if(resp!= null && valorResp != null)
					{
						ce.setContestada(true);
						resp.setValor(valorResp);
						resp.setContestada(true);
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
			
		}
		else
		if(ce.getType().equalsIgnoreCase("groupbutton"))
		{
				if(resp != null)
				{
					c = ce.getRespuestas().values();
					itr = c.iterator();
					while(itr.hasNext())
					{
						resp1 = itr.next();
						if(resp1 != null )
						{	
							ce.setContestada(true);
							if(resp1.getPubpr()==Integer.parseInt(pubpr)) // PUBPRP DE LA PREGUNTA MATRIZ O GROUPBUTTON
							{
								// valorResp is the selected answer key and is compared before the
								// null check, so a null value throws NullPointerException when an
								// answer is present.
								if(resp1.getPubrr().equalsIgnoreCase(valorResp))
								{
									if(valorResp != null)
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
								}
								else
									resp1.setContestada(false);
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
				}
		}
		else
		if(ce.getType().equalsIgnoreCase("autocomplete"))
		{
				if(resp != null)
				{
				
					c = ce.getRespuestas().values();
					itr = c.iterator();
					while(itr.hasNext())
					{
						resp1 = itr.next();
						if(resp1 != null)
						{		
							ce.setContestada(true);
							if(resp1.getPubpr()==Integer.parseInt(pubpr))
							{
								if(resp1.getPubrr().equalsIgnoreCase(valorResp))
								{
									if(valorResp != null)
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
								}
								else
									resp1.setContestada(false);
								
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
				}
		}
		else if(ce.getType().equalsIgnoreCase("checkbox"))
		{
				if(resp != null )
				{
					resp.setValor(valorResp);
					ce.setContestada(true);
					if(resp.isContestada() && !resp.isClean())
					{
								
						resp.setContestada(false);
					}
					else
					{
								
						resp.setContestada(true);
					}
						
								
					if(resp.isClean())
					{
						c = ce.getRespuestas().values();
						itr = c.iterator();
						while(itr.hasNext())
						{
							resp2 = itr.next();
							if(resp2 !=null)
							{
								if(!resp2.getPubrr().equalsIgnoreCase(valorResp))
								{
									resp2.setContestada(false);
								}
							}
						}
					}
					else
					{
						c = ce.getRespuestas().values();
						itr = c.iterator();
						while(itr.hasNext())
						{
							resp2 = itr.next();
							if(resp2 !=null)
							{
								if(!resp2.getPubrr().equalsIgnoreCase(valorResp) && resp2.isClean())
								{
									resp2.setContestada(false);
								}
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "DisplayForm:Trigger2");
						DisplayForm();
					}
				}
		}
		
		if(trigger)
		{
			Log.i(tag, "Trigger:DisplayForm");
			DisplayForm();
		}
	}
	
	/**
	 * Called when a field loses focus; only free-text types update the index marker in the web
	 * view, the rest are ignored.
	 */
	public void setOnBlur(String id)
	{
		for(int i=0; i<preguntasPagActual.size(); i++)
		{
			final Campos_Encuesta ce  = preguntasPagActual.get(i);
			if(Integer.toString(ce.getPubpr()).equalsIgnoreCase(id))
			{
				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
						|| ce.getType().equalsIgnoreCase("mlnum"))
				{
					if(CheckPregunta(ce))
					{
						ce.setContestadaIndice(true);
						// The web view must be driven from the UI thread, and this callback can
						// arrive on another thread.
						runOnUiThread(new Runnable() {
					
					        @Override
					        public void run() {
					        	wv.loadUrl("javascript:indiceRespondida(" + ce.getPubpr() + "," + ce.isRequired() + ");");
					        }
					    });
					}
					else
					{
						ce.setContestadaIndice(false);
						runOnUiThread(new Runnable() {
						
					        @Override
					        public void run() {
					        	wv.loadUrl("javascript:indiceNoRespondida(" + ce.getPubpr() + "," + ce.isRequired() + ");");
					        }
					    });
					}
				}
			}
		}
	}
	
	protected String currentPicturePath;
	private ExecutorService threadPool;
	
protected Camara ut;


@Override
public ExecutorService getThreadPool() {
    return threadPool;
}

@SuppressWarnings("deprecation")
@Override
public Object onMessage(String arg0, Object arg1) {
    return null;
}
@Override
public void onBackPressed() 
{
	Log.i(tag, "onBackPressed");
		// Back is swallowed while a video is playing so the form is not left by accident.
		if(!isVideoPlaySelected)
			super.onBackPressed();
}


@Override
public Activity getActivity() {
	return this;
}

protected Location currentBestLocation = null;
protected String trackGPS = "";

@Override
public void onLocationChanged(Location location) {
	
	// Fixes without accuracy are dropped, since the accuracy is stored with the form.
	if(location.hasAccuracy() && isBetterLocation(location, currentBestLocation))
	{
	
		currentBestLocation = location;
		theForm.setLatitud(location.getLatitude());
		theForm.setLongitud(location.getLongitude());
		theForm.setPrecision(location.getAccuracy());
		// Each accepted fix is appended as "lat,lon" followed directly by the accuracy and "#",
		// with no separator before the accuracy. For example 40.4,-3.7 with accuracy 12.0 appends
		// "40.4,-3.712.0#".
		trackGPS += currentBestLocation.getLatitude() + "," + currentBestLocation.getLongitude() + currentBestLocation.getAccuracy() + "#";
		
	}

}


}
