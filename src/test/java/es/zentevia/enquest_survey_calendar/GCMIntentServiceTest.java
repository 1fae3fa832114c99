/*
 * Sends push messages through the same path the system uses and checks what the user ends up
 * seeing. recibirPush sends the RECEIVE broadcast for the app's package and idles the main looper
 * so the receiver runs. It then builds and starts the service from the intent the receiver queued,
 * waits for the wake lock to be released, and reads the notification posted under
 * GCMIntentService.NOTIFICATION_ID. The first test checks registration, the badge counter and the
 * notification content, then follows the tap into Mensajes and Up into LoginPrincipal. The second
 * test opens a leftover notification after logging out.
 */
package es.zentevia.enquest_survey_calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import es.zentevia.PruebaApp;
import es.zentevia.enquestaudit.LogOutClassTest;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.enquestaudit.R;
import es.zentevia.mensajes.Mensajes;

public class GCMIntentServiceTest extends PruebaApp {

	/**
	 * Every helper broadcasts through this application and reads its system services and
	 * "configuracion" preferences, so the service and the assertions share one notification
	 * manager and one preferences file.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Un push entregado como lo hace el sistema (el broadcast RECEIVE para la app) pasa por
	 * GCMBroadcastReceiver y GCMIntentService, que libera el wake lock; devuelve su notificación.
	 */
	private Notification recibirPush(String titulo, String mensaje, String timestamp) throws Exception {
		// Using the package name as the category means only this app's receiver matches. The
		// titulo, mensaje and timestamp extras are the values the tests later read back from the
		// notification and its intent.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("titulo", titulo).putExtra("mensaje", mensaje).putExtra("timestamp", timestamp));
		// Broadcasts are delivered on the main looper. Until it is idled the receiver has not run,
		// so no service start would be waiting on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records a service start but does not run the service. The test therefore
		// creates the service from the recorded intent and calls startCommand with flags 0 and
		// startId 1 to handle it.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The wake lock is released only once the service has finished. Waiting for that
		// guarantees the notification has already been posted when it is read.
		esperar(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// If nothing was posted under that id this returns null, and the caller fails at its first
		// use of the notification.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GCMIntentService.NOTIFICATION_ID);
	}

	/**
	 * El servidor tiene el id de registro del push; un push sube el globo y notifica con vibración
	 * y sonido; la notificación abre Mensajes con el mensaje nuevo, e Inicio, sola en su tarea,
	 * abre el panel.
	 */
	@Test
	public void pushNotificaYAbreMensajes() throws Exception {
		// The registration id that login saved in the preferences must equal the id the server
		// stored for its first device, which shows the login sent it.
		iniciarSesion("ana", "ana123");
		assertEquals(app.getSharedPreferences("configuracion", 0).getString("registration_id", null),
				servidor.getDispositivos().get(0).get("idNotificaciones"));
		servidor.addMensaje(101, "Aviso", "Cambia el horario");
		// One push produces content text "titulo: mensaje", vibration plus sound as defaults, and
		// a badge counter stored as the string "1".
		Notification n = recibirPush("Aviso", "Cambia el horario", "1797000000000");
		assertEquals("Aviso: Cambia el horario", shadowOf(n).getContentText());
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, n.defaults);
		assertEquals("1", app.getSharedPreferences("configuracion", 0).getString("badge", null));

		// getSavedIntent unwraps the PendingIntent, which gives the intent a tap on the
		// notification would launch.
		Intent abrir = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Mensajes.class.getName(), abrir.getComponent().getClassName());
		Mensajes m = abrirMensajes(abrir);
		ExpandableListView lista = (ExpandableListView) m.findViewById(R.id.expandableListView);
		// Three groups are listed and the pushed message has to be the first of them.
		assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
		assertTrue(lista.getExpandableListAdapter().getGroup(0).toString().startsWith("<p align='left'>Aviso</p>"));
		// Opening Mensajes from the notification clears it, so the manager holds no notifications
		// afterwards.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// A single task holding one activity makes Mensajes look like the only screen in its task,
		// so Up has to start LoginPrincipal instead of just finishing.
		ActivityManager.RunningTaskInfo tarea = new ActivityManager.RunningTaskInfo();
		tarea.numActivities = 1;
		shadowOf((ActivityManager) m.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(tarea));
		shadowOf(m).clickMenuItem(android.R.id.home);
		Intent inicio = shadowOf(m).getNextStartedActivity();
		assertEquals(LoginPrincipal.class.getName(), inicio.getComponent().getClassName());
		LoginPrincipal panel = Robolectric.buildActivity(LoginPrincipal.class, inicio).setup().get();
		// Two seconds of looper time lets the panel's delayed work run before lv_dias is looked
		// up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(panel.findViewById(R.id.lv_dias));
	}

	/** Tras cerrar la sesión, la notificación que quedaba abre Mensajes vacío, sin quedarse cargando. */
	@Test
	public void notificacionTrasCerrarSesion() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		recibirPush("Aviso", "Cambia el horario", null);
		// La notificación de un push posterior abre Mensajes con el timestamp de ese push
		Notification n = recibirPush("Aviso", "Cambia el menú", "1797000000000");
		assertEquals("1797000000000", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("timestamp"));
		// Button01 confirms the logout, which erases the local data before the saved intent is
		// opened.
		LogOutClassTest.salir(login, login.getString(R.string.popup_log_out)).findViewById(R.id.Button01).performClick();
		Mensajes m = abrirMensajes(shadowOf(n.contentIntent).getSavedIntent());
		// After logout, Mensajes opens with no groups at all.
		assertEquals(0, ((ExpandableListView) m.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
		// Idling first lets any loading dialog be dismissed. The latest dialog must then not be
		// showing, which rules out a screen stuck on loading.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
