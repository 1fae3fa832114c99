/*
 * Exercises HorarioActivity, the screen that shows a schedule of hours for each day, opened either
 * from the panel or from the user list. The static helpers are shared with other tests. abrir
 * builds the activity from the intent the origin screen started and waits for it to load. pagina
 * finds one day's ListView. fila renders one row as text, and dia formats today plus n the way the
 * calendar does. The tests compare rendered rows and the rows of the aplazado table across
 * postponing, restarting and synchronising.
 */
package es.zentevia.horario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.LinePageIndicator;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import es.zentevia.PruebaApp;
import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.updown.UpDownCalendar;
import es.zentevia.usuarios.ListadoUsuariosActivity;
import es.zentevia.usuarios.ListadoUsuariosActivityTest;

public class HorarioActivityTest extends PruebaApp {

	/** Abre el horario que ha pedido la pantalla origen y espera a que cargue sus días. */
	public static ActivityController<HorarioActivity> abrir(Activity origen) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each launch can be opened only
		// once; if the origin started nothing, the intent is null.
		final ActivityController<HorarioActivity> c = Robolectric
				.buildActivity(HorarioActivity.class, shadowOf(origen).getNextStartedActivity()).setup();
		// Days load asynchronously, and pb_horario turning GONE marks the end of loading.
		esperar(() -> c.get().findViewById(R.id.pb_horario).getVisibility() == View.GONE);
		return c;
	}

	/** La lista de horas de la página p (la actual o una vecina). */
	public static ListView pagina(HorarioActivity h, int p) {
		// The tag has the form FragmentPagerAdapter gives its fragments, "android:switcher:<pager
		// id>:<position>". Only pages the pager has created are found; any other page gives null,
		// and the chained call throws.
		return (ListView) h.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + p)
				.getView().findViewById(R.id.lv_horario);
	}

	/** Lo que muestra la fila de una hora: horas, consumos y estado. */
	public static String fila(ListView lv, int hora) {
		// A fresh row view is built from the adapter rather than read from the screen, so rows
		// outside the visible area can be checked too.
		View f = lv.getAdapter().getView(hora, null, lv);
		return ((TextView) f.findViewById(R.id.tv_dia_fecha)).getText() + " " + ((TextView) f.findViewById(R.id.tv_dia_consumos)).getText()
				+ " " + ((TextView) f.findViewById(R.id.tv_dia_estado)).getText();
	}

	/** El día de hoy más n, como lo escribe el calendario. */
	public static String dia(int n) {
		// The date comes from the device clock, so the expected strings change every day: dia(-1)
		// is yesterday.
		return LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	/**
	 * Un día del panel abre el horario en su página; los días pasados muestran lo contestado y las
	 * horas futuras elegidas se aplazan con un motivo, que sigue al volver a la pantalla.
	 */
	@Test
	public void abreElDiaDelPanelYAplazaHorasFuturas() throws Exception {
		Login panel = iniciarSesion("ana", "ana123");
		ListView dias = (ListView) panel.findViewById(R.id.lv_dias);
		// Clicking the third day of the panel (index 2) opens the schedule at page 2 of five.
		dias.getAdapter().getView(2, null, dias).performClick();
		ActivityController<HorarioActivity> c = abrir(panel);
		HorarioActivity h = c.get();
		ViewPager pager = (ViewPager) h.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertTrue(h.findViewById(R.id.indicator) instanceof LinePageIndicator);

		ListView lv = pagina(h, 2);
		assertEquals("09:00 - 10:00 0 consumos PRÓXIMO", fila(lv, 0));
		// Going through page 1 on the way to page 0 makes the pager create the earlier pages;
		// idling then attaches them before pagina looks them up.
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		lv = pagina(h, 0);
		assertEquals("09:00 - 10:00 1 consumos REALIZADO", fila(lv, 0));
		assertEquals("10:00 - 11:00 0 consumos NO REALIZADO", fila(lv, 1));
		// Una hora pasada no se elige
		lv.performItemClick(lv.getChildAt(2), 2, 2);

		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		lv = pagina(h, 2);
		// This marks the 10:00 hour on page 2, which the stored row below shows to be tomorrow,
		// dia(1).
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// Cada día guarda sus marcas: se aplaza cada hora elegida en su día
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// A second mark goes on page 3, the day after. The mark on page 2 is kept across the page
		// change.
		pagina(h, 3).performItemClick(pagina(h, 3).getChildAt(0), 0, 0);
		// action_aplazar opens a dialog whose view is an EditText for the reason. Confirming it
		// postpones every marked hour on every page.
		shadowOf(h).clickMenuItem(R.id.action_aplazar);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("De viaje");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Marked rows turn APLAZADO, while their unmarked neighbours keep PRÓXIMO.
		assertEquals("10:00 - 11:00 0 consumos APLAZADO", fila(pagina(h, 2), 1));
		assertEquals("09:00 - 10:00 0 consumos PRÓXIMO", fila(pagina(h, 2), 0));
		assertEquals("16:00 - 18:00 0 consumos APLAZADO", fila(pagina(h, 3), 0));
		assertEquals("18:00 - 20:00 0 consumos PRÓXIMO", fila(pagina(h, 3), 1));
		assertFalse(HorarioActivity.menuActionBar.findItem(R.id.action_aplazar).isVisible());
		// The app database is read directly. Each row joins idhora and razon, and the last field
		// of idhora is the hour's length in minutes: 60 for 10:00-11:00 and 120 for 16:00-18:00.
		ManejadorBd m = new ManejadorBd(h, "enquest", null, 1);
		assertEquals("[id=" + dia(1) + ",10:00,11:00,60;De viaje, id=" + dia(2) + ",16:00,18:00,120;De viaje]",
				new AccesoBD().listarStrings(m.getReadableDatabase(), null, "select idhora || razon from aplazado order by id").toString());

		// Al volver se recarga en el día que se veía: el aplazamiento sale de la base de datos
		c.pause().stop().restart().start().resume();
		// Reloading is asynchronous. Once the Hora item carries encuestaParams, the data has come
		// back from the database.
		esperar(() -> ((Hora) pagina(h, 2).getAdapter().getItem(1)).getEncuestaParams() != null);
		assertEquals(3, pager.getCurrentItem());
		// A postponed hour carries "aplazada=<reason>;" as its survey parameters.
		assertEquals("aplazada=De viaje;", ((Hora) pagina(h, 2).getAdapter().getItem(1)).getEncuestaParams());
		assertEquals("10:00 - 11:00 0 consumos APLAZADO", fila(pagina(h, 2), 1));
	}

	/**
	 * Un cuestionario completo de una hora del diario, subido al sincronizar, sale hecho en su
	 * hora y en su día del panel tras esa sincronización.
	 */
	@Test
	public void laHoraEnviadaSaleHechaTrasSincronizar() throws Exception {
		Login panel = iniciarSesion("luis", "luis123");
		// A survey keyed to yesterday's 10:00-11:00 hour is saved through the user-list helper
		// before synchronising.
		ListadoUsuariosActivityTest.guardar(panel, 1, "id=" + dia(-1) + ",10:00,11:00,60;");
		shadowOf(panel).clickMenuItem(R.id.menu_actualizar);
		// This runs the UpDownCalendar screen that the refresh item started; afterwards the fake
		// server holds the upload with state CFIN.
		ejecutarParaResultado(panel, UpDownCalendar.class);
		assertEquals("CFIN", servidor.getCuestionarios().get(0).get("estado"));

		ListView dias = (ListView) panel.findViewById(R.id.lv_dias);
		View ayer = dias.getAdapter().getView(0, null, dias);
		// Panel row 0 is yesterday, and it shows two consumptions after the sync.
		assertEquals("2 consumos", ((TextView) ayer.findViewById(R.id.tv_dia_consumos)).getText().toString());
		ayer.performClick();
		// The completed hour is row 1 of page 0 in the schedule opened from that day.
		assertEquals("10:00 - 11:00 1 consumos REALIZADO", fila(pagina(abrir(panel).get(), 0), 1));
	}

	/** Un horario sin días muestra el aviso, no los días del horario abierto antes. */
	@Test
	public void sinDiasMuestraElAviso() throws Exception {
		ListadoUsuariosActivity l = ListadoUsuariosActivityTest.abrirUsuarios(iniciarSesion("ana", "ana123"), "Valoración de oyentes");
		// Picking the second user opens a schedule with no days. The notice is visible and the
		// pager has no adapter at all, so no days from an earlier schedule can show.
		l.getListView().performItemClick(null, 1, 1);
		HorarioActivity h = abrir(l).get();
		assertEquals(View.VISIBLE, h.findViewById(R.id.tv_no_horario).getVisibility());
		assertEquals(null, ((ViewPager) h.findViewById(R.id.pager)).getAdapter());
	}
}
