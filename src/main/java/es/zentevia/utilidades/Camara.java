package es.zentevia.utilidades;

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
		carpeta.mkdirs();
		return new File(carpeta, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
	}

	/**
	 * Ruta del fichero de una Uri content://, como Flujo.getRealPathFromURI.
	 */
	public String getPath(Uri uri) {
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			cursor.close();
		}
		return path;
	}

	/**
	 * Reduce la foto según su tamaño (como Flujo.obtenerEscala, por bloques de 250000 bytes)
	 * y la gira según su orientación EXIF, sobrescribiendo el fichero.
	 */
	public void scaleAndRotatePicture(String path) {
		long length = new File(path).length();
		int escala = length > 250000 ? Math.min((int) (length / 250000), 11) + 1 : 1;
		try {
			int orientacion = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int grados = orientacion == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: orientacion == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientacion == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			// Sin nada que cambiar el fichero se deja como está
			if (escala == 1 && grados == 0)
				return;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = escala;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null)
				return;
			Matrix matrix = new Matrix();
			matrix.postRotate(grados);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			FileOutputStream fos = new FileOutputStream(path);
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
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
