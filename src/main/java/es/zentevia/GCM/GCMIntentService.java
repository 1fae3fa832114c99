package es.zentevia.GCM;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.mensajes.Mensajes;

import java.util.List;

/**
 * Handles GCM messages delivered by GCMBroadcastReceiver: counts each data message as a badge and
 * shows a notification.
 */
public class GCMIntentService extends IntentService{
	//Objeto que nos permitirá mostrar Notificaciones
	private NotificationManager mNotificationManager;
	//Objeto Builder usado para crear la Notificación
	NotificationCompat.Builder builder;
	//Valor que asignamos como ID a nuestra Notificación si lo utilizasemos para mas notificaciones
	public static final int NOTIFICATION_ID = 1;

	//Mostrar información en el Log de las notificaciones
	public static final String tag = GCMClass.class.getName();

	private Context context;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Controlar mensajes recibidos de GCM
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Obtenemos el tipo de Mensaje
		String messageType = gcm.getMessageType(intent);

		// Empty extras, send errors and deleted-message notices are ignored, but the wake lock
		// below is still released.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				//Obtenemos el mensaje enviado
				String mensaje = intent.getStringExtra("titulo") + ": "+ intent.getStringExtra("mensaje");
				// Optional; when null, the notification uses the current time instead.
				String timestamp = intent.getStringExtra("timestamp");
				//Se incrementa el contador de mensajes en las preferencias
				SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
				// The badge counter is stored as a string, default "0"; a non-numeric stored value
				// makes parseInt throw.
				String cuantos = mPreferences.getString("badge", "0");
				int elusuario = Integer.parseInt(cuantos);
				elusuario = elusuario+1;
				cuantos = Integer.toString(elusuario);
				SharedPreferences.Editor mEditor = mPreferences.edit();
				mEditor.putString("badge", cuantos);
				mEditor.commit();
				//Enviamos una notificación del mensaje recibido
				sendNotification(mensaje, timestamp);

				//Log del servicio
				Log.i(tag, "Received: " + extras.toString());
			}
		}
		// Liberamos el wake lock
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Enviamos la notificación
	public void sendNotification(String msg, String timestamp) {
		Log.i(tag, "sendNotification " + msg + " " + timestamp);

		boolean mostrarNotif = true;

		// While EnquestSurvey.actualizando is true the user check is skipped and the notification
		// is always shown. Otherwise it is shown only if at least one active user exists.
		if (!EnquestSurvey.actualizando) {
			String nombreBD = "enquestsurveyandroid";
			ManejadorBd manejador = new ManejadorBd(EnquestSurvey.applicationContext, nombreBD, null, 1);
			SQLiteDatabase db = manejador.getReadableDatabase();
			List<String> res = manejador.listaResultados(db,null,"select count(id) from usuario where activo = 1;");
			if (res.size() > 0) {
				if (Integer.parseInt(res.get(0)) <= 0) {
					mostrarNotif = false;
				}
			} else {
				mostrarNotif = false;
			}
		}

		if (mostrarNotif) {
			long when;
			// The timestamp extra is expected to be epoch milliseconds; a non-numeric value throws
			// NumberFormatException.
			if (timestamp == null) when = System.currentTimeMillis();
			else when = Long.parseLong(timestamp);

			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(EnquestSurvey.applicationContext, Mensajes.class);
			// SINGLE_TOP|CLEAR_TOP reuses an existing Mensajes instance instead of stacking
			// another.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.i(tag, "generateNotification timestamp:" + Long.toString(when));
			if (timestamp == null) notificationIntent.putExtra("timestamp", Long.toString(when));
			else notificationIntent.putExtra("timestamp", timestamp);
			notificationIntent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT: every notification shares one PendingIntent,
			// with the extras of the latest intent.
			PendingIntent contentIntent = PendingIntent.getActivity(EnquestSurvey.applicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(EnquestSurvey.applicationContext.getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg)
					.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
					.setDefaults(NotificationCompat.DEFAULT_SOUND);
			mBuilder.setContentIntent(contentIntent);

			// A fixed ID means each new message replaces the previous notification instead of
			// adding one.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
