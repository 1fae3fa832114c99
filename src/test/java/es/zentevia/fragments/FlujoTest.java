package es.zentevia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import es.zentevia.PruebaApp;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.multimedia.VideoActivity;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.servidor.ServidorEncuestas;

public class FlujoTest extends PruebaApp {
	// Elementos del menú flujo por su índice, como los usa Flujo
	private static final int GUARDAR = 0, ATRAS = 1, SIGUIENTE = 2, GUARDAR_Y_ENVIAR = 3;
	private Flujo flujo;
	private PhoneGapComunication puente;

	/** Abre el diario de consumo desde el panel del usuario y toma el puente que usa la página. */
	private Login abrir(String usuario, String password) throws Exception {
		Login login = iniciarSesion(usuario, password);
		flujo = abrirEncuesta(login, "Diario de consumo");
		shadowOf(flujo.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		puente = (PhoneGapComunication) shadowOf(flujo.wv).getJavascriptInterface("MyCls");
		return login;
	}

	/** Lo que la página contesta con MyCls.showValue; los id "pubpr" o "pubrr" como en enquest.js. */
	private void responder(String... idValor) {
		for (int i = 0; i < idValor.length; i += 2)
			puente.showValue(idValor[i], idValor[i + 1]);
	}

	private String menu(int indice) {
		flujo.onOptionsItemSelected(flujo.m.getItem(indice));
		shadowOf(Looper.getMainLooper()).idle();
		return puente.generarDiv();
	}

	/** Devuelve a Flujo el resultado de la actividad que pidió (cámara, galería, escáner). */
	private IntentForResult devolver(int peticion, Intent datos) {
		IntentForResult pedido = shadowOf(flujo).getNextStartedActivityForResult();
		assertEquals(peticion, pedido.requestCode);
		shadowOf(flujo).receiveResult(pedido.intent, Activity.RESULT_OK, datos);
		shadowOf(Looper.getMainLooper()).idle();
		return pedido;
	}

	private static void foto(File fichero) throws Exception {
		FileOutputStream fos = new FileOutputStream(fichero);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
		fos.close();
	}

	/**
	 * Issues 6 y 12: la primera página llega por el puente; cada página se contesta como lo hace la
	 * página web (también foto con la cámara, código con el escáner y posición GPS), con atrás y
	 * siguiente; se ven todos los tipos de pregunta; guardar y enviar deja el cuestionario con sus
	 * respuestas en el servidor y muestra el texto final.
	 */
	@Test
	public void rellenaCadaPaginaYLaEnvia() throws Exception {
		abrir("ana", "ana123");
		StringBuilder paginas = new StringBuilder(puente.generarDiv());
		responder("110201", "Bar Pepe", "110301", "12");
		menu(SIGUIENTE);
		assertEquals(3, flujo.theForm.getPagina_actual());
		assertTrue(menu(ATRAS).contains("value=\"Bar Pepe\""));
		menu(SIGUIENTE);
		responder("110402", "110402", "110501", "110501", "110504", "110504", "110603", "110603", "110701", "Rioja");
		paginas.append(puente.generarDiv());
		menu(SIGUIENTE);
		assertEquals(5, flujo.theForm.getPagina_actual());
		responder("110801", "2026-12-14", "110901", "Luis; Ana|x", "110902", "Amigo", "111001", "2", "111002", "1",
				"1111", "111103,111101,111102");
		puente.setOnBlur("1109");
		paginas.append(puente.generarDiv());
		menu(SIGUIENTE);
		responder("1113|111302", "111302", "1114|111401", "Limpio", "111501", "2", "111502", "22");
		paginas.append(puente.generarDiv());
		menu(SIGUIENTE);
		// Página 7: foto de la galería y luego con la cámara del sistema, código con el escáner,
		// cuenta atrás y posición
		File galeria = new File(flujo.getCacheDir(), "galeria.jpg");
		foto(galeria);
		puente.selectPhoto("111601");
		devolver(3, new Intent().setData(Uri.fromFile(galeria)));
		assertTrue(puente.generarDiv().contains(galeria.getPath()));
		puente.takePhoto("111601");
		IntentForResult camara = shadowOf(flujo).peekNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		String ruta = ((Uri) camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		foto(new File(ruta));
		devolver(11, null);
		puente.launchQRScanner("111701");
		assertEquals("com.google.zxing.client.android.SCAN",
				devolver(0, new Intent().putExtra("SCAN_RESULT", "8412345678905")).intent.getAction());
		responder("111801", "45");
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(40.4);
		fijo.setLongitude(-3.7);
		fijo.setAccuracy(8f);
		flujo.sendBroadcast(new Intent("Location").putExtra("location", fijo));
		fijo = new Location(fijo);
		fijo.setLatitude(37.3891);
		fijo.setLongitude(-5.9845);
		fijo.setAccuracy(6f);
		flujo.sendBroadcast(new Intent("Location").putExtra("location", fijo));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6f, puente.getGPSPrecision(), 0);
		String pagina7 = puente.generarDiv();
		assertTrue(pagina7.contains(ruta) && pagina7.contains("value=\"8412345678905\""));
		paginas.append(pagina7);
		menu(SIGUIENTE);
		responder("2", "2");
		paginas.append(puente.generarDiv());
		String ultima = menu(SIGUIENTE);
		assertTrue(ultima, ultima.contains("Latitud: 37.3891, longitud: -5.9845"));
		paginas.append(ultima);
		// Cada tipo que generan las clases P_* aparece en su página
		for (String marca : new String[] {"Bienvenido al diario", "data:image/png;base64", "playVideo(", "showDialogAudio(",
				"type=\"text\" id=\"110201\"", "type=\"number\" id=\"110301\"", "select id=\"n01104\"", "type=\"checkbox\" name=\"1105\"",
				"id=\"110601\" type=\"radio\"", "showDate('date'", "id=\"110901\"", "type=\"number\" id=\"111001\"", "id=\"sortable\" name=\"1111\"",
				"setValueCheck(this.id, '111301'", "id=\"1114|111401\"", "select id=\"n01115\"", "loadFoto(111601", "launchQRScanner(111701)",
				"countdown(111801)", "loadAutocomplete('n0128128')", "img/gps.png"})
			assertTrue(marca, paginas.toString().contains(marca));

		menu(GUARDAR_Y_ENVIAR);
		final String fin = "Gracias por su colaboración.";
		esperar(new Callable<Boolean>() {
			public Boolean call() {
				return fin.equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextView01)).getText().toString());
			}
		});
		assertEquals(1, servidor.getCuestionarios().size());
		ServidorEncuestas.Cuestionario c = servidor.getCuestionarios().get(0);
		assertEquals("37.3891", c.get("latitud"));
		Map<String, ServidorEncuestas.Respuesta> respuestas = new HashMap<String, ServidorEncuestas.Respuesta>();
		for (ServidorEncuestas.Respuesta r : c.respuestas)
			respuestas.put(r.get("pubrr"), r);
		assertEquals("Bar Pepe", respuestas.get("110201").get("valor"));
		assertEquals("1", respuestas.get("111103").get("valor"));
		assertEquals("Limpio", respuestas.get("111401").get("valor"));
		assertEquals("22", respuestas.get("111502").get("valor"));
		assertEquals("Luis; Ana|x", respuestas.get("110901").get("valor"));
		assertEquals("8412345678905", respuestas.get("111701").get("valor"));
		// La pregunta GPS (pubrr 0) guarda «longitud|latitud» del último fijo aceptado; se sube la latitud
		assertEquals("37.3891", respuestas.get("0").get("valor"));
		assertTrue(respuestas.get("111601").foto.length > 0);
		assertTrue(respuestas.containsKey("110402") && respuestas.containsKey("110504") && respuestas.containsKey("2"));
	}

	/**
	 * Guardar a mitad guarda cuestionario, respuestas, histórico y la copia XML; reabierto desde el
	 * historial (contestada) muestra lo contestado.
	 */
	@Test
	public void guardaYAlReabrirloMuestraLasRespuestas() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		flujo = abrirEncuesta(login, "Diario de consumo");
		puente = (PhoneGapComunication) shadowOf(flujo.wv).getJavascriptInterface("MyCls");
		responder("110201", "Bar Pepe", "110301", "12");
		menu(GUARDAR);
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.valoracion_guardada), ((TextView) aviso.findViewById(R.id.TextView01)).getText().toString());
		aviso.findViewById(R.id.Button01).performClick();
		assertTrue(flujo.isFinishing());
		ManejadorBd m = new ManejadorBd(login, "enquest", null, 1);
		SQLiteDatabase db = m.getReadableDatabase();
		String idc = m.listaResultados(db, new String[0], "select id from cuestionario;").get(0);
		assertEquals(Arrays.asList("Bar Pepe", "12"), m.listaResultados(db, new String[] {idc}, "select valor from cr where idc=? order by id;"));
		assertEquals(Arrays.asList("0"), m.listaResultados(db, new String[] {idc}, "select estadoCompleto from historico where idc=?;"));
		m.cerrarBasedatos(db);
		assertTrue(new File(new LogWriting(login).getExternalStorage(login), "xml/11_21_" + idc + ".xml").exists());

		String div = reabrir(login);
		assertTrue(div, div.contains("value=\"Bar Pepe\"") && div.contains("value=\"12\""));
	}

	/** Historial del panel: la encuesta y, en su lista, el cuestionario guardado, que se reabre. */
	private String reabrir(Login login) {
		shadowOf(login).clickMenuItem(R.id.menu_historial);
		shadowOf(Looper.getMainLooper()).idle();
		ListView encuestas = ((ListFragment) login.getSupportFragmentManager().findFragmentById(R.id.fl_panel)).getListView();
		for (int i = 0; i < encuestas.getCount(); i++)
			if ("Diario de consumo".equals(encuestas.getItemAtPosition(i)))
				encuestas.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((ListaHistorialFragment) login.getSupportFragmentManager().findFragmentByTag("Historial")).getListView().performItemClick(null, 1, 0);
		flujo = Robolectric.buildActivity(FlujoCalendar.class, shadowOf(login).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		puente = (PhoneGapComunication) shadowOf(flujo.wv).getJavascriptInterface("MyCls");
		return puente.generarDiv();
	}

	/**
	 * Un ";" o una "|" escritos en el texto de una pregunta de varias líneas o de una matriz se
	 * guardan y, al reabrir el cuestionario, salen enteros.
	 */
	@Test
	public void textoConPuntoYComaYBarraSeGuardaEntero() throws Exception {
		Login login = abrir("ana", "ana123");
		responder("110201", "Bar Pepe", "110301", "12");
		menu(SIGUIENTE);
		responder("110402", "110402", "110501", "110501");
		menu(SIGUIENTE);
		responder("110901", "Luis; Ana|x", "110902", "Amigo");
		menu(SIGUIENTE);
		responder("1114|111401", "Limpio; bien|y");
		menu(GUARDAR);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button01).performClick();
		// Se reabre en la página en que se guardó
		String div = reabrir(login);
		assertTrue(div, div.contains("Limpio; bien|y"));
		div = menu(ATRAS);
		assertTrue(div, div.contains("value=\"Luis; Ana|x\"") && div.contains("value=\"Amigo\""));
	}

	/**
	 * Con la cámara y la galería propias (lanzarcamara y lanzargaleria no "default"): la foto de
	 * SnapShot y la elegida llegan a la pregunta. El vídeo de la pregunta se reproduce en
	 * VideoActivity con play, pausa, stop y la barra de progreso.
	 */
	@Test
	public void fotoDeSnapShotYGaleriaYVideo() throws Exception {
		abrir("luis", "luis123");
		Matcher video = Pattern.compile("playVideo\\('([^']+)'\\)").matcher(puente.generarDiv());
		assertTrue(video.find());
		puente.playVideo(video.group(1));
		IntentForResult pedido = shadowOf(flujo).getNextStartedActivityForResult();
		assertEquals(2000, pedido.requestCode);
		VideoActivity va = Robolectric.buildActivity(VideoActivity.class, pedido.intent).setup().get();
		VideoView vista = (VideoView) va.findViewById(R.id.surface_view);
		ShadowVideoView vv = shadowOf(vista);
		assertEquals(video.group(1), vv.getVideoPath());
		vv.setDuration(120000);
		shadowOf(va).clickMenuItem(R.id.playvideo);
		assertEquals(ShadowVideoView.START, vv.getCurrentVideoState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("2:00", ((TextView) va.findViewById(R.id.songTotalDurationLabel)).getText().toString());
		SeekBar barra = (SeekBar) va.findViewById(R.id.songProgressBar);
		barra.setProgress(50);
		va.onStopTrackingTouch(barra);
		assertEquals(60000, vista.getCurrentPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("1:00", ((TextView) va.findViewById(R.id.songCurrentDurationLabel)).getText().toString());
		shadowOf(va).clickMenuItem(R.id.pausevideo);
		assertEquals(ShadowVideoView.PAUSE, vv.getCurrentVideoState());
		shadowOf(va).clickMenuItem(R.id.stopvideo);
		assertEquals(ShadowVideoView.STOP, vv.getCurrentVideoState());
		va.finish();

		// Importe 0: la regla de salto lleva a la página de la foto
		responder("110201", "Bar Pepe", "110301", "0");
		menu(SIGUIENTE);
		puente.takePhoto("111601");
		pedido = shadowOf(flujo).getNextStartedActivityForResult();
		assertEquals(10, pedido.requestCode);
		SnapShot camara = Robolectric.buildActivity(SnapShot.class, pedido.intent).setup().get();
		SurfaceView previa = (SurfaceView) ((ViewGroup) camara.findViewById(android.R.id.content)).getChildAt(0);
		for (SurfaceHolder.Callback cb : shadowOf(previa).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(previa.getHolder());
		previa.performClick();
		assertTrue(camara.isFinishing());
		String ruta = shadowOf(camara).getResultIntent().getStringExtra("data");
		shadowOf(flujo).receiveResult(pedido.intent, shadowOf(camara).getResultCode(), shadowOf(camara).getResultIntent());
		assertTrue(puente.generarDiv().contains(ruta));

		File elegida = new File(flujo.getCacheDir(), "elegida.jpg");
		foto(elegida);
		puente.selectPhoto("111601");
		devolver(2, new Intent().setData(Uri.fromFile(elegida)));
		assertTrue(puente.generarDiv().contains(elegida.getPath()));
	}
}
