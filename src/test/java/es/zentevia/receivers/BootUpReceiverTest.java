/*
 * Sends BOOT_COMPLETED to the application and checks whether LookingForThingsGPS gets started.
 * With no session, nothing starts. After a login whose server settings ask for GPS, the service
 * starts.
 */
package es.zentevia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import es.zentevia.PruebaApp;
import es.zentevia.gps.LookingForThingsGPS;

public class BootUpReceiverTest extends PruebaApp {

	/** Al arrancar el teléfono, el GPS se busca solo si el servidor lo pidió (buscar=1, marta). */
	@Test
	public void alArrancarBuscaElGpsSiElServidorLoPide() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the broadcast before the started services are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getNextStartedService());

		iniciarSesion("marta", "marta123");
		// Services started during login are cleared, so only the one started by the boot broadcast
		// is seen.
		app.clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LookingForThingsGPS.class.getName(), app.getNextStartedService().getComponent().getClassName());
	}
}
