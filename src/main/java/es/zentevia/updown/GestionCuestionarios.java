/*
 * Uploads the locally stored answers of a publication to a server. For each questionnaire in state
 * "1" with a pending history entry, it builds one XML document holding the questionnaire and its
 * answers, with photos inlined as Base64 JPEG, posts it through Pasarela to uriServidor, and
 * writes the server's reply into the history table. subirValoracionesPendientes checks whether
 * there is anything to send, subida wraps SubirDatos and turns any exception into false, and
 * SubirDatos does the work. All three share the db field, which each opens through manejadorbd and
 * closes again after use.
 */
package es.zentevia.updown;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.HistoricoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PreguntaAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.CuestionarioRespuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.estructura.Usuario;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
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
import java.util.List;

public class GestionCuestionarios {
	/**
	 * Prefix used for both Log and LogWriting entries, so every message from this class can be
	 * traced to it.
	 */
	protected static final String tag = GestionCuestionarios.class.getName();

	/**
	 * Data-access helpers that hold no connection of their own; every call gets the current db
	 * passed in explicitly.
	 */
	CuestionarioAccesoBD cuestionarioBD = new es.zentevia.bd.CuestionarioAccesoBD();
	PublicacionAccesoBD publicacionBD = new es.zentevia.bd.PublicacionAccesoBD();
	UsuarioAccesoBD usuarioAccesoBD = new es.zentevia.bd.UsuarioAccesoBD();
	HistoricoAccesoBD historicoAccesoBD = new HistoricoAccesoBD();
	CuestionarioRespuestaAccesoBD cuestionarioRespuestaAccesoBD = new es.zentevia.bd.CuestionarioRespuestaAccesoBD();

	PreguntaAccesoBD preguntaAccesoBD = new es.zentevia.bd.PreguntaAccesoBD();

	protected Context context;
	protected LogWriting lw;
    protected ManejadorBd manejadorbd;
    /**
     * Overwritten by each public method before use, so the handle passed to the constructor is
     * replaced at the first call.
     */
    protected SQLiteDatabase db;
    protected String uriServidor;

	/**
	 * Keeps the collaborators and creates the file logger from the same context.
	 */
	public GestionCuestionarios(Context context,ManejadorBd manejadorbd, SQLiteDatabase db, String uriServidor) {
		this.context=context;
		this.manejadorbd=manejadorbd;
		this.db=db;
		this.uriServidor=uriServidor;
		lw = new LogWriting(context);
	}

	/**
	 * Counts questionnaires in state "1" for this publication and local user, closes the database,
	 * and uploads only if the count is positive. With nothing pending it returns true, which is
	 * the same result as a successful upload. The upload itself works on the whole publication,
	 * not only on this user's questionnaires.
	 */
	public boolean subirValoracionesPendientes(String idpub,Long usuariolocal) {
		db = manejadorbd.getReadableDatabase();

		int existencuestionarios = cuestionarioBD.existenCuestionariosPorSubir(db, idpub, "1",usuariolocal.toString());
		manejadorbd.cerrarBasedatos(db);
		Log.i(tag, "subirValoracionesPendientes idpub=" + idpub+ " usuario="+usuariolocal+" existe=" + existencuestionarios);

		if (existencuestionarios > 0)
			return subida(idpub);
		return true;
	}

	/**
	 * Catches every exception from SubirDatos, including parse errors from stored values, logs it,
	 * and reports false. A success is written to the file log.
	 */
	public boolean subida(String idpub){
		boolean exito=false;
		try{
			if(SubirDatos(idpub)==true){
				lw.writeStringLog(tag,"Datos subidos:"+idpub);
				exito=true;
			}
		}catch (Exception e) {
		    lw.writeExceptionLog(tag+" subida:",e);
		}
		return exito;
	}

	/**
	 * Returns false only when the publication is not found, a photo fails to decode, or the upload
	 * throws an IOException. Otherwise it returns true, even when no user is found or no
	 * questionnaire is sent. Each eligible questionnaire becomes its own request, built in envio.
	 */
	public boolean SubirDatos(String _idpublicacion) {
		lw.writeStringLog(tag,"SubirDatos "+_idpublicacion);
		boolean hayusuarios = false;
		int _idur = 0;
		String _idgfk="";
		String tipousuario = "";
		String params = "";
		String type="";

        String version="Desc";
    	StringBuilder envio=new StringBuilder();
    	List<String> cuestionariosendanza=new ArrayList<String>();
    	// -999 marks a missing coordinate. Both values are reset for each questionnaire.
    	double latitud=-999;
    	double longitud=-999;

		// Coger los datos de la publicación/usuario
        db = manejadorbd.getReadableDatabase();
		// The publication row supplies the remote ids written into the upload header, plus the GPS
		// flag used later.
		Encuesta enc = publicacionBD.findIdRemotoPublicacion(db,_idpublicacion);
		manejadorbd.cerrarBasedatos(db);

		if (enc == null) {
			return false;
		}

		int ider = enc.getIder();
		int idpubr = enc.getIdpuber();
		int idusu = enc.getIdusu();
		int tieneGPS = enc.getHayGPS();

        // Coger los datos del usuario
        db = manejadorbd.getReadableDatabase();
		Usuario usu = usuarioAccesoBD.findUsuarioRemoto(db,String.valueOf(idusu));
		manejadorbd.cerrarBasedatos(db);

		if (usu != null) {
			_idur = usu.getIdr();
			_idgfk = Integer.toString(usu.getIdGfk());
			tipousuario = usu.getTipoUsuario();
            hayusuarios = true;
		}

		// Without a matching user nothing is sent and the method still returns true.
		if (hayusuarios) {

			try{
				// The version is sent as "android" followed by versionName. If the lookup fails it
				// stays "Desc".
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = pInfo.versionName;

			}catch(PackageManager.NameNotFoundException e){//si no obtenemos la version
				lw.writeExceptionLog(tag+" SubirDatos",e);
			}

			// This connection stays open through the whole loop and is closed only after the loop
			// or on an IOException.
			db = manejadorbd.getReadableDatabase();
			List<Cuestionario> cuestionarios = cuestionarioBD.listCuestionarioEstado(db,_idpublicacion,"1");

			if (cuestionarios.size() > 0) {
				for (Cuestionario cuest : cuestionarios) {

					if (cuest.getParams() == null)
						cuest.setParams("");
					params = cuest.getParams();
					int estadoEnvio=0;
					int estadoCompleto=0;
					String estadoFoto="";
					// The history strings are parsed as integers, so they must be numeric. Without
					// a history entry both states stay 0 and the questionnaire is skipped by the
					// check below.
					EntradaHistorico eh=historicoAccesoBD.findHistorico(db, Integer.toString(cuest.getId()));
					if(eh!=null){
						estadoEnvio=Integer.parseInt(eh.getEstadoEnvio());
						estadoCompleto=Integer.parseInt(eh.getEstadoCompleto());
						estadoFoto=eh.getEstadoFoto();
					}
					String paramIsFoto="";
					if(estadoFoto!=null&&estadoFoto.length()>0){
						if(estadoFoto.equalsIgnoreCase("Falta Ticket"))
							paramIsFoto="isfoto=0;";
						else
						if(estadoFoto.equalsIgnoreCase("Ticket OK"))
							paramIsFoto="isfoto=1;";

					}
					// The marker is appended after the closing quote of the stored params, which
					// is why all quotes are stripped next. Example: "params='a=1;'" with "Ticket
					// OK" becomes "params='a=1;'isfoto=1;". Stripping gives "a=1;isfoto=1;", and
					// the result is params='a%3D1%3Bisfoto%3D1%3B'.
					params +=paramIsFoto;
					String params_aux=null;
					try {
						params_aux = params.replace("params='", "");
						params_aux = params_aux.replace("'", "");
						params = "params='" + URLEncoder.encode(params_aux, "utf-8") + "'";
					} catch (UnsupportedEncodingException e) {
						Log.i(tag, "UnsupportedEncodingException " + e.toString());
					}

					String precision="";
					String gpsactivo="GPS NO Activo";
					if (cuest.getPrecision() != null) {
						// The stored precision holds the precision and the GPS state joined by
						// '#'. For example, "5.0#on" gives precision "5.0" and gpsactivo "on".
						// Without a '#', gpsactivo keeps its default.
						String[] precision_gpsactivo = cuest.getPrecision().split("\\#");
						if(precision_gpsactivo.length>0)
							precision=precision_gpsactivo[0];
						if(precision_gpsactivo.length>1)
							gpsactivo=precision_gpsactivo[1];
					}

					// A fresh builder for each questionnaire, so no answers from a previous
					// request leak into the next.
					envio=new StringBuilder();
					Utilidades ut = new Utilidades();
					envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");

					envio.append("<upload p_id='" + _idgfk + "' ider='" + ider
							+ "' idpubr='" + idpubr + "' idur='" + _idur
							+ "' version='" + "android" + version + "' tipousuario='"
							+ tipousuario + "' " + params+" dispositivo='"+ut.getDeviceInfo()+"#"+ut.generarIdUnico(context, _idgfk)+"#"+gpsactivo+"'>");

					// Only questionnaires not yet sent (estadoEnvio 0) with a completion state of
					// 1, 2 or 3 are sent. Those states map to CFIN, DESCARTADO and ADICIONAL.
					if ((estadoEnvio == 0 && estadoCompleto == 1) || (estadoEnvio == 0 && estadoCompleto == 2) || (estadoEnvio == 0 && estadoCompleto == 3)) {

						latitud=-999;
						longitud=-999;
						if (cuest.getLatitud() != null && cuest.getLongitud() != null) {
							latitud=Double.parseDouble(cuest.getLatitud());
							longitud=Double.parseDouble(cuest.getLongitud());

						}

						String timeini = cuest.getTimestampini();
						String timefin = cuest.getTimestampfin();
						Date utilDate = new Date();
						// Taken once per questionnaire. It is sent as marcatemporal and reused in
						// every photo file name of this questionnaire, so those names differ only
						// by pubrr.
						long lnMilisegundos = utilDate.getTime();
						String cestado="CFIN";
						if(estadoCompleto==2){
							cestado="DESCARTADO";
						}
						else if(estadoCompleto==3) {
							cestado = "ADICIONAL";
						}

						String idUnicoCuest="idunico='" + cuest.getIdunico() + "'";
                         // Coordinates are sent only when the publication has GPS and both
                         // coordinates were parsed. -999 is the "no coordinate" sentinel. latitud
                         // and longitud are reset for each questionnaire.
                         if (tieneGPS == 1 && latitud!=-999 && longitud!=-999) {
							envio.append("<cuestionario estado='"+cestado+"' marcaini='"
								+ timeini + "' marcafin='" + timefin + "' marcatemporal='"
								+ lnMilisegundos + "' latitud='" + latitud + "' longitud='"
								+ longitud + "' precision='" + precision + "' "+idUnicoCuest+" track='" + cuest.getTrack() + "'>");
						} else {
							envio.append(	"<cuestionario estado='"+cestado+"' marcaini='"
								+ timeini + "' marcafin='" + timefin
								+ "' marcatemporal='" + lnMilisegundos + "' "+idUnicoCuest+" track='" + cuest.getTrack() + "'>");
						}

						List<CuestionarioRespuesta> crs = cuestionarioRespuestaAccesoBD.listCuestionarioRespuesta(db,Integer.toString(cuest.getId()));

						// Records the id of each questionnaire that gets sent.
						cuestionariosendanza.add(Integer.toString(cuest.getId()));
						for (CuestionarioRespuesta cr : crs) {
							int idcat = cr.getIdcat();
							String valor = cr.getValor();
							int pubfr;
							int pubbr;
							int pubpr;
							int pubrr;
							int orden;
							int ddtipoe;
							// A negative idcat stores its answer as "x#pubpr" and needs at least
							// one '#'. The answer is then expanded into one respuesta for each
							// catalog row of that pubpr, with pubrr as the negated idcat; for
							// example, -1203 gives pubrr 1203.
							if (idcat < 0) {
								String[] valpubpr=valor.split("\\#");
								String s=valpubpr[0];
								String pubprpregmem=valpubpr[1];

								String[] argscat = { pubprpregmem };
								String querycat = "select pubfr,pubbr,orden,ddtipoe from catalogos where pubpr=?;";
								Cursor catalogos = db.rawQuery(querycat, argscat);
								if (catalogos.moveToFirst()) {
									do {
										pubfr = catalogos.getInt(0);
										pubbr = catalogos.getInt(1);
										pubpr = Integer.parseInt(pubprpregmem);
										pubrr = -idcat;
										orden = catalogos.getInt(2);
										ddtipoe = catalogos.getInt(3);
										Log.i("SubirDatos", "fr" + pubfr + " br"
												+ pubbr + " pr" + pubpr + " rr"
												+ pubrr + " orden" + orden
												+ " ddtipoe"
												+ ddtipoe);
										String[] _args1={Integer.toString(ddtipoe)};
										// Resolves the type code for this ddtipoe. If no row
										// matches, type keeps its earlier value, which is why it
										// is cleared after each answer.
										List<String> resTipo=manejadorbd.listaResultados(db,_args1,"select cod from ddtipoe where id=?;");
										if(resTipo.size()>0){
											type=resTipo.get(0);
										}
										// Rows with ddtipoe 10 produce no respuesta in this
										// catalog branch.
										if (ddtipoe != 10) {

											if (valor != null) {
												if (valor.contains("|")) {
													// Matrix answers send the whole value, with its '|'
													// separators, URL-encoded.
													if(type.equalsIgnoreCase("matriz")){
														try {
															valor=URLEncoder.encode(valor, "utf-8");
														} catch (UnsupportedEncodingException e) {
															Log.i(tag, "UnsupportedEncodingException "
																	+ e.toString());
														}

														envio.append("<respuesta "
																+ "pubfr='"
																+ pubfr
																+ "' pubbr='"
																+ pubbr
																+ "' pubpr='"
																+ pubpr
																+ "' pubrr='"
																+ pubrr
																+ "' orden='"
																+ orden
																+ "' valor='"
																+ valor
																+"' upload=''"
																+" fecha_inicio='"
																+cr.getFecha_inicio()
																+"' fecha_contestada='"
																+cr.getFecha_contestada()
																+"' tcontestacion='"
																+cr.getTcontestacion()
																+"' ttotal='"
																+cr.getTtotal()
																+"' tpromedio='"
																+cr.getTpromedio()
																+"' vecescargada='"
																+cr.getVecescargada()
																+ "'/>");
													}else{
														// Other answers containing '|' keep only the text
														// after the first '|'. A single ';' is dropped when
														// it is the last character. Example: "3|Otro texto;"
														// becomes "Otro texto" and is sent as "Otro+texto".
														String[] valotros = valor.split("\\|", 2);
														if (valotros.length > 1) {
															if (valotros[1].contains(";")) {
																if (valotros[1].indexOf(";") == valotros[1]
																		.length()-1) {
																	valotros[1] = valotros[1].replace(
																			";", "");
																}
															}
															try {

																valotros[1] = URLEncoder.encode(valotros[1],
																		"utf-8");
															} catch (UnsupportedEncodingException e) {
																Log.i(tag, "UnsupportedEncodingException "
																		+ e.toString());
															}
															envio.append("<respuesta "
																	+ "pubfr='"
																	+ pubfr
																	+ "' pubbr='"
																	+ pubbr
																	+ "' pubpr='"
																	+ pubpr
																	+ "' pubrr='"
																	+ pubrr
																	+ "' orden='"
																	+ orden
																	+ "' valor='"
																	+ valotros[1]
																	+"' upload=''"
																	+" fecha_inicio='"
																	+cr.getFecha_inicio()
																	+"' fecha_contestada='"
																	+cr.getFecha_contestada()
																	+"' tcontestacion='"
																	+cr.getTcontestacion()
																	+"' ttotal='"
																	+cr.getTtotal()
																	+"' tpromedio='"
																	+cr.getTpromedio()
																	+"' vecescargada='"
																	+cr.getVecescargada()
																	+ "'/>");
														} else {
															envio.append("<respuesta "
																	+ "pubfr='"
																	+ pubfr
																	+ "' pubbr='"
																	+ pubbr
																	+ "' pubpr='"
																	+ pubpr
																	+ "' pubrr='"
																	+ pubrr
																	+ "' orden='"
																	+ orden
																	+ "' valor=''"
																	+" upload=''"
																	+" fecha_inicio='"
																	+cr.getFecha_inicio()
																	+"' fecha_contestada='"
																	+cr.getFecha_contestada()
																	+"' tcontestacion='"
																	+cr.getTcontestacion()
																	+"' ttotal='"
																	+cr.getTtotal()
																	+"' tpromedio='"
																	+cr.getTpromedio()
																	+"' vecescargada='"
																	+cr.getVecescargada()
																	+ "'/>");
														}
													}

												} else {
													// Selection types send an empty value. A busqueda
													// value must contain ';', and only the part after
													// the first ';' is sent, so "7;Madrid" sends
													// "Madrid".
													if(type.equalsIgnoreCase("choice")||
															type.equalsIgnoreCase("checkbox")||
															type.equalsIgnoreCase("groupbutton")||
															type.equalsIgnoreCase("autocomplete")
															){
														valor="";
													}else
														if (type.equalsIgnoreCase("busqueda")) {
															Log.i(tag,pubpr+" "+pubrr+" Busqueda valor:"+valor);
															String[] valordesc=valor.split("\\;");
															valor=valordesc[1];
														}
													try {
														valor = URLEncoder.encode(
																valor, "utf-8");
													} catch (UnsupportedEncodingException e) {
														Log.i(tag,
																"UnsupportedEncodingException "
																		+ e.toString());
													}
													envio.append("<respuesta "
															+ "pubfr='"
															+ pubfr
															+ "' pubbr='"
															+ pubbr
															+ "' pubpr='"
															+ pubpr
															+ "' pubrr='"
															+ pubrr
															+ "' orden='"
															+ orden
															+ "' valor='"
															+ valor
															+ "' upload=''"
															+ " fecha_inicio='"
															+cr.getFecha_inicio()
															+"' fecha_contestada='"
															+cr.getFecha_contestada()
															+"' tcontestacion='"
															+cr.getTcontestacion()
															+"' ttotal='"
															+cr.getTtotal()
															+"' tpromedio='"
															+cr.getTpromedio()
															+"' vecescargada='"
															+cr.getVecescargada()
															+ "'/>");
												}
												type="";
											}
										}

									} while (catalogos.moveToNext());

								}
								catalogos.close();

							} else {
								// A positive idcat is a question id. Its identifiers come from the
								// question row, and its type code is resolved through the
								// question's first ddtipoe entry.
								Campos_Encuesta ce = preguntaAccesoBD.findPregunta(db,Integer.toString(idcat));

								if (ce != null) {
									pubfr = ce.getPubfr();
									pubbr = ce.getPubbr();
									pubpr = ce.getPubpr();
									pubrr = Integer.parseInt(ce.getPubrr());
									orden = ce.getOrden();
									ddtipoe = ce.getDdtipoe();
									List<String> tipo = preguntaAccesoBD.listDdtipoeRespuestas(db,Integer.toString(pubpr));
									if(tipo.size()>0){
										String resTipo=preguntaAccesoBD.findCodDdtipoe(db,tipo.get(0));
										if(resTipo!=null){
											type=resTipo;
										}
									}

									// Type 10 answers are image file paths. A null value skips
									// this branch, and an empty one sends an empty answer.
									if (ddtipoe == 10 && valor != null) {
										String upload = "";
										// El valor comenzara por "file:/"
										if (valor.length() > 0) {
											valor = valor.replace("file:/",
													"");
											File imgFile = new File(valor);
											long length = imgFile.length();

											upload = "";

											// The file name sent to the server is
											// ider_idpubr_timestamp_pubrr.jpg, one per photo
											// question. Example: 5_12_1700000000000_1203.jpg.
											String nombreFichero = ider
													+ "_" + idpubr + "_"
													+ lnMilisegundos + "_" + pubrr + ".jpg";

											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											BitmapFactory.Options opts = new BitmapFactory.Options();
											int escala = 1;
											// Larger files are decoded at a reduced sample size to
											// limit memory use.
											escala = obtenerEscala(length);

											if (escala > 1) {
												opts.inSampleSize = escala;
											}
											Bitmap bm = null;
											try {
												bm = BitmapFactory
														.decodeFile(
																valor,
																opts);
											} catch (Exception e) {
												return false;
											}

											// If the file cannot be decoded into a bitmap, the
											// answer is still sent with empty valor and upload.
											if (bm != null) {
												// Downscaled images are recompressed at quality 70;
												// images decoded at full size use 100.
												if (escala > 1)
													bm.compress(
															Bitmap.CompressFormat.JPEG,
															70, bos);
												else
													bm.compress(
															Bitmap.CompressFormat.JPEG,
															100, bos);
												bm.recycle();
												byte[] b = bos
														.toByteArray();

												try {
													bos.close();
												} catch (IOException e) {

													e.printStackTrace();
												}

												// Base64.DEFAULT inserts line breaks into the
												// output, and that text goes straight into the
												// upload attribute.
												String enCodigo = Base64
														.encodeToString(
																b,
																Base64.DEFAULT);
												upload = enCodigo;

												envio.append("<respuesta "
														+ "pubfr='"
														+ pubfr
														+ "' pubbr='"
														+ pubbr
														+ "' pubpr='"
														+ pubpr
														+ "' pubrr='"
														+ pubrr
														+ "' orden='"
														+ orden
														+ "' valor=\""
														+ nombreFichero
														+ "\" upload='"
														+ upload
														+ "' "
														+" fecha_inicio='"
														+cr.getFecha_inicio()
														+"' fecha_contestada='"
														+cr.getFecha_contestada()
														+"' tcontestacion='"
														+cr.getTcontestacion()
														+"' ttotal='"
														+cr.getTtotal()
														+"' tpromedio='"
														+cr.getTpromedio()
														+"' vecescargada='"
														+cr.getVecescargada()
														+ "'/>");
												System.gc();
											} else {
												// cambiamos con un
												// valor vacio para que
												// siga el flujo de
												// subida
												valor = "";
												upload = "";
												envio.append("<respuesta "
														+ "pubfr='"
														+ pubfr
														+ "' pubbr='"
														+ pubbr
														+ "' pubpr='"
														+ pubpr
														+ "' pubrr='"
														+ pubrr
														+ "' orden='"
														+ orden
														+ "' valor=\""
														+ valor
														+ "\" upload='"
														+ upload
														+ "' "
														+" fecha_inicio='"
														+cr.getFecha_inicio()
														+"' fecha_contestada='"
														+cr.getFecha_contestada()
														+"' tcontestacion='"
														+cr.getTcontestacion()
														+"' ttotal='"
														+cr.getTtotal()
														+"' tpromedio='"
														+cr.getTpromedio()
														+"' vecescargada='"
														+cr.getVecescargada()
														+ "'/>");
												System.gc();
											}

										} else {
											valor = "";
											upload = "";
											envio.append("<respuesta "
													+ "pubfr='"
													+ pubfr
													+ "' pubbr='"
													+ pubbr
													+ "' pubpr='"
													+ pubpr
													+ "' pubrr='"
													+ pubrr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ valor
													+ "' upload='"
													+ upload
													+ "'"
													+" fecha_inicio='"
													+cr.getFecha_inicio()
													+"' fecha_contestada='"
													+cr.getFecha_contestada()
													+"' tcontestacion='"
													+cr.getTcontestacion()
													+"' ttotal='"
													+cr.getTtotal()
													+"' tpromedio='"
													+cr.getTpromedio()
													+"' vecescargada='"
													+cr.getVecescargada()
													+ "'/>");
										}

									}
									else {

										// valor must be non-null here. Unlike the catalog branch,
										// the text after the first '|' is sent without stripping a
										// trailing ';'.
										if (valor.contains("|")) {
											String[] valotros = valor.split("\\|", 2);
											if (valotros.length > 1) {
												try {

													valotros[1] = URLEncoder
															.encode(valotros[1],
																	"utf-8");
												} catch (UnsupportedEncodingException e) {
													lw.writeExceptionLog(tag+" SubirDatos",e);
												}

												envio.append("<respuesta "
														+ "pubfr='" + pubfr
														+ "' pubbr='" + pubbr
														+ "' pubpr='" + pubpr
														+ "' pubrr='" + pubrr
														+ "' orden='" + orden
														+ "' valor='" + valotros[1]
														+"' upload=''"
														+" fecha_inicio='"
														+cr.getFecha_inicio()
														+"' fecha_contestada='"
														+cr.getFecha_contestada()
														+"' tcontestacion='"
														+cr.getTcontestacion()
														+"' ttotal='"
														+cr.getTtotal()
														+"' tpromedio='"
														+cr.getTpromedio()
														+"' vecescargada='"
														+cr.getVecescargada()
														+"'/>");
											} else {
												envio.append("<respuesta "
														+ "pubfr='" + pubfr
														+ "' pubbr='" + pubbr
														+ "' pubpr='" + pubpr
														+ "' pubrr='" + pubrr
														+ "' orden='" + orden
														+ "' valor='' upload=''"
														+" fecha_inicio='"
														+cr.getFecha_inicio()
														+"' fecha_contestada='"
														+cr.getFecha_contestada()
														+"' tcontestacion='"
														+cr.getTcontestacion()
														+"' ttotal='"
														+cr.getTtotal()
														+"' tpromedio='"
														+cr.getTpromedio()
														+"' vecescargada='"
														+cr.getVecescargada()
														+"'/>");
											}

										}else {

											// Same value rules as the catalog branch: selection
											// types send empty, and busqueda keeps the text after
											// the first ';', which must be present.
											if(type.equalsIgnoreCase("choice")||
													type.equalsIgnoreCase("checkbox")||
													type.equalsIgnoreCase("groupbutton")||
													type.equalsIgnoreCase("autocomplete")
													){
												valor="";
											}
											else if (type.equalsIgnoreCase("busqueda")) {
												String[] valordesc=valor.split("\\;");
												valor=valordesc[1];
											}
											try {
												valor = URLEncoder.encode(valor,
														"utf-8");
											} catch (UnsupportedEncodingException e) {
												lw.writeExceptionLog(tag+" SubirDatos",e);
											}

											envio.append("<respuesta "
													+ "pubfr='"
													+ pubfr
													+ "' pubbr='"
													+ pubbr
													+ "' pubpr='"
													+ pubpr
													+ "' pubrr='"
													+ pubrr
													+ "' orden='"
													+ orden
													+ "' valor='"
													+ valor
													+ "' upload=''"
													+" fecha_inicio='"
													+cr.getFecha_inicio()
													+"' fecha_contestada='"
													+cr.getFecha_contestada()
													+"' tcontestacion='"
													+cr.getTcontestacion()
													+"' ttotal='"
													+cr.getTtotal()
													+"' tpromedio='"
													+cr.getTpromedio()
													+"' vecescargada='"
													+cr.getVecescargada()
													+ "'/>");
										}//Si no es un fichero de imagen, lo insertamos como texto.
										type="";
									}
									}

								}
							}

						// Each request holds exactly one questionnaire inside its upload element.
						envio.append("</cuestionario>");
						envio.append("</upload>");
						// Implementación del envio
						Pasarela p = new Pasarela(context);
						try {
							// A null stream leaves the history unchanged, and the loop moves on to
							// the next questionnaire.
							InputStream is = p.upload(envio, uriServidor);
							if (is != null) {
								BufferedReader rd = new BufferedReader(new InputStreamReader(is));
								String resultado = rd.readLine();
								rd.close();
								p.desconectar();
								lw.writeStringLog(tag,"SubirDatos: Resultado: "+ resultado);
								// The server answers one line. Anything other than "false" is
								// split on '|', and field 1 is stored in the history entry. A
								// response without '|' throws. A null first line (empty body)
								// counts as "false".
								if(resultado != null && !resultado.equalsIgnoreCase("false")){
									String[] result=resultado.split("\\|");
									Integer idusuariocuestionario=cuestionarioBD.DevuelveusuarioCuestionario(db,cuest.getId());
									// Stores the second '|'-separated field of the reply; for
									// example, "a|b|c" stores "b".
									historicoAccesoBD.updateHistorico(db, cuest.getId(), idusuariocuestionario, result[1]);

								}
							}
						} catch (IOException e) {
							lw.writeExceptionLog(tag+" SubirDatos",e);
							manejadorbd.cerrarBasedatos(db);
							return false;
						}

					}

				}

			}
			 manejadorbd.cerrarBasedatos(db);
		}

		return true;
	}

	// Factor de reduccion de la imagen segun su tamaño en bytes
	private int obtenerEscala(long length) {
		// Gives 1 up to 250000 bytes, and otherwise the whole quotient of length/250000 plus one,
		// capped at 12 once the quotient exceeds 12. Examples: 1000000 bytes gives 4+1=5; 3000000
		// gives 12+1=13; 4000000 gives 16, capped to 12.
		int escala = 12;
		if (length > 250000) {
			escala = (int) (length / 250000);
			if (escala <= 12)
				escala = escala + 1;
			else
				escala = 12;
		} else
			escala = 1;

		return escala;
	}

}
