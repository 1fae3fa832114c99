/*
 * Full-screen camera preview that takes one photo on a tap and returns the photo's file path to
 * the caller. surfaceCreated opens the camera and starts the preview, and a click calls
 * takePicture only while a camera is held. guardarFoto writes the JPEG bytes to a new file from
 * Camara, shrinks and rotates that file in place, sets the result and finishes. surfaceDestroyed
 * releases the camera, so the camera field is null before the surface exists and after it is gone.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import es.zentevia.utilidades.Camara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cámara propia del formulario: muestra la vista previa y, al tocarla, hace la foto, la guarda
 * en la ruta que da Camara y devuelve RESULT_OK con la ruta en el extra "data".
 */
public class SnapShot extends Activity implements SurfaceHolder.Callback {
	private static final String tag = SnapShot.class.getName();
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap before surfaceCreated, or after the camera failed to open, does nothing
				// because camera is still null.
				if (camera != null)
					camera.takePicture(null, null, guardarFoto);
			}
		});
		setContentView(preview);
	}

	private final Camera.PictureCallback guardarFoto = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera cam) {
			Camara ut = new Camara(getApplicationContext());
			try {
				File foto = ut.generatePicturePath();
				FileOutputStream fos = new FileOutputStream(foto);
				fos.write(data);
				fos.close();
				// This runs after the stream is closed, so it reads the complete file and may
				// rewrite it at the same path.
				ut.scaleAndRotatePicture(foto.getAbsolutePath());
				setResult(RESULT_OK, new Intent().putExtra("data", foto.getAbsolutePath()));
			} catch (IOException e) {
				Log.i(tag, "onPictureTaken " + e.toString());
			}
			// finish runs whether or not the save worked; after an IOException no result was set,
			// so the caller gets the activity's default cancelled result.
			finish();
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.i(tag, "surfaceCreated " + e.toString());
			// Any failure while opening the camera or starting the preview closes the activity
			// without a result.
			finish();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Cleared so that taps after the release do nothing.
			camera = null;
		}
	}
}
