/*
 * Drives an open survey in Flujo through the page's JavaScript bridge, the same path that answers
 * typed in the page take. Each test logs in, opens the consumption diary, takes the
 * PhoneGapComunication object the WebView exposes as "MyCls", and feeds answers to showValue as
 * id/value pairs. Navigation uses the next and back menu items. Results are read from the current
 * page number, the text of the latest alert dialog and the HTML that generarDiv builds. abrir sets
 * the fields f and js, so it must run before responder or pulsar in every test.
 */
package es.zentevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import es.zentevia.PruebaApp;
import es.zentevia.enquestaudit.R;

/**
 * Reglas y comprobaciones del diario de ana (publicación 21, encuesta 11 de encuestas.xml),
 * contestando por el puente de la página (MyCls.showValue) y leyendo lo que Flujo pinta.
 */
public class ReglasTest extends PruebaApp {
	private Flujo f;
	private PhoneGapComunication js;

	/** Abre el diario desde el panel y contesta nombre e importe de la página 1. */
	private void abrir(String nombre, String importe) throws Exception {
		f = abrirEncuesta(iniciarSesion("ana", "ana123"), "Diario de consumo");
		// The bridge object is fetched from the Robolectric WebView shadow under the name the page
		// uses, so answers go through the same entry point the page calls.
		js = (PhoneGapComunication) shadowOf(f.wv).getJavascriptInterface("MyCls");
		responder("110201", nombre, "110301", importe);
	}

	/**
	 * Arguments must come in id/value pairs: ("110201", "x", "110301", "5") runs the loop for i=0
	 * and i=2, and an odd count throws ArrayIndexOutOfBoundsException on the last step.
	 */
	private void responder(String... idValor) {
		for (int i = 0; i < idValor.length; i += 2)
			js.showValue(idValor[i], idValor[i + 1]);
	}

	private int pulsar(int boton) {
		// The return value is the page Flujo ends on, so a move that is refused shows up as an
		// unchanged page number.
		shadowOf(f).clickMenuItem(boton);
		return f.theForm.getPagina_actual();
	}

	private static String aviso() {
		// If no dialog has been shown yet, getLatestAlertDialog returns null and this call fails
		// instead of returning empty text.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString();
	}

	/** Siguiente rechaza la página con el aviso de cada comprobación: obligatorias, patrón, máx/mín y validación. */
	@Test
	public void comprobacionesAlPasarDePagina() throws Exception {
		abrir("", "");
		// With both answers empty, the required-question check fires before any pattern or range
		// check.
		assertEquals(1, pulsar(R.id.next));
		assertEquals(f.getString(R.string.popup_preguntas_obligatorias), aviso());
		// A numeric name breaks the pattern while 50 is inside the amount range, so only the
		// pattern message can appear.
		responder("110201", "123", "110301", "50");
		assertEquals(1, pulsar(R.id.next));
		assertEquals(f.getString(R.string.popup_patron_respuesta), aviso());
		// A valid name with an amount of 600 passes the pattern and stops at max/min, whose
		// message takes the limits 0 and 500.
		responder("110201", "Casa Pepe", "110301", "600");
		assertEquals(1, pulsar(R.id.next));
		assertEquals(f.getString(R.string.popup_comp_maxmin, "0", "500"), aviso());
		// V1 es de la segunda pregunta con reglas de la página (la primera, el nombre, tiene V2)
		responder("110301", "400");
		// An amount of 400 passes max/min, but the validation rule rejects it with its own literal
		// text instead of a string resource.
		assertEquals(1, pulsar(R.id.next));
		assertEquals("El importe no puede pasar de 300 euros.", aviso());
	}

	/** Al pintar la página: mensaje una sola vez, sustitución, masking de pregunta y de respuesta. */
	@Test
	public void reglasAlPintarLaPagina() throws Exception {
		abrir("Casa Pepe", "150");
		// With valid answers, next goes from page 1 straight to page 3, because page 2 has nothing
		// to show.
		assertEquals(3, pulsar(R.id.next));
		// The dialog is kept so it can later be compared by identity, which proves that redrawing
		// shows no second message.
		AlertDialog mensaje = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ha indicado un gasto alto.", aviso());
		// The name answered on page 1 is substituted into this question's text.
		assertTrue(js.generarDiv().contains("¿Cómo valora el servicio de Casa Pepe?"));
		assertFalse(js.generarDiv().contains("¿Qué vino tomó?"));
		// Choosing option 110504 unmasks the wine question on the next redraw.
		responder("110504", "110504");
		assertTrue(js.generarDiv().contains("¿Qué vino tomó?"));
		assertSame(mensaje, ShadowAlertDialog.getLatestAlertDialog());
		// En una cafetería no se ofrece vino: se oculta la respuesta y, con ella, la pregunta
		responder("110403", "Cafetería");
		assertFalse(js.generarDiv().contains(">Vino<"));
		assertFalse(js.generarDiv().contains("¿Qué vino tomó?"));
		// Four options are chosen on a question limited to 1 to 3 selections, so next refuses and
		// formats the max/min text with 1 and 3.
		responder("110401", "Bar", "110501", "110501", "110502", "110502", "110503", "110503", "110504", "110504");
		assertEquals(3, pulsar(R.id.next));
		assertEquals(f.getString(R.string.popup_comp_maxmin, "1", "3"), aviso());
	}

	/** Siguiente y atrás saltan las páginas sin nada que mostrar; el salto J1 lleva a la página de la foto. */
	@Test
	public void saltosYPaginasOcultas() throws Exception {
		abrir("Casa Pepe", "50");
		assertEquals(3, pulsar(R.id.next));
		// These answers leave page 4 with nothing to show, so next jumps from 3 to 5 and back
		// returns 5→3→1, skipping both 4 and 2.
		responder("110401", "Bar", "110501", "110501", "110603", "110603");
		assertEquals(5, pulsar(R.id.next));
		assertEquals(3, pulsar(R.id.back));
		assertEquals(1, pulsar(R.id.back));
		// An amount of 0 fires jump J1, so next lands on page 7, and back from there returns to
		// page 1.
		responder("110301", "0");
		assertEquals(7, pulsar(R.id.next));
		assertTrue(js.generarDiv().contains("Foto del ticket"));
		assertEquals(1, pulsar(R.id.back));
	}

	/** El cierre C1 lleva a la última página con su texto y, al aceptar, envía el cuestionario descartado. */
	@Test
	public void cierreTerminaYEnvia() throws Exception {
		abrir("Casa Pepe", "50");
		// The page number is not checked here; the answers that follow belong to page 3.
		pulsar(R.id.next);
		// Option 110505 fires closing C1, so next lands on the last page, whatever getPages
		// reports.
		responder("110401", "Bar", "110505", "110505", "110603", "110603");
		assertEquals(f.theForm.getPages(), pulsar(R.id.next));
		assertEquals("No consumió nada: la encuesta termina aquí.", aviso());
		// Button01 is the accept button of the closing dialog. The upload does not finish within
		// the click, so the test polls the fake server.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button01).performClick();
		esperar(() -> servidor.getCuestionarios().size() == 1);
		assertEquals("DESCARTADO", servidor.getCuestionarios().get(0).get("estado"));
	}
}
