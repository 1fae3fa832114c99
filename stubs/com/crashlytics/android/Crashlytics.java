/*
 * Sustituto simple de Crashlytics (no es el código de Crashlytics/Fabric): solo los miembros que
 * usa la aplicación, que pasan a android.util.Log; no hace falta inicializarlo ni clave.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	private static final String TAG = "Crashlytics";

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	/**
	 * Only logs here; the library also reports a non-fatal issue.
	 */
	public static void logException(Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}
}
