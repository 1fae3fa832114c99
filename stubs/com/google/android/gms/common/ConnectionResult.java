/*
 * Sustituto simple de ConnectionResult de Google Play services (no es el código de Google):
 * solo la constante que usa la aplicación.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
