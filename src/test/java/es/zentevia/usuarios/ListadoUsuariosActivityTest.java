/*
 * Robolectric tests of ListadoUsuariosActivity, the users list reached by tapping a publication in
 * the logged-in panel, and of the HorarioActivity it opens for one user. guardar writes
 * questionnaires straight into the database, with idusuariosuplantado in their params. The tests
 * then read the row counters through fila after a refresh, after a full sync and with no network.
 * The static helpers act only on the activity or context passed in and keep no state of their own.
 */
package es.zentevia.usuarios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import es.zentevia.PruebaApp;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.horario.HorarioActivity;
import es.zentevia.horario.HorarioActivityTest;
import es.zentevia.updown.UpDownCalendar;

public class ListadoUsuariosActivityTest extends PruebaApp {

	/** Toca en la lista de encuestas del panel la publicación de ese nombre y espera a sus usuarios. */
	public static ListadoUsuariosActivity abrirUsuarios(Login panel, String nombre) throws Exception {
		// setup() takes the activity through create, start and resume; the adapter appears only
		// once the users are loaded, so the helper waits for it before returning.
		final ListadoUsuariosActivity l = Robolectric.buildActivity(ListadoUsuariosActivity.class,
				pulsarEncuesta(panel, nombre)).setup().get();
		esperar(() -> l.getListAdapter() != null);
		return l;
	}

	/** Nombre y contador de la fila p. */
	static String fila(ListadoUsuariosActivity l, int p) {
		// Asks the adapter for a new row view instead of reading on-screen children, so any
		// position works whether or not it has been laid out.
		View v = l.getListAdapter().getView(p, null, l.getListView());
		return ((TextView) v.findViewById(R.id.nombre)).getText() + " " + ((TextView) v.findViewById(R.id.contador)).getText();
	}

	/** Guarda un cuestionario completo de la publicación con esos params, como lo deja Flujo. */
	public static void guardar(Context c, int idpub, String params) {
		ManejadorBd m = new ManejadorBd(c, "enquest", null, 1);
		SQLiteDatabase db = m.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("idpub", idpub);
		v.put("idestado", 1);
		v.put("timestamp", "0");
		v.put("idusuario", 1);
		// The column holds the whole params='...' text, quotes included.
		v.put("params", "params='" + params + "'");
		// db.insert returns the new row id as a long, cast to int for the history row; the id is
		// -1 if the insert failed.
		m.insertarORupdateHistorico(db, (int) db.insert("cuestionario", null, v), "", "0", 1, "", "", 0, 1);
		m.cerrarBasedatos(db);
	}

	/**
	 * Los usuarios de la publicación de tipo 15 con sus contestadas de 48 (res= de sus params y
	 * cuestionarios hechos por ellos); uno abre su horario; actualizar vuelve a contar; sin red, la
	 * lista sale de la base de datos.
	 */
	@Test
	public void listaLosUsuariosYAbreElHorarioDeUno() throws Exception {
		Login panel = iniciarSesion("ana", "ana123");
		ListadoUsuariosActivity l = abrirUsuarios(panel, "Valoración de oyentes");
		assertEquals(2, l.getListAdapter().getCount());
		assertEquals("Pedro Ruiz 1 de 48", fila(l, 0));
		assertEquals("Lucía Gómez 0 de 48", fila(l, 1));
		// The cast assumes the adapter gives row 0 a plain ColorDrawable background.
		assertEquals(l.getResources().getColor(R.color.red_soft),
				((ColorDrawable) l.getListAdapter().getView(0, null, l.getListView()).getBackground()).getColor());

		l.getListView().performItemClick(null, 0, 0);
		assertEquals("Pedro Ruiz seleccionado", ShadowToast.getTextOfLatestToast());
		HorarioActivity h = HorarioActivityTest.abrir(l).get();
		assertEquals("301", h.getIntent().getStringExtra("idusuariosuplantado"));
		assertEquals("09:00 - 10:00 1 consumos REALIZADO", HorarioActivityTest.fila(HorarioActivityTest.pagina(h, 0), 0));

		SQLiteDatabase db = new ManejadorBd(l, "enquest", null, 1).getReadableDatabase();
		int idpub = Integer.parseInt(new PublicacionAccesoBD().findPublicacionId(db, 12, 22));
		// A finished questionnaire for user 301 in yesterday's 10:00 to 11:00 slot, which should
		// raise Pedro's counter by one.
		guardar(l, idpub, "idusuariosuplantado=301;id=" + HorarioActivityTest.dia(-1) + ",10:00,11:00,60;");
		shadowOf(l).clickMenuItem(R.id.actualizarmenuboton);
		esperar(() -> fila(l, 0).equals("Pedro Ruiz 2 de 48"));
		// Enviada, al descargar otra vez los usuarios sigue contando una vez
		shadowOf(panel).clickMenuItem(R.id.menu_actualizar);
		ejecutarParaResultado(panel, UpDownCalendar.class);
		assertEquals("CFIN", servidor.getCuestionarios().get(0).get("estado"));
		// The count is still 2 after the sync because the server adds res= to a publication's
		// params only when the uploaded params carry no idusuariosuplantado, so this questionnaire
		// is not counted a second time from the server.
		assertEquals("Pedro Ruiz 2 de 48", fila(abrirUsuarios(panel, "Valoración de oyentes"), 0));

		// Lo hecho para un usuario cuyo id empieza por el de Pedro no cuenta para Pedro
		guardar(l, idpub, "idusuariosuplantado=3010;id=" + HorarioActivityTest.dia(-1) + ",11:00,12:00,60;");
		// With every network removed, the list opened next is read from the database, and the 3010
		// questionnaire must not lift Pedro to 3.
		shadowOf((ConnectivityManager) l.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		ListadoUsuariosActivity sinRed = abrirUsuarios(panel, "Valoración de oyentes");
		assertEquals("Pedro Ruiz 2 de 48", fila(sinRed, 0));
		assertEquals("Lucía Gómez 0 de 48", fila(sinRed, 1));

		// Lo hecho para Pedro cuenta en su horario, no en el de otro usuario ni en el diario de ana
		guardar(l, idpub, "idusuariosuplantado=302;id=" + HorarioActivityTest.dia(-1) + ",11:00,12:00,60;");
		l.getListView().performItemClick(null, 0, 0);
		ListView pedro = HorarioActivityTest.pagina(HorarioActivityTest.abrir(l).get(), 0);
		// In Pedro's schedule only the 301 slot is done; the 11:00 slot saved for 3010 and 302
		// stays undone.
		assertEquals("10:00 - 11:00 1 consumos REALIZADO", HorarioActivityTest.fila(pedro, 1));
		assertEquals("11:00 - 12:00 0 consumos NO REALIZADO", HorarioActivityTest.fila(pedro, 2));
		ListView dias = (ListView) panel.findViewById(R.id.lv_dias);
		// The first day in the panel opens ana's own schedule, where the 10:00 slot saved for
		// Pedro must not show as done.
		dias.getAdapter().getView(0, null, dias).performClick();
		assertEquals("10:00 - 11:00 0 consumos NO REALIZADO",
				HorarioActivityTest.fila(HorarioActivityTest.pagina(HorarioActivityTest.abrir(panel).get(), 0), 1));
	}

	/**
	 * La publicación de tipo 14 abre el momento del usuario: su franja abre el cuestionario y,
	 * guardado, al volver sale hecha.
	 */
	@Test
	public void elMomentoAbreSuFranjaYAlVolverSaleHecha() throws Exception {
		ListadoUsuariosActivity l = abrirUsuarios(iniciarSesion("ana", "ana123"), "Momentos de consumo");
		assertEquals("Jorge Martín 0 de 48", fila(l, 0));
		l.getListView().performItemClick(null, 0, 0);
		ActivityController<HorarioActivity> c = HorarioActivityTest.abrir(l);
		HorarioActivity h = c.get();
		assertEquals(1, h.getIntent().getIntExtra("momentohumedo", 0));
		ListView lv = HorarioActivityTest.pagina(h, 0);
		assertEquals("08:00 - 10:00 0 consumos PENDIENTE", HorarioActivityTest.fila(lv, 0));

		lv.getChildAt(0).performClick();
		Intent f = shadowOf(h).getNextStartedActivityForResult().intent;
		assertEquals(FlujoCalendar.class.getName(), f.getComponent().getClassName());
		// In every case here the last number equals the slot length in minutes: 60 for 10:00 to
		// 11:00 and 120 for 08:00 to 10:00.
		assertEquals("id=" + HorarioActivityTest.dia(-1) + ",08:00,10:00,120;momento=desayuno;", f.getStringExtra("params"));
		assertEquals("23", f.getStringExtra("idpuber"));

		guardar(h, f.getIntExtra("id", 0), f.getStringExtra("params"));
		// Stopping and restarting the activity, as happens when returning from the questionnaire,
		// is what makes it redraw with the saved state.
		c.pause().stop().restart().start().resume();
		esperar(() -> HorarioActivityTest.fila(HorarioActivityTest.pagina(h, 0), 0).equals("08:00 - 10:00 1 consumos REALIZADO"));
	}
}
