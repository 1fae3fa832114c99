package es.zentevia.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Camara;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * La clase <code>Flujo</code> se encarga de mostrar una encuesta así como
 * de obtener y gestionar la respuesta seleccionada por el item para dicha
 * encuesta; también permite enviar las encuestas contestadas al servidor
 */
@SuppressWarnings("deprecation")
public class Flujo extends ActionBarActivity implements CordovaInterface,LocationListener {

    /**
     * Cliente de la webview que abre los enlaces locales dentro de la propia
     * webview y los demás en la aplicación del sistema correspondiente
     */
    private class InsideWebViewClient extends CordovaWebViewClient {
        public InsideWebViewClient(CordovaInterface cordova, CordovaWebView view) {
            super(cordova, view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isLocalAssetUrl(url)) {
                view.loadUrl(url);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Flujo.this.startActivity(intent);
            } catch (Exception e) {
                Log.e(tag, "No se puede abrir el enlace " + url, e);
            }
            return true;
        }

        private boolean isLocalAssetUrl(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return "file".equalsIgnoreCase(uri.getScheme())
                    && path != null
                    && path.startsWith("/android_asset/")
                    && !path.contains("..");
        }
    }

    /** Publicación **/
    protected String ider;

    /** Id de publicación en el servidor **/
    protected String idpuber;

    /** Código identificador de encuesta en el servidor **/
    protected int idseleccionada;

    /** Usuario identificador **/
    protected String idusu;

    /** Ruta url del servidor **/
    protected String uriServidor;

    /** Registro del log **/
    protected LogWriting lw;

    /** Identificador de la foto **/
    protected String idFoto;

    /** Búsqueda seleccionada en filtros **/
    protected String busqueda;

    /** Estado contestada del item de la búsqueda **/
    protected int contestada;

    /** Estado de envío de la encuesta **/
    protected int estadoEnvio;

    /** @see Camara **/
    protected Camara ut;

    /** Dos minutos en milisegundos **/
    private static final int TWO_MINUTES = 120000;

    private static final int VIDEO = 2000;

    /** Ruta de la foto actual**/
    protected String currentPicturePath;

    /** Imagen mostrada **/
    protected ImageView mImageView;

    /** Base de datos **/
    protected SQLiteDatabase db;

    /** Mensaje de progreso u operaciones pesadas**/
    protected ProgressDialog progressDialog;
    protected Handler progressHandler;

    private ExecutorService threadPool;

    /**
     * TAG de registro
     */
    protected String tag = Flujo.class.getName();

    /**
     * Id de la base de datos
     */
    protected static final String nombreBD = "enquest";

    /**
     * Manejador de la base de datos
     */
    protected ManejadorBd manejadorbd;

    /**
     * Webview utilizado para mostrar los formularios
     */
    protected CordovaWebView wv;

    /**
     * Cada una de las partes de un formulario
     */
    protected LinearLayout ll, llCabecera, llCuestionario, llBotonera,
            llContenedor;

    /**
     * Cada una de las filas del formulario
     */
    protected TableRow tr;

    /**
     * Formulario
     */
    protected TableLayout tl;

    /**
     * Vista para que se puede escrollar
     */
    protected ScrollView sv;

    /**
     * Map de parmetros predefinidos para simplificar el layout de la pantalla
     */
    protected LinearLayout.LayoutParams llp_wrap_wrap, llp_fill_fill,
            llp_fill_wrap_1;

    /**
     * Identteador de la encuesta en el servidor
     */
    protected int idc = -1;

    /**
     * Encuesta selecionada
     */
    protected Encuesta theForm;

    /**
     * Respuesta al formulario en la primera pasada (sin contestar) o en la segunda(contestado)
     */
    protected Boolean primeraComp = true;

    /**
     * Array que indica que nivel se ha pasado (navegacin jerarquica con retroseso), en la posicin
     * i es 0 si el campo i no fue de tipo simple o 1 si lo fue
     */
    protected Vector<Integer> camino = new Vector<Integer>();

    /**
     * Encuesta utilizada para saber si una encuesta est abierta o contestada
     */
    protected Encuesta mEnc = null;
    protected int posCampo;

    /**
     * Men de opciones
     */
    protected Menu m = null;

    /**
     * Array de preguntas para cada nivel
     */
    protected ArrayList<Campos_Encuesta> preguntasPagActual;

    /**
     * Html final de la encuesta
     */
    protected String html = "";

    /**
     * Location del provider
     */
    protected String provider;

    /**
     * Location actual
     */
    protected Location currentBestLocation = null;

    /**
     * String con las coordenadas
     */
    protected String gpsActivo = "GPS NO Activo";
    protected String trackGPS = "";

    /**
     * Instancia de PhoneGapComunication
     */
    protected PhoneGapComunication pgc;

    /**
     * Indicador de que el campo es una foto
     */
    protected boolean isPhotoSelected = false;
    protected boolean isCamaraSelected = false;

    /**
     * Indicador de que el click del gps ha sido pulsado
     */
    protected boolean isGPSMenuSelected = false;

    /**
     * Indicar si se ha pulsado play
     */
    protected boolean isVideoPlaySelected = false;

    /**
     * Bundle de segundo nivel de entrada con campos necesarios para la navegación
     */
    protected String params = "";

    /** Bundle de entrada con campos necesarios para la navegación **/
    protected String bundleParams = "";

    /** Obtener el Location Manager que nos permitirá obtener la posición **/
    protected LocationManager locationManager;

    /**
     * Indicar que se muestre mensaje si no apuntamos con camara
     */
    protected boolean mostrarMensaje = true;

    /**
     * Indicar que la acción de cerrar un formulario es de cancelar, que es por lo que estamos en el formulario
     */
    protected boolean lastIsCierre = false;

    /**
     * Indica que se abre en el formulario una pregunta adicional
     */
    protected boolean isAdicional = false;

    /**
     * Indica si venimos del calendario y tenemos que salirnos al terminar
     */
    protected int calendar = 0;

    /**
     * Indica si es true que el primer booleano debe ser seleccionado.
     */
    protected boolean firstDisplayForm = true;

    private static final int ZBAR_SCANNER_REQUEST = 0;
    private static final int ZBAR_QR_SCANNER_REQUEST = 1;

    /**
     * Recibe las nuevas localizaciones enviadas con el filtro "Location"
     */
    private final BroadcastReceiver mHandleLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location newLocation = (Location) intent.getExtras().getParcelable("location");
            Flujo.this.locationChanged(newLocation);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lw = new LogWriting(getApplicationContext());

        //Annadimos el BroadcastReceiver con el filtro "Location"
        registerReceiver(mHandleLocationReceiver, new IntentFilter("Location"));

        setContentView(R.layout.flujo_webview);

        threadPool = Executors.newCachedThreadPool();

        // Obtenemos el intent
        Intent bundle = getIntent();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Iniciamos los números identificativos de la encuesta en el servidor
        // y guardamos los que nos llegan por el bundle
        idc = -1;
        if (bundle == null) {
            // Si no hubiese ningún intent finalizamos
            Log.e(tag, "No hay intent disponible.");
            this.finish();

            // Si disponemos de intent
        } else {
            ut = new Camara(getApplicationContext());
            calendar = bundle.getIntExtra("calendar", 0);

            Log.i(tag, "Params bundle "+bundle.getStringExtra("params"));

            if (bundle.getStringExtra("params") != null ){
                Log.i(tag, "Params bundle "+bundle.getStringExtra("params"));
                Log.i(tag, "Params "+params);
                bundleParams = bundle.getStringExtra("params");
                Log.i(tag, "Params "+params);

            }

            updateFlujoView(
                    bundle.getStringExtra("ider"),
                    bundle.getStringExtra("idpuber"),
                    bundle.getIntExtra("id", 0),
                    bundle.getStringExtra("idusu"),
                    bundle.getStringExtra("uriServidor"), bundle
                            .getStringExtra("busqueda"), bundle
                            .getIntExtra("contestada", 0), bundle
                            .getIntExtra("estadoenvio", 0));
        }
    }

    /**
     * Une los parámetros extra y los del formulario, marca si hay pregunta
     * adicional ("adicional=1") y guarda el resultado en params
     */
    protected void setParamsToVariable(String paramsExtra, String paramsForm) {
        Log.i(tag, "Params form " + paramsForm);
        if (paramsExtra == null) {
            paramsExtra = "";
        }
        if (paramsForm == null) {
            paramsForm = "";
        }
        String params_aux = paramsExtra + paramsForm;
        if (params_aux.contains("adicional")) {
            String[] paramsArray = params_aux.split("\\;");
            for (String param : paramsArray) {
                if (param.contains("adicional")) {
                    String[] val = param.split("\\=");
                    if (val.length > 1) {
                        if (val[1].equalsIgnoreCase("1")) {
                            isAdicional = true;
                        } else {
                            isAdicional = false;
                        }
                    }
                }
            }
        } else {
            isAdicional = false;
        }
        if (paramsExtra.length() > 0 || paramsForm.length() > 0) {
            params = "params='" + paramsExtra + paramsForm + "'";
        }
    }

    /**
     * Establece la estructura de acceso a la base de datos
     */
    protected void setManejador() {
        manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
    }


    /**
     * <ul>
     * <li>Carga la encuesta solicitada</li>
     * <li>Muestra la primera referencia creada</li>
     * </ul>
     */
    @SuppressLint("NewApi")
    @JavascriptInterface
    public void updateFlujoView(String encIder, String encIdpuber, int encId,
                                String idusuario, String servidor, String busq,
                                int contest, int estado) {

        // Guardamos los parametros en el objeto definido en la clase
        ider = encIder;
        idpuber = encIdpuber;
        idseleccionada = encId;
        idusu = idusuario;
        uriServidor = servidor;
        busqueda = busq;
        contestada = contest;
        Log.i(tag, "EstadoEnvio:" + estado + " contestada " + contestada);
        estadoEnvio = estado;
        lw.writeStringLog(tag, "updateFlujoView: ider:"+ider+" idpuber:" + idpuber);
        // Si se ha cargado bien la encuesta...
        if (idseleccionada != 0) {

            // Cargamos los parámetros de que forman el layout
            llp_wrap_wrap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp_fill_fill = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            llp_fill_wrap_1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            if (wv == null) {
                CargarEncuesta(idseleccionada);
                setParamsToVariable(bundleParams, theForm.getParams());
                Log.i(tag, "Params " + params);
                Log.i(tag, "hayGPS " + theForm.getHayGPS());

                locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

                // Comprobamos si el GPS está activado
                boolean gps = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (gps == true) {
                    gpsActivo = "GPS Activo";
                }

                preguntasPagActual = new ArrayList<Campos_Encuesta>();

                // Preparamos la webview del formulario
                Log.i(tag, "wv == null");
                wv = (CordovaWebView) getActivity().findViewById(R.id.flujo_wv);
                pgc = new PhoneGapComunication(this,wv);
                wv.addJavascriptInterface(pgc, "MyCls");

                Flujo.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cargamos el html del formulario
                        wv.loadUrl("file:///android_asset/www/index.html");
                    }
                });

                //Establece un método debugging para asegurarnos estando orientado al desarrollo
                if (Build.VERSION.SDK_INT >= 19) WebView.setWebContentsDebuggingEnabled(true);

                //Hacemos que se pueda navegar a través de los enlaces locales en la propia webview
                wv.setWebViewClient(new InsideWebViewClient(this, wv));

                //Usamos capa software y desactivamos la cache
                setWebViewPerformance();

                // Ponemos zoom a la web
                setZoom();

                //Muestra la scrollbar
                setScrollBar();

            } else {
                Log.i(tag, "wv != null");
            }

            Log.i(tag, "DisplayForm:updateFlujoView");
            DisplayForm();

        }
    }

    @SuppressLint("NewApi")
    protected void setWebViewPerformance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    protected void setScrollBar() {
        wv.setVerticalScrollBarEnabled(true);
        wv.setHorizontalScrollBarEnabled(false);

        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
    }

    /**
     * Activa el zoom de webview
     */
    protected void setZoom() {
        Log.i(tag, "setZoom");

        WebSettings ws = wv.getSettings();
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
    }

    /**
     * <ul>
     * <li>Carga la encuesta solicitada</li>
     * <li>Muestra la primera referencia creada</li>
     * </ul>
     */
    public void updateFlujoView(Encuesta enc, String idusuario, String servidor, String busq, int contest) {
        camino.clear();
        // Guardamos los parametros en el objeto definido en la clase
        ider = Integer.toString(enc.getIder());
        idpuber = Integer.toString(enc.getIdpuber());
        idseleccionada = enc.getId();
        idusu = idusuario;
        uriServidor = servidor;
        busqueda = busq;
        contestada = contest;

        // Si se ha cargado bien la encuesta...
        if (idseleccionada != 0) {

            // Cargamos los parámetros de que forman el layout
            llp_wrap_wrap = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp_fill_fill = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            llp_fill_wrap_1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            CargarEncuesta(idseleccionada);

            Log.i(tag, "DisplayForm:updateFlujoView2");
            DisplayForm();

        }
    }


    /**
     * Guarda y recupera datos para restaurar la aplicación si se sale de ella
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Muestra texto inicial de la Encuesta
     */
    protected void MostrarTxtInicial() {
        if (theForm.getTxtinicial() != null
                && theForm.getTxtinicial().trim().length() > 0) {
            final AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .create();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.popuptxtencuesta, null);

            alert.setView(v);
            alert.setInverseBackgroundForced(true);

            alert.setIcon(R.drawable.icon);
            alert.setTitle(theForm.getFormName());
            alert.setCancelable(false);

            TextView text = (TextView) v.findViewById(R.id.TextView01);
            text.setText(theForm.getTxtinicial());

            Button boton = (Button) v.findViewById(R.id.Button01);
            boton.setText(getText(R.string.btn_siguiente));
            boton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.cancel();
                }
            });

            alert.show();
        }
    }

}
