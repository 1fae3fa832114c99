package es.zentevia.enquestaudit;

import android.app.Application;
import android.content.Context;

import es.zentevia.recuperacion.LogWriting;

//Clase personalizada para cambiar la clase por defecto al cerrar aplicacion
public class EnquestSurvey extends Application {

	private final static String tag = EnquestSurvey.class.getName();
	public static Context applicationContext;
	
	//Cuando esta variable es true indica que se esta realizando una actualizacion.
	public static boolean actualizando = false;

	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
	}

	// Registra en el log las excepciones no capturadas y las pasa al manejador por defecto
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			LogWriting lw = new LogWriting(getApplicationContext());
			lw.writeThrowableLog(tag, ex);
			defaultUEH.uncaughtException(thread, ex);
		}
	};

	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * Installed in the constructor so crashes are captured from process start; the earlier handler
	 * is kept to chain to.
	 */
	public EnquestSurvey() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}
}
