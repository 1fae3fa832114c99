package es.zentevia.enquest_survey_calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recibe los mensajes push y los pasa a GCMIntentService manteniendo el dispositivo despierto;
 * el servicio lo libera con completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setComponent(new ComponentName(context, GCMIntentService.class)));
		setResultCode(Activity.RESULT_OK);
	}
}
