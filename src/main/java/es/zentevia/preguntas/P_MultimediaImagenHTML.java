/*
 * Turns an image file path into an HTML img tag string, kept in html and read back through
 * getHtml. The single-path constructor reads the file and inlines it as a base64 data URI. GIF
 * files are copied byte for byte. Any other file is decoded with a sample size that obtenerEscala
 * picks from the file size, then recompressed as PNG or JPEG at quality 70. The other two
 * constructors only reference the path, HTML-escaped, with size attributes. An empty path or a
 * failed decode leaves html empty.
 */
package es.zentevia.preguntas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class P_MultimediaImagenHTML {
	private String html = "";

	public P_MultimediaImagenHTML(String Ruta) {
		// An empty path skips all work, so html keeps its initial empty string.
		if (Ruta.length() > 0) {
			int posPunto = Ruta.lastIndexOf(".");
			// ext keeps the dot and the original case: "/sd/foto.PNG" gives ".PNG", which is why
			// every comparison below ignores case.
			String ext = Ruta.substring(posPunto);
			if (ext.equalsIgnoreCase(".gif")) {
				BufferedInputStream mInputStream = null;
				File fichero = new File(Ruta);
				try {
					mInputStream = new BufferedInputStream(
							new FileInputStream(fichero),
							(int) fichero.length());
					mInputStream.mark((int) fichero.length());
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1000000];
					int bytesRead = 0;
					try {
						// The file is read in chunks until end of stream. If an IOException occurs
						// partway, the bytes already in bos are still encoded below.
						while ((bytesRead = mInputStream.read(buffer)) != -1) {
							bos.write(buffer, 0, bytesRead);
						}
						mInputStream.close();

					} catch (IOException e) {
						e.printStackTrace();
					}
					byte[] bytes = bos.toByteArray();
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Base64.DEFAULT breaks the encoded text into lines, so the data URI contains
					// newlines.
					String img = "data:image/gif;base64,"
							+ Base64.encodeToString(bytes, Base64.DEFAULT);
					System.gc();
					html = "<img src=\"" + img + "\">";

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			} else {
				File fichero = new File(Ruta);
				final long length = fichero.length();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				BitmapFactory.Options opts = new BitmapFactory.Options();

				int escala = obtenerEscala(length);

				// The sample size is only set when it is above 1, so a file of 250000 bytes or
				// less decodes at full resolution.
				if (escala > 1) {
					opts.inSampleSize = escala;
				}

				Bitmap decodedFile = null;
				try {
					decodedFile = BitmapFactory.decodeFile(Ruta, opts);
				} catch (Exception e) {
					// a failed decode leaves decodedFile null
				}
				if (decodedFile != null) {
					// Only ".png" stays PNG; every other extension that is not GIF is re-encoded
					// as JPEG.
					if (ext.equalsIgnoreCase(".png")) {
						decodedFile.compress(Bitmap.CompressFormat.PNG, 70, bos);
					} else {
						decodedFile.compress(Bitmap.CompressFormat.JPEG, 70, bos);
					}
					// The bitmap can be recycled here because the compressed bytes are already in
					// bos.
					decodedFile.recycle();
					byte[] bytes = bos.toByteArray();
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					String img = "";
					if (ext.equalsIgnoreCase(".png")) {
						img = "data:image/png;base64,"
								+ Base64.encodeToString(bytes, Base64.DEFAULT);
					} else {
						img = "data:image/jpeg;base64,"
								+ Base64.encodeToString(bytes, Base64.DEFAULT);
					}
					System.gc();
					html = "<img src=\"" + img + "\">";
				} else {
					html = "";
				}
			}
		}
	}
	/**
	 * The path is referenced rather than inlined, and the width is a percentage of the container:
	 * 40 renders as width="40.0%".
	 */
	public P_MultimediaImagenHTML(String Ruta, float anchura) {
		html = "<img src=\"" + TextUtils.htmlEncode(Ruta) + "\" width=\"" + anchura + "%\">";
	}
	/**
	 * Height and width are emitted without a unit, and a float such as 40 prints as "40.0".
	 */
	public P_MultimediaImagenHTML(String Ruta, float altura, float anchura) {
		html = "<img src=\"" + TextUtils.htmlEncode(Ruta) + "\" height=\"" + altura + "\" width=\""
				+ anchura + "\">";
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Picks the decode sample size from the byte length. For 600000 bytes, 600000/250000 = 2, plus
	 * 1, gives 3. For 4000000 bytes the quotient is 16, which is capped to 12. The result is never
	 * below 1 or above 13.
	 */
	private int obtenerEscala(long length) {
		// aqui se decide la muestra tomada en función del peso -En este caso en
		// base a 250Kb-
		int ammo = 1;
		if (length > 250000) {
			ammo = (int) (length / 250000);
			if (ammo <= 12)
				ammo += 1;
			else {
				ammo = 12;
			}
		}
		return ammo;

	}
}
