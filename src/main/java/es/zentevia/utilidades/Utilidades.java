/*
 * Helper base class, extended by Camara, for device info, network checks, random values,
 * downloading files into and deleting them from the app's media folder, and timing for a media
 * player. Each instance owns one Random that all the random methods share. DownloadFromUrl works
 * out the extension and opens the stream, and DownloadFromInputStream copies it.
 * DownloadFromInputStream and removeFile both place files through getCarpeta, so the same name and
 * extension map to the same path for saving and for deleting.
 */
package es.zentevia.utilidades;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Utilidades comunes: dispositivo, red, aleatorios, descargas al almacenamiento de la
 * aplicación y tiempos del reproductor de vídeo.
 */
public class Utilidades {
	private static final String tag = Utilidades.class.getName();
	private static final String ALFANUMERICOS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final Random random = new Random();

	/**
	 * Fabricante, modelo y versión de Android. Va sin escapar en atributos XML y separado
	 * por '#', así que se quitan ' " # < &.
	 */
	public String getDeviceInfo() {
		String info = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
		return info.replaceAll("['\"#<&]", "");
	}

	/**
	 * Identificador estable del dispositivo (ANDROID_ID, o el número de serie) unido al del
	 * usuario.
	 */
	public String generarIdUnico(Context context, String idUser) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null)
			id = Build.SERIAL;
		// For example, a device id abc and user 7 give abc_7.
		return id + "_" + idUser;
	}

	/**
	 * True si alguna red está conectada, no solo una con acceso a internet (también para
	 * Flujo.isNetworkAvailable).
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				// Returns at the first connected network of any type.
				if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public String getCurrentTimestamp() {
		// Day-first format in the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
	}

	public String randomAlphaNumeric(int n) {
		StringBuilder sb = new StringBuilder();
		// Each character is drawn independently from the 62 in ALFANUMERICOS, so repeats are
		// possible; an n of 0 or less gives an empty string.
		for (int i = 0; i < n; i++)
			sb.append(ALFANUMERICOS.charAt(random.nextInt(ALFANUMERICOS.length())));
		return sb.toString();
	}

	/**
	 * Entero aleatorio entre min y max, ambos incluidos.
	 */
	public int getRandom(int min, int max) {
		// For min 3 and max 5, nextInt(3) yields 0 to 2, giving 3 to 5. If max is below min the
		// bound is zero or negative, and nextInt throws.
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * n enteros distintos entre min y max, ambos incluidos (menos si no hay tantos).
	 */
	public List<Integer> getDistintosRandoms(int min, int max, int n) {
		return getDistintosRandomsEx(min, max, n, new ArrayList<Integer>());
	}

	/**
	 * Como getDistintosRandoms, sin los valores de excluidos. Puede devolver una lista vacía.
	 */
	public List<Integer> getDistintosRandomsEx(int min, int max, int n, List<Integer> excluidos) {
		List<Integer> candidatos = new ArrayList<Integer>();
		// Every candidate is built in memory, so time and memory grow with max - min.
		for (int i = min; i <= max; i++)
			if (!excluidos.contains(i))
				candidatos.add(i);
		Collections.shuffle(candidatos, random);
		// Shuffling and then taking the first n gives distinct values without retries. For
		// example, 1 to 5 excluding 2 with n of 3 gives three of 1, 3, 4 and 5. The copy keeps the
		// result from sharing the shuffled list.
		return new ArrayList<Integer>(candidatos.subList(0, Math.min(n, candidatos.size())));
	}

	/**
	 * Descarga la url a &lt;carpeta&gt;/name.ext y devuelve la ruta absoluta, o "" si falla.
	 * Los multimedia pasan su formato (image, video, audio) como ext: entonces se conserva
	 * la extensión de la url.
	 */
	public String DownloadFromUrl(Context context, String url, String name, String ext) {
		try {
			// For example, a url ending in /foto.png with ext "image" gives "png"; if the last
			// path segment has no dot, ext stays "image".
			if (ext.equals("image") || ext.equals("video") || ext.equals("audio")) {
				String fichero = url.substring(url.lastIndexOf('/') + 1);
				if (fichero.contains("."))
					ext = fichero.substring(fichero.lastIndexOf('.') + 1);
			}
			// An IOException from opening the url or copying the data is logged, and the method
			// returns "".
			return DownloadFromInputStream(context, new URL(url).openStream(), name, ext);
		} catch (IOException e) {
			Log.i(tag, "DownloadFromUrl " + url + ": " + e.toString());
			return "";
		}
	}

	/**
	 * Copia el stream a &lt;carpeta&gt;/name.ext y devuelve la ruta absoluta.
	 * @throws IllegalArgumentException si el stream es null
	 */
	public String DownloadFromInputStream(Context context, InputStream is, String name, String ext) throws IOException {
		if (is == null)
			throw new IllegalArgumentException("e_input_null");
		File carpeta = getCarpeta(context);
		carpeta.mkdirs();
		File f = new File(carpeta, name + "." + ext);
		// An existing file with the same name is overwritten.
		OutputStream os = new FileOutputStream(f);
		try {
			byte[] buffer = new byte[8192];
			int leidos;
			// read returns -1 at the end of the stream, and only the bytes actually read in each
			// pass are written.
			while ((leidos = is.read(buffer)) != -1)
				os.write(buffer, 0, leidos);
		} finally {
			// Both streams are closed even when the copy throws.
			os.close();
			is.close();
		}
		return f.getAbsolutePath();
	}

	/**
	 * Borra &lt;carpeta&gt;/name.ext; devuelve su ruta si se ha borrado, si no "".
	 */
	public String removeFile(Context context, String name, String ext) {
		File f = new File(getCarpeta(context), name + "." + ext);
		// Returns "" both when the file did not exist and when the delete failed.
		return f.delete() ? f.getAbsolutePath() : "";
	}

	/**
	 * La misma carpeta que leen Parser_P_Niveles_Estructura y los multimedia: el
	 * almacenamiento externo de la aplicación si se puede escribir, si no la carpeta privada
	 * "media".
	 */
	private File getCarpeta(Context context) {
		// The check runs on every call, so the folder changes if storage is mounted or removed
		// between a save and a delete.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return new LogWriting(context).getExternalStorage(context);
		return new ContextWrapper(context).getDir("media", Context.MODE_PRIVATE);
	}

	/**
	 * Milisegundos a "m:ss" o "h:mm:ss".
	 */
	public String milliSecondsToTimer(long milisegundos) {
		long segundos = milisegundos / 1000;
		long horas = segundos / 3600;
		// Worked example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
		// 1:02:05; 65000 ms gives 1:05.
		long minutos = (segundos % 3600) / 60;
		segundos = segundos % 60;
		if (horas > 0)
			return String.format("%d:%02d:%02d", horas, minutos, segundos);
		return String.format("%d:%02d", minutos, segundos);
	}

	/**
	 * Porcentaje (0-100) de actual sobre total.
	 */
	public double getProgressPercentage(long actual, long total) {
		// A zero or negative total returns 0, which avoids a result of Infinity or NaN.
		if (total <= 0)
			return 0;
		// Not clamped, so an actual above total gives more than 100.
		return actual * 100.0 / total;
	}

	/**
	 * Porcentaje de progreso a milisegundos de total.
	 */
	public int progressToTimer(int progreso, int total) {
		// Widened to long so that progreso * total cannot overflow an int; for example, 50 of
		// 240000 ms gives 120000.
		return (int) ((long) progreso * total / 100);
	}

	/**
	 * true si el dispositivo tiene cámara trasera.
	 */
	public boolean isCameraAvailable(Context context) {
		// FEATURE_CAMERA covers the back-facing camera only, so a device with just a front camera
		// returns false.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
}
