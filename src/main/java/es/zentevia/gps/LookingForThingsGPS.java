/*
 * Background service that asks every enabled location provider for updates and rebroadcasts each
 * fix as an Intent with action "Location". Registration happens once in onCreate and is undone in
 * onDestroy. START_STICKY asks the system to recreate the service if it is killed. The service
 * cannot be bound, and provider status changes are ignored.
 */
package es.zentevia.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Servicio que pide posiciones a los proveedores activos y difunde cada una con la acción
 * "Location" y el extra "location", que recoge Flujo.
 */
public class LookingForThingsGPS extends Service implements LocationListener {
	private static final String tag = LookingForThingsGPS.class.getName();
	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only providers that are enabled at creation are registered; a provider enabled later is
		// not picked up, because onProviderEnabled does nothing.
		for (String proveedor : locationManager.getProviders(true)) {
			Log.i(tag, "requestLocationUpdates " + proveedor);
			// Asks for updates about every 30 seconds with no minimum distance, so fixes keep
			// arriving even when the device does not move.
			locationManager.requestLocationUpdates(proveedor, 30000, 0, this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		sendBroadcast(new Intent("Location").putExtra("location", location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
