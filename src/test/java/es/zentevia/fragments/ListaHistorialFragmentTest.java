/*
 * Tests the history screen of the panel: listing saved questionnaires with their states and
 * totals, deleting, filtering by date and state, uploading one or all, and reopening an entry.
 * guardar writes rows straight into the database the way Flujo does, so each test controls dates
 * and states. pulsar builds the options menu as the activity and its fragments prepare it, then
 * selects an item. filas reads the header and every row as text, botonDialogo waits until a dialog
 * button is wired before clicking it, and filtrar drives the date pickers and checkboxes of
 * FiltrarHistorialFragment.
 */
package es.zentevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zentevia.PruebaApp;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.bd.UsuarioAccesoBD;
import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;

public class ListaHistorialFragmentTest extends PruebaApp {

	/**
	 * Guarda un cuestionario de la publicación idpubr de la encuesta ider como lo hace Flujo al
	 * guardar: fila de cuestionario, respuesta al texto 1102 (si la hay) e histórico con sus estados.
	 */
	private static int guardar(Login login, int ider, int idpubr, String fecha, int envio, int completo, String texto) throws Exception {
		ManejadorBd m = new ManejadorBd(login, "enquest", null, 1);
		SQLiteDatabase db = m.getWritableDatabase();
		int idusu = new UsuarioAccesoBD().findUsuarioActivo(db, "1").getId();
		int idpub = Integer.parseInt(new PublicacionAccesoBD().findPublicacionId(db, ider, idpubr));
		// The day, given as dd/MM/yyyy, is parsed at 12:00 local time. Its epoch milliseconds, as
		// a string, fill every timestamp of the questionnaire and its answer.
		String hora = String.valueOf(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(fecha + " 12:00").getTime());
		ContentValues v = new ContentValues();
		v.put("idpub", idpub);
		v.put("idestado", 1);
		v.put("timestamp", hora);
		v.put("idusuario", idusu);
		v.put("timestampini", hora);
		v.put("timestampfin", hora);
		v.put("idunico", hora + "abcdefghij");
		// insert returns the new row id, which becomes idc for the answer and the history row.
		int idc = (int) db.insert("cuestionario", null, v);
		// The answer is stored against this publication's catalog row for question 1102, skipping
		// pubrr -1. With texto null no answer row is written, and if no such catalog row exists
		// the lookup throws.
		if (texto != null)
			m.insertarCR(db, idc, Integer.parseInt(m.listaResultados(db, new String[] {String.valueOf(idpub)},
					"select id from catalogos where idp=? and pubpr=1102 and pubrr<>-1;").get(0)), texto, hora, hora, 1, 1, 1, 1);
		// The rows in this file show how the states display: envio 0 is "No enviado" and 1 is
		// "Enviado"; completo 1 is "Completo", 0 "Incompleto" and 2 "Descartado". Entries with
		// envio 2 are left out.
		m.insertarORupdateHistorico(db, idc, "Diario de consumo", hora, idusu, "", "", envio, completo);
		m.cerrarBasedatos(db);
		return idc;
	}

	/** Menú de opciones tal como lo preparan el panel y sus fragmentos; pulsa el elemento id. */
	private static void pulsar(Login login, int id) {
		// A fresh menu is built on every call because the fragments add their items while the menu
		// is created and prepared. The menu therefore always matches the current screen, and a
		// missing item fails with a clear message.
		RoboMenu menu = new RoboMenu(login);
		login.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		login.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue("falta el elemento del menú", menu.findItem(id) != null);
		login.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListaHistorialFragment historial(Login login) {
		return (ListaHistorialFragment) login.getSupportFragmentManager().findFragmentByTag("Historial");
	}

	/** Cabecera y filas (estado completo y de envío) de la lista del historial. */
	private static List<String> filas(Login login) {
		ListView lv = historial(login).getListView();
		List<String> r = new ArrayList<String>();
		// Row 0 is the totals header, a plain TextView. Every later row joins its two state labels
		// with a space, such as "Completo No enviado".
		r.add(((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			View f = lv.getAdapter().getView(i, null, lv);
			r.add(((TextView) f.findViewById(R.id.estadoCompCuest)).getText() + " "
					+ ((TextView) f.findViewById(R.id.estadoEnvioCuest)).getText());
		}
		return r;
	}

	/** Pulsa un botón del último diálogo (popuptxtencuesta) una vez mostrado. */
	private static void botonDialogo(final int id) throws Exception {
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				View b = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
				// The buttons only get their listeners after the dialog is shown. Waiting for a
				// listener avoids a click that would do nothing.
				return b != null && b.hasOnClickListeners();
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** En el filtro, elige las fechas con su selector y desmarca las casillas dadas; filtra. */
	private static void filtrar(Login login, int[] desde, int[] hasta, int... desmarcar) {
		pulsar(login, R.id.menu_filtrar);
		FiltrarHistorialFragment f = (FiltrarHistorialFragment) login.getSupportFragmentManager().findFragmentById(R.id.fl_panel);
		// Dates are {day, month, year}. DatePicker months start at 0, so {12, 3, Y} becomes
		// updateDate(Y, 2, 12). The dialog's title confirms which field is being set.
		for (int[] fecha : new int[][] {desde, hasta}) {
			(fecha == desde ? f.editDesde : f.editHasta).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			assertEquals(login.getString(fecha == desde ? R.string.filtrar_desde : R.string.filtrar_hasta),
					shadowOf(d).getTitle().toString());
			d.getDatePicker().updateDate(fecha[2], fecha[1] - 1, fecha[0]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The given checkboxes are clicked once each, unchecking them on the assumption that they
		// start checked.
		for (int id : desmarcar)
			f.getView().findViewById(id).performClick();
		pulsar(login, R.id.filtrar);
	}

	/**
	 * Historial desde el panel: lista con estados y totales, filtro por fechas y estados, subir uno
	 * (el incompleto pregunta antes) y todos al servidor, y reabrir una entrada con sus respuestas.
	 */
	@Test
	public void historialListaFiltraSubeYReabre() throws Exception {
		final Login login = iniciarSesion("ana", "ana123");
		int completo = guardar(login, 11, 21, "10/03/2026", 0, 1, "Bar Pepe");
		guardar(login, 11, 21, "15/03/2026", 0, 0, "Bar Luis");
		int borrada = guardar(login, 11, 21, "16/03/2026", 0, 0, "Bar Ana");
		guardar(login, 11, 21, "20/03/2026", 1, 2, null);
		// La copia que Flujo desactiva al editar un cuestionario no se lista ni cuenta
		guardar(login, 11, 21, "20/03/2026", 2, 1, null);

		pulsar(login, R.id.menu_historial);
		ListView encuestas = ((ListaFragment) login.getSupportFragmentManager().findFragmentById(R.id.fl_panel)).getListView();
		encuestas.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The header counts 4 because the envio 2 copy is left out. The rows follow the order of
		// the saves.
		assertEquals(Arrays.asList("Total 4 (1 enviado(s) ( 1 descartados, 0 incompletos, 0 completos), 3 NO enviado(s)) ",
				"Completo No enviado", "Incompleto No enviado", "Incompleto No enviado", "Descartado Enviado"), filas(login));
		// Borrar un incompleto no enviado: sale de la lista y de la base de datos, el otro queda
		ListView lista = historial(login).getListView();
		// Row 3 is the third save, borrada. The union query then must return nothing from both
		// cuestionario and cr.
		lista.getAdapter().getView(3, null, lista).findViewById(R.id.deleteCuest).performClick();
		assertEquals(Arrays.asList("Total 3 (1 enviado(s) ( 1 descartados, 0 incompletos, 0 completos), 2 NO enviado(s)) ",
				"Completo No enviado", "Incompleto No enviado", "Descartado Enviado"), filas(login));
		ManejadorBd m = new ManejadorBd(login, "enquest", null, 1);
		SQLiteDatabase db = m.getReadableDatabase();
		assertEquals(Arrays.asList(), m.listaResultados(db, new String[] {String.valueOf(borrada), String.valueOf(borrada)},
				"select id from cuestionario where id=? union all select id from cr where idc=?;"));
		m.cerrarBasedatos(db);

		// The window starts after the first save's day, which drops the complete entry and leaves
		// the incomplete one and the discarded one.
		filtrar(login, new int[] {12, 3, 2026}, new int[] {20, 3, 2026});
		assertEquals(Arrays.asList("Total 2 (1 enviado(s) ( 1 descartados, 0 incompletos, 0 completos), 1 NO enviado(s)) ",
				"Incompleto No enviado", "Descartado Enviado"), filas(login));
		// Over the whole month, unchecking the sent and complete boxes leaves only the unsent
		// incomplete entry.
		filtrar(login, new int[] {1, 3, 2026}, new int[] {31, 3, 2026}, R.id.filtrarCheckEnviado, R.id.filtrarCheckCompleto);
		assertEquals(Arrays.asList("Total 1 (0 enviado(s) ( 0 descartados, 0 incompletos, 0 completos), 1 NO enviado(s)) ",
				"Incompleto No enviado"), filas(login));

		// Subir uno: el incompleto pregunta antes
		ListView lv = historial(login).getListView();
		// An incomplete entry asks for confirmation before it is uploaded. The second botonDialogo
		// acts on the dialog shown after that confirmation.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.uploadCuest).performClick();
		assertEquals(login.getString(R.string.lab_subir_incompleta),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString());
		botonDialogo(R.id.Button01);
		botonDialogo(R.id.Button01);
		assertEquals(1, servidor.getCuestionarios().size());
		// The incomplete questionnaire reaches the server with estado "ABIERTO", while the
		// complete one uploaded later gets "CFIN".
		assertEquals("ABIERTO", servidor.getCuestionarios().get(0).get("estado"));
		assertEquals("Bar Luis", servidor.getCuestionarios().get(0).respuestas.get(0).get("valor"));
		// Ya enviado, sale de la lista filtrada por «no enviado»
		assertEquals(1, filas(login).size());

		// Subir todos, desde la lista sin filtro
		login.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		encuestas = ((ListaFragment) login.getSupportFragmentManager().findFragmentById(R.id.fl_panel)).getListView();
		encuestas.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		pulsar(login, R.id.upload_all);
		botonDialogo(R.id.Button01);
		assertEquals(login.getString(R.string.valoraciones_transmitidas_desglose, 1, 2), ((TextView) ShadowAlertDialog
				.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString());
		assertEquals(2, servidor.getCuestionarios().size());
		// The server now holds two questionnaires, the two uploads from this test.
		assertEquals("CFIN", servidor.getCuestionarios().get(1).get("estado"));
		assertEquals(Arrays.asList("Total 3 (3 enviado(s) ( 1 descartados, 1 incompletos, 1 completos), 0 NO enviado(s)) ",
				"Completo Enviado", "Incompleto Enviado", "Descartado Enviado"), filas(login));

		// La cabecera de totales no abre nada
		historial(login).getListView().performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// Reabrir una entrada: FlujoCalendar con el cuestionario y sus respuestas
		historial(login).getListView().performItemClick(null, 1, 0);
		Intent i = shadowOf(login).getNextStartedActivity();
		assertEquals(FlujoCalendar.class.getName(), i.getComponent().getClassName());
		// The intent carries the complete entry's idc as "contestada" and its new sent state as
		// "estadoenvio".
		assertEquals(completo, i.getIntExtra("contestada", 0));
		assertEquals(1, i.getIntExtra("estadoenvio", 0));
		Flujo flujo = Robolectric.buildActivity(FlujoCalendar.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String valor = null;
		// The reopened form must show question 1102's saved text, read through its formatted
		// result.
		for (Campos_Encuesta ce : flujo.theForm.fields)
			if (ce.getPubpr() == 1102)
				valor = ce.getFormattedResult();
		assertEquals("Bar Pepe", valor);
	}

	/** En el historial, una encuesta sin datos lo avisa y una inactiva pregunta antes de abrirse. */
	@Test
	public void encuestaSinDatosOInactiva() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		guardar(login, 13, 23, "10/03/2026", 0, 1, null);
		// La sincronización desactiva así una publicación que sale de su plazo
		ManejadorBd m = new ManejadorBd(login, "enquest", null, 1);
		SQLiteDatabase db = m.getWritableDatabase();
		PublicacionAccesoBD p = new PublicacionAccesoBD();
		// Giving the publication a validity window that has already ended marks it inactive, as
		// the sync would.
		p.updateCaducidadPublicacion(db, p.findPublicacionId(db, 13, 23), new UsuarioAccesoBD().findUsuarioActivo(db, "1").getId(),
				"", 0, "", "01-01-2026", "31-01-2026");
		m.cerrarBasedatos(db);

		pulsar(login, R.id.menu_historial);
		ListView encuestas = ((ListaFragment) login.getSupportFragmentManager().findFragmentById(R.id.fl_panel)).getListView();
		// The inactive survey is listed with the historial_inactiva suffix. Position 2, a survey
		// with no saved questionnaires, only shows a toast.
		assertEquals("Momentos de consumo " + login.getString(R.string.historial_inactiva), encuestas.getItemAtPosition(1));
		encuestas.performItemClick(null, 2, 0);
		assertEquals(login.getString(R.string.popup_no_datos), ShadowToast.getTextOfLatestToast());
		encuestas.performItemClick(null, 1, 0);
		assertEquals(login.getString(R.string.historial_abrir_inactiva),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString());
		// The inactive survey asks before opening, so no history fragment exists until Button01 is
		// pressed.
		assertEquals(null, historial(login));
		botonDialogo(R.id.Button01);
		assertEquals("Completo No enviado", filas(login).get(1));
	}
}
