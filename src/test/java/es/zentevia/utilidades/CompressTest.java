package es.zentevia.utilidades;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The backup zips the database and the photos it is handed, one entry per file. */
	@Test
	public void zipGuardaCadaFichero() throws Exception {
		List<String> urls = new ArrayList<String>();
		for (String nombre : new String[] { "enquestsurveyandroid.db", "foto1.jpg" }) {
			File f = tmp.newFile(nombre);
			FileOutputStream out = new FileOutputStream(f);
			out.write(nombre.getBytes("UTF-8"));
			out.close();
			urls.add("file://" + f.getAbsolutePath());
		}
		new Compress(urls, tmp.getRoot().getAbsolutePath(), "/copia").zip();

		ZipFile zip = new ZipFile(new File(tmp.getRoot(), "copia.zip"));
		List<String> entradas = new ArrayList<String>();
		for (ZipEntry e : java.util.Collections.list(zip.entries())) {
			entradas.add(e.getName());
		}
		zip.close();
		assertEquals("[enquestsurveyandroid.db, foto1.jpg]", entradas.toString());
	}
}
