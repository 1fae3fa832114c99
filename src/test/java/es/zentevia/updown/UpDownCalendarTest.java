/*
 * Tests the sync activity UpDownCalendar against the local test server held in `servidor`. Logging
 * in downloads a user's data, and the tests then read the local "enquest" SQLite database to check
 * which rows and files were stored. For uploads, a test writes a questionnaire through
 * ManejadorBd, or through Flujo's save menu items. It then opens menu_actualizar and uses
 * ejecutarParaResultado to run the started UpDownCalendar to its result, and checks what the
 * server received. Some tests restart the server with edited data, replacing the `servidor` field
 * for the rest of that test.
 */
package es.zentevia.updown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import es.zentevia.PruebaApp;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;
import es.zentevia.fragments.Flujo;
import es.zentevia.servidor.ServidorEncuestas;

public class UpDownCalendarTest extends PruebaApp {

	/**
	 * Uses the application context, so it works from static helpers. Each call builds a new
	 * ManejadorBd, and callers close the returned database themselves.
	 */
	private static SQLiteDatabase abrirBD() {
		return new ManejadorBd(RuntimeEnvironment.getApplication(), "enquest", null, 1).getWritableDatabase();
	}

	/** Primera columna de cada fila, separadas por comas. */
	private static String consulta(SQLiteDatabase db, String sql) {
		// Flattens the first column of the result into one string so a whole table can be checked
		// with a single assertEquals. No rows gives "", and a NULL column value is written as the
		// text "null".
		Cursor c = db.rawQuery(sql, null);
		StringBuilder s = new StringBuilder();
		// The comma goes before every value but the first, so rows "21 0 1" and "22 15 1" become
		// "21 0 1,22 15 1".
		while (c.moveToNext())
			s.append(s.length() > 0 ? "," : "").append(c.getString(0));
		c.close();
		return s.toString();
	}

	private static byte[] descargar(String url) throws Exception {
		// Reads the whole response from the test server so it can be compared byte for byte with
		// the locally stored copy.
		return new URL(url).openStream().readAllBytes();
	}

	/**
	 * El login sincroniza todo lo que el servidor tiene para ana, con el popup de progreso y el
	 * aviso del sistema; un cuestionario guardado después sube con menu_actualizar.
	 */
	@Test
	public void sincronizaLoDelServidorYSubeLoGuardado() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		// Login shows several dialogs in an order the test does not fix, so each flag is ORed
		// across all of them.
		boolean progreso = false, aviso = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Each dialog shown during login must already be closed once login returns.
			assertFalse(d.isShowing());
			TextView t = (TextView) d.findViewById(R.id.TextView01);
			progreso |= t != null && login.getString(R.string.popup_actualizando_datos).equals(t.getText().toString());
			aviso |= d.findViewById(R.id.webViewMsjSist) != null && "Nueva versión".equals(shadowOf((AlertDialog) d).getTitle());
		}
		assertTrue(progreso && aviso);

		SQLiteDatabase db = abrirBD();
		// SQL || joins columns into one text per row, so one row with idproy 1 and activo 1 reads
		// "1 1".
		assertEquals("1 1", consulta(db, "select idproy||' '||activo from proyecto"));
		// La 25, caducada, no se guarda; las otras siguen activas aunque comparta encuesta con la 21
		assertEquals("21 0 1,22 15 1,23 14 1", consulta(db, "select idpubr||' '||tipo||' '||activa from publicacion order by idpubr"));
		assertEquals("1,2,3", consulta(db, "select distinct idp from catalogos order by idp"));
		assertTrue(consulta(db, "select codigo from regla order by idregla").startsWith("V1,J1,M1,S1,A1,C1"));
		// A count of 0 means every rule has at least one row in condicion.
		assertEquals("0", consulta(db, "select count(*) from regla where idregla not in (select idregla from condicion)"));
		assertEquals("Madrid,Barcelona,Sevilla", consulta(db, "select nombre from busquedas where pubpr = 1115 and nivel = 0 order by orden"));
		assertEquals("Bienvenida,Recordatorio", consulta(db, "select title from mensaje order by timestamp"));
		assertEquals("1", consulta(db, "select idmensaje from mensajesistema"));
		assertEquals("pedro 22,lucia 22,jorge 23", consulta(db, "select login||' '||idpuber from usuariocomunidad order by id"));
		Cursor m = db.rawQuery("select url, urllocal from multimedia", null);
		assertTrue(m.getCount() > 0);
		// Each multimedia row's file under urllocal must match, byte for byte, what its url serves
		// now.
		while (m.moveToNext())
			assertArrayEquals(descargar(m.getString(0)), Files.readAllBytes(new File(m.getString(1)).toPath()));
		m.close();
		Map<String, String> disp = servidor.getDispositivos().get(0);
		assertEquals("101", disp.get("usuario"));
		// The device registered on the server must carry the same idgcm value stored in the local
		// usuario table.
		assertEquals(consulta(db, "select idgcm from usuario"), disp.get("idNotificaciones"));

		// Un cuestionario terminado de la 21 (id local 1), guardado como lo guarda la app
		ManejadorBd manejador = new ManejadorBd(login, "enquest", null, 1);
		// Writes the three rows the app keeps for a questionnaire: cuestionario, one answer found
		// through leerCatalogo, and historico. The database is closed before syncing, so
		// UpDownCalendar opens its own connection.
		manejador.insertarCuestionario(db, 1, 1, "1", 1);
		manejador.insertarCR(db, 1, manejador.leerCatalogo(db, 1, 11, 21, 11, 21, 1102, 110201), "Bar Pepe", "", "", 0, 0, 0, 1);
		manejador.insertarORupdateHistorico(db, 1, "Diario de consumo", "1", 1, "", "", 0, 1);
		db.close();
		shadowOf(login).clickMenuItem(R.id.menu_actualizar);
		ejecutarParaResultado(login, UpDownCalendar.class);
		assertEquals("21 CFIN", servidor.getCuestionarios().get(0).get("idpubr") + " " + servidor.getCuestionarios().get(0).get("estado"));
		assertEquals("Bar Pepe", servidor.getCuestionarios().get(0).respuestas.get(0).get("valor"));
		db = abrirBD();
		// estadoEnvio 1 marks the historico row as uploaded.
		assertEquals("1", consulta(db, "select estadoEnvio from historico"));
		// Uploading leaves all three stored publications active.
		assertEquals("1,1,1", consulta(db, "select activa from publicacion"));
		db.close();
	}

	/** Una publicación de tipo 18 baja sus ficheros de niveles. */
	@Test
	public void tipo18BajaSusNiveles() throws Exception {
		iniciarSesion("marta", "marta123");
		File media = RuntimeEnvironment.getApplication().getDir("media", Context.MODE_PRIVATE);
		// The level file for publication 24 is stored under its own name in the private "media"
		// directory.
		assertArrayEquals(descargar("http://127.0.0.1:8765/rest/nivel/zonas_24.xml"), Files.readAllBytes(new File(media, "zonas_24.xml").toPath()));
		assertTrue(new File(media, "14_24niv_estructura.xml").exists() && new File(media, "14_24niv_estados.xml").exists());
		SQLiteDatabase db = abrirBD();
		assertTrue(consulta(db, "select params from publicacion where idpubr = 24").endsWith("nomxml1=zonas_24;"));
		db.close();
	}

	/** Las dos fotos del inventario, elegidas en la galería. */
	private static void dosFotos(Flujo flujo) throws Exception {
		for (String id : new String[] {"140301", "140401"}) {
			File f = new File(flujo.getCacheDir(), id + ".jpg");
			FileOutputStream fos = new FileOutputStream(f);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			flujo.selectPhoto(id);
			// Each round takes the next activity started for a result, so the gallery request from
			// selectPhoto must be answered before the next question asks.
			shadowOf(flujo).receiveResult(shadowOf(flujo).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(f)));
		}
	}

	/**
	 * Las dos fotos de un cuestionario llegan al servidor con nombres distintos, tanto si sube al
	 * sincronizar como con guardar y enviar.
	 */
	@Test
	public void dosFotosLleganConNombresDistintos() throws Exception {
		Login login = iniciarSesion("marta", "marta123");
		Flujo flujo = abrirEncuesta(login, "Inventario de zonas");
		dosFotos(flujo);
		// Guardado en su única página queda terminado y sube con la sincronización
		shadowOf(flujo).clickMenuItem(R.id.save);
		shadowOf(login).clickMenuItem(R.id.menu_actualizar);
		ejecutarParaResultado(login, UpDownCalendar.class);
		assertEquals(1, servidor.getCuestionarios().size());
		flujo = abrirEncuesta(login, "Inventario de zonas");
		dosFotos(flujo);
		shadowOf(flujo).clickMenuItem(R.id.saveandsend);
		// Save-and-send uploads asynchronously, so the test waits until the server holds the
		// second questionnaire.
		esperar(() -> servidor.getCuestionarios().size() == 2);
		for (ServidorEncuestas.Cuestionario c : servidor.getCuestionarios()) {
			Set<String> nombres = new HashSet<String>();
			// Only answers carrying a photo add their stored value, so a set of size 2 proves the
			// two photos got different names.
			for (ServidorEncuestas.Respuesta r : c.respuestas)
				if (r.foto != null)
					nombres.add(r.get("valor"));
			assertEquals(nombres.toString(), 2, nombres.size());
		}
	}

	/** Sincroniza desde el panel con el servidor sirviendo esos datos. */
	private void sincronizarCon(Login login, String datos) throws Exception {
		// The edited data goes to a temporary file that the restarted server reads.
		File f = File.createTempFile("encuestas", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), datos.getBytes(StandardCharsets.UTF_8));
		// The server is restarted on the same PUERTO, and the field is replaced so later checks in
		// this test use the new instance.
		servidor.parar();
		servidor = ServidorEncuestas.iniciar(ServidorEncuestas.PUERTO, f);
		shadowOf(login).clickMenuItem(R.id.menu_actualizar);
		ejecutarParaResultado(login, UpDownCalendar.class);
	}

	/** Si falla la descarga de una publicación modificada, la siguiente sincronización la descarga. */
	@Test
	public void publicacionModificadaSeDescargaTrasUnFallo() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		// A new timestamp marks publication 21 as modified, and the changed welcome text shows
		// whether the new version was stored.
		String datos = new String(Files.readAllBytes(new File(ServidorEncuestas.DATOS).toPath()), StandardCharsets.UTF_8)
				.replace("timestamp=\"1796115600000\" haygps=\"1\"", "timestamp=\"1796200000000\" haygps=\"1\"")
				.replace("Bienvenido al diario de consumo", "Bienvenido al nuevo diario");
		// The non-numeric pages value makes this first download of the modified publication fail.
		sincronizarCon(login, datos.replace("name=\"Diario de consumo\" pages=\"8\"", "name=\"Diario de consumo\" pages=\"ocho\""));
		sincronizarCon(login, datos);
		SQLiteDatabase db = abrirBD();
		// max(id) selects the newest stored row for publication 21, which is the one the second
		// sync downloaded.
		assertEquals("1", consulta(db, "select activa from publicacion where id = (select max(id) from publicacion where idpubr = 21)"));
		assertEquals("Bienvenido al nuevo diario", consulta(db, "select texto from catalogos where pubpr = 1101 and idp = "
				+ "(select max(id) from publicacion where idpubr = 21)"));
		db.close();
	}

	/** Sin red, la sincronización avisa y vuelve al panel con el resultado 1. */
	@Test
	public void sinRedAvisaYVuelveAlPanel() throws Exception {
		Login login = iniciarSesion("ana", "ana123");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the sync gives up before contacting the server.
		shadowOf(cm).setDefaultNetworkActive(false);
		shadowOf(login).clickMenuItem(R.id.menu_actualizar);
		UpDownCalendar up = ejecutarParaResultado(login, UpDownCalendar.class);
		assertEquals(1, shadowOf(up).getResultCode());
		assertEquals(login.getString(R.string.popup_imposible_conexion), ShadowToast.getTextOfLatestToast());
		// The panel's day list being present shows the app is back on the panel.
		assertNotNull(login.findViewById(R.id.lv_dias));

		// Con red y el servidor caído, el aviso del sistema guardado sale igual y vuelve al panel
		shadowOf(cm).setDefaultNetworkActive(true);
		// With the server stopped, the connection fails even though the network is active.
		servidor.parar();
		shadowOf(login).clickMenuItem(R.id.menu_actualizar);
		assertEquals(1, shadowOf(ejecutarParaResultado(login, UpDownCalendar.class)).getResultCode());
	}
}
