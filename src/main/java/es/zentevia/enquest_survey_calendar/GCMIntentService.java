package es.zentevia.enquest_survey_calendar;

import android.app.IntentService;
import android.app.Notification;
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

import es.zentevia.GCM.GCMClass;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.mensajes.Mensajes;

import java.util.List;

/**
 * Handles incoming cloud messages: bumps the stored badge counter and, when allowed, posts a
 * single notification.
 */
public class GCMIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	private Context context;
	public final static String tag = GCMClass.class.getName();

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty extras skip all handling, but the wakeful intent is still completed below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// los errores de envio se ignoran
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// A missing "titulo" or "mensaje" extra appears as the text "null" in the message.
				String msg = intent.getStringExtra("titulo");
				msg += ": " + intent.getStringExtra("mensaje");
				String timestamp = intent.getStringExtra("timestamp");

				// cargamos el valor del badge
				SharedPreferences mPreferences = getSharedPreferences(
						"configuracion", Context.MODE_PRIVATE);
				// The badge is kept as a string; a stored value that is not an integer makes
				// parseInt throw and aborts this message.
				String badge = mPreferences.getString("badge", "0");

				// incrementamos el badge en 1
				badge = Integer.toString(Integer.parseInt(badge) + 1);

				// lo guardamos
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString("badge", badge);
				editor.commit();

				// The badge is incremented even if the notification is later suppressed for lack
				// of an active user.
				sendNotification(msg, timestamp);
				Log.i(tag, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts the notification unless no active user exists; during an update the user check is
	 * skipped and it is always shown.
	 */
	private void sendNotification(String msg, String timestamp) {
		Log.i(tag, "sendNotification" + " " + msg + " " + timestamp);
		boolean mostrarNotif = true;
		// comprobamos si la aplicación se encuentra realizando la actualización
		if (EnquestSurvey.actualizando == false) {
			// comprobamos si tenemos un usuario registrado
			final String nombreBD = "enquest";
			if (EnquestSurvey.applicationContext == null)
				Log.i(tag, "(EnquestSurvey.applicationContext == null");
			// Relies on EnquestSurvey.applicationContext set in Application.onCreate; the null
			// case is only logged.
			ManejadorBd manejador = new ManejadorBd(
					EnquestSurvey.applicationContext, nombreBD, null, 1);
			SQLiteDatabase db = manejador.getReadableDatabase();
			List<String> res = manejador.listaResultados(db, null,
					"select count(id) from usuario where activo = 1;");
			// si existe algún usuario mostramos la notificación, en caso
			// contrario no la mostramos.
			if (res.size() > 0) {
				// The query returns one count row, e.g. "2", and zero hides the notification.
				int cont = Integer.parseInt(res.get(0));
				if (cont <= 0) {
					// no hay usuario Activo, no mostramos la notificación.
					mostrarNotif = false;
				}
			} else {
				mostrarNotif = false;
			}
		}
		if (mostrarNotif) {
			long when;
			// The timestamp extra is taken as epoch milliseconds; a non-numeric value makes
			// parseLong throw.
			if (timestamp == null)
				when = System.currentTimeMillis();
			else
				when = Long.parseLong(timestamp);

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(
					EnquestSurvey.applicationContext, Mensajes.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Log.i(tag, "generateNotification timestamp:" + Long.toString(when));

			// The activity always receives a timestamp, the current time when none came with the
			// message.
			if (timestamp == null)
				notificationIntent.putExtra("timestamp", Long.toString(when));
			else
				notificationIntent.putExtra("timestamp", timestamp);

			notificationIntent.putExtra("fromNotification", true);
			// Request code 0 and FLAG_UPDATE_CURRENT, so a later notification reuses the same
			// PendingIntent with its extras replaced.
			PendingIntent contentIntent = PendingIntent.getActivity(
					EnquestSurvey.applicationContext, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.icon)
					.setContentTitle(
							EnquestSurvey.applicationContext
									.getString(R.string.app_name))
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText(msg)).setContentText(msg)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

			mBuilder.setContentIntent(contentIntent);

			// A fixed ID means each new message replaces the previous notification.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
