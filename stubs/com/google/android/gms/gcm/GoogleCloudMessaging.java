/*
 * Sustituto simple de GoogleCloudMessaging de Google Play services (no es el código de Google):
 * solo los miembros que usa la aplicación. El servicio de push no existe aquí; register() deriva
 * el id de registro del remitente, la aplicación y el dispositivo, sin red.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Builds a new object on each call, while the library returns one shared instance.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** El mismo remitente en la misma aplicación y dispositivo da siempre el mismo id. */
	public String register(String... senderIds) throws IOException {
		// Never throws here; the library throws IOException when the registration service is
		// unavailable.
		String dispositivo = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String semilla = Arrays.toString(senderIds) + "|" + context.getPackageName() + "|" + dispositivo;
		return UUID.nameUUIDFromBytes(semilla.getBytes("UTF-8")).toString();
	}

	/** Un intent RECEIVE es un mensaje de datos salvo que su extra "message_type" diga otro tipo. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String tipo = intent.getStringExtra("message_type");
		return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
	}
}
