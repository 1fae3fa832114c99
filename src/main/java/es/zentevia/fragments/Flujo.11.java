package es.zentevia.fragments;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Encuesta;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity  implements CordovaInterface, LocationListener {
	protected Encuesta theForm;
	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;
	protected Camara ut;
	protected String uriServidor;
	protected String tag = Flujo.class.getName();
	protected int idc = -1;
	protected String gpsActivo = "GPS NO Activo";
	protected String trackGPS = "";	//Para el seguimiento del track GPS en la grabacion del cuestionario
	protected String params ="";
	protected boolean lastIsCierre = false;
	protected boolean isAdicional = false;
	protected LogWriting lw;

	/**
	 * Builds and sends the answers of questionnaire idc for the given publication, and returns
	 * true only when the server accepts them. The publication, the user, the photo state and the
	 * timestamps are each read with their own open and close.
	 */
	public boolean SubirDatos(String _idpublicacion) {
		
		Log.i("SubirDatos","Entra");
		//Variables temporales para subida
		boolean hay = false;
		int ider = 0;
		int idpubr = 0;
		int idusu = 0;
		int _idur = 0;
		String _idgfk = "";
		String tipousuario = "";
		String res;
		String type = "";
		StringBuilder envio = new StringBuilder();
		final List<String> cuestionariosendanza = new ArrayList<String>();
		boolean success = false;
		String cestado="CFIN";
		// The upload is sent as one XML document; values are URL-encoded into single-quoted
		// attributes, except the photo name, which uses double quotes.
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
		String[] args = { _idpublicacion };
		String query ="select ider,idpubr,idusu from publicacion where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c = db.rawQuery(query, args);
		// If more than one publication row matched, the last row's values would be used.
		if (c.moveToFirst()){
			do {
				ider = c.getInt(0);
				idpubr = c.getInt(1);
				idusu = c.getInt(2);
			} while(c.moveToNext());
		}
		c.close();
		this.manejadorbd.cerrarBasedatos(db);
		String[] argsusu = { String.valueOf(idusu) };
		String queryusu ="select idr,idgfk,tipousuario from usuario where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor ids = db.rawQuery(queryusu, argsusu);
		if(ids.moveToFirst()) {
			_idur     = ids.getInt(0);
			_idgfk    = ids.getString(1);
			tipousuario    = ids.getString(2);
			hay = true;
		}	
		ids.close();
		this.manejadorbd.cerrarBasedatos(db);
		// Nothing is sent unless the publication's user exists locally, so a missing user returns
		// false.
		if(hay){
			//Ahora buscamos todas las parejas id-valor
			String version;
			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Version", "No se puede obtener la version");
				version = "Desc";
			}
			//Parametros
			Log.i(tag,"Params Subir "+params);
			// params can be null if a caller cleared it, so it is reset to empty before the photo
			// flag is appended.
			if(params==null)
				params ="";
			String estadoFoto ="";
			String[] arg = { String.valueOf(this.idc), String.valueOf(idusu) };
			String queryh ="select estadoFoto from historico where idc=? and idusuario=?;";
			setManejador();
			db = manejadorbd.getReadableDatabase();
			Cursor idsh = db.rawQuery(queryh, arg);
			if(idsh.moveToFirst()) {
				estadoFoto = idsh.getString(0);
			}	
			idsh.close();
			this.manejadorbd.cerrarBasedatos(db);
			String paramIsFoto="";
			if(estadoFoto != null && estadoFoto.length() > 0){
				// The photo state from historico becomes an isfoto flag; any other state adds
				// nothing.
				if(estadoFoto.equalsIgnoreCase("Falta Ticket"))
					paramIsFoto = "isfoto=0;";
				else if(estadoFoto.equalsIgnoreCase("Ticket OK"))
					paramIsFoto = "isfoto=1;";
			}
			params += paramIsFoto ;
			String params_aux = "";
			try{
				// The existing params='...' wrapper and every quote are removed before
				// URL-encoding, then the wrapper is put back, so quotes inside the values can't
				// break the XML attribute.
				params_aux = params.replace("params='", "");
				params_aux = params_aux.replace("'", "");
				params = "params='"+URLEncoder.encode(params_aux,"utf-8")+"'";
			}catch(UnsupportedEncodingException e){
				Log.i(tag,"UnsupportedEncodingException "+e.toString());
			}	
			// When both flags are set, ADICIONAL wins because it is checked last.
			if(lastIsCierre)
				cestado = "DESCARTADO";
			if(isAdicional)
				cestado = "ADICIONAL";
			Utilidades ut = new Utilidades();
			envio.append("<upload p_id='"+_idgfk+"' ider='"+ider+"' idpubr='"+idpubr+"' idur='"+_idur+
					  "' version='android"+version+"' tipousuario='"+tipousuario+"' "+params+" dispositivo='"+ut.getDeviceInfo()+"#"+ut.generarIdUnico(getApplicationContext(), _idgfk)+"#"+this.gpsActivo+"'>");
			//Bloque 2: Toda la informacion de usuario una vez recuperada, ahora se recuperan los datos del cuestionario para subir
			String idUnicoCuest = "";
			String timeini ="";
			String timefin ="";
			setManejador();
			db = manejadorbd.getReadableDatabase();
			String[] argsh1 = { Integer.toString(this.idc)};
			String queryh1 ="select timestampini, timestampfin, idunico from cuestionario where id=?;";
			Cursor time = db.rawQuery(queryh1, argsh1);
			if(time.moveToFirst()) {
				timeini     = time.getString(0);
				timefin   = time.getString(1);
				idUnicoCuest = "idunico='"+time.getString(2)+"'";
			}
			time.close();
			manejadorbd.cerrarBasedatos(db);
			//Fecha en milisegundos desde el EPOCH
			Date now = new Date();
			long lnMilisegundos = now.getTime();
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// -999.0 is the marker for a missing coordinate; position attributes are only sent
			// when GPS is on and both coordinates are set.
			if((theForm.getHayGPS() == 1) && (theForm.getLatitud() != -999.0) && (theForm.getLongitud() != -999.0)){
				envio.append("<cuestionario estado='"+cestado+"' marcaini='"+timeini+"' marcafin='"+timefin+"' marcatemporal='"+lnMilisegundos+"' latitud='"+theForm.getLatitud()+"' longitud='"+theForm.getLongitud()+"' precision='"+theForm.getPrecision()+"' "+idUnicoCuest+" track='"+trackGPS+"'>");
	      	}else{
	      		envio.append("<cuestionario estado='"+cestado+"' marcaini='"+timeini+"' marcafin='"+timefin+"'  marcatemporal='"+lnMilisegundos+"' "+idUnicoCuest+" track='"+trackGPS+"'>");		
	      	}

			String[] argscr = { Integer.toString(this.idc) };
			String querycr ="select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;";
			// The database stays open from here until all responses are written, because the
			// nested catalogue lookups reuse it.
			Cursor respuestas = db.rawQuery(querycr, argscr);
			// Only the current questionnaire id is queued; the list is walked after a successful
			// upload to update its history.
			cuestionariosendanza.add(Integer.toString(this.idc));
			if(respuestas.moveToFirst()) {
				do{
					int idcat = respuestas.getInt(0);
					String valor = respuestas.getString(1);
					String fecha_inicio = respuestas.getString(2);
					String fecha_contestada = respuestas.getString(3);
					float tcontestacion = respuestas.getFloat(4);
					float ttotal = respuestas.getFloat(5);
					float tpromedio = respuestas.getFloat(6);
					int vecescargada =  respuestas.getInt(7);
					if(idcat<0) {
						// Rows with a negative idcat carry their catalogue key inside valor as
						// "x#pubpr"; a valor with no '#' throws ArrayIndexOutOfBoundsException,
						// which the catch at the end turns into a false return.
						String[] valpubpr = valor.split("\\#");
						String s = valpubpr[0];
						String pubprpregmem= valpubpr[1];
						String[] argscat = {pubprpregmem};
						String querycat ="select pubfr,pubbr,orden,ddtipoe from catalogos where pubpr=?;";
		                Cursor catalogos = db.rawQuery(querycat, argscat);
		                if (catalogos.moveToFirst()) {
		                    do {							
		                         int pubfr = catalogos.getInt(0);
		                         int pubbr = catalogos.getInt(1);
		                         int pubpr =  Integer.parseInt(pubprpregmem);
		                         // The answer id is the idcat with its sign flipped, so idcat -12
		                         // is sent as pubrr='12'.
		                         int pubrr = -1*idcat;
		                         int orden = catalogos.getInt(2);
		                         int ddtipoe = catalogos.getInt(3);
								 Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr +" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
		   					     String[] _args1 = { Integer.toString(ddtipoe) };
		   					     List<String> resTipo = this.manejadorbd.listaResultados(db, _args1, "select cod from ddtipoe where id=?;");
		   					     if(resTipo.size()>0)
		    					      type = resTipo.get(0);
		                         // In this branch a photo-type item (ddtipoe 10) or a null value
		                         // produces no respuesta element at all.
		                         if(ddtipoe!=10 && valor!=null){
		                            if(valor.contains("|")){
										//Si es matriz enviar el valor
		                                if(type.equalsIgnoreCase("matriz")){
		                                	try{
		                                		valor = URLEncoder.encode(valor,"utf-8");
		                                	}catch(UnsupportedEncodingException e){
		                                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
		                                	}
		                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                }else{
		                                	// For values such as "3|Otro texto;" only the text
		                                	// after the first '|' is sent; a single trailing ';'
		                                	// is dropped first, giving "Otro texto".
		                                	String[] valotros = valor.split("\\|");
		                                	if(valotros.length>1){
			                                	if(valotros[1].contains(";")){
			                                		// Only a ';' in the last position is a terminator;
			                                		// if the text also has an earlier ';', replace()
			                                		// removes every ';', not just the last one.
			                                		if(valotros[1].indexOf(";")==valotros[1].length()-1){
			                                			valotros[1]=valotros[1].replace(";", "");
			                                		}
			                                	}
			                                	try{
			                                		valotros[1] = URLEncoder.encode(valotros[1],"utf-8");
			                                	}catch(UnsupportedEncodingException e){
			                                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
			                                	}
			                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valotros[1]+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                	}else{
			                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                	}
		                                }
		                            }
		                            else{
			                            if(type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("checkbox") ||
			                            	type.equalsIgnoreCase("groupbutton") || type.equalsIgnoreCase("autocomplete"))
			                            		valor = "";
										else if(type.equalsIgnoreCase("busqueda")){
											Log.i(tag,pubpr+" "+pubrr+" Busqueda valor:"+valor);
											String valorAux[] = valor.split("\\;");
			                            	// Busqueda values are read as "a;b" and only the part
			                            	// after the first ';' is sent; with no ';' this throws
			                            	// and the upload returns false.
			                            	valor = valorAux[1];
										}
						              	try{
					                		valor = URLEncoder.encode(valor,"utf-8");
					                	}catch(UnsupportedEncodingException e){
					                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
					             		}
					              		envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		    					    }
		                            // type is reset so the next catalogue row does not inherit
		                            // this row's type when its lookup finds nothing.
		                            type = "";
							    }
						    }while (catalogos.moveToNext()); //End of Catalogos
					    }
					    catalogos.close();
				    }
				    else
				    {
						String[] argscat = {Integer.toString(idcat)};
						// Rows with pubrr = -1 are skipped here; the question's type is read from
						// the pubrr = -1 row of the same pubpr.
						String querycat ="select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe from catalogos where id=? and pubrr<>-1;";
		                Cursor catalogos = db.rawQuery(querycat, argscat);
		                if (catalogos.moveToFirst()) {
		                    do {							
			                     int pubfr = catalogos.getInt(0);
			                     int pubbr = catalogos.getInt(1);
			                     int pubpr = catalogos.getInt(2);
			                     int pubrr = catalogos.getInt(3);
			                     int orden = catalogos.getInt(4);
			                     int ddtipoe = catalogos.getInt(5);
								 Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr +" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
        						//Obtener el type para la pubpr
			                     String[] _args = { Integer.toString(pubpr) };
			                     List<String> tipo = this.manejadorbd.listaResultados(db, _args, "select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
			                     if(tipo.size()>0){
			                          List<String> resTipo = this.manejadorbd.listaResultados(db, new String[]{tipo.get(0)}, "select cod from ddtipoe where id=?;");
			                          if(resTipo.size()>0)
			    							type = resTipo.get(0);
			                     }
			                     // ddtipoe 10 marks a photo answer whose value is a file path; the
			                     // image is embedded as base64 in the upload attribute.
			                     if(ddtipoe==10 && valor!=null){
				             		//GenerarImagen	
									if(valor.length() > 0){
				                        //Se genera un nombre para el valor, que es el que tiene que coger el servidor
										Log.i(tag,"rutaFoto:"+valor);
										// Stripping "file:/" turns a URI such as
										// "file:/sdcard/a.jpg" into the plain path "sdcard/a.jpg"
										// for File and BitmapFactory.
										valor = valor.replace("file:/","");

										/*Obtenemos el tamaño del fichero en bytes*/
										long fileSize = new File(valor).length();
			                            // The name the server stores the image under is built from
			                            // ider, idpubr and the send time, for example
			                            // "5_12_1400000000000.jpg"; two photos in one upload get
			                            // the same name.
			                            String nombreFichero = ider+"_"+idpubr+"_"+lnMilisegundos+".jpg";
			                            Log.i(tag,"nombreFichero:"+nombreFichero);
			                            //Creamos representacion en formato de byte array del imagen
			                            ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			             
			                            //creamos la instancia del bitmap a partir de la ruta del archivo
			                            BitmapFactory.Options opts = new BitmapFactory.Options();

										/*Se genera la escala a reducir segun el tamaño del fichero*/
										int escala = obtenerEscala(fileSize);

										// inSampleSize only takes effect above 1; for example a
										// scale of 4 decodes at a quarter of the width and height.
										if(escala > 1)
											opts.inSampleSize = escala;

			                            Bitmap decodedFile;
										try{
			                            	decodedFile = BitmapFactory.decodeFile(valor,opts);
										}catch (Exception e){
											// A decode failure aborts the whole upload with false,
											// leaving the cursors and database open.
											return false;
										}
			             
			                            if(decodedFile!=null){
											/*Se ajusta la calidad segun la escala*/
											if(escala > 1)
												decodedFile.compress(Bitmap.CompressFormat.JPEG,70,bos);
											else
												decodedFile.compress(Bitmap.CompressFormat.JPEG,90,bos);
			    							// The bitmap is released as soon as it is compressed
			    							// so that large photos don't pile up in memory while
			    							// the XML grows.
			    							decodedFile.recycle();
											/*byte[] array de bytes*/
											byte[] bytes = bos.toByteArray();
											try {
												bos.close();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
											/*String codificado en base 64*/
											String imagen = Base64.encodeToString(bytes, Base64.DEFAULT);
											/*Enviamos tambien en el upload la imagen*/
											envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor=\""+ nombreFichero+"\" "+"upload='" + imagen+ "'"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											System.gc();
			                            }
			                            else
			                            {
			                                    // A file that can't be decoded is still reported,
			                                    // with an empty name and empty image.
			                                    valor = "";
			                                    /*String vacio en base 64*/
			                                    String imagen = "";
			                                    /*Enviamos tambien en el upload la imagen*/
			          							envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+	pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor=\""+ valor+"\" "+"upload='" + imagen+ "' "+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
			          							System.gc();
			          			        }
			                        }
				                    else
			                        {
		                                    valor = "";
		                                    String imagen = "";
				                            envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload='"+imagen+"'"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                            }
								} else{
									if(valor != null){
										if(valor.contains("|")){
											//Si es matriz enviar el valor
											if(type.equalsIgnoreCase("matriz")){
												try{
													valor = URLEncoder.encode(valor,"utf-8");
												}catch(UnsupportedEncodingException e){
													Log.i(tag,"UnsupportedEncodingException "+e.toString());
												}
												envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
											}else{
												String[] valotros = valor.split("\\|");
												if(valotros.length>1){
													if(valotros[1].contains(";")){
														if(valotros[1].indexOf(";")==valotros[1].length()-1){
															valotros[1] = valotros[1].replace(";", "");
														}
													}
													try{
														valotros[1] = URLEncoder.encode(valotros[1],"utf-8");
													}catch(UnsupportedEncodingException e){
														Log.i(tag,"UnsupportedEncodingException "+e.toString());
													}
													envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+
															"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valotros[1]+"' upload=''"+
															" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+
															"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+
															tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
												}else{
													envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+
															"' pubrr='"+pubrr+"' orden='"+orden+"' valor='' upload=''"+
															" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+
															"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+
															tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
												}
											}
										}else{
											if(type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("groupbutton") || type.equalsIgnoreCase("autocomplete"))
												valor = "";
											else if(type.equalsIgnoreCase("busqueda")){
												Log.i(tag,pubpr+" "+pubrr+" Busqueda valor:"+valor);
												String valorAux[] = valor.split("\\;");
												valor = valorAux[1];
											}
											try{
												valor = URLEncoder.encode(valor,"utf-8");
											}catch(UnsupportedEncodingException e){
												Log.i(tag,"UnsupportedEncodingException "+e.toString());
											}
											envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
										}
									}else{
										valor = "";
										envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
									}
									type = "";
								}
							}while(catalogos.moveToNext()); //End of Catalogos
						}
						catalogos.close();
					}
				///Avanzamos en el cursor de respuestas
				}while (respuestas.moveToNext()); //End of respuestas
			}
			respuestas.close();
			envio.append("</cuestionario>");
			manejadorbd.cerrarBasedatos(db);
			envio.append("</upload>");
			Pasarela p = new Pasarela(getApplicationContext());
			try {
				// The request body is the full XML built above; a null stream counts as a failure.
				InputStream is = p.upload(envio, this.uriServidor);
				if(is != null)
				{	
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					// The server answers with one line: "false" on rejection, or "x|value", where
					// the part after '|' is stored in historico.
					res =rd.readLine();
					rd.close();
					p.desconectar();
					this.lw.writeStringLog(tag, "subirdatos:res: "+res);
					// A null first line throws here; the RuntimeException handler logs it and
					// returns false.
					if(!res.equalsIgnoreCase("false")){
						Iterator<String> it = cuestionariosendanza.iterator();
						while (it.hasNext()) {
							String[] result = res.split("\\|");
							Integer idcuestionario = Integer.valueOf(it.next());
					        setManejador();
							db = manejadorbd.getReadableDatabase();
							Integer idusuariocuestionario = manejadorbd.DevuelveusuarioCuestionario(db, idcuestionario);
							manejadorbd.cerrarBasedatos(db);
							setManejador();
							db = manejadorbd.getWritableDatabase();
							// A reply with no '|' still marks success but leaves historico
							// unchanged.
							if(result.length>1){
								manejadorbd.updateHistorico(db, idcuestionario, idusuariocuestionario, result[1]);
							}
							manejadorbd.cerrarBasedatos(db);
							// Follow-up work for each questionnaire runs only after its history is
							// updated.
							setOperacionesAdicionalesCuestionario(idcuestionario);
						}
						success=true;
					}
				}
			} catch (IOException e) {
				Log.i("EX",e.toString());
				manejadorbd.cerrarBasedatos(db);
			}catch (RuntimeException e1) {
				Log.i("EX",e1.toString());
				manejadorbd.cerrarBasedatos(db);
			}
		}
		return success;
	}


}
