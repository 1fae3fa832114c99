/*
 * Covers the Mensajes screen opened from the panel menu. Messages come from the fake server and
 * are shown in an ExpandableListView: the group row holds the title and date, and its only child
 * holds the body. The unread count is kept as a string under "badge" in the "configuracion"
 * preferences. Expanding, deleting and reopening the screen each change it. textos renders every
 * group as "title date | body", so whole lists can be compared at once.
 */
package es.zentevia.mensajes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import es.zentevia.PruebaApp;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;

public class MensajesTest extends PruebaApp {

	/** Lo que muestra la lista: título y fecha de cada mensaje, y su cuerpo. */
	private static String[] textos(Mensajes m) {
		ExpandableListView lista = (ExpandableListView) m.findViewById(R.id.expandableListView);
		ExpandableListAdapter a = lista.getExpandableListAdapter();
		String[] t = new String[a.getGroupCount()];
		for (int g = 0; g < t.length; g++)
			t[g] = ((TextView) ((ViewGroup) a.getGroupView(g, false, null, lista)).getChildAt(0)).getText().toString()
					.replaceAll("\\s+", " ") + " | " + ((TextView) a.getChildView(g, 0, true, null, lista)).getText();
		return t;
	}

	/**
	 * Mensajes, desde el menú del panel, lista los mensajes bajados del servidor (recientes
	 * primero); desplegar uno lo marca leído y baja el globo; la papelera pregunta y borra; uno
	 * nuevo en el servidor sale en la siguiente visita, con su enlace; Inicio vuelve al panel.
	 */
	@Test
	public void listaLeeBorraYTraeLosNuevos() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		shadowOf(login).clickMenuItem(R.id.menu_mensajes);
		// The started intent is kept and reused below to open the screen a second time.
		Intent visita = shadowOf(login).getNextStartedActivity();
		Mensajes m = abrirMensajes(visita);
		// Fechas en la zona del dispositivo
		DateFormat f = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		assertEquals(Arrays.asList("Recordatorio " + f.format(new Date(1796896800000L)) + " | Recuerde anotar los consumos de esta semana.",
				"Bienvenida " + f.format(new Date(1796115600000L)) + " | Gracias por participar en el diario de consumo."), Arrays.asList(textos(m)));
		SharedPreferences conf = m.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		// Two messages are unread after the first load.
		assertEquals("2", conf.getString("badge", null));

		ExpandableListView lista = (ExpandableListView) m.findViewById(R.id.expandableListView);
		// Expanding group 1 marks it as read, and the badge drops from 2 to 1.
		lista.performItemClick(lista.getChildAt(1), 1, 1);
		assertEquals("1", conf.getString("badge", null));
		((ViewGroup) lista.getChildAt(0)).getChildAt(1).performClick();
		// The click above, on the second child of the first row, opens this confirmation before
		// anything is deleted.
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(aviso).getMessage().toString().startsWith("Al borrar el mensaje"));
		aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion and the list refresh before the messages are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, textos(m).length);

		// A new message, id 101 with an HTML link, is added on the server between the two visits.
		servidor.addMensaje(101, "Novedad", "Vea <a href='http://127.0.0.1:8765/rest/estado'>el estado</a>");
		m = abrirMensajes(visita);
		String[] t = textos(m);
		assertEquals(2, t.length);
		// The new message comes first, its HTML shows as plain text, and the deleted message does
		// not come back.
		assertTrue(t[0], t[0].startsWith("Novedad ") && t[0].endsWith(" | Vea el estado") && t[1].startsWith("Bienvenida"));
		lista = (ExpandableListView) m.findViewById(R.id.expandableListView);
		Spanned cuerpo = (Spanned) ((TextView) lista.getExpandableListAdapter().getChildView(0, 0, true, null, lista)).getText();
		// The anchor survives as a URLSpan that carries its href.
		assertEquals("http://127.0.0.1:8765/rest/estado", cuerpo.getSpans(0, cuerpo.length(), URLSpan.class)[0].getURL());
		// The one unread message is the new one, because the other remaining message was read.
		assertEquals("1", conf.getString("badge", null));

		// Abierta desde el panel, la tarea tiene dos actividades: Inicio cierra Mensajes y queda el panel
		ActivityManager.RunningTaskInfo tarea = new ActivityManager.RunningTaskInfo();
		tarea.numActivities = 2;
		// The shadow ActivityManager reports the faked task with two activities to Mensajes when
		// it handles home.
		shadowOf((ActivityManager) m.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tarea));
		shadowOf(m).clickMenuItem(android.R.id.home);
		assertTrue(m.isFinishing());
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
