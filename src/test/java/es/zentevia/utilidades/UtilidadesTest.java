/*
 * Robolectric tests of Utilidades. The random helpers are checked by their results.
 * DownloadFromUrl is checked by downloading from a local HttpServer made for the test and reading
 * the files back from where LogWriting and the level parser look.
 */
package es.zentevia.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import es.zentevia.pasarela.Parser_P_Niveles_Estructura;
import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

	/** random(a,b) incluye los dos extremos; listCopyEx da índices distintos, en rango y sin los excluidos. */
	@Test
	public void aleatoriosEnRangoYDistintos() {
		Utilidades ut = new Utilidades();
		Set<Integer> vistos = new HashSet<Integer>();
		// 300 draws from 0 to 2 must hit all three values, which shows both ends are included; the
		// chance of missing one at random is about 3*(2/3)^300.
		for (int i = 0; i < 300; i++)
			vistos.add(ut.getRandom(0, 2));
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), vistos);

		// Asking for 10 values from 0 to 5 with 1 and 4 excluded leaves only 0, 2, 3 and 5, so the
		// list stops at 4 values with none repeated.
		List<Integer> rands = ut.getDistintosRandomsEx(0, 5, 10, Arrays.asList(1, 4));
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 2, 3, 5)), new HashSet<Integer>(rands));
		assertEquals(4, rands.size());
		assertEquals(3, new HashSet<Integer>(ut.getDistintosRandoms(0, 9, 3)).size());
	}

	/** Lo descargado queda en la carpeta que leen los parsers de niveles y los multimedia. */
	@Test
	public void descargaALaCarpetaDeLosLectores() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Every path gets this same one-item estados document.
				byte[] cuerpo = "<estados><estadoitem estado='1' val='a' time='t' idunico='u'/></estados>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, cuerpo.length);
				OutputStream os = ex.getResponseBody();
				os.write(cuerpo);
				os.close();
			}
		});
		server.start();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Context ctx = RuntimeEnvironment.getApplication();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Utilidades ut = new Utilidades();

			String path = ut.DownloadFromUrl(ctx, base + "/estados", "3_12niv_estados", "xml");
			assertEquals(new File(new LogWriting(ctx).getExternalStorage(ctx), "3_12niv_estados.xml").getAbsolutePath(), path);
			assertTrue(new Parser_P_Niveles_Estructura().parser_p_niveles_estados(ctx, "3_12niv_estados").containsKey("a"));

			// The file gets .gif from the URL even though the type passed is image.
			assertTrue(ut.DownloadFromUrl(ctx, base + "/media/foto.gif", "3p1-7", "image").endsWith("/3p1-7.gif"));
		} finally {
			server.stop(0);
		}
	}
}
