/*
 * Syncs a surveys app with its server, then shows server system messages, each step opening and
 * closing its own SQLite connection. onCreate loads the active user's ids, and actualizacion
 * either starts Tarea or, with no network, stores the time and finishes with result 1. Tarea's
 * background step runs three steps in order: it registers the push-id receiver, runs Descargas to
 * pull projects, inbox publications and surveys for each local user, and runs getMensajes to store
 * new user messages. When Tarea ends, TareaMensajeSistema runs getMensajeSistema, which shows one
 * dialog per system message and counts open ones in contMensajeSistema, so the activity finishes
 * with 1 after the last is closed or with -2 when a blocking one is closed. The fields db and
 * manejadorbd are shared by almost every method, and setManejador replaces the handler before each
 * connection.
 */
package es.zentevia.updown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.zentevia.GCM.GCMClass;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.MensajeSistemaAccesoBD;
import es.zentevia.bd.ProyectoAccesoBD;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.bd.acciones.PersistirEncuesta;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.InfoPub;
import es.zentevia.estructura.Proyecto;
import es.zentevia.estructura.Usuario;
import es.zentevia.gps.LookingForThingsGPS;
import es.zentevia.mensajes.Mensaje;
import es.zentevia.mensajes.sistema.MensajeSistema;
import es.zentevia.pasarela.Parser_P_Niveles_Estructura;
import es.zentevia.pasarela.Parser_Pasarela;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.pasarela.Pasarela_Encuesta;
import es.zentevia.pasarela.Pasarela_MensajeSistema;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Started with the extras "uri" (server address for every gateway call) and "mensajesistema"
 * (whether system messages are shown). It returns 1 on a normal end, including when there is no
 * network, and -2 when a blocking system message is closed.
 */
@SuppressLint("NewApi")
public class UpDown extends Activity{
	
	/**
	 * Same database name that setManejador and updateIdGCM pass to ManejadorBd as a literal.
	 */
	protected static final String nombreBD = "enquest";
	
	protected String uriServidor;
	/**
	 * Shared connection, reassigned by nearly every method after setManejador and closed through
	 * manejadorbd.cerrarBasedatos before the next step opens its own.
	 */
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;
	/**
	 * The user fields keep their defaults (0 and null) when onCreate finds no active user.
	 */
	protected int idUsr;
	protected int idrUsr;
	protected int idGfk;
	protected String idgcm;
	/**
	 * Chooses which id identifies the user to the server: "usuarioremoto" sends idGfk in
	 * getMensajes, and other types send idrUsr.
	 */
	protected String tipousuario;

	/**
	 * Result of the last descargaEncuesta call, or null when that download failed.
	 */
	protected Encuesta theForm;
	/**
	 * Percentage built up by Descargas on the UI thread and capped at 100.
	 */
	protected int progress = 0;
	/**
	 * Set by the onPreExecute of whichever task is showing its dialog, so Descargas can update the
	 * bar from runOnUiThread.
	 */
	protected ProgressBar progressBar;
	protected TextView progressPercentage;
    protected final static String tag = UpDown.class.getName();
    protected LogWriting lw;
    /**
     * Number of system-message dialogs still open. It is raised before each dialog is shown and
     * lowered by the OK button, which finishes the activity when the count reaches 0.
     */
    protected int contMensajeSistema = 0;
    /**
     * Read from the "mensajesistema" extra, default true. When false, Tarea finishes with 1
     * instead of starting TareaMensajeSistema.
     */
    protected boolean mostrarMensajes = true;
    protected PublicacionAccesoBD publicacionBD = new PublicacionAccesoBD();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {   	
    	// Raised for the whole sync and cleared only by finishActivitySetResult.
    	EnquestSurvey.actualizando = true;
		
    	lw = new LogWriting(getApplicationContext());		
		// The start time of each run is written to the app log in day/month/year
		// hour:minute:second form.
		final DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
		lw.writeStringLog(tag,formatter.format(new Date()));
    	
        super.onCreate(savedInstanceState);
        
        uriServidor = getIntent().getStringExtra("uri");
        mostrarMensajes = getIntent().getBooleanExtra("mensajesistema", true);
        
        Utilidades ut = new Utilidades();
        lw.writeStringLog(tag,"Dispositivo " + ut.getDeviceInfo());

        // Only a readable connection is needed here, and it is closed before the user's fields are
        // copied.
        setManejador();
        db = manejadorbd.getReadableDatabase();
        UsuarioAccesoBD usuarioBD=new UsuarioAccesoBD();
        Usuario usr = usuarioBD.findUsuarioActivo(db, "1");
        manejadorbd.cerrarBasedatos(db);	
        // With no active user the ids stay at their defaults, and the sync still starts with them.
        if (usr!=null){
        	idUsr=usr.getId();
        	idrUsr=usr.getIdr();
        	idGfk=usr.getIdGfk();
        	idgcm=usr.getIdgcm();
        	tipousuario=usr.getTipoUsuario();
        }
        //Disparador de la actualizacion
        actualizacion();
    }
    
    /**
     * Starts the GPS lookup service when the preference asks for it, then either launches the sync
     * task or, with no network, records the time under "ultimaactsinred" and finishes with result
     * 1.
     */
    protected void actualizacion(){
    	SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        String buscar = mPreferences.getString("buscar", "0");
        
        // "buscar" defaults to "0"; only the value 1 starts the service. A non-numeric stored
        // value would make parseInt throw.
        if (Integer.parseInt(buscar) == 1) {
			Log.i(tag, "Launch LookingForThingsGPS");
			Intent intentService = new Intent(getBaseContext(),
					LookingForThingsGPS.class);
			startService(intentService);
		} else {
			Log.i(tag, "NO Launch LookingForThingsGPS");
		}
        
    	Utilidades ut = new Utilidades();
        lw.writeStringLog(tag,"Dispositivo " + ut.getDeviceInfo());
    	// The network check decides the path: with a connection the sync runs asynchronously and
    	// finishes the activity later; without one the activity ends here.
    	if (ut.isNetworkAvailable(getApplicationContext())){
		  	setTareaActualizacion();
		}
		else{
			//Persistir última actualización
			String currentTime = ut.getCurrentTimestamp();

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString("ultimaactsinred", currentTime);
			// commit writes synchronously, so the timestamp is stored before the activity
			// finishes.
			editor.commit();
			//Sin datos de red
			lw.writeStringLog(tag, "onCreate " + getText(R.string.popup_imposible_conexion).toString());
			Toast.makeText(this, getText(R.string.popup_imposible_conexion), Toast.LENGTH_SHORT).show();
			// No network still ends with result 1, the same code as a completed sync.
			this.finishActivitySetResult(1);
		}
    }
    
    /**
     * Matches by remote id ignoring case and returns false for an empty list. It is called with
     * the server result only when that result is not null, since null would throw.
     */
    protected boolean existeMensajeSistema(String idremoto, List<MensajeSistema> mensajesNuevos){
    	boolean existe = false;
    	
    	for (MensajeSistema mensajeSistema : mensajesNuevos) {
			if (mensajeSistema.getIdremoto().equalsIgnoreCase(idremoto)){
				existe = true;
				break;
			}
		}
    	
    	return existe;
    }
    
    /**
     * Downloads user messages newer than the "timestampMsj" mark, stores each for idUsr, and
     * raises the mark to the newest date among the messages that were inserted. It runs on Tarea's
     * background thread and does nothing without a network.
     */
    protected void getMensajes(){
        SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
        // Defaults to "0", so the first request sends a mark of zero.
        String timestamp = mPreferences.getString("timestampMsj", "0");         

        Utilidades ut = new Utilidades();
		if (ut.isNetworkAvailable(this)){
		
			Parser_Pasarela pp=new Parser_Pasarela(getApplicationContext());
		  	
			try {
				String usuario;
				if (tipousuario.equalsIgnoreCase("usuarioremoto"))
					usuario = Integer.toString(idGfk);
				else
					usuario=Integer.toString(idrUsr);
				List<Mensaje> msjs=pp.parser_mensajes(usuario, timestamp, uriServidor, tipousuario);
				// A null list leaves both the database and the mark untouched.
				if (msjs!=null){
					//Inicio el modo rw del almacen de preferencias
					SharedPreferences.Editor editor = mPreferences.edit();
					//Inicio el modo rw del manejador de la db
					setManejador();
					db = manejadorbd.getWritableDatabase();
					// Example: with a mark of "100" and messages dated 150 then 120, the first
					// raises the mark to 150 and the second is not greater, so 150 is saved. A
					// message whose insert fails never moves the mark.
					for (int i=0;i<msjs.size();i++){
						Log.i(tag,"Inserto msj de "+msjs.get(i).getDate());
						if(manejadorbd.insertarMensaje(db, msjs.get(i), idUsr)) {
							// Dates are compared as longs, so a non-numeric date string would
							// throw NumberFormatException.
							if (Long.parseLong(timestamp) < Long.parseLong(msjs.get(i).getDate())){
								timestamp = msjs.get(i).getDate();
								editor.putString("timestampMsj", msjs.get(i).getDate());
							}
						}
					}
					manejadorbd.cerrarBasedatos(db);
					// The mark is committed once, after every message has been handled.
					editor.commit();
				}
			} catch (ParserConfigurationException e) {
				Log.i("MensajesParserConfigurationException",e.toString());
			} catch (SAXException e) {
				Log.i("MensajesSAXException",e.toString());
			}
		}
    }   
    
    /**
     * Runs on TareaMensajeSistema's background thread, where alert is the "checking messages"
     * dialog. It stores new system messages, adds stored ones still pending, and shows them by
     * priority. When there is nothing to show it closes the dialog and finishes with 1.
     */
    protected void getMensajeSistema(final AlertDialog alert){

    	//Obtenemos el VersionName registrado en el AndroidManifest
		PackageInfo pInfo = null;
		String version = "";
		
		try {
			// The app's versionName is sent as "android"+version, or "androidDesc" when the
			// package cannot be found.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Version","No se puede obtener la version");
			version = "Desc";
		}
        
        MensajeSistemaAccesoBD msabd = new MensajeSistemaAccesoBD();
        
        setManejador();
		db = manejadorbd.getReadableDatabase();
		ArrayList<MensajeSistema> mensajes = msabd.listMensajeSistema(db, idUsr);
		String timestamp = "0";
		// The timestamp sent is "0" when this user has no stored messages, and otherwise whatever
		// findMaxTimestamp returns for the database.
		if (mensajes.size() > 0){
			timestamp = msabd.findMaxTimestamp(db);
		}
		
		manejadorbd.cerrarBasedatos(db);
		
		Utilidades ut = new Utilidades();
		Pasarela_MensajeSistema pms = new Pasarela_MensajeSistema(getApplicationContext());
		
		String idUnico="";
		// With idGfk equal to -1 the unique id is sent empty.
		if (idGfk!=-1)
			idUnico = ut.generarIdUnico(this,Integer.toString(idGfk));
		
		try {
			List<MensajeSistema> nuevosMsj = pms.parser_mensajesistema(idrUsr, uriServidor, tipousuario, idGfk, "android"+version, idUnico, ut.getDeviceInfo(), timestamp, mensajes);
		
			// Buckets by type: 1 is informative, 2 is blocking and 3 is informative with a date
			// interval. Any other type is stored but never shown.
			final List<MensajeSistema> msjBloqueante = new ArrayList<MensajeSistema>();
			final List<MensajeSistema> msjInformativo = new ArrayList<MensajeSistema>();
			final List<MensajeSistema> msjInfConIntervalo = new ArrayList<MensajeSistema>();
			
			//Persistir los nuevos mensajes de sistema
			if (nuevosMsj != null){
				setManejador();
				db = manejadorbd.getWritableDatabase();
				
				// Only messages that insert successfully (id other than -1) get their local id and
				// a bucket, so a message whose insert fails is not shown in this run.
				for (MensajeSistema mensajeSistema : nuevosMsj) {
					mensajeSistema.setIdusuario(idUsr);
					
					int idmsj = (int) msabd.insertarMensajeSistema(db, mensajeSistema);
					if (idmsj != -1){
						mensajeSistema.setIdlocal(idmsj);
						if (mensajeSistema.getTipo() == 1){
							msjInformativo.add(mensajeSistema);
						}
						else {
							if (mensajeSistema.getTipo() == 2){
								msjBloqueante.add(mensajeSistema);
							}
							else {
								if (mensajeSistema.getTipo() == 3){
									msjInfConIntervalo.add(mensajeSistema);
								}
							}
						}
					}
				}
						
				manejadorbd.cerrarBasedatos(db);
			}
			
			//Añadir los mensajes ya almacenados que siguen pendientes de mostrar
			for (MensajeSistema mensajeSistema : mensajes) {
				// Stored messages are re-offered only while estado is 0 and when the server did
				// not just send them again. A stored blocking message is added only if no new
				// blocking one arrived, so a fresh blocking message takes priority.
				if ((mensajeSistema.getEstado() == 0) && (nuevosMsj == null || !existeMensajeSistema(mensajeSistema.getIdremoto(),nuevosMsj))){
					if (mensajeSistema.getTipo() == 1) {
						msjInformativo.add(mensajeSistema);
					}
					else {
						if ((mensajeSistema.getTipo() == 2) && (msjBloqueante.size() == 0)) {
							msjBloqueante.add(mensajeSistema);
						}
						else {
							if (mensajeSistema.getTipo() == 3) {
								msjInfConIntervalo.add(mensajeSistema);
							}
						}
					}
				}
			}
			
			//Si hay bloqueantes solo se muestra el último, si no se muestran primero los de intervalo y luego los informativos sin fecha
			if (msjBloqueante.size() > 0){
				int ultimoElem = msjBloqueante.size()-1;
				MensajeSistema msjBloq = msjBloqueante.get(ultimoElem);
				// The counter is raised before the dialog is posted, so an OK press can never see
				// zero while other dialogs are still queued.
				contMensajeSistema++;
				setVistaMensajeSistema(msjBloq, msabd,alert);
			}
			else {
				
				//Se muestran los mensajes informativos con intervalo vigente o sin fechas
				Iterator<MensajeSistema> iterInfConIntervalo = msjInfConIntervalo.iterator();
				
				while(iterInfConIntervalo.hasNext()){
					MensajeSistema mensajeSistema = iterInfConIntervalo.next();
					
					// A bound containing a space is parsed with date and time; otherwise it is
					// parsed as a date alone, which gives midnight of that day.
					SimpleDateFormat formatterFechaHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		        	SimpleDateFormat formatterFecha = new SimpleDateFormat("dd/MM/yyyy");
		        	Date fechaini = new Date();
		        	Date fechafin = new Date();
		        	Date actual = new Date();
		        	
					// The interval applies only when both bounds are present.
					if ((mensajeSistema.getFechaini() != null) && (mensajeSistema.getFechafin() != null)){
						try {
	        	     		if (mensajeSistema.getFechaini().contains(" ")) {
	        	     			fechaini=formatterFechaHora.parse(mensajeSistema.getFechaini());
	        	     		}
	        	     		else {
	        	     			fechaini=formatterFecha.parse(mensajeSistema.getFechaini());
	        	     		}
	        	     		if (mensajeSistema.getFechafin().contains(" ")) {
	        	     			fechafin=formatterFechaHora.parse(mensajeSistema.getFechafin());
	        	     		}
	        	     		else {
	        	     			fechafin=formatterFecha.parse(mensajeSistema.getFechafin());
	        	     		}
	        	         } catch (ParseException e) {
	        	        	 lw.writeExceptionLog(tag + "getMensajeSistema",e);
	        	             e.printStackTrace();
	        	         }
	        	         // Shown only while the current moment lies inside the interval, both ends
	        	         // included.
	        	         if ((fechaini.getTime()<=actual.getTime()) && (fechafin.getTime()>=actual.getTime())) {
	        	        	contMensajeSistema++;
	        				setVistaMensajeSistema(mensajeSistema, msabd,alert);
	        	         }
					} else {
						// A type-3 message missing either bound is shown without any date check.
						contMensajeSistema++;
						setVistaMensajeSistema(mensajeSistema, msabd,alert);
					}

				}
				
				
				//Si no hay bloqueantes se muestran los mensajes informativos sin fecha
				Iterator<MensajeSistema> iterInfSinFecha = msjInformativo.iterator();
				
				// Every informative message is shown, after the interval ones.
				while(iterInfSinFecha.hasNext()){
					MensajeSistema mensajeSistema = iterInfSinFecha.next();
					contMensajeSistema++;
					setVistaMensajeSistema(mensajeSistema, msabd,alert);
				}
			}
			
			// Reached with every bucket empty only when nothing was shown. The checking dialog is
			// then closed here, because otherwise the first setVistaMensajeSistema call closes it.
			if (msjBloqueante.size() == 0 && msjInfConIntervalo.size() == 0 && msjInformativo.size() == 0){
				if(alert.isShowing())
					alert.dismiss();
				this.finishActivitySetResult(1);
			}
		} catch (ParserConfigurationException e) {
			lw.writeExceptionLog(tag + ":getMensajeSistema:",e);
			e.printStackTrace();
		} catch (SAXException e) {
			lw.writeExceptionLog(tag + ":getMensajeSistema:",e);
			e.printStackTrace();
		}
    }
    
    /**
     * Closes the given dialog, then builds one new dialog per message on the UI thread, since it
     * is called from a background thread. Blocking messages (type 2) get update and close buttons;
     * every other type gets a single OK button that counts down contMensajeSistema.
     */
    protected void setVistaMensajeSistema(final MensajeSistema mensaje, final MensajeSistemaAccesoBD msabd, final AlertDialog alert){
    	alert.dismiss();
    	runOnUiThread(new Runnable() {
			public void run() {
		    	// This local dialog shadows the parameter, so the button handlers below close the
		    	// message dialog and not the checking dialog.
		    	AlertDialog alert = new AlertDialog.Builder(UpDown.this).create();
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.popupmsjsistema, null);
				alert.setView(v);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				// An empty title falls back to the app name.
				if (mensaje.getTitle().length() > 0){
					alert.setTitle(mensaje.getTitle());
				}
				else {
					alert.setTitle(R.string.app_name);
				}
				alert.setCancelable(false);
				
				WebView wv = (WebView) v.findViewById(R.id.webViewMsjSist);
				// The body is rendered as HTML in the WebView.
				wv.loadData(mensaje.getBody(), "text/html", "UTF-8");
				
				CheckBox check = (CheckBox) v.findViewById(R.id.checkMostrarMsjSist);
				// The checkbox is offered only for non-blocking messages whose getMostrar is 1.
				// Checking it stores estado 1, which stops getMensajeSistema from re-adding the
				// message from storage in later runs; unchecking stores 0 again.
				if ((mensaje.getMostrar() == 1) && (mensaje.getTipo() != 2)){
					check.setVisibility(View.VISIBLE);
					check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            	int estado = 0;
			            	if (isChecked){
			            		estado = 1;
			            	}
			            	mensaje.setEstado(estado);
			            	setManejador();
		        			db = manejadorbd.getWritableDatabase();
		        			msabd.updateEstadoMensajeSistema(db, estado, mensaje.getIdlocal());
		        			manejadorbd.cerrarBasedatos(db);
			            }
					});
				} else {
					check.setVisibility(View.GONE);
				}
				
				Button btnIzq = (Button) v.findViewById(R.id.botonIzqMsjSist);
				Button btnDcha = (Button) v.findViewById(R.id.botonDchaMsjSist);
				
				// Non-blocking dialogs finish the activity with 1 only when the last open one is
				// acknowledged.
				if (mensaje.getTipo() != 2){
					btnDcha.setVisibility(View.GONE);
					btnIzq.setText(R.string.btn_ok);
					btnIzq.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.dismiss();
							contMensajeSistema = contMensajeSistema - 1;
							if (contMensajeSistema == 0){
								UpDown.this.finishActivitySetResult(1);
							}						
						}
					});
				} else {
					btnDcha.setVisibility(View.VISIBLE);
					btnDcha.setText(R.string.msjsist_actualizar);
					// Opens the app's store page through the market: scheme and falls back to the
					// web address when no activity handles that scheme. The dialog stays open.
					btnDcha.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String appPackageName = getPackageName();
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							}
							catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
							}
						}
					});
					btnIzq.setText(R.string.msjsist_cerrar);
					// Closing a blocking message ends the activity with -2 at once and ignores the
					// counter.
					btnIzq.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alert.dismiss();		
							UpDown.this.finishActivitySetResult(-2);
						}
					});
				}
				
				alert.show();
			}
    	});
    }
    
    protected void setTareaActualizacion(){
    	UpDown.Tarea t=new Tarea();
    	t.execute();
    }
    
	/**
	 * Shows a non-cancelable dialog with a progress bar while the background step does three
	 * things in order: it registers for push ids, runs Descargas, then runs getMensajes. The
	 * return value of Descargas is ignored, so messages are fetched even when the downloads
	 * stopped early.
	 */
	public class Tarea extends AsyncTask<Void,Void,Void>{
		private View v;
		private TextView text;
        /**
         * The dialog is built when the task object is created, which setTareaActualizacion does on
         * the UI thread.
         */
        private AlertDialog alert = new AlertDialog.Builder(UpDown.this).create();

		@Override
		protected void onPreExecute() {
			LayoutInflater inflater = getLayoutInflater();
			v = inflater.inflate(R.layout.popupupdown, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			text= (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_actualizando_datos);
			// These activity fields must point at this dialog's views before doInBackground
			// starts, because Descargas updates them.
			progressPercentage=(TextView) v.findViewById(R.id.percentProgress);	
			progressBar=(ProgressBar) v.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
			Button boton=(Button) v.findViewById(R.id.Button01);
			boton.setVisibility(View.GONE);
			alert.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			// The receiver is registered before the downloads, so a push id broadcast during the
			// sync is handled by updateIdGCM.
			UpDown.this.setRegisterDevice();
			UpDown.this.Descargas();
			UpDown.this.getMensajes();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {	
				super.onPostExecute(result);
				alert.dismiss();
				// Then the system messages, unless the caller asked not to show them
				if (mostrarMensajes) new TareaMensajeSistema().execute(); else finishActivitySetResult(1);
		}
	}  
	
	
	/**
	 * Shows a plain "checking messages" dialog and hands it to getMensajeSistema, which closes or
	 * replaces it and decides when the activity finishes; onPostExecute adds nothing.
	 */
	public class TareaMensajeSistema extends AsyncTask<Void,Void,Void>{
		private View v;
		private TextView text;
		private AlertDialog alert = new AlertDialog.Builder(UpDown.this).create();

		
		@Override
		protected void onPreExecute() {
			LayoutInflater inflater = getLayoutInflater();
			v = inflater.inflate(R.layout.popupupdown, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);
			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			text= (TextView) v.findViewById(R.id.TextView01);
			text.setText(R.string.popup_comprobando_mensajes_sist);
			progressPercentage=(TextView) v.findViewById(R.id.percentProgress);	
			progressBar=(ProgressBar) v.findViewById(R.id.progressBar1);
			// No progress is tracked in this phase, so the bar is hidden.
			progressBar.setVisibility(View.GONE);
			Button boton=(Button) v.findViewById(R.id.Button01);
			boton.setVisibility(View.GONE);
			alert.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			UpDown.this.getMensajeSistema(alert);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {	
				super.onPostExecute(result);				
		}
		
	}	
	/**
	 * Listens for the "es.zentevia.GCM.DISPLAY_MESSAGE" broadcast before GCMClass checks the play
	 * services, so the resulting id reaches mHandleMessageReceiver.
	 */
	protected void setRegisterDevice() {
		IntentFilter filter = new IntentFilter("es.zentevia.GCM.DISPLAY_MESSAGE");
		registerReceiver(mHandleMessageReceiver, filter);
		GCMClass gcm=new GCMClass(this);
		gcm.comprobarPlayServices();
	}
	
	/**
	 * Sends the user ids, a unique device id derived from idrUsr, and the current idgcm to the
	 * server, which answers with one line. Only "true" (any case) stores idgcm and the device id
	 * for idUsr; any other answer, a null stream or an IOException only logs.
	 */
	protected void updateIdGCM(Context context){
		Pasarela pasarela=new Pasarela(this.getApplicationContext());
		Utilidades ut=new Utilidades();
		String iddisp=ut.generarIdUnico(this,Integer.toString(idrUsr));
		InputStream is=pasarela.registrarDispositivo(Integer.toString(idrUsr),Integer.toString(idGfk),iddisp,idgcm,"android",uriServidor,this.tipousuario);
		//Va a recoger si ha ido todo bien
		
		if (is!=null){	
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		    String resultado;
			try {
				resultado = rd.readLine();
				// The stream and the gateway connection are closed before the answer is checked.
				rd.close();
				pasarela.desconectar();
				if ("true".equalsIgnoreCase(resultado)){
					Log.i("ResultadoRegistrarDispositivo","TRUE");
					//Actualizamos el id del GCM, con manejador propio: esto corre en el hilo principal
					//mientras las tareas de la sincronización usan los campos manejadorbd y db
					ManejadorBd mbd = new ManejadorBd(this, "enquest", null, 1);
					// The local handler and connection leave the shared db and manejadorbd fields
					// untouched.
					SQLiteDatabase dbGcm = mbd.getWritableDatabase();
					UsuarioAccesoBD usuarioBD=new UsuarioAccesoBD();
					usuarioBD.updateIdGCM(dbGcm, idgcm, iddisp, idUsr);
					mbd.cerrarBasedatos(dbGcm);
				}
				else{
					Log.i("ResultadoRegistrarDispositivo","FALSE");
				}
			} catch (IOException e) {
				Log.i("ResultadoRegistrarDispositivo",e.toString());
			}	
		}
	}
	/**
	 * A non-null "message" extra replaces idgcm. Registration is then attempted even when the
	 * extra was null, in which case the previous idgcm is sent.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String newMessage = intent.getExtras().getString("message");
		        	//recogemos la información que nos viene desde el servicio
	
		        	lw.writeStringLog("LoginPrincipal BroadcastReceiver:mHandleMessageReceiver:","onReceive:"+newMessage);
		        	if (newMessage!=null){
		        		idgcm = newMessage;
		        	}
	  
	               updateIdGCM(context);
		        }
		    };
		    
 	/**
 	 * Syncs every local user in turn. It gets the user's projects, stores or reactivates each one,
 	 * walks each project's inbox, then handles publications that are no longer published. Each
 	 * inbox item is downloaded if it is new and inside its dates, skipped if new and outside them,
 	 * and otherwise re-downloaded, renewed or retired by comparing timestamps. It returns false at
 	 * the first null project list or inbox, a failed download or a parse error, leaving later
 	 * users unsynced, and returns true after all users.
 	 */
 	public boolean Descargas() {
			
			UsuarioAccesoBD usuarioBD=new UsuarioAccesoBD();
			ProyectoAccesoBD proyectoBD = new ProyectoAccesoBD();
			
			Pasarela_Encuesta pasarelaEncuesta = new Pasarela_Encuesta(this.getApplicationContext());
			
			setManejador();
			
			// Parallel lists of (survey id, publication id) pairs seen in the inboxes, where index
			// i of one matches index i of the other. They are not cleared between users, so a
			// later user's cleanup also keeps the pairs listed for earlier users.
			List<Integer> iderBE = new ArrayList<Integer>();
	        List<Integer> pubsBE = new ArrayList<Integer>();
			// Local id of the current project; 0 skips the project's inbox.
			int isProyInsertado=0;
			db = manejadorbd.getReadableDatabase();
			List<String> resultadosBD=new ArrayList<String>();
			List<Integer> usuariosTableta=usuarioBD.listUsuarios(db);
			manejadorbd.cerrarBasedatos(db);
			Iterator<Integer> itusuarios=usuariosTableta.iterator();
			List<String> usuariolocalYtipo=new ArrayList<String>();
			
			//Obtenemos el VersionName registrado en el AndroidManifest
			PackageInfo pInfo = null;
			String version = "";
			
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				Log.e("Version","No se puede obtener la version");
				version = "Desc";
			}
			
			Utilidades ut=new Utilidades();
			
			while(itusuarios.hasNext()){
				
				Long usuario = (long) itusuarios.next();
				
				setManejador();
				//1. Coger al primer usuario si tiene permiso crear el usuario local si no continuar. 
				db = manejadorbd.getReadableDatabase();
				// The returned list holds the local user id at index 0, the user type at index 1,
				// and at index 2 the value passed to the server as idgfk and used to build the
				// unique device id.
				usuariolocalYtipo=usuarioBD.DevuelveUsuarioLocal(db, usuario.toString());
				Log.i(tag,usuariolocalYtipo.get(0) + " " + usuariolocalYtipo.get(1));
				Long usuariolocal = Long.parseLong(usuariolocalYtipo.get(0));
				manejadorbd.cerrarBasedatos(db);
				// A local id of 0 skips this user entirely.
				if (usuariolocal != 0){	
					//2. Preguntar al servidor por los proyectos que tiene.
					try{
						//Descargar array de proyectos
						List<Proyecto> proyectos=pasarelaEncuesta.parser_proyectos(usuario, uriServidor, usuariolocalYtipo.get(1), usuariolocalYtipo.get(2), "android"+version, ut.generarIdUnico(this,usuariolocalYtipo.get(2)), ut.getDeviceInfo());
						
						if (proyectos!=null){
							Iterator<Proyecto> itproyectos=proyectos.iterator();
							lw.writeStringLog(tag,"Proyectos count="+proyectos.size());
							while (itproyectos.hasNext()){
								Proyecto p = itproyectos.next();
								//2.1 Comprobar si el proyecto esta ya insertado por id remoto.
								setManejador();
								db = manejadorbd.getReadableDatabase();
								int comprobarProyecto=proyectoBD.checkProyecto(db, p.getIdproyR(), usuariolocal.toString());
								manejadorbd.cerrarBasedatos(db);
								// checkProyecto returns 0 when no project with this remote id
								// exists for the user. The project is then inserted as active;
								// otherwise its local id is looked up and the project is
								// reactivated.
								if (comprobarProyecto==0){
									//2.2 Si no lo esta Insertar proyecto.
									setManejador();
									db = manejadorbd.getWritableDatabase();
									isProyInsertado=(int) proyectoBD.insertarProyecto(db, p.getIdproyR(),p.getCodigo(), p.getNombre(), p.getDescripcion(), p.getTimestamp(), Integer.parseInt(usuariolocal.toString()), 1);
									manejadorbd.cerrarBasedatos(db);
								}
								else{
									//2.4 Si  lo esta coger su id.
									  setManejador();
									  db = manejadorbd.getReadableDatabase();
									  isProyInsertado=proyectoBD.findIdFromRemoteId(db,p.getIdproyR());
									  proyectoBD.activarProyecto(db, isProyInsertado, usuariolocal.toString());
									  manejadorbd.cerrarBasedatos(db);
								}
								if (isProyInsertado!=0){
									//3. Para cada proyecto: 
									//3.1 Pedir bandeja de entrada
									p.setIdproy(isProyInsertado);
									
	
									List<InfoPub> listado = pasarelaEncuesta.parser_bandeja_entrada(usuario, uriServidor, p.getIdproyR(), usuariolocalYtipo.get(1), usuariolocalYtipo.get(2), "android"+version, ut.generarIdUnico(this,usuariolocalYtipo.get(2)), ut.getDeviceInfo());
									if (listado!=null){
										Iterator<InfoPub> itlistado=listado.iterator();
										lw.writeStringLog(tag,"BE count="+listado.size());
										
										while (itlistado.hasNext()){
											InfoPub infoPub = itlistado.next();
											lw.writeStringLog(tag,"InfoPub "+infoPub.getNombre());
											// Each inbox pair is recorded before any check. The
											// pair is removed again only when it turns out to be
											// new and outside its dates.
											iderBE.add(Integer.valueOf(infoPub.getId_encuesta().intValue()));
				                        	pubsBE.add(Integer.valueOf(infoPub.getId_pubencuesta().intValue()));
											//3.2 Para cada info.pub. de la lista 
											//3.2.1 Comprobar las que están ya insertadas por id remoto
											setManejador();
											db = manejadorbd.getReadableDatabase();
											int comprobarPublicacion=publicacionBD.checkPublicacion(db, infoPub.getId_encuesta().intValue(), infoPub.getId_pubencuesta().intValue(), usuariolocal.toString());
											manejadorbd.cerrarBasedatos(db);
											// 0 means this publication is not yet stored for the
											// user.
											if (comprobarPublicacion==0){
												//3.2.2 Cojo la nueva
												try{
													//3.2.3 Compruebo si esta caducada
													Long tsTimeNow = System.currentTimeMillis();     
										 	 		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
										 	 		Long tsTimefin = 0L;
										 	 		Long tsTimeini = 0L;
													try{
														tsTimeini = curFormater.parse(infoPub.getFecha_ini()).getTime();
														// Dates are parsed as dd-MM-yyyy, which gives
														// midnight of each day. If either fails to parse,
														// the values still 0 make the publication count as
														// expired. The end date therefore stops counting at
														// the start of its own day.
														tsTimefin = curFormater.parse(infoPub.getFecha_fin()).getTime();	
													} catch (ParseException e) {
														Log.e(tag,"Parse fecha fin:"+e.toString());
								
													}
													//3.2.4 Si no esta caducada la guardo en BD
													//3.2.5 Si esta caducada no la guardo en BD
													if(tsTimefin >= tsTimeNow && tsTimeini <= tsTimeNow) {
														//Nueva y no caducada.
											   	 		descargaEncuesta(infoPub, p,usuario,usuariolocal,usuariolocalYtipo.get(1), usuariolocalYtipo.get(2), "android"+version, ut.generarIdUnico(this,usuariolocalYtipo.get(2)), ut.getDeviceInfo());
														lw.writeStringLog(tag,"Nueva y no caducada. "+infoPub.getNombre());
													}else{
														//Nueva y caducada.
														lw.writeStringLog(tag,"Nueva y caducada. "+infoPub.getNombre());
														
													    // The pair just added is the last of each list;
													    // removing it by index keeps the lists paired even
													    // when ids repeat.
													    iderBE.remove(iderBE.size()-1);
								                        pubsBE.remove(pubsBE.size()-1);
													}
												}catch (Exception e){
													manejadorbd.cerrarBasedatos(db);
													return false;
								
												}
											}
											else {
												//Está insertada
												lw.writeStringLog(tag,"YA Persisitida "+infoPub.getNombre());
												setManejador();
												db = manejadorbd.getReadableDatabase();
												// The stored timestamp and the list of local ids for
												// this pair and user are read separately; the last
												// id in the list is the one acted on below.
												String localtmp = publicacionBD.DevuelveTmp(db, infoPub.getId_encuesta().toString(), infoPub.getId_pubencuesta().toString(), usuariolocal.toString());
												manejadorbd.cerrarBasedatos(db);
												setManejador();
												db = manejadorbd.getReadableDatabase();
												List<String> localidpub=publicacionBD.DevuelveIdPublicacionLocal(db, infoPub.getId_encuesta().toString(), infoPub.getId_pubencuesta().toString(), usuariolocal.toString());
												manejadorbd.cerrarBasedatos(db);
												// The stored timestamp is parsed as a long; a
												// non-numeric value throws NumberFormatException,
												// which the outer catch turns into false.
												Long tsTimelocal = Long.valueOf(localtmp);
												Long tsTimeremoto = Long.valueOf(infoPub.getTimestamp());
												Long tsTimeNow = System.currentTimeMillis();
												SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
												Long tsTimefin = 0L;
												Long tsTimeini = 0L;
												try {
													tsTimeini = curFormater.parse(infoPub.getFecha_ini()).getTime();
													tsTimefin = curFormater.parse(infoPub.getFecha_fin()).getTime();
												} catch (ParseException e) {
													lw.writeExceptionLog(tag + " Parse fecha fin:", e);
													// Unlike the new-publication branch, a bad date on a
													// stored publication ends the sync with false.
													return false;
												}
												
												//Si está en plazo puede estar replanificada, modificada o no;
												//si no, es vieja y caducada o planificada despues
												if(tsTimefin >= tsTimeNow && tsTimeini <= tsTimeNow){
													//Está replanificada
													//puede estar modificada o no modificada
													lw.writeStringLog(tag,"Desactivada y replanificada. "+infoPub.getNombre());
													// A newer remote timestamp means the content
													// changed: pending answers are uploaded first, then
													// the old copy is marked inactive, keeping its own
													// timestamp, and downloaded again. If the upload
													// fails, the old copy is kept unchanged; if the
													// download fails, the next sync tries it again.
													if (tsTimelocal < tsTimeremoto ){	
														lw.writeStringLog(tag,"Desactivada, replanificada y modificada. "+infoPub.getNombre());
														//Subir las valoraciones pendientes, marcar la publicacion y descargarla de nuevo
														GestionCuestionarios gestionCuestionario=new GestionCuestionarios(this.getApplicationContext(),this.manejadorbd, this.db,uriServidor);
														if (gestionCuestionario.subirValoracionesPendientes(localidpub.get(localidpub.size()-1),usuariolocal)){
															dropXMLs(localidpub.get(localidpub.size()-1));
													        setManejador();
															db = manejadorbd.getWritableDatabase();
													        // The old copy is set to activa 0 with an empty
													        // timestamp through setBorrarPublicacion, which runs
													        // on the connection opened just above.
													        setBorrarPublicacion(db,Integer.valueOf(localidpub.get(localidpub.size()-1)),usuariolocal.intValue(),"",infoPub.getParams(), infoPub.getFecha_ini(),infoPub.getFecha_fin());
													        manejadorbd.cerrarBasedatos(db);
															//Descargo la nueva
													        try {
																descargaEncuesta(infoPub, p,usuario,usuariolocal,usuariolocalYtipo.get(1), usuariolocalYtipo.get(2), "android"+version, ut.generarIdUnico(this,usuariolocalYtipo.get(2)), ut.getDeviceInfo());
															} catch (Exception e) {
																lw.writeExceptionLog(tag + " Descargas", e);
																e.printStackTrace();
																manejadorbd.cerrarBasedatos(db);
																return false;
															}
														}
														
														
													}
													else{
														// Same content as stored: the copy is reactivated
														// with the remote timestamp, parameters and dates,
														// and its level-states file is downloaded again.
														lw.writeStringLog(tag,"Desactivada, replanificada y NO modificada. "+infoPub.getNombre());
														//Actualizar con el timestamp remoto, activa a 1 y las fechas
														setManejador();
														db = manejadorbd.getWritableDatabase();
														publicacionBD.updateCaducidadPublicacion(db, localidpub.get(localidpub.size()-1),usuariolocal.intValue(), infoPub.getTimestamp(), 1,infoPub.getParams(), infoPub.getFecha_ini(),infoPub.getFecha_fin());
														manejadorbd.cerrarBasedatos(db);
														Parser_P_Niveles_Estructura ppne=new Parser_P_Niveles_Estructura();
														ppne.download_p_niveles_estados(getApplicationContext(), Long.toString(infoPub.getId_encuesta()), Long.toString(infoPub.getId_pubencuesta()), uriServidor);
													}
												}
												else{
													//Puede estar mal planificada o caducada de siempre.
													lw.writeStringLog(tag,"Vieja y caducada o planificada despues. "+infoPub.getNombre());
													// Outside its dates, a stored publication is set to
													// activa 0 with the remote timestamp, but only after
													// its pending answers upload. If the upload fails it
													// is left as it was.
													GestionCuestionarios gestionCuestionario=new GestionCuestionarios(this.getApplicationContext(),this.manejadorbd, this.db,uriServidor);
													if (gestionCuestionario.subirValoracionesPendientes(localidpub.get(localidpub.size()-1),usuariolocal)){
														dropXMLs(localidpub.get(localidpub.size()-1));
														setManejador();
														db = manejadorbd.getWritableDatabase();
														publicacionBD.updateCaducidadPublicacion(db,localidpub.get(localidpub.size()-1),usuariolocal.intValue(),infoPub.getTimestamp(),0,infoPub.getParams(), infoPub.getFecha_ini(),infoPub.getFecha_fin());
														manejadorbd.cerrarBasedatos(db);
													}
												}
											}
										    runOnUiThread(new Runnable() {
												public void run() {						
												    // Each inbox item adds 100/projects/(items*2) in
												    // integer steps. Example: 2 projects with 5 items
												    // each give 100/2=50, then 50/10=5 per item, so each
												    // project adds 25 and the bar ends at 50. The cap
												    // only matters if rounding ever pushes the total
												    // past 100.
												    progress += 100/proyectos.size()/(listado.size()*2);
												    if (progress > 100) {
												        progress = 100;
												    }
												    progressPercentage.setText(progress+"%");
												    progressBar.setProgress(progress);
												}
											});
										}
									}else{
										return false;
									}
								}
		
							}
							//Borrar las pub. y enc. despublicadas
							borrarPublicacionDespublicada(pubsBE,iderBE,usuariolocal);
							borrarProyecto(usuariolocal);
						}else{
							return false;
						}
					} catch (NumberFormatException e) {
						lw.writeExceptionLog(tag + " Descargas", e);
						manejadorbd.cerrarBasedatos(db);
						return false;
					} catch (ParserConfigurationException e) {
						lw.writeExceptionLog(tag + " Descargas", e);
						manejadorbd.cerrarBasedatos(db);
						return false;
					} catch (SAXException e) {
						lw.writeExceptionLog(tag + " Descargas", e);
						manejadorbd.cerrarBasedatos(db);
						return false;
					}
				}
			}
			return true;
		}
 	
	/**
	 * Looks up a publication by the local id passed in. Only type 18 has level files, named from
	 * its ids; example: ider 7 and idpuber 3 give "7_3niv_estructura" and "7_3niv_estados". Parse
	 * errors there are only printed.
	 */
	private void dropXMLs(String idenc){
		Log.i(tag,"dropXMLs "+idenc);
		setManejador();
		db = manejadorbd.getReadableDatabase();
		PublicacionAccesoBD paBD=new PublicacionAccesoBD();
		Encuesta enc=paBD.findPublicacion(db,idenc);
		manejadorbd.cerrarBasedatos(db);
		if (enc.getTipo()==18){
			Log.i(tag,"enc.getTipo() == 18");
			Parser_P_Niveles_Estructura ppne = new Parser_P_Niveles_Estructura();
			try {
				ppne.parser_p_niveles_estructura_borrado(this.getApplicationContext(), enc.getIder()+"_"+enc.getIdpuber()+"niv_estructura");
				ppne.borrado_p_niveles_estados(this.getApplicationContext(), enc.getIder()+"_"+enc.getIdpuber()+"niv_estados");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Writes activa 0 with the given timestamp, parameters and dates on the caller's open
	 * connection; the caller opens and closes it.
	 */
	protected void setBorrarPublicacion(SQLiteDatabase db,Integer localidpub, int usuariolocal, String timestamp, String params,String fechaIni, String fechaFin){
		Log.i(tag,"setBorrarPublicacion");
		PublicacionAccesoBD publicacionBD=new PublicacionAccesoBD();
        publicacionBD.updateCaducidadPublicacion(db,Integer.toString(localidpub),usuariolocal,timestamp,0,params, fechaIni, fechaFin);
	}
	
	/**
	 * Calls desactivarProyectos for the local user on its own writable connection.
	 */
	protected void borrarProyecto(Long usuariolocal){
		setManejador();
		db = manejadorbd.getWritableDatabase();
		ProyectoAccesoBD proyectoBD=new ProyectoAccesoBD();
		proyectoBD.desactivarProyectos(db, usuariolocal);
		manejadorbd.cerrarBasedatos(db);
	}
	
	/**
	 * Each call creates a fresh handler for database "enquest", version 1. Callers call it before
	 * each getReadableDatabase or getWritableDatabase.
	 */
	protected void setManejador(){
		manejadorbd = new ManejadorBd(this, "enquest", null, 1);
	}
	
	/**
	 * Finds the publication by local id, then lists the local ids stored for the same (ider,
	 * idpuber) and this user. It returns true only if the given id is among them; example: id "12"
	 * with the user's list ["12"] gives true.
	 */
	private boolean esDelUsuario(String localidpub, Long usuariolocal){
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Encuesta enc=publicacionBD.findPublicacion(db,localidpub);
		List<String> ids=publicacionBD.DevuelveIdPublicacionLocal(db, Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()), usuariolocal.toString());
		manejadorbd.cerrarBasedatos(db);
		return ids.contains(localidpub);
	}

	/**
	 * Builds a query for local publications whose (ider, idpubr) pair is not in the inbox. With
	 * empty lists it selects every publication, and those of the given user are dropped once
	 * their answers are uploaded.
	 */
	public void borrarPublicacionDespublicada(List<Integer> pubsBE, List<Integer>iderBE,Long usuariolocal){
		setManejador();
		db = manejadorbd.getWritableDatabase();
		// Example with pairs (7,3) and (8,5): "select id from publicacion where id not in (select
		// id from publicacion where (ider = 7 and idpubr = 3) or (ider = 8 and idpubr = 5));".
		// Matching by index is why the two lists must stay aligned.
		String cadenaIder="select id from publicacion";
		if (iderBE.size()>0){
			cadenaIder+=" where id not in (select id from publicacion where ";
	        for (int i=0; i < iderBE.size(); i++){
	        	if (i==0)
	        		cadenaIder+="(ider = "+iderBE.get(i)+" and idpubr = "+pubsBE.get(i)+")";
	        	else
	        		cadenaIder+=" or (ider = "+iderBE.get(i)+" and idpubr = "+pubsBE.get(i)+")";
	        }
	        cadenaIder+=");";
		}
        PublicacionAccesoBD pabd = new PublicacionAccesoBD();
        List<String> res;
        res = pabd.findPublicacionDespublicada(db, cadenaIder);
        manejadorbd.cerrarBasedatos(db);
        
        Iterator<String> pubsBorrar=res.iterator();
     
		// One helper is built for the whole loop, with the handler and connection as they stand
		// after the query.
		GestionCuestionarios gestionCuestionario=new GestionCuestionarios(this.getApplicationContext(),this.manejadorbd, this.db,uriServidor);
        while (pubsBorrar.hasNext()){
      	  String localidpub=pubsBorrar.next();
      	  //Subir las valoraciones pendientes antes de marcar la publicacion
      	  if (esDelUsuario(localidpub,usuariolocal) && gestionCuestionario.subirValoracionesPendientes(localidpub,usuariolocal)){
      		    dropXMLs(localidpub);
      			// Reuses the handler left by esDelUsuario or dropXMLs, both of which call
      			// setManejador.
      			db = manejadorbd.getWritableDatabase();
      			// Retired with an empty timestamp, null parameters and both dates set to "0".
      			setBorrarPublicacion(db,Integer.valueOf(localidpub),usuariolocal.intValue(),"",null, "0", "0");
      			manejadorbd.cerrarBasedatos(db);
      		}
        }
	}
    /**
     * Downloads a full survey and stores it with the publication's remote timestamp. It copies the
     * publication id, project, GPS flag, active flag 1 and parameters onto the form. Dates are
     * stored as millisecond strings, or "0" when they fail to parse. Any exception from the
     * download is swallowed and leaves theForm null.
     */
    private void descargaEncuesta(InfoPub infoPub, Proyecto p,Long usuario, Long usuariolocal, String tipousuario, String idgfk, String version, String iddisp, String disp){
    	Pasarela_Encuesta pasarelaEncuesta = new Pasarela_Encuesta(this.getApplicationContext());
		theForm=null;
		try{
			theForm=pasarelaEncuesta.parser_download(infoPub.getId_encuesta().toString(), infoPub.getId_pubencuesta().toString(), usuario, uriServidor,infoPub.getTimestamp(),tipousuario,idgfk, version, iddisp, disp);
		}
		catch (Exception e){
		}
		if (theForm!=null){
			  theForm.setIdpuber(infoPub.getId_pubencuesta().intValue());
			  theForm.setIdproyecto(p.getIdproy());
			  theForm.setHayGPS(infoPub.getHayGPS());
	          theForm.setActiva(1);
	          theForm.setParams(infoPub.getParams());
	          
	          SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
	          Long tsTimefin = 0L;
	          Long tsTimeini = 0L;
	          try {
	        	  tsTimeini = curFormater.parse(infoPub.getFecha_ini()).getTime();
		          tsTimefin = curFormater.parse(infoPub.getFecha_fin()).getTime();
		      } catch (ParseException e) {
		          Log.e(tag,"Parse fecha fin:"+e.toString());
		      }
	          theForm.setFecha_ini(Long.toString(tsTimeini));
	          theForm.setFecha_fin(Long.toString(tsTimefin));
	          
	          Log.i(tag,"Param " + theForm.getParams());
	          // For type 18 the level-structure file is downloaded and its name appended to the
	          // parameters; example: "a=1;" with name "x" becomes "a=1;nomxml1=x;". If parsing
	          // fails, the parameters keep their old value, but the level states are still
	          // downloaded.
	          if (theForm.getTipo()==18){
	        	  Parser_P_Niveles_Estructura ppne=new Parser_P_Niveles_Estructura();
	        	  try {
					String nomxml=ppne.parser_p_niveles_estructura(getApplicationContext(), theForm.getIder(), theForm.getIdpuber(), uriServidor,usuario,tipousuario,idgfk, version, iddisp, disp);
					theForm.setParams(theForm.getParams()+"nomxml1="+nomxml+";");
					Log.i(tag,"Param tipo=18 " + theForm.getParams());
				} catch (ParserConfigurationException e) {
					lw.writeExceptionLog(tag, e);
				} catch (SAXException e) {
					lw.writeExceptionLog(tag, e);
				}
	        	  ppne.download_p_niveles_estados(getApplicationContext(), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()), uriServidor);
	          }
	          setManejador();
	          // PersistirEncuesta gets a fresh handler together with whatever connection is
	          // currently in the db field.
	          PersistirEncuesta pe = new PersistirEncuesta(this.getApplicationContext(),theForm,db,manejadorbd);
	          pe.PersistirEncuestaBD(usuariolocal, infoPub.getTimestamp());	 
		}else{
			// A failed download stores nothing and pauses the background thread for 2 seconds
			// before the sync continues.
			SystemClock.sleep(2000);
		}
    }
    
	/**
	 * Clears the sync flag raised in onCreate before setting the result and closing the activity.
	 */
	protected void finishActivitySetResult(int code){
		EnquestSurvey.actualizando = false;
		setResult(code);
        finish();
	}
	
}
