/*
 * Runs a backup end to end against an in-process FakeFtpServer. After a survey is saved, the
 * panel's backup item zips the database, the log and the XML copies of the surveys, then uploads
 * the zip into /recuperacion. The copy runs on its own thread, so a counting QUIT handler tells
 * the test when the upload is done. The test then checks that no second daily copy is needed, and
 * that the email option attaches a database copy of the same size as the original.
 */
package es.zentevia.recuperacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.QuitCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import es.zentevia.PruebaApp;
import es.zentevia.enquest_survey_calendar.Login;
import es.zentevia.enquestaudit.R;

public class RecuperacionDatosTest extends PruebaApp {

	/**
	 * Copia de seguridad desde el panel: zip de la base de datos, el registro y las copias XML de
	 * los cuestionarios, subido por FTP a ftp.backup.example (el hosts de las pruebas lo lleva a
	 * esta máquina) y anotado en recuperacion; el envío por correo lleva la base de datos.
	 */
	@Test
	public void copiaSubidaPorFtpYBaseDeDatosPorCorreo() throws Exception {
		final UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/recuperacion"));
		FakeFtpServer ftp = new FakeFtpServer();
		// This is the standard FTP control port; on Unix, binding a port below 1024 may need
		// privileges.
		ftp.setServerControlPort(21);
		ftp.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
		ftp.setFileSystem(fs);
		// Cada subida termina con QUIT: se cuentan para saber que el hilo de la copia ha acabado
		final AtomicInteger subidas = new AtomicInteger();
		ftp.setCommandHandler("QUIT", new QuitCommandHandler() {
			protected void handle(Command c, Session s) {
				// super.handle runs first, so the QUIT reply is sent before the count rises.
				super.handle(c, s);
				subidas.incrementAndGet();
			}
		});
		ftp.start();
		try {
			Login login = iniciarSesion("pablo", "pablo123");
			// Saving in the opened survey creates the XML copy that ends up in the zip.
			shadowOf(abrirEncuesta(login, "Encuesta breve")).clickMenuItem(R.id.save);
			shadowOf(login).clickMenuItem(R.id.menu_copia_seguridad);
			esperar(new Callable<Boolean>() {
				public Boolean call() {
					return subidas.get() == 1;
				}
			});
			assertEquals(1, fs.listFiles("/recuperacion").size());
			FileEntry zip = (FileEntry) fs.listFiles("/recuperacion").get(0);
			// Only the start of the name is fixed; the rest of the name is not checked.
			assertTrue(zip.getName().startsWith("Enquest_Survey_104_"));
			ZipInputStream in = new ZipInputStream(zip.createInputStream());
			List<String> entradas = new ArrayList<String>();
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entradas.add(e.getName());
			in.close();
			// Comparing toString makes the check order-sensitive: the database first, then the
			// log, then the survey XML.
			assertEquals("[enquestsurveyandroid.db, enquestsurvey.log, 15_26_1.xml]", entradas.toString());
			// Hecha hoy: la copia diaria no hace falta
			assertEquals(2, new RecuperacionDatos(login).actualizarRecuperacion());

			shadowOf(login).clickMenuItem(R.id.menu_enviar_email);
			// The started activity is a chooser, and the real email intent is nested under
			// EXTRA_INTENT.
			Intent correo = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			File copia = new File(((Uri) correo.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// Only the sizes are compared, so the attachment must be a complete copy of the
			// database file.
			assertEquals(login.getDatabasePath("enquestsurveyandroid.db").length(), copia.length());
		} finally {
			// Stopping in finally frees port 21 even when an assertion fails.
			ftp.stop();
		}
	}
}
