package es.zentevia.fragments;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

/**
 * Activity that drives one questionnaire (theForm) and saves it. PersistirCuestionario writes the
 * answers to the local database and builds the XML upload document in the same pass, so both
 * always describe the same set of answers.
 */
public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;
	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();
	protected int idc = -1;
	protected Vector<Integer> camino = new Vector<Integer>();
	protected Camara ut;
	protected String idusu;
	protected LogWriting lw;
	protected String gpsActivo = "GPS NO Activo";
	protected String trackGPS = "";
	protected int contestada;
	protected String params = "";
	protected boolean lastIsCierre = false;
	protected boolean isAdicional = false;

	/**
	 * Saves the questionnaire row, one catalogue answer row per answered field, the history entry
	 * and an XML copy for upload. Returns true only when the questionnaire row got an id and every
	 * field was processed. On the caught SQLite errors it closes the database and returns false.
	 * Any other runtime exception (bad number parse, empty lookup list) leaves the method
	 * uncaught. The parameter completo is overridden to 2 when the form ended on a closing page
	 * and to 3 when it is additional. Additional wins if both flags are set.
	 */
	protected boolean PersistirCuestionario(int completo) {
		boolean resultado = false;
		String nombreES = null ;
		String estadoFoto = null;
		String estadoES = null;

		StringBuilder envio = new StringBuilder();
		String cestado = "CFIN";
		String _query = null;
		String _idgfk;
		String _queryusu;
		String _query_choice;
		String _query_check;
		List<String> idrespchoice;
		List<String> idrescheck;
		int idcat;
		String version;
		String timeini;
		try {
			int i = 0;

			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
			timeini = theForm.getTimestampini();
			// Leer la marca inicial, cuestionarios en blanco no está
			if (contestada != 0) {
				Log.i(tag, "NEXT contestada != 0" );
				setManejador();
				db = manejadorbd.getReadableDatabase();
				String[] argsh1 = new String[1];
				argsh1[0] = Integer.toString(contestada);
				String queryh1 = "select timestampini from cuestionario where id=?;";
				Cursor time1 = db.rawQuery(queryh1, argsh1);
				if (time1.moveToFirst()) {
					timeini = time1.getString(0);
				}
				time1.close();
				// The read-only handle is closed before a writable one is opened below, so only
				// one handle is held at a time.
				manejadorbd.cerrarBasedatos(db);
			}
			setManejador();
			db = manejadorbd.getWritableDatabase();
			if (lastIsCierre) {
				completo = 2;
				cestado = "DESCARTADO";
			}
			if (isAdicional) {
				completo = 3;
				cestado = "ADICIONAL";
			}
			Utilidades ut = new Utilidades();
			// Unique id is the start mark followed by 10 random alphanumerics. For example a start
			// mark "1400000000000" gives a 23-character id. Editing a questionnaire therefore
			// yields a new idunico each save.
			String idUnicoCuest = timeini + "" + ut.randomAlphaNumeric(10);
			_query = "select id from publicacion where ider=? and idpubr=? and idusu=? and activa=1;";
			String[] _args = new String[3];
			_args[0] = Integer.toString(theForm.getIder());
			_args[1] = Integer.toString(theForm.getIdpuber());
			_args[2] = idusu;
			List<String> idpublicacion = manejadorbd.listaResultados(db, _args,
					_query);
			// Assumes exactly one active publication matches form, publication and user. An empty
			// result throws IndexOutOfBoundsException, which the SQL catches do not handle.
			int idpub = Integer.valueOf(idpublicacion.get(0));
			ContentValues values = new ContentValues();

			values.put("idpub", idpub);
			values.put("idestado", 1);

			Date utilDate = new Date();
			long lnMilisegundos = utilDate.getTime();
			// The same millisecond value is used as timestamp and timestampfin, as
			// marcafin/marcatemporal in the XML, in photo file names and in the backup file name.
			// All of these refer to one instant.
			values.put("timestamp", Long.toString(lnMilisegundos));

			values.put("idusuario", Integer.valueOf(idusu));
			values.put("timestampini", timeini);
			values.put("timestampfin", Long.toString(lnMilisegundos));

			values.put("idunico", idUnicoCuest);

			if (theForm.getHayGPS() == 1) {
				SharedPreferences mPreferences = this.getSharedPreferences(
						"configuracion", 0);
				String lat = mPreferences.getString("latitud", "-999");
				String lon = mPreferences.getString("longitud", "-999");
				lw.writeStringLog(tag + "Persistir", "Shared " + lat + ","
						+ lon + " theForm " + theForm.getLatitud() + ","
						+ theForm.getLongitud());
				// A new questionnaire whose position equals the last saved one is treated as
				// having no fresh fix. The position is cleared to -999 (with precision 0) so a
				// stale location is not stored. The comparison uses exact double equality against
				// the stored strings.
				if (Double.parseDouble(lat) == theForm.getLatitud()
						&& Double.parseDouble(lon) == theForm.getLongitud()
						&& contestada == 0) {
					theForm.setLatitud(-999);
					theForm.setLongitud(-999);
					theForm.setPrecision((float) 0.0);
				}

				// -999 is the "no position" marker. Only a real position is remembered as the last
				// one and written to the row. The precision column also carries the GPS state
				// after a '#'.
				if (theForm.getLatitud() != -999 && theForm.getLongitud() != -999) {
					SharedPreferences.Editor editor = mPreferences.edit();
					// Obtenemos el valor de la posicion GPS
					editor.putString("latitud",
							Double.toString(theForm.getLatitud()));
					editor.putString("longitud",
							Double.toString(theForm.getLongitud()));
					// Confirmamos los cambios
					editor.commit();
					values.put("latitud", theForm.getLatitud());
					values.put("longitud", theForm.getLongitud());
					values.put("precision", theForm.getPrecision() + "#"
							+ gpsActivo);
				}
			}

			if (trackGPS == null)
				trackGPS = "";
			if (trackGPS.length() > 0) {
				values.put("track", trackGPS);
			}

			if (params.length() > 0) {
				// params is expected to look like params='...'. The outer wrapper is stripped,
				// inner apostrophes become &#39; and it is rewrapped, so the value can be spliced
				// as an attribute into the upload tag below. For example params='a'b' becomes
				// params='a&#39;b'. A value shorter than the prefix throws.
				params = "params='"
						+ params.substring("params='".length(),
								params.length() - 1).replaceAll("'", "&#39;")
						+ "'";
				values.put("params", params);
			}

			// idc of -1 means this activity has not saved the questionnaire yet, so the row is
			// inserted and its id kept. Later saves update that same row instead of creating
			// duplicates. insert returns -1 on failure, which leads to the false path below.
			if (idc == -1) {
				Log.i(tag, "NEXT idc == -1" );
				idc = (int) db.insert("cuestionario", null, values);
			} else {
				// idc is an int built by this class, so it is concatenated into the where clause
				// directly.
				db.update("cuestionario", values, "id = " + idc, null);
			}

			// Insertamos las respuestas, de la forma idr y valor y row con el
			// Status
			// generamos el XML con los datos entrantes

			if (idc != -1) {

				Log.i(tag, "PersistirCuestionario:Camino " + camino.toString());

				try {
					// The version name goes into the upload tag as "android" plus the version, or
					// "Desc" when the package cannot be found.
					PackageInfo pInfo = this.getActivity()
							.getPackageManager().getPackageInfo(
									this.getActivity().getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Version", "No se puede obtener la version");
					version = "Desc"; // Desconocida
				}

				_queryusu = "select idr,idgfk,tipousuario from usuario where id=?;";
				String[] argsusu = new String[1];
				argsusu[0] = String.valueOf(idusu);
				int _idur = 0;
				_idgfk = "";
				String tipousuario = "";
				// If the user row is missing, idur stays 0 and idgfk and tipousuario stay empty.
				// These empty values are still written into the upload tag.
				Cursor usus = db.rawQuery(_queryusu, argsusu);
				if (usus.moveToFirst()) {
					_idur = usus.getInt(0);
					_idgfk = usus.getString(1);
					tipousuario = usus.getString(2);
				}
				usus.close();

				envio.append("<upload p_id='" + _idgfk + "' ider='"
						+ theForm.getIder() + "' idpubr='"
						+ theForm.getIdpuber() + "' idur='" + _idur
						+ "' version='android" + version + "' tipousuario='"
						+ tipousuario + "' " + params + " dispositivo='"
						+ ut.getDeviceInfo() + "#"
						+ ut.generarIdUnico(getApplicationContext(), _idgfk)
						+ "#" + gpsActivo + "'>");
				idUnicoCuest = "idunico='" + idUnicoCuest + "'";
				// Coordinates are emitted only when the form uses GPS and a real position (not
				// -999) survived the stale check above. Otherwise the tag carries no location
				// attributes.
				if (theForm.getHayGPS() == 1 && theForm.getLatitud() != -999
						&& theForm.getLongitud() != -999) {
					envio.append("<cuestionario estado='" + cestado
							+ "' marcaini='" + timeini + "' marcafin='"
							+ Long.toString(lnMilisegundos)
							+ "' marcatemporal='" + lnMilisegundos + "' "
							+ "latitud='" + theForm.getLatitud()
							+ "' longitud='" + theForm.getLongitud()
							+ "' precision='" + theForm.getPrecision()
							+ "' completo='" + completo + "' " + idUnicoCuest
							+ " " + "track='" + trackGPS + "'>");
				} else {
					envio.append("<cuestionario estado='" + cestado
							+ "' marcaini='" + timeini + "' marcafin='"
							+ Long.toString(lnMilisegundos)
							+ "' marcatemporal='" + lnMilisegundos
							+ "' completo='" + completo + "' "
							+ idUnicoCuest + " " + "track='" + trackGPS + "'>");
				}

				for (i = 0; i < theForm.fields.size(); i++) {
					Campos_Encuesta ce = theForm.fields.elementAt(i);
					Log.i(tag, "theForm.fields.elementAt(i) = " + theForm.fields.elementAt(i).getType() + " " + theForm.fields.elementAt(i).getPubpr() );
					// Only fields on pages the user actually visited (camino) with data are saved.
					// Dummy fields are always saved, even off-path, since they carry values set
					// without user input.
					if ((camino.contains(theForm.fields.elementAt(i).getPage())
							&& theForm.fields.elementAt(i).getData() != null) || theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy") ) {
						Log.i(tag, "PersistirCuestionario:"
								+ theForm.fields.elementAt(i).getPage()
								+ " "
								+ theForm.fields.elementAt(i).getType()
								+ " "
								+ theForm.fields.elementAt(i)
										.getFormattedResult());
						// Single-value types: the catalogue id comes from the field's own pubrr
						// and the formatted result is stored as is.
						if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("datepicker")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("numeric")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("ratingbar")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("timepicker")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("gps")) {
							idcat = manejadorbd.leerCatalogo(db, idpub,
									theForm.getIder(), theForm.getIdpuber(),
									theForm.fields.elementAt(i).getPubfr(),
									theForm.fields.elementAt(i).getPubbr(),
									theForm.fields.elementAt(i).getPubpr(),
									Integer.valueOf(theForm.fields
											.elementAt(i).getPubrr()));

							manejadorbd.insertarCR(db, idc, idcat, theForm.fields
									.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
									ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
									ce.getVecescargada());

							envio.append("<respuesta pubfr='"
									+ theForm.fields.elementAt(i).getPubfr()
									+ "' pubbr='"
									+ theForm.fields.elementAt(i).getPubbr()
									+ "' pubpr='"
									+ theForm.fields.elementAt(i).getPubpr()
									+ "' pubrr='"
									+ theForm.fields.elementAt(i).getPubrr()
									+ "' orden='"
									+ theForm.fields.elementAt(i).getOrden()
									+ "' valor='"
									+ escaparXml(theForm.fields.elementAt(i)
											.getFormattedResult()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
						} else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("text")) {
							if (theForm.fields.elementAt(i).obj == null)
								Log.i(tag, "Text: obj == null");
							else
								Log.i(tag, "Text: obj != null");
							// Empty text answers produce no row and no XML element.
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields
										.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
										ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
										ce.getVecescargada());

								envio.append("<respuesta pubfr='"
										+ theForm.fields.elementAt(i)
												.getPubfr()
										+ "' pubbr='"
										+ theForm.fields.elementAt(i)
												.getPubbr()
										+ "' pubpr='"
										+ theForm.fields.elementAt(i)
												.getPubpr()
										+ "' pubrr='"
										+ theForm.fields.elementAt(i)
												.getPubrr()
										+ "' orden='"
										+ theForm.fields.elementAt(i)
												.getOrden()
										+ "' valor='"
										+ escaparXml(theForm.fields.elementAt(i)
												.getFormattedResult()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
							}
						} else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("choice")) {

							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {

								// "-1" is the unanswered marker for choices and is skipped.
								if (!theForm.fields.elementAt(i)
										.getFormattedResult()
										.equalsIgnoreCase("-1")) {
									Log.i(tag,
											"Res Choice:"
													+ theForm.fields.elementAt(i)
															.getFormattedResult());
									// Si no es otro especificar no metemos texto
									// Mirar la taula catálogos
									if (!theForm.fields.elementAt(i)
											.getFormattedResult()
											.contains("|")) {
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = theForm.fields
												.elementAt(i)
												.getFormattedResult();
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										// The option must exist in catalogos for this publication.
										// No match throws IndexOutOfBoundsException.
										idcat = Integer
												.valueOf(idrespchoice.get(0));

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i)
												.getFormattedResult(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='"
												+ theForm.fields.elementAt(i)
														.getFormattedResult()
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										String[] texto_otro = theForm.fields
												.elementAt(i)
												.getFormattedResult()
												.split("\\|");
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = texto_otro[0];
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										idcat = Integer
												.valueOf(idrespchoice.get(0));

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i)
												.getFormattedResult(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										String textootro = "";
										if (texto_otro.length > 1)
											textootro = texto_otro[1];
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + escaparXml(textootro)
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									}
								}
							}

						} //Fin de elseif choice
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("groupbutton")){
							if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
								// Si no es otro especificar no metemos texto
								// Mirar la taula catálogos
								if (!theForm.fields.elementAt(i).getFormattedResult().contains("|")) {
									_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
									String[] _args_choice = new String[7];
									_args_choice[0] = String.valueOf(idpub);
									_args_choice[1] = String.valueOf(theForm
											.getIder());
									_args_choice[2] = String.valueOf(theForm
											.getIdpuber());
									_args_choice[3] = String.valueOf(theForm.fields
											.elementAt(i).getPubfr());
									_args_choice[4] = String.valueOf(theForm.fields
											.elementAt(i).getPubbr());
									_args_choice[5] = String.valueOf(theForm.fields
											.elementAt(i).getPubpr());
									_args_choice[6] = theForm.fields
											.elementAt(i).getFormattedResult();
									idrespchoice = manejadorbd.listaResultados(
											db, _args_choice, _query_choice);
									idcat = Integer.valueOf(idrespchoice.get(0));

									manejadorbd.insertarCR(db, idc, idcat, theForm.fields
											.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='"
											+ theForm.fields
													.elementAt(i).getFormattedResult()
											+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden()
											+ "' valor='' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
								} else {
									// For "pubrr|" with nothing after the bar, split drops the
									// trailing empty string, leaving length 1. That is why valor
									// is emitted empty in the else branch.
									String[] texto_otro = theForm.fields
											.elementAt(i).getFormattedResult()
											.split("\\|");
									_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
									String[] _args_choice = new String[7];
									_args_choice[0] = String.valueOf(idpub);
									_args_choice[1] = String.valueOf(theForm
											.getIder());
									_args_choice[2] = String.valueOf(theForm
											.getIdpuber());
									_args_choice[3] = String.valueOf(theForm.fields
											.elementAt(i).getPubfr());
									_args_choice[4] = String.valueOf(theForm.fields
											.elementAt(i).getPubbr());
									_args_choice[5] = String.valueOf(theForm.fields
											.elementAt(i).getPubpr());
									_args_choice[6] = texto_otro[0];
									idrespchoice = manejadorbd.listaResultados(
											db, _args_choice, _query_choice);
									idcat = Integer.valueOf(idrespchoice.get(0));

									manejadorbd.insertarCR(db, idc, idcat, theForm.fields
											.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									if (texto_otro.length > 1) {
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i).getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + escaparXml(texto_otro[1])
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='"
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									}
								}
							}

						} //Fin de elseif groupbutton
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("autocomplete")) {

							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {

								if (!theForm.fields.elementAt(i)
										.getFormattedResult()
										.equalsIgnoreCase("-1")) {
									// Si no es otro especificar no metemos texto
									// Mirar la taula catálogos
									if (!theForm.fields.elementAt(i)
											.getFormattedResult()
											.contains("|")) {

										// Autocomplete values are not catalogue rows. The negated
										// value is stored as idcat, so 15 becomes -15, which keeps
										// them apart from real catalogue ids. The stored value
										// gets "#pubpr" appended. A non-numeric value throws
										// NumberFormatException.
										idcat = 0 - Integer.valueOf(theForm.fields
												.elementAt(i)
												.getFormattedResult());

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i).getFormattedResult()+"#"+ theForm.fields.elementAt(i).getPubpr(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='"
												+ theForm.fields.elementAt(i)
														.getFormattedResult()
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										String[] texto_otro = theForm.fields
												.elementAt(i)
												.getFormattedResult()
												.split("\\|");
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = texto_otro[0];
										// The lookup result is not used. idcat is again the
										// negated option value.
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);

										idcat = 0 - Integer.valueOf(texto_otro[0]);

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i).getFormattedResult()+"#"+ theForm.fields.elementAt(i).getPubpr(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										if (texto_otro.length > 1) {
											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ texto_otro[0]
													+ "' orden='"
													+ theForm.fields.elementAt(i)
															.getOrden()
													+ "' valor='"
													+ escaparXml(texto_otro[1])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										} else {
											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ texto_otro[0]
													+ "' orden='"
													+ theForm.fields.elementAt(i)
															.getOrden()
													+ "' valor=''" + " upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}

						} // Final de elseif autocomplete
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("checkbox")) {

							if (theForm.fields.elementAt(i).getData() == null) {
								// nada
							} else {
								if (theForm.fields.elementAt(i)
										.getFormattedResult().length() > 0) {
									// getData holds the ticked options joined by ';'. Empty pieces
									// from leading, trailing or doubled separators are skipped.
									// Each remaining option yields its own row and XML element.
									String[] opts = ((String) theForm.fields
											.elementAt(i).getData()).split("\\;");
									for (int z = 0; z < opts.length; z++) {
										if (opts[z].compareToIgnoreCase("") != 0) {
											// Si no es texto
											// Mirar la taula catálogos
											if (!opts[z].contains("|")) {
												_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
												String[] _args_check = new String[7];
												_args_check[0] = String
														.valueOf(idpub);
												_args_check[1] = String
														.valueOf(theForm
																.getIder());
												_args_check[2] = String
														.valueOf(theForm
																.getIdpuber());
												_args_check[3] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubfr());
												_args_check[4] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubbr());
												_args_check[5] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubpr());
												_args_check[6] = opts[z];
												idrescheck = manejadorbd
														.listaResultados(db,
																_args_check,
																_query_check);
												idcat = Integer
														.valueOf(idrescheck.get(0));
												manejadorbd.insertarCR(db, idc, idcat, opts[z], ce.getFechaInicio(),
														ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
														ce.getVecescargada());

												envio.append("<respuesta pubfr='"
														+ theForm.fields
																.elementAt(i)
																.getPubfr()
														+ "' pubbr='"
														+ theForm.fields
																.elementAt(i)
																.getPubbr()
														+ "' pubpr='"
														+ theForm.fields
																.elementAt(i)
																.getPubpr()
														+ "' pubrr='"
														+ opts[z]
														+ "' orden='"
														+ theForm.fields
																.elementAt(i)
																.getOrden()
														+ "' valor=''" + " upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											} else {
												String[] texto_otro = opts[z]
														.split("\\|");
												_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
												String[] _args_check = new String[7];
												_args_check[0] = String
														.valueOf(idpub);
												_args_check[1] = String
														.valueOf(theForm
																.getIder());
												_args_check[2] = String
														.valueOf(theForm
																.getIdpuber());
												_args_check[3] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubfr());
												_args_check[4] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubbr());
												_args_check[5] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubpr());
												_args_check[6] = texto_otro[0];
												idrescheck = manejadorbd
														.listaResultados(db,
																_args_check,
																_query_check);
												idcat = Integer
														.valueOf(idrescheck.get(0));

												manejadorbd.insertarCR(db, idc, idcat, opts[z], ce.getFechaInicio(),
														ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
														ce.getVecescargada());

												String textootro = "";
												if (texto_otro.length > 1)
													textootro = texto_otro[1];
												envio.append("<respuesta pubfr='"
														+ theForm.fields
																.elementAt(i)
																.getPubfr()
														+ "' pubbr='"
														+ theForm.fields
																.elementAt(i)
																.getPubbr()
														+ "' pubpr='"
														+ theForm.fields
																.elementAt(i)
																.getPubpr()
														+ "' pubrr='"
														+ texto_otro[0]
														+ "' orden='"
														+ theForm.fields
																.elementAt(i)
																.getOrden()
														+ "' valor='"
														+ escaparXml(textootro)
														+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											}
										}
									}
								}
							}

						} // fin elseif checkbox
						else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("mltext")
								|| theForm.fields.elementAt(i).getType().equalsIgnoreCase("mlnum")) {
							if (theForm.fields.elementAt(i).getData() == null) {
								// nada
							} else {
								if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
									Log.i(tag, "Datos ml: " + theForm.fields.elementAt(i).getFormattedResult());
									// Each ';'-separated item is "pubrr|value". Empty items and a
									// lone "#" are skipped. An item without '|' makes ids[1] throw
									// ArrayIndexOutOfBoundsException.
									String[] datos = theForm.fields.elementAt(i).getFormattedResult().split("\\;");
									for (int z = 0; z < datos.length; z++) {
										if ((datos[z].compareToIgnoreCase("") != 0)&&!(datos[z].compareToIgnoreCase("#") == 0)){
											String[] ids = datos[z].split("\\|");

											_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
											String[] _args_check = new String[7];
											_args_check[0] = String.valueOf(idpub);
											_args_check[1] = String.valueOf(theForm.getIder());
											_args_check[2] = String.valueOf(theForm.getIdpuber());
											_args_check[3] = String.valueOf(theForm.fields.elementAt(i).getPubfr());
											_args_check[4] = String.valueOf(theForm.fields.elementAt(i).getPubbr());
											_args_check[5] = String.valueOf(theForm.fields.elementAt(i).getPubpr());
											_args_check[6] = ids[0];
											idrescheck = manejadorbd.listaResultados(db, _args_check, _query_check);
											idcat = Integer.valueOf(idrescheck.get(0));

											manejadorbd.insertarCR(db, idc, idcat, datos[z], ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='" + theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + ids[0] + "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='" + escaparXml(ids[1])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}
							// fin elseif mltext
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("barcode")){
							
							
							if (theForm.fields.elementAt(i).obj == null){
								Log.i(tag, "Text: obj == null");
							}else
								Log.i(tag, "Text: obj != null");
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields.elementAt(i).getFormattedResult(),
										ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
										ce.getTpromedio(),ce.getVecescargada());

								envio.append("<respuesta pubfr='"
										+ theForm.fields.elementAt(i)
												.getPubfr()
										+ "' pubbr='"
										+ theForm.fields.elementAt(i)
												.getPubbr()
										+ "' pubpr='"
										+ theForm.fields.elementAt(i)
												.getPubpr()
										+ "' pubrr='"
										+ theForm.fields.elementAt(i)
												.getPubrr()
										+ "' orden='"
										+ theForm.fields.elementAt(i)
												.getOrden()
										+ "' valor='"
										+ escaparXml(theForm.fields.elementAt(i)
												.getFormattedResult()) + 
										"' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
							}
						
							
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {
							
							//ver si esta visible la pregunta
							if (theForm.fields.elementAt(i).isVisible()){
								int j, k;
								Respuesta resp;
								List<Respuesta> l;
								// ver si esta ordenada por valor
								if (theForm.fields.elementAt(i).isContestada()){
									//ordenar
									l = new ArrayList<>(theForm.fields.elementAt(i).getRespuestas().values());
									Collections.sort(l, new RespuestaComparableValor());								
								} else {
									if (!theForm.fields.elementAt(i).isOrdenado()){
										l = new ArrayList<>(theForm.fields.elementAt(i).getRespuestas().values());
										//ordenar si tiene orden de presentacion
										if (theForm.fields.elementAt(i).getOrdenrespuestas() != null){
											RespuestaOrden ro = new RespuestaOrden();
											l = ro.reordenar(l, theForm.fields.elementAt(i).getOrdenrespuestas());
										} else {
											Collections.sort(l, new RespuestaComparable());
										}
										theForm.fields.elementAt(i).setRespsOrdenadas(l);
										theForm.fields.elementAt(i).setOrdenado(true);
									} else {
										l = theForm.fields.elementAt(i).getRespsOrdenadas();
									}
								}	
								
								// k numbers only visible, unanswered options in list order,
								// starting at 1. Answered options send their own value instead and
								// do not advance k. For example, with answered A and unanswered B,
								// C, the XML gets A's value, then B=1 and C=2. The database row
								// always gets the option's own value.
								k = 1;
								for (j = 0; j < l.size(); j++) {
							    	resp = l.get(j);
							    	if (resp.isVisible()){								    		
							    		_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = resp.getPubrr();
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										idcat = Integer
												.valueOf(idrespchoice.get(0));
										if (resp.isContestada()){											
											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(),
													ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
													ce.getTpromedio(),ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

										} else {
											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ k + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											k++;
										}											
							    	}
							    }
								
								//ver respuestas vinculadas
								Iterator<Respuesta> itr = theForm.fields.elementAt(i).getRespuestas().values().iterator();
						        // This loop currently performs no action for visible options.
						        while (itr.hasNext()){
						        	resp = itr.next();
						        	if (resp.isVisible()){
						        		//gestionar las respuestas vinculadas ocultas
						        	}
						        }
							}						
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("photography")) {
							if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields.elementAt(i).getFormattedResult(),
										ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
										ce.getTpromedio(),ce.getVecescargada());

								// Photo name is ider_idpubr_millis.jpg. All photos of one save
								// share it, since the millisecond value is the same.
								String nombreFichero = theForm.getIder() + "_"
										+ theForm.getIdpuber() + "_"
										+ lnMilisegundos + ".jpg";
								String rutaFoto = theForm.fields.elementAt(i)
										.getFormattedResult();
								Log.i(tag, "rutaFoto:" + rutaFoto);
								rutaFoto = rutaFoto.replace("file:/", "");
								File f = new File(rutaFoto);
								long length = f.length();
								Log.i(tag, "nombreFichero:" + nombreFichero);
								// Convert the image to a base64 string;
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								Bitmap decodedFile = null;
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// Large files are decoded with a subsampling factor to limit
								// memory. When it is above 1 the image is re-encoded at quality
								// 70, otherwise at 90.
								int escala = obtenerEscala(length);
								if (escala > 1){
									opts.inSampleSize = escala;
								}
								try {
									decodedFile = BitmapFactory.decodeFile(
											rutaFoto, opts);
								} catch (Exception e) {
									// A decode exception aborts the whole save and returns false.
									// It happens after the rows written so far and with the
									// database left open.
									return resultado;
								}
								if (decodedFile != null) {
									if (escala > 1)
										decodedFile.compress(
												Bitmap.CompressFormat.JPEG, 70,
												bos);
									else
										decodedFile.compress(
												Bitmap.CompressFormat.JPEG, 90,
												bos);

									decodedFile.recycle();
									byte[] bytes = bos.toByteArray();
									try {
										bos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The JPEG bytes go base64-encoded into the upload attribute.
									// Base64.DEFAULT inserts line breaks inside the attribute
									// value.
									String imagen = Base64.encodeToString(bytes,
											Base64.DEFAULT);
									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i)
													.getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i)
													.getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i)
													.getPubpr()
											+ "' pubrr='"
											+ theForm.fields.elementAt(i)
													.getPubrr()
											+ "' orden='"
											+ theForm.fields.elementAt(i)
													.getOrden() + "' valor=\""
											+ nombreFichero 
											+ "\" upload='"
											+ imagen + "'" + "   fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									System.gc();
								} else {
									// When the file cannot be decoded, the raw path is sent in
									// upload instead of image data.
									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i)
													.getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i)
													.getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i)
													.getPubpr()
											+ "' pubrr='"
											+ theForm.fields.elementAt(i)
													.getPubrr()
											+ "' orden='"
											+ theForm.fields.elementAt(i)
													.getOrden() + "' valor=\""
											+ nombreFichero
											+ "\" upload='"
											+ theForm.fields.elementAt(i)
													.getFormattedResult()
											+ "'" + "   fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									System.gc();
								}
								// Whichever photo field is handled last decides estadoFoto. It
								// stays null if the form has no photo field on the visited pages.
								estadoFoto = "Ticket OK";
							} else {
								estadoFoto = "Falta Ticket";
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("matriz")) {		
							Log.i(tag, "entra persistir matriz");
							// Matrix rows store each answered cell under the subquestion's pubpr.
							// The XML element still carries the parent's pubpr.
							for (Campos_Encuesta subpreg : theForm.fields.elementAt(i).getPreguntasMatriz()){
								for (Respuesta resp : subpreg.getRespsOrdenadas()){
									if (resp != null) {

										if (resp.isContestada() && resp.getValor().length() > 0) {
											idcat = manejadorbd.leerCatalogo(db, idpub,
													theForm.getIder(), theForm.getIdpuber(),
													theForm.fields.elementAt(i).getPubfr(),
													theForm.fields.elementAt(i).getPubbr(),
													subpreg.getPubpr(),
													Integer.valueOf(resp.getPubrr()));
											Log.i(tag, "idcat: "+ idcat + " valor : "+ resp.getValor());

											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}							
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("busqueda")) {
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								// busqueda data is '|'-separated "pubrr;value" pairs. Pairs
								// without ';' or with value "-1" are skipped.
								String[] opts = ((String) theForm.fields
										.elementAt(i).getData()).split("\\|");
								for (int z = 0; z < opts.length; z++) {
									if (opts[z].contains(";")) {
										String[] pubrr = opts[z]
												.split("\\;");
										if (!pubrr[1].equalsIgnoreCase("-1")) {
											_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
											String[] _args_check = new String[7];
											_args_check[0] = String
													.valueOf(idpub);
											_args_check[1] = String
													.valueOf(theForm.getIder());
											_args_check[2] = String
													.valueOf(theForm
															.getIdpuber());
											_args_check[3] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubfr());
											_args_check[4] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubbr());
											_args_check[5] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubpr());
											_args_check[6] = pubrr[0];
											idrescheck = manejadorbd
													.listaResultados(db,
															_args_check,
															_query_check);
											idcat = Integer.valueOf(idrescheck
													.get(0));


											manejadorbd.insertarCR(db, idc, idcat, opts[z],
													ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
													ce.getTpromedio(), ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields
															.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields
															.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields
															.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ pubrr[0]
													+ "' orden='"
													+ theForm.fields
															.elementAt(i)
															.getOrden()
													+ "' valor='" + escaparXml(opts[z])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {	
							Log.i(tag, "Persistir Dummy!");
							// Dummy and countdown fields keep their value in the answer keyed by
							// the field's own pubrr. A missing entry or an empty value writes
							// nothing.
							Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(theForm.fields.elementAt(i).getPubrr());
							if (resp != null){
								Log.i(tag, "Persistir Dummy! resp != null");
								if (resp.getValor().length() > 0){
									Log.i(tag, "Persistir Dummy! valor = " + resp.getValor());
									idcat = manejadorbd.leerCatalogo(db, idpub,
											theForm.getIder(), theForm.getIdpuber(),
											theForm.fields.elementAt(i).getPubfr(),
											theForm.fields.elementAt(i).getPubbr(),
											theForm.fields.elementAt(i).getPubpr(),
											Integer.valueOf(theForm.fields.elementAt(i).getPubrr()));

									manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='" + resp.getPubrr()+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden() + "' valor='"
											+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
											"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

								}
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("countdown")) {	
							Log.i(tag, "Persistir countdown!");
							Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(theForm.fields.elementAt(i).getPubrr());
							if (resp != null){
								Log.i(tag, "Persistir countdown! resp != null");
								if (resp.getValor().length() > 0){
									Log.i(tag, "Persistir countdown! valor = " + resp.getValor());
									idcat = manejadorbd.leerCatalogo(db, idpub,
											theForm.getIder(), theForm.getIdpuber(),
											theForm.fields.elementAt(i).getPubfr(),
											theForm.fields.elementAt(i).getPubbr(),
											theForm.fields.elementAt(i).getPubpr(),
											Integer.valueOf(theForm.fields.elementAt(i).getPubrr()));

									manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='" + resp.getPubrr()+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden() + "' valor='"
											+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
											"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

								}
							}
						}
					}
				}
				resultado = true;
				// Añadimos los datos del histórico, si ya exitia ponemos el
				// desactivado
				Calendar calendario = Calendar.getInstance();
				// nombreES and estadoES are always null here. Only estadoFoto may be set.
				String datos[] = setValoresHistorico(nombreES, estadoFoto, estadoES);
				if(manejadorbd.insertarORupdateHistorico(db, idc, datos[0], String.valueOf(calendario.getTimeInMillis()), Integer.parseInt(idusu), datos[1], datos[2], 0, completo))
					Log.i("InsertarORupdateHistorico", "True");
				else
					Log.i("InsertarHistorico", "False");
				// Desactivamos el cuestionario en el histórico si ya existia
				if (contestada != 0) {
					// The edited original is deactivated in history after the new entry is
					// written, so the list shows only the newest copy.
					manejadorbd.desactivarCuestionarioHistorico(db, contestada);
				} 
				
				// The closing tags must come after every answer element and before the backup is
				// written, or the stored XML is truncated.
				envio.append("</cuestionario></upload>");
				
				// The backup name is ider_idpubr_idc_millis, which is unique per save of one
				// questionnaire.
				setCopiaSeguridadXML(getApplicationContext(), theForm.getIder() + "_" + theForm.getIdpuber() + "_" + idc + "_" + lnMilisegundos,
						envio.toString());
				setCopiaDeSeguridad();
				Log.i(tag, "Persistir " + envio);
				if (resultado)
					Log.i(tag, "Res persisitir true");
				else
					Log.i(tag, "Res persisitir true");
				manejadorbd.cerrarBasedatos(db);
				return resultado;
			}
			// Reached only when the insert returned -1.
			resultado = false;
		} catch (SQLiteFullException e){
			Log.i(tag, "Bd llena," + e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e){
			Log.i(tag, "Error acceso I/O a bd," + e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e){
			Log.i(tag, "Error constraint en bd," + e);
			manejadorbd.cerrarBasedatos(db);
		}catch (SQLiteDatabaseCorruptException e){
			Log.i(tag, "Bd corupta," + e);
			manejadorbd.cerrarBasedatos(db);
		}catch (SQLException e){
			Log.i(tag, "Error bd generico," + e);
			manejadorbd.cerrarBasedatos(db);
		}
		return resultado;
	}

	/**
	 * Encodes markup characters, including the apostrophe that delimits attributes here, so
	 * answers cannot break the XML. A null input stays null and is appended as the text "null".
	 */
	private static String escaparXml(String valor) {
		return valor == null ? null : TextUtils.htmlEncode(valor);
	}
}
