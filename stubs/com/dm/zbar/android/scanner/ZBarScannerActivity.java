/*
 * Sustituto simple de ZBarScannerActivity de la librería ZBar para Android (no es su código):
 * aquí no hay cámara. Devuelve RESULT_OK con el extra "SCAN_RESULT" que se le dé, en el intent
 * que la abre o en el campo estático resultado (p. ej. desde una prueba); sin él, RESULT_CANCELED.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

	/**
	 * Stays set for every later scan until something assigns null again.
	 */
	public static String resultado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String codigo = getIntent().getStringExtra("SCAN_RESULT");
		if (codigo == null)
			codigo = resultado;
		if (codigo == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("SCAN_RESULT", codigo);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
