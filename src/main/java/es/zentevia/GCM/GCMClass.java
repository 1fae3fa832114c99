package es.zentevia.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps device registration with Google Cloud Messaging and reports the outcome only through
 * broadcasts: DISPLAY_MESSAGE_ACTION carrying the registration ID, or DISPLAY_ERROR_ACTION with no
 * extras.
 */
public class GCMClass {

	//Contexto desde el que se usa la clase
	private Context context;

	//Cliente de Google Cloud Messaging
	private GoogleCloudMessaging gcm;

	//Constantes necesarias para registrar con GCM
	String SENDER_ID ="YOUR_SENDER_ID";

	//AtomicInteger ayuda a los threads
	private AtomicInteger msgId = new AtomicInteger();

	//SharedPreference para almacenar el registro ID con la información de la aplicación
	private SharedPreferences prefs;

	//Etiqueta para el Log
	static final String tag = GCMClass.class.getName();

	// ID de registro con GCM
	String regid;

	//Intent para programa los mensajes
	public static final String DISPLAY_MESSAGE_ACTION = "es.zentevia.GCM.DISPLAY_MESSAGE";
	//Intent para programa los errores
	public static final String DISPLAY_ERROR_ACTION = "es.zentevia.GCM.DISPLAY_ERROR";
	//Nombre del intent para el valor en el mensaje
	public static final String EXTRA_MESSAGE = "message";

	//Nombre de la clave con la que vamos a almacenar la clave en el objeto SharedPreferences
	public static final String PROPERTY_REG_ID = "registration_id";
	//Nombre de la clave con la que vamos a almacenar la versión de la aplicación en el objeto SharedPreferences
	private static final String PROPERTY_APP_VERSION = "appVersion";
	//Código de petición del diálogo de error de Google Play Services
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public GCMClass(Context _context) {
		context = _context;
	}

	/**
	 * Entry point. A stored ID for the current app version is rebroadcast at once; otherwise
	 * registration runs on a background thread and the result arrives later by broadcast.
	 */
	public void comprobarPlayServices() {
        try {
            if (checkPlayServices()) {

                // Recuperamos una instancia del objeto GoogleCloudMessaging
                gcm = GoogleCloudMessaging.getInstance(context);

                // Recuperamos la clave de registro almacenada por si la tenemos
                regid = getRegistrationId(context);

                //si nos devolvió vacío, tenemos que registrar
                // De lo contrario ya lo teníamos entonces enviamos al backend.
                if (regid.length() == 0) {
                    registerInBackground();
                } else {
                    sendRegistrationIdToBackend();
                }
            } else {
                // Reached when Play Services is missing or outdated; the error broadcast still
                // goes out so listeners are not left waiting.
                Toast.makeText(context, "No valid Google Play Services APK found.", Toast.LENGTH_LONG).show();
                Intent intentDisplayMessage = new Intent(DISPLAY_ERROR_ACTION);
                context.sendBroadcast(intentDisplayMessage);
            }
        } catch (Exception e) {
            // Any exception in the check (for example the Activity cast in checkPlayServices)
            // falls back to trying registration anyway, without the Play Services check.
            Log.i(tag, e.toString());

            try {
                // Recuperamos una instancia del objeto GoogleCloudMessaging
                gcm = GoogleCloudMessaging.getInstance(context);

                // Recuperamos la clave de registro almacenada por si la tenemos
                regid = getRegistrationId(context);

                //si nos devolvió vacío, tenemos que registrar
                // De lo contrario ya lo teníamos entonces enviamos al backend.
                if (regid.length() == 0) {
                    registerInBackground();
                } else {
                    sendRegistrationIdToBackend();
                }
            } catch (Exception e2) {
                // Only when the fallback also fails is the error broadcast sent.
                Log.i(tag, e2.toString());
                Intent intentDisplayMessage = new Intent(DISPLAY_ERROR_ACTION);
                context.sendBroadcast(intentDisplayMessage);
            }
        }
	}

	/**
	 * Verificar que los servicios de Google Play están instalados y actualizados
	 *
	 * return true si los servicios están instalados y actualizados
	 */
	private boolean checkPlayServices() {
		// Any result other than SUCCESS makes this return false, even when a recovery dialog is
		// shown.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The cast requires the context given to the constructor to be an Activity; any
				// other context throws ClassCastException, which comprobarPlayServices catches.
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(tag, "This device is not supported.");
			}
			return false;
		}

		return true;
	}

	/**
	 * Obtener el ID del registro si lo tenemos y sea igual al de la versión
	 * actual
	 *
	 * @return El ID de registro o vacío
	 */
	private String getRegistrationId(Context context) {
		// An empty string means "not registered" to callers, never null, so they can test length()
		// == 0.
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.i(tag, "Registration not found.");
			return "";
		}

		// Compruebo que el registro sea igual al de la versión actual del app
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// After an app update the stored ID is ignored and the device registers again.
		if (registeredVersion != currentVersion) {
			Log.i(tag, "App version changed.");
			return "";
		}

        return registrationId;
	}

	/**
	 * Método para recuperar el objeto SharedPreferences de la configuración
	 *
	 * @param context ejemplo el objeto de la activity que lo llama
	 * @return el objeto SharedPreferences
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		//Llamamos al identificador que utilizaremos para nuestro SharedPreferences y usamos el modo privado
		//para que solo la aplicación tenga acceso al objeto SharedPreferences
		return context.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
	}

	/**
	 * Método de utilidad para recuperar la versión del app.
	 */
	private static int getAppVersion(Context context) {
		// Returns the versionCode stored alongside the registration ID; both must change together
		// for getRegistrationId to reuse a cached ID.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registration con GCM y el servidor es en segundo plano para no comprometer
	 * la UI
	 *
	 * Al completar el registro con GCM, se almacena el ID de registro sin la aplicación,
	 * enviando el identificador para el servidor.
	 */
	private void registerInBackground() {
		final AsyncTaskExtension AsyncInnerClasss = new AsyncTaskExtension();
		// Registration does network I/O, so it must stay off the UI thread.
		AsyncInnerClasss.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		// Despite the name, nothing is sent to a server here; the ID is only broadcast locally.
		Log.i(tag, "sendRegistrationIdToBackend Enviando RegistrationId " + regid);

		Intent intentDisplayMessage = new Intent(DISPLAY_MESSAGE_ACTION);
		intentDisplayMessage.putExtra(EXTRA_MESSAGE, regid);
		context.sendBroadcast(intentDisplayMessage);
	}

	private final class AsyncTaskExtension extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			try {
				// gcm is set in comprobarPlayServices, but it is reacquired here in case the task
				// runs without it.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}

				// Blocking network call; throws IOException on failure, which ends up as an error
				// broadcast.
				regid = gcm.register(SENDER_ID);

				msg = "Device registered, registration ID=" + regid;

				//enviamos el ID del Registro con GCM al backend desde la aplicación utilizando una función personalizada
				sendRegistrationIdToBackend();

				//Una vez tengamos el ID del Registro lo almacenamos en el objeto SharedPreferences
				storeRegistrationId(context, regid);
			} catch (IOException ex) {
				// The message built here is handed to onPostExecute, which ignores it.
				msg = "Error :" + ex.getMessage();
				Intent intentDisplayMessage = new Intent(DISPLAY_ERROR_ACTION);
				context.sendBroadcast(intentDisplayMessage);
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {}

	}

	/**
	 * Almacenar el ID de registro y la versión de la aplicación en el objeto SharedPreferences
	 *
	 * @param context ejemplo el objeto de la activity que lo llama
	 * @param regId ID del registro a ser almacenado
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		Log.i(tag, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		// The version is saved with the ID so getRegistrationId can detect an app update.
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit() is synchronous; this runs on the background thread, so the UI is not blocked.
		editor.commit();
	}
}
