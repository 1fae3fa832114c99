/*
 * Checks that fixes from LookingForThingsGPS reach an open Flujo, and that Flujo keeps the fix
 * with the smallest accuracy value. posicion injects a fix through the shadow LocationManager. The
 * service starts only after the survey is open, so -1 stands for no fix received yet.
 */
package es.zentevia.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import es.zentevia.PruebaApp;
import es.zentevia.fragments.Flujo;

public class LookingForThingsGPSTest extends PruebaApp {

	private static void posicion(Flujo flujo, float precision) {
		// Each fix is preceded by 31 seconds of simulated main-looper time, so work the service
		// delayed can run first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(40.4);
		fijo.setLongitude(-3.7);
		fijo.setAccuracy(precision);
		fijo.setTime(System.currentTimeMillis());
		// Both the wall-clock time and the elapsed-realtime time are stamped as now, so the fix
		// matches the simulated clocks.
		fijo.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) flujo.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fijo);
		// Idling delivers the fix to main-thread listeners before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Las posiciones del servicio llegan como "Location" al cuestionario abierto, que se queda con
	 * la más precisa.
	 */
	@Test
	public void laPosicionLlegaAlCuestionarioAbierto() throws Exception {
		Flujo flujo = abrirEncuesta(iniciarSesion("pablo", "pablo123"), "Encuesta breve");
		assertEquals(-1f, flujo.getGPSPrecision(), 0);
		Robolectric.setupService(LookingForThingsGPS.class);
		posicion(flujo, 8f);
		assertEquals(8f, flujo.getGPSPrecision(), 0);
		posicion(flujo, 20f);
		// A worse fix (20 > 8) leaves 8 in place, while the next one, 5, replaces it.
		assertEquals(8f, flujo.getGPSPrecision(), 0);
		posicion(flujo, 5f);
		assertEquals(5f, flujo.getGPSPrecision(), 0);
	}
}
