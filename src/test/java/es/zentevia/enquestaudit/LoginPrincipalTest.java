/*
 * Exercises the login form and the panel it leads to, using the fake server and the session
 * helpers from PruebaApp. Each test checks either the form's message text or the intent
 * Robolectric recorded for the next screen. The next activities are never actually launched, so
 * every assertion is about which component and extras would be started.
 */
package es.zentevia.enquestaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

import es.zentevia.PruebaApp;
import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.horario.HorarioActivity;
import es.zentevia.mensajes.Mensajes;
import es.zentevia.updown.UpDownCalendar;
import es.zentevia.usuarios.ListadoUsuariosActivity;

public class LoginPrincipalTest extends PruebaApp {

	/** El lanzador abre Login: pantalla de inicio y luego el formulario sin autorregistro. */
	@Test
	public void arrancaEnElFormularioSinAutorregistro() {
		Login login = abrirApp();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
		// On this form the self-registration button and the "not a member" text are both GONE.
		assertEquals(View.GONE, login.findViewById(R.id.btn_registrarme).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.textNosoiMiembro).getVisibility());
	}

	/** Un campo vacío o una contraseña mala dejan el formulario con su mensaje y sin sincronizar. */
	@Test
	public void loginRechazadoSeQuedaEnElFormulario() throws Exception {
		final Login login = abrirApp();
		final TextView mensaje = (TextView) login.findViewById(R.id.txt_mensaje_login);
		// An empty password is rejected on the device itself, so its message is checked
		// immediately without waiting.
		entrar(login, "ana", "");
		assertEquals(login.getString(R.string.login_campos_vacios), mensaje.getText().toString());

		// A wrong password has to go to the server, so the check waits until the message text
		// changes.
		entrar(login, "ana", "mala");
		final String rechazo = login.getString(R.string.login_no_valido, 2);
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				return rechazo.equals(mensaje.getText().toString());
			}
		});
		// No activity was started and btn_login still exists, so the user is still on the form
		// after the rejection.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNotNull(login.findViewById(R.id.btn_login));
	}

	/** Sin servidor, el aviso de conexión imposible. */
	@Test
	public void sinServidorAvisaDeLaConexion() throws Exception {
		// With the server stopped, the login attempt has to end in the "connection impossible"
		// message instead of a rejection.
		pararServidor();
		final Login login = abrirApp();
		final TextView mensaje = (TextView) login.findViewById(R.id.txt_mensaje_login);
		entrar(login, "ana", "ana123");
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.popup_imposible_conexion).equals(mensaje.getText().toString());
			}
		});
		servidor = null;
	}

	/** Un login válido sincroniza y lleva al panel; al volver a abrir la app, el usuario activo salta el formulario. */
	@Test
	public void loginValidoSincronizaYRecuerdaAlUsuario() throws Exception {
		iniciarSesion("ana", "ana123");
		// A second Login opened after a successful login shows the panel's lv_dias and no
		// btn_login, which shows the active user is remembered.
		Login otra = abrirApp();
		assertNotNull(otra.findViewById(R.id.lv_dias));
		assertNull(otra.findViewById(R.id.btn_login));
	}

	/** El panel de inicio abre sus partes: el día, las encuestas según su tipo, mensajes y una nueva sincronización. */
	@Test
	public void elPanelAbreSusPartes() throws Exception {
		Login panel = iniciarSesion("ana", "ana123");
		ListView dias = (ListView) panel.findViewById(R.id.lv_dias);
		// Building row 1's view and clicking it runs that row's own listener. The started intent
		// carries the row index as "pos".
		dias.getAdapter().getView(1, null, dias).performClick();
		Intent i = shadowOf(panel).getNextStartedActivity();
		assertEquals(HorarioActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("pos", -1));

		// Each survey row routes by its type: FlujoCalendar for one, and ListadoUsuariosActivity
		// with "opcion" 1 or 2 for the others.
		assertEquals(FlujoCalendar.class.getName(), pulsarEncuesta(panel, "Diario de consumo").getComponent().getClassName());
		i = pulsarEncuesta(panel, "Valoración de oyentes");
		assertEquals(ListadoUsuariosActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("opcion", 0));
		assertEquals(2, pulsarEncuesta(panel, "Momentos de consumo").getIntExtra("opcion", 0));

		shadowOf(panel).clickMenuItem(R.id.menu_mensajes);
		assertEquals(Mensajes.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
		shadowOf(panel).clickMenuItem(R.id.menu_actualizar);
		// The update screen is started for a result, so it is read with
		// getNextStartedActivityForResult, and it carries actualizar set to true.
		i = shadowOf(panel).getNextStartedActivityForResult().intent;
		assertEquals(UpDownCalendar.class.getName(), i.getComponent().getClassName());
		assertEquals(true, i.getBooleanExtra("actualizar", false));
	}
}
