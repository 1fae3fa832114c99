/*
 * Sustituto simple de GooglePlayServicesUtil de Google Play services (no es el código de Google):
 * solo los miembros que usa la aplicación. Los servicios sustitutos están siempre disponibles.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Recuperables: servicio ausente (1), desactualizado (2), desactivado (3) o no válido (9). */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	/**
	 * Only shows the error code with an OK button; the library's dialog guides the user to resolve
	 * the error.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services: error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
