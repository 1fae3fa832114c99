package es.zentevia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.VideoActivity;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.Utilidades;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Survey screen driven through a Cordova web view; tracks the current page, the pending
 * photo/barcode target and whether the form was already answered.
 */
public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

  protected String tag = Flujo.class.getName();
  protected Vector<Integer> camino = new Vector<Integer>();
  protected Menu m = null;
  protected String html = "";
  protected CordovaWebView wv = null;
  protected int contestada = 0;
  protected ArrayList<Campos_Encuesta> preguntasPagActual;
  protected boolean isPhotoSelected = false;
  protected boolean isCamaraSelected = false;
  protected String idFoto;
  protected String currentPicturePath;
  protected boolean isVideoPlaySelected = false;
  protected Encuesta theForm;
  protected boolean firstDisplayForm = true;
  protected Camara ut;

  @SuppressLint("NewApi")
  protected boolean DisplayForm() {
    try {

      // Item 2 is disabled while the page is rebuilt and re-enabled at the end; if disabling
      // throws, it is re-enabled at once so the menu is not left locked.
      try {
        if (m != null)
          m.getItem(2).setEnabled(false);
      } catch (Exception ex) {
        if (m != null)
          m.getItem(2).setEnabled(true);
        Log.i(tag, ex.toString());
      }

      if (m != null) {
        Log.i(tag, "Menu != null");
        CrearBotonSubmit();
        displayLlBotonera();
        // Below API 11 the framework call does not exist, so the support library path is used
        // instead.
        if (Build.VERSION.SDK_INT >= 11)
          invalidateOptionsMenu();
        else {
          ActivityCompat.invalidateOptionsMenu(getActivity());
          supportInvalidateOptionsMenu();
        }
      } else {
        Log.i(tag, "Menu == null");
      }

      // A zero value means a fresh survey; any other value rebuilds the page from stored answers.
      if (contestada == 0) {
        /* ENCUESTA NO CONTESTADA */
        if (CrearContenido(theForm)) {
          // The script call goes through the UI thread because the web view must only be touched
          // there; it runs only when the content was built successfully.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              wv.loadUrl("javascript:inicializarForm();");
            }
          });
        }
      } else {
        /* ENCUESTA YA CONTESTADA */
        if (firstDisplayForm) {
          // The flag is cleared before loading so a later redisplay, such as after a jump or a
          // hidden-page skip, keeps the answers edited since and does not reload the stored ones.
          firstDisplayForm = false; // Solo se carga el contenido contestado la primera vez
          cargarContenidoContestada(theForm);
        }
        Log.i(tag, "DisplayForm Camino Antes crear" + camino.toString());
        if (CrearContenidoContestada(theForm)) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              wv.loadUrl("javascript:inicializarForm();");
            }
          });
        }
        Log.i(tag, "DisplayForm Camino Despues Crear" + camino.toString());

      }

      if (m != null)
        m.getItem(2).setEnabled(true);

      // Any exception while building the page is logged and reported as false; item 2 may stay
      // disabled in that case.
      return true;
    } catch (Exception e) {
      Log.e(tag, "Error mostrando la siguiente pagina:" + e);
      e.printStackTrace();
    }

    return false;
  }

  /**
   * A redraw on rotation happens only if a matrix question on the current page comes before any
   * search or choice question; the loop stops at the first search or choice question.
   */
  public void DisplayFormWhenOrientation() {
    boolean render = false;
    for (Campos_Encuesta ce : preguntasPagActual) {
      if (ce.getPage() == theForm.getPagina_actual()) {
        if (ce.getType().equalsIgnoreCase("busqueda")
            || ce.getType().equalsIgnoreCase("choice"))
          break;
        else if (ce.getType().equalsIgnoreCase("matriz")) {
          render = true;
          continue;
        }
      }
    }

    if (render)
      DisplayForm();
  }

  /**
   * The callback target is remembered in idFoto so the result handler knows which field receives
   * the picture. Request code 11 is the system camera, 10 the in-app capture screen.
   */
  public void takePhoto(String id) {
    isPhotoSelected = true;
    isCamaraSelected = true;
    this.idFoto = id;
    SharedPreferences pref = getSharedPreferences("configuracion",
        Context.MODE_PRIVATE);
    String opcion = pref.getString("lanzarcamara", "custom");
    if (opcion.equalsIgnoreCase("default")) {
      try {
        Intent takePictureIntent = new Intent(
            MediaStore.ACTION_IMAGE_CAPTURE);
        // We create the picture file
        File image = ut.generatePicturePath();
        // If no file could be generated, the system camera is still launched without an output
        // location and currentPicturePath keeps its previous value.
        if (image != null) {
          takePictureIntent.putExtra(
              android.provider.MediaStore.EXTRA_OUTPUT,
              Uri.fromFile(image));
          currentPicturePath = image.getAbsolutePath();
        }
        startActivityForResult(takePictureIntent, 11);
      } catch (Exception ex) {
        Log.i("tmessages", ex.toString());
      }
    } else {
      Intent i = new Intent(this, SnapShot.class);
      startActivityForResult(i, 10);
    }
  }

  /**
   * The same idFoto slot is reused for barcodes; both scanners return with request code 0. Below
   * API 13 the bundled ZBar scanner is used, otherwise an external scan intent.
   */
  public void launchQRScanner(String id) {
    this.isCamaraSelected = true;
    this.idFoto = id;
    final Utilidades ut = new Utilidades();
    if (ut.isCameraAvailable(this)) {
      if (Build.VERSION.SDK_INT < 13) {
        Intent intent = new Intent(this, ZBarScannerActivity.class);
        intent.putExtra("SCAN_MODES",
            new int[]{13});
        startActivityForResult(intent, 0);
      } else {
        Intent intent = new Intent(
            "com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        startActivityForResult(intent, 0);
      }
    } else {
      Toast.makeText(this, "Rear Facing Camera Unavailable",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Request code 3 is the direct picker and 2 the chooser; isCamaraSelected is cleared so the
   * result is treated as a gallery pick.
   */
  public void selectPhoto(String id) {
    isPhotoSelected = true;
    isCamaraSelected = false;
    this.idFoto = id;
    SharedPreferences pref = getSharedPreferences("configuracion",
        Context.MODE_PRIVATE);
    String opcion = pref.getString("lanzargaleria", "custom");
    if (opcion.equalsIgnoreCase("default")) {
      Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
      photoPickerIntent.setType("image/*");
      startActivityForResult(photoPickerIntent, 3);
    } else {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_PICK);
      startActivityForResult(Intent.createChooser(intent,
          "Complete la accion usando.."), 2);
    }
  }

  public void setSelectPhoto(String _nomFoto) {
    Log.i(tag, "setSelectPhoto " + _nomFoto);
    this.setValue(idFoto, _nomFoto);
  }

  public void setSelectBarcode(String _codigo) {
    Log.i(tag, "setSelectBarcode " + _codigo);
    this.setValue(idFoto, _codigo);
  }

  public void selectVideoPlay() {
    Log.i(tag, "onVideoPlaySelected");
    // Solo se alterna el estado en versiones anteriores a la API 14
    if (Build.VERSION.SDK_INT < 14)
      isVideoPlaySelected = !isVideoPlaySelected;
  }

  public void playVideo(String path) {
    // The flag toggles on every call rather than being set, so repeated calls alternate it.
    isVideoPlaySelected = !isVideoPlaySelected;
    Intent i = new Intent(this, VideoActivity.class);
    i.putExtra("path", path);
    startActivityForResult(i, 2000);
  }

  public void selectBackButton() {
    // Calls the lifecycle method directly; the activity is not finished by this.
    this.onStop();
  }

  public String generarDiv() {
    return html;
  }

  /* Si no hay ninguna pregunta visible en la pagina del campo, se pasa a la pagina siguiente. */
  protected boolean comprobarCamposGrupoOcultos(
      final Campos_Encuesta campo_encuesta) {
    try {
      boolean pintar = false;
      // Fields of type cierre, grupo or salto never count as visible content.
      for (int i = 0; i < theForm.fields.size(); i++) {
        Campos_Encuesta cr = theForm.fields.get(i);
        if (campo_encuesta.getPage() == cr.getPage()) {
          if (!cr.getType().equalsIgnoreCase("cierre")
              && !cr.getType().equalsIgnoreCase("grupo")
              && !cr.getType().equalsIgnoreCase("salto")&& cr.isVisible()) {
            pintar = true;
          }
        }
      }
      // With nothing to show, a matching jump rule decides the next page; otherwise the page index
      // simply advances by one. DisplayForm is then called again, which may recurse through these
      // checks over several empty pages.
      if (!pintar) {
        if (!CompruebaSalto(theForm.getPagina_actual())) {
          theForm.setPagina_actual(theForm.getPagina_actual() + 1);
        }
        Log.i(tag, "DisplayForm:comprobarCamposGrupoOcultos");
        DisplayForm();
        return true;
      }
    } catch (Exception ex) {
      Log.i("comprobarCamposGrupoOcultos", ex.toString());
    }
    return false;
  }

  /* Aplica el masking y, si no queda ninguna pregunta visible en la pagina y esta es valida, se pasa a la siguiente. */
  protected boolean comprobarCamposOcultos(final Campos_Encuesta campo_encuesta) {
    try {
      boolean pintar = false;
      for (int i = 0; i < theForm.fields.size(); i++) {
        Campos_Encuesta cr = theForm.fields.get(i);
        if (campo_encuesta.getPage() == cr.getPage()) {
          if (!cr.getType().equalsIgnoreCase("cierre")
              && !cr.getType().equalsIgnoreCase("grupo")
              && !cr.getType().equalsIgnoreCase("salto")
              && !cr.getType().equalsIgnoreCase("dummy")) {
            // Masking is applied before reading visibility, so each field's visible flag reflects
            // the current answers.
            comprobarMasking(cr);
            if (cr.isVisible()) {
              pintar = true;
            }
          }
        }
      }
      if (!pintar) {
        // An empty page is skipped only when page, pattern and min/max checks all pass; otherwise
        // it stays and false is returned.
        if (CheckPagina() && CheckPatron() && CompruebaMaxMin()) {
          if (!CompruebaSalto(theForm.getPagina_actual())) {
            theForm.setPagina_actual(theForm.getPagina_actual() + 1);
          }
          DisplayForm();
          return true;
        }
      }
    } catch (Exception ex) {
      Log.i("comprobarCamposOcultos", ex.toString());
    }
    return false;
  }
}
