/*
 * Photo helpers for the form, bound to one Context. They provide a new timestamped file under the
 * public Pictures folder, the file path behind a content Uri, a shrink factor based on file size,
 * an in-place rescale and rotate, and a media-scan broadcast. SnapShot calls generatePicturePath
 * and then scaleAndRotatePicture on the same path, so the file's bytes must already be written
 * before the second call. Because the class extends Utilidades, those helpers are available here
 * too.
 */
package es.zentevia.utilidades;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilidades de las fotos del formulario: fichero destino, ruta de una Uri de la galería,
 * escalado y giro, y aviso a la galería.
 */
public class Camara extends Utilidades {
	private static final String tag = Camara.class.getName();
	private Context context;

	public Camara(Context context) {
		this.context = context;
	}

	/**
	 * Fichero nuevo para una foto en Pictures/EnquestSurvey.
	 */
	public File generatePicturePath() {
		File carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EnquestSurvey");
		// Creates the folder if it is missing; if it already exists, this does nothing.
		carpeta.mkdirs();
		// The name has one-second resolution, so two calls within the same second return the same
		// file.
		return new File(carpeta, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
	}

	/**
	 * Ruta del fichero de una Uri content:// (también para Flujo.getRealPathFromURI).
	 */
	public String getPath(Uri contentUri) {
		String path=null;
		if(contentUri!=null){
			String[] proj = { "_data" };
			ContentResolver cr = context.getContentResolver();
			if(cr!=null){
				// The result stays null for a null Uri, a missing resolver, a null cursor or an
				// empty result.
				Cursor cursor = cr.query(contentUri, proj, null, null, null);
				if(cursor!=null){
					if(cursor.moveToFirst()){
						// Throws if the provider does not expose the _data column.
						int column_index = cursor.getColumnIndexOrThrow("_data");
						path = cursor.getString(column_index);
					}
					cursor.close();
				}
			}
		}
		return path;
	}

	/**
	 * Returns a downscale factor of 1 for lengths up to 250000; above that, length/250000 plus
	 * one, capped at 12. For example, 600000 gives 2 + 1 = 3. (También para Flujo.obtenerEscala.)
	 */
	public int obtenerEscala(long length){
		int escala=1;

		Log.i(tag, "Length " + length);
		
		if(length>250000)
		{
			// Worked example: 3500000 / 250000 = 14, which is above 12, so it becomes 11 and then
			// 12 after the increment. For 300000 the quotient is 1, giving 2.
			escala = (int)(length/250000);
			// A quotient of exactly 12 is not capped, so the result can reach 13 in that one case.
			if(escala>12)
				escala=11;
			escala++;
		}
		return escala;

	}

	/**
	 * Reduce la foto según su tamaño (obtenerEscala) y la gira según su orientación EXIF,
	 * sobrescribiendo el fichero.
	 */
	public void scaleAndRotatePicture(String path) {
		int escala = obtenerEscala(new File(path).length());
		try {
			// A missing orientation tag counts as normal, and the mirrored orientations also map
			// to 0 degrees.
			int orientacion = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int grados = orientacion == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientacion == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientacion == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			// Sin nada que cambiar el fichero se deja como está
			if (escala == 1 && grados == 0)
				return;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = escala;
			// An inSampleSize of 3 decodes roughly a third of the width and height; the decoder
			// may round the factor down to a power of two.
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			// A file that cannot be decoded is left as it is.
			if (bitmap == null)
				return;
			Matrix matrix = new Matrix();
			matrix.postRotate(grados);
			// The rotation is applied to the pixels themselves, so the saved image appears upright
			// without relying on the orientation tag.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream fos = new FileOutputStream(path);
			// Overwrites the original at quality 80, so a photo that was only rotated is still
			// recompressed.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (IOException e) {
			Log.i(tag, "scaleAndRotatePicture " + e.toString());
		}
	}

	/**
	 * Avisa al escáner de medios para que la foto aparezca en la galería.
	 */
	public void addMediaToGallery(String path) {
		// Passes a file Uri built from the path, so the path must point to the saved file.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
