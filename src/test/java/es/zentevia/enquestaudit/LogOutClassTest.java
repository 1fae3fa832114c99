/*
 * Covers logging out from the Login screen. salir is a static helper, also used by
 * GCMIntentServiceTest. It clicks the logout menu item, waits for a new alert dialog, checks its
 * message and returns the dialog so the caller can press a button. The test saves one incomplete
 * and one finished survey, then declines logout and confirms it in turn.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import es.zentevia.PruebaApp;
import es.zentevia.enquest_survey_calendar.Login;

public class LogOutClassTest extends PruebaApp {

	public static AlertDialog salir(Login login, String aviso) throws Exception {
		// Keeping a reference to the previous latest dialog is what lets the wait tell a fresh
		// dialog apart from one left over by earlier steps.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(login).clickMenuItem(R.id.menu_logout);
		// La subida y el recuento van en segundo plano; el aviso sale al terminar
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(aviso, ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		return d;
	}

	/**
	 * Salir sube lo pendiente y avisa de lo que se perdería; con no, nada cambia; con sí, borra la
	 * base de datos y los ficheros, lo dice y cierra.
	 */
	@Test
	public void salirSubePreguntaBorraYCierra() throws Exception {
		Login login = iniciarSesion("pablo", "pablo123");
		// Una guardada en la primera página (incompleta, no se envía) y otra terminada
		shadowOf(abrirEncuesta(login, "Encuesta breve")).clickMenuItem(R.id.save);
		shadowOf(abrirEncuesta(login, "Encuesta breve")).clickMenuItem(R.id.next);
		File log = new File(login.getExternalFilesDir(null), "enquestsurvey.log");
		assertTrue(log.exists());
		assertEquals(0, servidor.getCuestionarios().size());

		// The expected warning is built from the same resource with the counts the dialog must
		// report in this state.
		String perdida = login.getString(R.string.popup_log_out_perdida_info, 1, 0, 1, 0);
		// Button02 declines the logout. The finished survey has still been uploaded by then, so
		// the server holds 1, and the session stays active, since reopening the app lands on the
		// panel.
		salir(login, perdida).findViewById(R.id.Button02).performClick();
		assertEquals(1, servidor.getCuestionarios().size());
		assertNotNull(abrirApp().findViewById(R.id.lv_dias));

		AlertDialog d = salir(login, perdida);
		d.findViewById(R.id.Button01).performClick();
		assertEquals(login.getString(R.string.popup_borrar_datos_ok), ((TextView) d.findViewById(R.id.TextView01)).getText().toString());
		// The success text is shown first and the activity finishes only after a delay, so it must
		// not be finishing yet. Four seconds of looper time covers that delay.
		assertFalse(login.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(login.isFinishing());
		assertFalse(login.getDatabasePath("enquestsurveyandroid.db").exists());
		assertFalse(log.exists());
		// The server count is still 1 after confirming, so erasing the data sends nothing more.
		assertEquals(1, servidor.getCuestionarios().size());
		assertNotNull(abrirApp().findViewById(R.id.btn_login));
	}
}
