/*
 * Prepares logout in the background. For each survey published to the active user, it uploads the
 * questionnaires in state 1, then counts those still unsent and groups them by completeness.
 * Afterwards, on the UI thread, it shows a confirm dialog that either warns of the pending count
 * or asks a plain question; confirming deletes all local data and finishes the calling Activity.
 * The counts are fields written in doInBackground and read in onPostExecute, which relies on
 * AsyncTask running one after the other. The context must be an Activity.
 */
package es.zentevia.enquestaudit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.CuestionarioAccesoBD;
import es.zentevia.bd.HistoricoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.estructura.Cuestionario;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.updown.GestionCuestionarios;

import java.util.ArrayList;
import java.util.List;

public class LogOutClass extends AsyncTask<Void, Void, Void> {
	final String tag = LogOutClass.class.getName();
	private AlertDialog alert;
	private Context context;
	private ProgressBar pb;
	private TextView text;
	private View v;
	protected LogWriting lw;
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;
	protected static final String nombreBD = "enquest";
	
	//usuario activo
	private String usr;
	//uri servidor
	private String uriServidor;
	
	//numero de cuestionarios pendientes de enviar. 
	private int sin_enviar;
	/**
	 * Unsent questionnaires by completeness code: 1 goes to cuest_no_enviados, 2 to the discarded
	 * count, and 0 or any other code to the incomplete count.
	 */
	private int cuest_no_enviados;
	private int cuest_no_enviados_incompletos;
	private int cuest_no_enviados_descartados;
	
	
	public LogOutClass(Context context, String usr, String uriServidor) {
		this.context = context;
		this.usr = usr;
		this.uriServidor = uriServidor;
		lw = new LogWriting(context);
		// The dialog object is created now but is only filled in and shown in onPostExecute.
		alert = new AlertDialog.Builder(context).create();
		this.sin_enviar = 0;
	}

	/**
	 * Uploads and database access run here off the UI thread; onPostExecute shows the dialog.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		
		// A separate handler and connection is opened and closed around each step instead of
		// holding one connection through the uploads.
		ManejadorBd manejadorbd = new ManejadorBd(this.context,
				nombreBD, null, 1);
		CuestionarioAccesoBD cuestionarioBD = new CuestionarioAccesoBD();
		PublicacionAccesoBD pubBD = new PublicacionAccesoBD();
		List<Cuestionario> cuestionarios = new ArrayList<Cuestionario>();
		db = manejadorbd.getReadableDatabase();
		
		//obtenemos una lista de las publicaciones asignadas al usuario activo
		List<Encuesta> encs = pubBD.listPublicacion(db, this.usr);
		manejadorbd.cerrarBasedatos(db);
		for (int i = 0; i < encs.size(); i++) {
			Encuesta enc = encs.get(i);
			ManejadorBd manejadorbd1 = new ManejadorBd(this.context, nombreBD,
					null, 1);
			db = manejadorbd1.getReadableDatabase();
			//comprobamos si existen cuestionarios que estén en estado listo para enviar 
			int existencuestionarios = cuestionarioBD.existenCuestionariosPorSubir(db,
					Integer.toString(enc.getId()), "1", this.usr);
			// Cerrar conexion
			manejadorbd1.cerrarBasedatos(db);
			
			//si existen cuestionarios en estado listo para enviar enviamos los cuestionarios 
			if (existencuestionarios > 0) {
				// actualizar bd cuestionarios por subir
				manejadorbd1 = new ManejadorBd(this.context, nombreBD, null, 1);
				// An upload is attempted only for surveys that reported at least one ready
				// questionnaire; a survey with 0 ready is skipped with no upload.
				GestionCuestionarios gc = new GestionCuestionarios(this.context, manejadorbd1, db, this.uriServidor);
				Log.i(tag, "Antes subida " + enc.getId());
				gc.subida(Integer.toString(enc.getId()));
			}
		}
		
		// After the uploads, the state 1 questionnaires are listed again for every survey, so the
		// tally reflects what the uploads left behind.
		ManejadorBd manejadorbd1 = new ManejadorBd(this.context,
				nombreBD, null, 1);
		db = manejadorbd1.getReadableDatabase();
		//obtenemos todos los cuestionarios de las publicaciones asignadas al usuario activo que estén en estado 'Listo para enviar'
		for (int i = 0; i < encs.size(); i++) {
			Encuesta enc = encs.get(i);
			List<Cuestionario> cuestionarios_temp = cuestionarioBD
					.listCuestionarioEstado(db, Integer.toString(enc.getId()),
							"1");

			cuestionarios.addAll(cuestionarios_temp);
		}
		manejadorbd1.cerrarBasedatos(db);
		
		// The counters start from zero before the tally.
		cuest_no_enviados = 0;
		cuest_no_enviados_incompletos = 0;
		cuest_no_enviados_descartados = 0;
		
		if (cuestionarios.size() > 0) {
			manejadorbd1 = new ManejadorBd(this.context,
					nombreBD, null, 1);
			db = manejadorbd1.getReadableDatabase();
			//obtenemos el numero de cuestionarios que todavia se encuentran en estado 'Listo para enviar'
			for (int i = 0; i < cuestionarios.size(); i++) {
				Cuestionario cuest = cuestionarios.get(i);
				HistoricoAccesoBD haBD = new HistoricoAccesoBD();
				EntradaHistorico eh = haBD.findHistorico(db, Integer.toString(cuest.getId()));
				// Only questionnaires whose history entry has send state "0" are counted; those
				// with no entry or another send state are ignored. For example, completeness
				// states 1, 0 and 2 add one each to no_enviados, incompletos and descartados.
				if(eh != null){
					if(eh.getEstadoEnvio().equalsIgnoreCase("0")){
						// comprobar el estado completo del cuestionario
						if(eh.getEstadoCompleto().equalsIgnoreCase("0"))
							cuest_no_enviados_incompletos++;
						else if(eh.getEstadoCompleto().equalsIgnoreCase("1"))
							cuest_no_enviados++;
						else if(eh.getEstadoCompleto().equalsIgnoreCase("2"))
							cuest_no_enviados_descartados++;
						else
							cuest_no_enviados_incompletos++;
					}
				}
			}
			manejadorbd1.cerrarBasedatos(db);
		}
		
		//Construcción del texto para informar al usuario de las encuestas que no se van a enviar al salir de la aplicación.
		this.sin_enviar = cuest_no_enviados_incompletos + cuest_no_enviados + cuest_no_enviados_descartados;
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// The context is cast to Activity here for its inflater and later to finish it, so any
		// other Context type fails here.
		LayoutInflater inflater = ((Activity) this.context)
				.getLayoutInflater();
		v = inflater.inflate(R.layout.popuptxtencuesta, null);
		alert.setView(v);
		alert.setInverseBackgroundForced(true);
		alert.setIcon(R.drawable.icon);
		alert.setTitle(R.string.app_name);
		alert.setCancelable(false);

		text = (TextView) v.findViewById(R.id.TextView01);
		
		// The warning string is formatted with the total, then the complete, incomplete and
		// discarded counts, in that order.
		if(this.sin_enviar > 0)
			text.setText(String.format(context.getResources().getString(R.string.popup_log_out_perdida_info),
						this.sin_enviar, cuest_no_enviados, cuest_no_enviados_incompletos, cuest_no_enviados_descartados));
		else
			text.setText(R.string.popup_log_out);
		
		final Button boton = (Button) v.findViewById(R.id.Button01);
		final Button boton2 = (Button) v.findViewById(R.id.Button02);
		boton.setText(context.getText(R.string.btn_si));
		boton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Looks up textPassword in the dialog's inflated view through the outer v field,
				// not in the clicked button.
				TextView textPassword = (TextView) LogOutClass.this.v
						.findViewById(R.id.textPassword);
				textPassword.setVisibility(View.GONE);
				
				RecuperacionDatos rd = new RecuperacionDatos(context);
				// deleteAllData reports 0 for success and 1, 2 or 3 for the outcomes each branch's
				// message names; any other value changes nothing on screen.
				int resultado = rd.deleteAllData();
				if (resultado == 0) {
					text.setText(R.string.popup_borrar_datos_ok);
					boton.setVisibility(View.GONE);
					boton2.setVisibility(View.GONE);

					// Se cierra a los 4 segundos sin bloquear la pantalla, para que se vea el mensaje
					new Handler().postDelayed(new Runnable() {
						public void run() {
							((Activity)context).finish();
						}
					}, 4000);
				} else if (resultado == 1) {
					text.setText(R.string.popup_borrar_datos_no_almac_ext);
					boton.setVisibility(View.GONE);
					// Codes 1 and 2 keep the dialog open with only an OK button, which cancels it
					// through boton2's listener.
					boton2.setText(R.string.btn_ok);
					
				} else if (resultado == 2) {
					text.setText(R.string.popup_borrar_datos_no_bd);
					boton.setVisibility(View.GONE);
					boton2.setText(R.string.btn_ok);
				} else if (resultado == 3) {
					text.setText(R.string.popup_borrar_datos_no_log);
					boton.setVisibility(View.GONE);
					boton2.setVisibility(View.GONE);
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						lw.writeExceptionLog(tag, e);
					}
					((Activity)context).finish();
				}
			}
		});

		boton2.setText(context.getText(R.string.btn_no));
		boton2.setVisibility(View.VISIBLE);
		boton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The No button, and the OK button after a failed deletion, only dismiss the
				// dialog without removing any data.
				alert.cancel();
			}
		});
		alert.show();
	}

}
