/*
 * Starts the LookingForThingsGPS service only when the private "configuracion" preferences have
 * "buscar" set to 1; otherwise it only logs.
 */
package es.zentevia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import es.zentevia.gps.LookingForThingsGPS;

public class BootUpReceiver extends BroadcastReceiver {
	private static final String tag = BootUpReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "BootUpReceiver");
		SharedPreferences prefs = context.getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		String buscar = prefs.getString("buscar", "0");
		// The flag is stored as a string. A missing key falls back to "0", and a non-numeric value
		// makes parseInt throw.
		if(Integer.parseInt(buscar) == 1){
			Log.i(tag, "Launch LookingForThingsGPS");
			Intent startServiceIntent = new Intent(context, LookingForThingsGPS.class);
			context.startService(startServiceIntent);				
		}
		else
			Log.i(tag, "NO Launch LookingForThingsGPS");
	}
}
