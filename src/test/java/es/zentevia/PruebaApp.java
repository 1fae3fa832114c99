/*
 * Base class for the app tests under Robolectric. Each test gets a fresh ServidorEncuestas on its
 * fixed port, started before the test and stopped after it. The helpers follow the user's path:
 * abrirApp opens Login from the launcher, entrar fills in the form, and iniciarSesion waits for
 * the synchronisation screen and runs it through ejecutarParaResultado. pulsarEncuesta and
 * abrirEncuesta then open a survey from the home panel. Most waits go through esperar, which
 * drives the main looper until background work has delivered its results.
 */
package es.zentevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.fragments.Flujo;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.servidor.ServidorEncuestas;
import es.zentevia.updown.UpDownCalendar;

/**
 * Base de las pruebas de los trabajos: el stand-in del servidor en esta JVM (en el puerto de
 * R.string.Servidor) y el arranque de la app desde su lanzador, como lo hace el usuario.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {
	protected ServidorEncuestas servidor;

	@Before
	public void arrancarServidor() throws Exception {
		// Otra ejecución de las pruebas puede tener el puerto: se espera a que quede libre
		for (int i = 0; servidor == null; i++) {
			try {
				servidor = ServidorEncuestas.iniciar(ServidorEncuestas.PUERTO);
			} catch (UncheckedIOException e) {
				// Retries every 500 ms and gives up after about 600 failed attempts, roughly five
				// minutes, rethrowing the last error.
				if (i > 600)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@After
	public void pararServidor() {
		// Null when the server never started, so there is nothing to stop.
		if (servidor != null)
			servidor.parar();
	}

	/** Procesa el hilo principal hasta que se cumpla la condición (las tareas van en segundo plano). */
	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		for (int i = 0; i < 600; i++) {
			// Runs the pending main-thread tasks before each check, so results posted by
			// background work are delivered first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.call())
				return;
			// Up to 600 rounds of 50 ms, about 30 seconds plus idling time, before the test fails.
			Thread.sleep(50);
		}
		throw new AssertionError("La condición no se cumplió a tiempo");
	}

	/** Abre Mensajes con ese intent y espera a que la carga en segundo plano cierre su aviso. */
	protected static Mensajes abrirMensajes(Intent intent) throws Exception {
		Mensajes m = Robolectric.buildActivity(Mensajes.class, intent).setup().get();
		// Treats the most recent dialog as the loading notice.
		esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
		return m;
	}

	/** Abre la app desde su lanzador y deja ver el formulario de login tras la pantalla de inicio. */
	protected static Login abrirApp() {
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("es.zentevia.enquest_survey_calendar", Login.class.getName());
		ActivityController<Login> c = Robolectric.buildActivity(Login.class, lanzador).setup();
		// Moves the main looper clock forward two seconds so that the start screen's delayed tasks
		// run and the login form appears.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return c.get();
	}

	/** Rellena el formulario y pulsa entrar. */
	protected static void entrar(Activity login, String usuario, String password) {
		((EditText) login.findViewById(R.id.txt_usuario)).setText(usuario);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Ejecuta la actividad que la pantalla ha pedido con startActivityForResult y le devuelve su
	 * resultado cuando termina.
	 */
	protected static <T extends Activity> T ejecutarParaResultado(final Activity origen, Class<T> clase) throws Exception {
		// Consumes the pending request, so a later call needs a new startActivityForResult.
		final Intent pedido = shadowOf(origen).getNextStartedActivityForResult().intent;
		assertEquals(clase.getName(), pedido.getComponent().getClassName());
		// Reuses the request intent, so the started activity sees the same extras the screen sent.
		final T a = Robolectric.buildActivity(clase, pedido).setup().get();
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				// La sincronización acaba con los avisos del sistema: se cierran con su botón
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d.isShowing() && d.findViewById(R.id.botonIzqMsjSist) != null)
						d.findViewById(R.id.botonIzqMsjSist).performClick();
				// The wait ends once the activity has called finish.
				return a.isFinishing();
			}
		});
		// Passes back the original request intent, which the shadow uses to match the result to
		// its request code.
		shadowOf(origen).receiveResult(pedido, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		// Cleared so that later checks do not see leftover start requests.
		shadowOf(origen).clearNextStartedActivities();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Toca en la lista de encuestas del panel de inicio la de ese nombre y abre el cuestionario
	 * (FlujoCalendar) con los extras que el panel le pasa. Para las pruebas de Flujo y de reglas.
	 */
	protected static Flujo abrirEncuesta(Login login, String nombre) {
		Intent pedido = pulsarEncuesta(login, nombre);
		assertEquals(FlujoCalendar.class.getName(), pedido.getComponent().getClassName());
		return Robolectric.buildActivity(FlujoCalendar.class, pedido).setup().get();
	}

	/** Toca la encuesta de ese nombre en la lista del panel y devuelve la pantalla que pide abrir. */
	protected static Intent pulsarEncuesta(Login panel, String nombre) {
		ListView lista = ((ListFragment) panel.getSupportFragmentManager().findFragmentById(R.id.fl_panel)).getListView();
		for (int i = 0; i < lista.getCount(); i++)
			if (lista.getItemAtPosition(i).toString().startsWith(nombre))
				lista.performItemClick(lista.getChildAt(i), i, i);
		// Returns null when no item matched, because nothing was started.
		return shadowOf(panel).getNextStartedActivity();
	}

	/** Login válido desde el arranque y sincronización hasta el panel de inicio. */
	protected static Login iniciarSesion(final String usuario, String password) throws Exception {
		final Login login = abrirApp();
		entrar(login, usuario, password);
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				// Login starts the synchronisation screen for a result once the credentials are
				// accepted; peeking leaves the request in place for ejecutarParaResultado.
				return shadowOf(login).peekNextStartedActivityForResult() != null;
			}
		});
		ejecutarParaResultado(login, UpDownCalendar.class);
		// lv_dias exists only after the home panel is shown.
		assertTrue(login.findViewById(R.id.lv_dias) != null);
		return login;
	}
}
