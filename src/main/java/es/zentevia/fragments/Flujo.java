package es.zentevia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View.OnClickListener;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import es.zentevia.bd.CuestionarioRespuestaAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.multimedia.VideoActivity;
import es.zentevia.pasarela.Parser_Preg_From_XML;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_GeneradorHTML_JS;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.recuperacion.XmlWriter;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.PreguntaComparable;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaComparableValor;
import es.zentevia.utilidades.RespuestaOrden;
import es.zentevia.utilidades.Utilidades;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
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

	
	/**
	 * Builds theForm from publicacion and catalogos for the given publication id. Database errors
	 * are logged and the database is closed, leaving theForm partly filled. The start timestamp is
	 * taken once, before any query.
	 */
	protected void CargarEncuesta(int _idseleccionada) {
		theForm = new Encuesta();		
			boolean hayGrupo = false;
			boolean hayMatriz = false;
			HashMap <String,Campos_Encuesta> preguntasMat = new HashMap<String,Campos_Encuesta>();
			try {
																	
				Date utilDate = new Date();
				long lnMilisegundos = utilDate.getTime();

				setManejador();
				db = manejadorbd.getReadableDatabase();
				String[] args = {Integer.toString(_idseleccionada)};
				Cursor c = db.rawQuery(
						"select ider,idpubr,fecha_ini,fecha_fin,paginas,name,txtinicial,txtfinal,tieneGPS,params"
								+ " from publicacion"
								+ " where id =?;",
						args);
				// The id should match a single publication. If several rows match, the last one
				// wins. If none match, ider and idpuber stay at the Encuesta defaults and the
				// field query uses them.
				if (c.moveToFirst()) {
					do {
						theForm.setIder(c.getInt(0)); // igual para todos porque
													// solo hay un formulario
													// por una encuesta
						theForm.setIdpuber(c.getInt(1));
						theForm.setFecha_ini(c.getString(2));
						theForm.setFecha_fin(c.getString(3));
						theForm.setPages(c.getInt(4));
						theForm.setFormName(c.getString(5));
						theForm.setPagina_actual(1);
						theForm.setSubmitTo("loopback");
						theForm.setTxtinicial(c.getString(6));
						theForm.setTxtfinal(c.getString(7));
						theForm.setHayGPS(c.getInt(8));
						// parametros
						theForm.setParams(c.getString(9));
						Log.i(tag, "Param "+theForm.getParams());
						// el tiempo inicial como milisegundos del tiempo del
						// sistema
						theForm.setTimestampini(Long.toString(lnMilisegundos));
						theForm.setCierre(false);
					} while (c.moveToNext());
				}
				c.close();

				// ahora cargo los campos con sus respectivas opciones
				
				String[] args_p = { Integer.toString(_idseleccionada),
						Integer.toString(theForm.getIder()),
						Integer.toString(theForm.getIdpuber()) };
				
				Cursor cp = db
						.rawQuery(
								"select pubfr,pubbr,pubpr,pubrr,"
										+ "ddtipoe,texto,pagina,orden,salto,"
										+ "obligatorio,numstars,valorstars,max,"
										+ "min,maxtxt,mintxt,filtro,resultado,dato,"
										+ "id,otros,clean,textopreg,tipospreg,"
										+ "textodefecto,ordenrespuestas,"
										+ "respuestasfijas,patron,titulo,mostrarmaxmin,"
										+ "ordenpreguntas,preguntasfijas,plantillapreg,"
										+ "ayuda,ayudares,avisonocont,permitiratras,"
										+ "respdef,plantillaresp,minotros,maxotros,"
										+ "ordcopia,tipolabelresp,tipolabelsubpreg,"
										+ "config,nummaxelem from catalogos"
										+ " where idp=? and ider=? and idpubr=? and ddtipoe<>15"
										+ " order by pagina,orden;", args_p);
				if (cp.moveToFirst()) {
					Campos_Encuesta campo;
					do {						
						campo = new Campos_Encuesta(); // pongo en blanco al
														// objeto
						campo.setVisible(true);
						campo.setFija(false);
						// Type code 26 starts a group: the whole group comes from cargarGrupo, and
						// from then on hayGrupo makes every later row go through existeEnGrupo, so
						// questions already inside a group are not loaded twice.
						if(cp.getInt(4)==26){
							campo = cargarGrupo(cp.getInt(2));
							// Here the result of cargarReglas replaces campo, unlike the other
							// calls below, where the return value is discarded.
							campo = cargarReglas(campo);
							theForm.fields.add(campo);
							hayGrupo = true;
						}else if(hayGrupo){
							if(existeEnGrupo(cp.getInt(2))){
								// In a do/while, continue jumps to the cp.moveToNext() condition,
								// so skipping a grouped question still advances the cursor.
								continue;
							}else{
								
								
								// asigno todos los valores, recargo solo ciertos valores en la pregunta
								campo.setPubfr(cp.getInt(0));
								campo.setPubbr(cp.getInt(1));
								campo.setPubpr(cp.getInt(2));
								// el nombre provisional es el texto + id del formulario
								campo.setName(cp.getString(5) + theForm.getId());
								campo.setLabel(cp.getString(5));
								campo.setNumStars(cp.getInt(10));
								campo.setOrden(cp.getInt(7));
								campo.setPage(cp.getInt(6));
								campo.setTimepicker(true);
								campo.setRating(cp.getFloat(11));
								campo.setMax(cp.getString(12));
								campo.setMin(cp.getString(13));
								campo.setMaxtxt(cp.getString(14));
								campo.setMintxt(cp.getString(15));
								campo.setFiltros(cp.getString(16));
								campo.setResultado(cp.getString(17));
								campo.setDato(cp.getString(18));
								campo.setIdcat(cp.getString(19));
								campo.setOtros(cp.getString(20));
								campo.setClean(cp.getString(21));
								campo.setPreguntaDeMatriz(cp.getString(22));
								campo.setTiposPreg(cp.getString(23));
								campo.setTextodefecto(cp.getString(24));
								campo.setOrdenrespuestas(cp.getString(25));
								campo.setRespuestasfijas(cp.getString(26));
								campo.setOrdenado(false);
								campo.setPatron(cp.getString(27));
								campo.setTitulo(cp.getString(28));
								// mostrarmaxmin
								if(cp.getInt(29)==1){
									campo.setMostrarMaxMin(true);
								}else{
									campo.setMostrarMaxMin(false);
								}
								// nuevos campos
								campo.setOrdenpreguntas(cp.getString(30));
								campo.setPreguntasfijas(cp.getString(31));
								campo.setPlantillapreg(cp.getString(32));
								campo.setAyuda(cp.getString(33));
								campo.setAyudares(cp.getString(34));
								campo.setAvisonocont(cp.getString(35));
								// compruebo si permitir atras es null
								String permitiratras = cp.getString(36);
								// Only "N", in any case, turns going back off. A null or any other
								// value allows it.
								if(permitiratras!=null){
									if(permitiratras.equalsIgnoreCase("Y")){
										campo.setPermitiratras(true);
									}else if(permitiratras.equalsIgnoreCase("N")){
										campo.setPermitiratras(false);
									}else{
										campo.setPermitiratras(true);
									}
								}else{
									campo.setPermitiratras(true);
								}
								campo.setRespdef(cp.getString(37));
								campo.setPlantillaresp(cp.getString(38));
								campo.setMinotros(cp.getString(39));
								campo.setMaxotros(cp.getString(40));
								campo.setOrdcopia(cp.getString(41));
								campo.setTipolabelresp(cp.getString(42));
								campo.setTipolabelsubpreg(cp.getString(43));
								campo.setConfig(cp.getString(44));
								campo.setNummaxelem(cp.getInt(45));
								
								// Any non-zero obligatorio marks the question as required.
								if (cp.getInt(9) == 0)
									campo.setRequired(false);
								else
									campo.setRequired(true);
								String[] args_tipo = { cp
										.getString(4) };
								Cursor ctipo = db
										.rawQuery(
												"select cod from ddtipoe"
														+ " where id=?;",
												args_tipo);
								// If ddtipoe has no row for this code, the type keeps the
								// Campos_Encuesta default, and the equalsIgnoreCase checks need it
								// to be non-null.
								if(ctipo.moveToFirst()){
									campo.setType(ctipo.getString(0));
								}
								// Any matriz question turns on the matrix-assembly pass after
								// loading.
								if(campo.getType().equalsIgnoreCase("matriz")){
									hayMatriz = true;
								}
								//añado el cierre para poder poner el check
								if(campo.getType().equalsIgnoreCase("cierre")){
									theForm.setCierre(true); 									
								}
								ctipo.close();
								
								// el nombre lo pongo como tipo + id
								campo.setName(campo.getType() + campo.getPubpr());
								// le añado los elementos multimedia
								String[] args_mp = { cp.getString(19) };
								Cursor cmp = db
										.rawQuery(
												"select pregunta, formato, url, urllocal from multimedia"
														+ " where idcat=?;",
												args_mp);
								if (cmp.moveToFirst()) {
									Multimedia multi;
									do {
										multi = new Multimedia();
										multi.setRasociada(cmp.getString(0));
										multi.setFormato(cmp.getString(1));
										multi.setUrl(cmp.getString(2));
										multi.setUrlLocal(cmp.getString(3));
										campo.getMultimediaP().add(multi);
									} while (cmp.moveToNext());
								}
								cmp.close();
								// The null-safe check is against a non-null field: a null
								// preguntaDeMatriz throws here. Only "Y" is treated as a matrix
								// sub-question; it is kept by pubpr instead of being added to the
								// top-level fields.
								if(campo.getPreguntaDeMatriz().equalsIgnoreCase("Y")){
									//si es de matriz, la pongo en un hasmhap, porque luego
									//habrá que sacarla y ordenarla
									preguntasMat.put(Integer.toString(campo.getPubpr()), campo);
								}else{
									theForm.getFields().add(campo);
								}
								// Rules are loaded after the field is stored, and the return value
								// is not used.
								cargarReglas(campo);
							}							
						
						}else{
							// asigno todos los valores, recargo solo ciertos valores en la pregunta
							campo.setPubfr(cp.getInt(0));
							campo.setPubbr(cp.getInt(1));
							campo.setPubpr(cp.getInt(2));
							campo.setLabel(cp.getString(5));
							campo.setNumStars(cp.getInt(10));
							campo.setOrden(cp.getInt(7));
							campo.setPage(cp.getInt(6));
							campo.setTimepicker(true);
							campo.setRating(cp.getFloat(11));
							campo.setMax(cp.getString(12));
							campo.setMin(cp.getString(13));
							campo.setMaxtxt(cp.getString(14));
							campo.setMintxt(cp.getString(15));
							campo.setFiltros(cp.getString(16));
							campo.setResultado(cp.getString(17));
							campo.setDato(cp.getString(18));
							campo.setIdcat(cp.getString(19));
							campo.setOtros(cp.getString(20));
							campo.setClean(cp.getString(21));
							campo.setPreguntaDeMatriz(cp.getString(22));
							campo.setTiposPreg(cp.getString(23));
							campo.setTextodefecto(cp.getString(24));
							campo.setOrdenrespuestas(cp.getString(25));
							campo.setRespuestasfijas(cp.getString(26));
							campo.setOrdenado(false);
							campo.setPatron(cp.getString(27));
							campo.setTitulo(cp.getString(28));
							// mostrarmaxmin
							if(cp.getInt(29)==1){
								campo.setMostrarMaxMin(true);
							}else{
								campo.setMostrarMaxMin(false);
							}
							// nuevos campos
							campo.setOrdenpreguntas(cp.getString(30));
							campo.setPreguntasfijas(cp.getString(31));
							campo.setPlantillapreg(cp.getString(32));
							campo.setAyuda(cp.getString(33));
							campo.setAyudares(cp.getString(34));
							campo.setAvisonocont(cp.getString(35));
							// compruebo si permitir atras es null
							String permitiratras = cp.getString(36);
							if(permitiratras!=null){
								if(permitiratras.equalsIgnoreCase("Y")){
									campo.setPermitiratras(true);
								}else if(permitiratras.equalsIgnoreCase("N")){
									campo.setPermitiratras(false);
								}else{
									campo.setPermitiratras(true);
								}
							}else{
								campo.setPermitiratras(true);
							}
							campo.setRespdef(cp.getString(37));
							campo.setPlantillaresp(cp.getString(38));
							campo.setMinotros(cp.getString(39));
							campo.setMaxotros(cp.getString(40));
							campo.setOrdcopia(cp.getString(41));
							campo.setTipolabelresp(cp.getString(42));
							campo.setTipolabelsubpreg(cp.getString(43));
							campo.setConfig(cp.getString(44));
							campo.setNummaxelem(cp.getInt(45));
							
							if (cp.getInt(9) == 0)
								campo.setRequired(false);
							else
								campo.setRequired(true);
							String[] args_tipo = { cp
									.getString(4) };
							Cursor ctipo = db
									.rawQuery(
											"select cod from ddtipoe"
													+ " where id=?;",
											args_tipo);
							if(ctipo.moveToFirst()){
								campo.setType(ctipo.getString(0));
							}
							ctipo.close();
							
							if(campo.getType().equalsIgnoreCase("matriz")){
								hayMatriz = true;
							}
							//añado el cierre para poder poner el check
							if(campo.getType().equalsIgnoreCase("cierre")){
								theForm.setCierre(true); 									
							}
							// el nombre lo pongo como tipo + id
							campo.setName(campo.getType() + campo.getPubpr());
							// le añado los elementos multimedia
							String[] args_mp = { cp.getString(19) };
							Cursor cmp = db
									.rawQuery(
											"select pregunta, formato, url, urllocal from multimedia"
													+ " where idcat=?;",
											args_mp);
							if (cmp.moveToFirst()) {
								Multimedia multi;
								do {
									multi = new Multimedia();
									multi.setRasociada(cmp.getString(0));
									multi.setFormato(cmp.getString(1));
									multi.setUrl(cmp.getString(2));
									multi.setUrlLocal(cmp.getString(3));
									campo.getMultimediaP().add(multi);
								} while (cmp.moveToNext());
							}
							cmp.close();
							if(campo.getPreguntaDeMatriz().equalsIgnoreCase("Y")){
								//si es de matriz, la pongo en un hasmhap, porque luego
								//habrá que sacarla y ordenarla
								preguntasMat.put(Integer.toString(campo.getPubpr()), campo);
							}else{
								theForm.getFields().add(campo);
							}
							cargarReglas(campo);
						}
						
						
					} while (cp.moveToNext());
				}
				cp.close();
				// Closing happens before the in-memory steps below, which need no database access.
				manejadorbd.cerrarBasedatos(db);

				// Matrix sub-questions were held back in preguntasMat rather than added to fields,
				// so each matrix gets its sub-questions here, in the pipe-separated order of its
				// tiposPreg, e.g. "12|15|13" yields 12, 15, 13. An id with no matching entry gives
				// a null preg and the getPubpr call below throws.
				if (hayMatriz) {
					for (Campos_Encuesta ce : theForm.getFields()) {
						if (ce.getType().equalsIgnoreCase("matriz")) {
							String[] pubprsMat = ce.getTiposPreg().split("\\|");
							Campos_Encuesta preg;
							String[] pregfijas = null;
							for (String pubpr : pubprsMat) {
								preg = preguntasMat.get(pubpr);
								// The fixed-question list is only split when non-empty; otherwise
								// pregfijas stays null and no sub-question is marked fixed. Every
								// id in it must parse as an integer.
								if(ce.getPreguntasfijas()!=null&&ce.getPreguntasfijas().length()>0){
									pregfijas = ce.getPreguntasfijas().split("\\|");
								}
								if(pregfijas!=null){
									for (String fija : pregfijas) {
										if(preg.getPubpr()==Integer.parseInt(fija)){
											preg.setFija(true);
										}
									}
								}
								ce.getPreguntasMatriz().add(preg);
							}
						}
					}
				}
				// ordeno y, si hay cierre, añado una pagina final de informacion
				Collections.sort(theForm.getFields(),
						new PreguntaComparable());
				// A form with a "cierre" field gets a trailing info page unless the last field is
				// already "info". It goes on the page after the last field with the next order,
				// e.g. last at page 4, orden 7 gives page 5, orden 8, and the page count grows by
				// one.
				if (theForm.isCierre()) {
					if (!theForm.getFields().lastElement().getType().equalsIgnoreCase("info")) {
						Log.i(tag, "SET FORM CIERRE");
						Campos_Encuesta last = theForm.getFields()
								.lastElement();
						Campos_Encuesta ce = new Campos_Encuesta();
						ce.setType("info");
						ce.setLabel(getText(R.string.lab_last_label).toString());
						ce.setPage(last.getPage() + 1);
						ce.setOrden(last.getOrden() + 1);
						theForm.setPages(theForm.getPages() + 1);
						theForm.getFields().add(ce);
					}
				}

				// This runs after the cierre step, so when the cierre page was just added it is
				// the one checked. That page has no rules, so no second page is added. Otherwise a
				// last question with a masking rule gets its own trailing info page. An empty
				// field list makes lastElement throw.
				if (preguntaTieneMasking(theForm.getFields().lastElement())) {
					Campos_Encuesta last = theForm.getFields().lastElement();
					Campos_Encuesta ce = new Campos_Encuesta();
					ce.setType("info");
					ce.setLabel(getText(R.string.lab_last_label).toString());
					ce.setPage(last.getPage() + 1);
					ce.setOrden(last.getOrden() + 1);
					theForm.setPages(theForm.getPages() + 1);
					theForm.getFields().add(ce);
				}
			} catch (SQLiteFullException s) {
				// Each handler only logs and closes, so the caller cannot tell a failed load from
				// a good one. A RuntimeException that is not an SQLException, such as the null
				// preg case, leaves db open.
				Log.i(tag, "Bd llena,"+s);
				manejadorbd.cerrarBasedatos(db);
			}catch(SQLiteDiskIOException d){
				Log.i(tag, "Error acceso I/O a bd,"+d);
				manejadorbd.cerrarBasedatos(db);
			}catch(SQLiteConstraintException c){
				Log.i(tag, "Error constraint en bd,"+c);
				manejadorbd.cerrarBasedatos(db);
			}catch(SQLiteDatabaseCorruptException co){
				Log.i(tag, "Bd corupta,"+co);
				manejadorbd.cerrarBasedatos(db);
			}catch(SQLException e){
				Log.i(tag, "Error bd generico,"+e);
				manejadorbd.cerrarBasedatos(db);
			}
	}

	/**
	 * True when any rule on the question has type "masking", in any case. It assumes getReglasPreg
	 * and each rule type are non-null.
	 */
	protected boolean preguntaTieneMasking(Campos_Encuesta lastElement) {
		for (Regla r : lastElement.getReglasPreg()) {
			if (r.getTipo().equalsIgnoreCase("masking"))
				return true;
		}
		return false;
	}
	
	//Carga los Campos_Encuesta del grupo desde la BD.
	protected Campos_Encuesta cargarGrupo(int pubpr){
		
		boolean hayMatriz=false;
		HashMap<String,Campos_Encuesta> preguntasMat= new HashMap<String,Campos_Encuesta>();
		
		//Obtenemos los datos del grupo.
		String[] args = new String[5];
		args[0] = Integer.toString(idseleccionada);
		args[1] = Integer.toString(theForm.getIder());
		args[2] = Integer.toString(theForm.getIdpuber());
		// Limits the lookup to rows whose ddtipoe is 26, the same value that triggers recursion
		// when a child question is itself a group.
		args[3] = "26";
		args[4] = Integer.toString(pubpr);
		Cursor cp = db
						.rawQuery(
								"select pubfr,pubbr,ddtipoe,pagina,orden,obligatorio,pregsgrupo,id,seleccion,tipo,ordenrespuestas,respuestasfijas from catalogos where idp=? and ider=? and idpubr=? and ddtipoe=? and pubpr=? order by pagina,orden;",
								args);
					
					if (cp.moveToFirst()) {					
						
						Campos_Encuesta encuesta = new Campos_Encuesta();
						encuesta.setFija(false);
						encuesta.setVisible(true);
						encuesta.setPubfr(cp.getInt(0));
						encuesta.setPubbr(cp.getInt(1));
						encuesta.setPubpr(pubpr);
						encuesta.setOrden(cp.getInt(4)); //Establecemos el orden.
						encuesta.setPage(cp.getInt(3));
						encuesta.setTimepicker(true);
						encuesta.setPregsGrupo(cp.getString(6));
						encuesta.setIdcat(cp.getString(7));
						encuesta.setSeleccion(cp.getInt(8));
						encuesta.setTipo(cp.getString(9));
						encuesta.setOrdenrespuestas(cp.getString(10));
						encuesta.setRespuestasfijas(cp.getString(11));
						
						String[] pregfijas=null;
						
						// Respuestasfijas is a pipe-joined list of pubpr values. Each entry is
						// later passed to Integer.parseInt, so a non-numeric entry throws
						// NumberFormatException.
						if (encuesta.getRespuestasfijas()!=null && encuesta.getRespuestasfijas().length()>0)
							pregfijas=encuesta.getRespuestasfijas().split("\\|");
						
						if (cp.getInt(5) == 0)
							encuesta.setRequired(false);
						else
							encuesta.setRequired(true);

						String[] args_tipo = new String[1];
						args_tipo[0] = cp.getString(2);
						Cursor ctipo = db.rawQuery(
								"select cod from ddtipoe where id=?;", args_tipo);
						if (ctipo.moveToFirst())
							encuesta.setType(ctipo.getString(0));
						
						ctipo.close();
						
						// A group whose type code is "cierre" flags the whole form as having a
						// closing step, just as a single question of that type does below.
						if (encuesta.getType().equalsIgnoreCase("cierre"))
							theForm.setCierre(true);
						
						//Guardaremos solo las preguntas, y luego borraremos esas preguntas? 
						String[] preguntas = encuesta.getPregsGrupo()
								.split("\\|");
						// PregsGrupo is a pipe-joined list of child pubpr values, such as "12|15".
						// The pipe is escaped because split takes a regular expression. Each entry
						// is queried on its own, and only the first row returned for it is used.
						for (int i = 0; i < preguntas.length; i++) {
							String[] args1 = new String[4];
							args1[0] = Integer.toString(idseleccionada);
							args1[1] = Integer.toString(theForm.getIder());
							args1[2] = Integer.toString(theForm.getIdpuber());
							args1[3] = preguntas[i];
							Cursor cp1 = db
									.rawQuery(
											"select pubfr,pubbr,pubpr,pubrr,ddtipoe,texto,pagina,orden,salto,obligatorio,numstars,valorstars,max,min,maxtxt,mintxt,filtro,resultado,dato,id,otros,clean,textopreg,tipospreg,textodefecto,ordenrespuestas,respuestasfijas,patron,titulo,mostrarmaxmin,ordenpreguntas,preguntasfijas,plantillapreg,ayuda,ayudares,avisonocont,permitiratras,respdef,plantillaresp,minotros,maxotros,ordcopia,tipolabelresp,tipolabelsubpreg,config,nummaxelem from catalogos where idp=? and ider=? and idpubr=? and ddtipoe<>15 and pubpr=? order by pagina,orden;",
											args1);
							Campos_Encuesta campo = new Campos_Encuesta();
							campo.setVisible(true);
							if (cp1.moveToFirst()) {
								// A child of type 26 is another group, so it is built by the same
								// method and keeps its own matrix handling.
								if (cp1.getInt(4) == 26) {
									campo = cargarGrupo(cp1.getInt(2));
								} else {
									campo.setPubfr(cp1.getInt(0));
									campo.setPubbr(cp1.getInt(1));
									campo.setPubpr(cp1.getInt(2));
									// The name appends the form id to the question text. For
									// example, text "Edad" in form 7 gives "Edad7", which keeps
									// names distinct between forms.
									campo.setName(cp1.getString(5)
											+ Integer.toString(theForm
													.getId()));
									campo.setLabel(cp1.getString(5));
									campo.setNumStars(cp1.getInt(10));
									campo.setOrden(cp1.getInt(7));
									campo.setPage(cp1.getInt(6));
									campo.setTimepicker(true);
									campo.setRating(cp1.getFloat(11));
									campo.setMax(cp1.getString(12));
									campo.setMin(cp1.getString(13));
									campo.setMaxtxt(cp1.getString(14));
									campo.setMintxt(cp1.getString(15));
									campo.setFiltros(cp1.getString(16));
									campo.setResultado(cp1.getString(17));
									campo.setDato(cp1.getString(18));
									campo.setIdcat(cp1.getString(19));
									campo.setOtros(cp1.getString(20));
									campo.setClean(cp1.getString(21));
									campo.setPreguntaDeMatriz(cp1
											.getString(22));
									campo.setTiposPreg(cp1.getString(23));
									campo.setTextodefecto(cp1.getString(24)); //Cargamos el texto por defecto de la pregunta.
									campo.setOrdenrespuestas(cp1.getString(25));
									campo.setRespuestasfijas(cp1.getString(26));
									campo.setOrdenado(false);
									campo.setPatron(cp1.getString(27));
									campo.setTitulo(cp1.getString(28));
									
									if (cp1.getInt(29)==1)
										campo.setMostrarMaxMin(true);
									else
										campo.setMostrarMaxMin(false);
									
									campo.setOrdenpreguntas(cp1.getString(30));
									campo.setPreguntasfijas(cp1.getString(31));
									campo.setPlantillapreg(cp1.getString(32));
									campo.setAyuda(cp1.getString(33));
									campo.setAyudares(cp1.getString(34));
									campo.setAvisonocont(cp1.getString(35));
									
									// Back navigation is allowed unless the column is exactly "N",
									// ignoring case. Null, "Y" or any other value all allow it.
									String permitiratras=cp1.getString(36);
									if (permitiratras!=null){
										if (permitiratras.equalsIgnoreCase("Y"))
											campo.setPermitiratras(true);
										else if(permitiratras.equalsIgnoreCase("N"))
											campo.setPermitiratras(false);
										else campo.setPermitiratras(true);
									}else campo.setPermitiratras(true);
									
									campo.setRespdef(cp1.getString(37));
									campo.setPlantillaresp(cp1.getString(38));
									campo.setMinotros(cp1.getString(39));
									campo.setMaxotros(cp1.getString(40));
									campo.setOrdcopia(cp1.getString(41));
									campo.setTipolabelresp(cp1.getString(42));
									campo.setTipolabelsubpreg(cp1.getString(43));
									campo.setConfig(cp1.getString(44));
									campo.setNummaxelem(cp1.getInt(45));
									
									// A child is marked fixed when its pubpr appears in the
									// group's respuestasfijas list.
									if (pregfijas!=null)
										for(String fija:pregfijas)
											if (campo.getPubpr()==Integer.parseInt(fija))
												campo.setFija(true);

									if (cp1.getInt(9) == 0)
										campo.setRequired(false);
									else
										campo.setRequired(true);
		
		
									String[] args_tipo1 = new String[1];
									args_tipo1[0] = cp1.getString(4);
									Cursor ctipo1 = db
											.rawQuery(
													"select cod from ddtipoe where id=?;",
													args_tipo1);
		
									if (ctipo1.moveToFirst())
										campo.setType(ctipo1.getString(0));
									
									ctipo1.close();
									
									if (campo.getType().equalsIgnoreCase("matriz"))
										hayMatriz=true;
									if (campo.getType().equalsIgnoreCase("cierre"))
										theForm.setCierre(true);
		
									
									// Every multimedia row tied to this catalog id is attached to
									// the question, in cursor order.
									String[] args_mp = new String[1];
									args_mp[0] = cp1.getString(19);
									Cursor cmp = db
											.rawQuery(
													"select pregunta, formato, url, urllocal from multimedia where idcat=?;",
													args_mp);
		
									if (cmp.moveToFirst())
										do {
											Multimedia multi = new Multimedia();
											multi.setRasociada(cmp
													.getString(0));
											multi.setFormato(cmp.getString(1));
											multi.setUrl(cmp.getString(2));
											multi.setUrlLocal(cmp.getString(3));
											campo.getMultimediaP().add(multi);
											
										} while (cmp.moveToNext());
									
									cmp.close();
									// The question now belongs to this group, so it is taken out
									// of the form's top-level field list and is not shown twice.
									borrarPregunta(campo);
									
									// Questions flagged "Y" are kept aside, keyed by their pubpr
									// as a string, so they can be attached to their matrix after
									// all children are loaded. They are not added to the group's
									// own list.
									if (campo.getPreguntaDeMatriz().equalsIgnoreCase("Y"))
										preguntasMat.put(Integer.toString(campo.getPubpr()),campo);
									else
										encuesta.preguntasDelGrupo.add(campo);
					
									
								}
								// Rules are loaded for every child whose row exists, including
								// nested groups.
								cargarReglas(campo);		
							}cp1.close();
						}cp.close();
						
						// Matrix questions are attached only once the whole group has been read,
						// because a matrix can name sub-questions that appear after it in page and
						// order.
						if (hayMatriz){
							//Leemos las preguntas que habíamos metido en preguntasMat para el grupo y las asignamos a las matrices.
							String[] pubprsMat;
							String[] pregfijasP=null;
							Campos_Encuesta preg;
							for (Campos_Encuesta field:encuesta.preguntasDelGrupo)
								if (field.getType().equalsIgnoreCase("matriz")){
									// TiposPreg of a matrix lists the pubpr keys of its
									// sub-questions, pipe-joined. Each key is looked up in the map
									// filled during the loop above.
									pubprsMat=field.getTiposPreg().split("\\|");
									for (String pubprP:pubprsMat){
										preg=preguntasMat.get(pubprP);
										if (encuesta.getPreguntasfijas()!=null && encuesta.getPreguntasfijas().length()>0)
											pregfijasP=encuesta.getRespuestasfijas().split("\\|");

										if (pregfijasP!=null)
											for(String fija:pregfijasP)
												if (preg.getPubpr()==Integer.parseInt(fija))
													preg.setFija(true);
										field.getPreguntasMatriz().add(preg);
									}
								}
							
							return encuesta;
						}else return encuesta;
					}else{
						Log.i("CargarGrupo", "NULL");
						cp.close();
						return null;
					}
	}
	
	/**
	 * Removal relies on the contains and remove calls of the fields list, which match by equality.
	 */
	protected void borrarPregunta(Campos_Encuesta ce){
		if (theForm.fields.contains(ce))
			theForm.fields.remove(ce);
	}
	
	/**
	 * Looks only one level deep: it checks the direct children of top-level fields of type
	 * "grupo". The labeled break ends both loops at the first pubpr match.
	 */
	protected boolean existeEnGrupo(int pubpr){
		boolean existe=false;
		
		grupos:
		for(Campos_Encuesta ce:theForm.fields)
			if (ce.getType().equalsIgnoreCase("grupo"))
				for(Campos_Encuesta campo:ce.preguntasDelGrupo)
					if (pubpr==campo.getPubpr()){
						existe=true;
						break grupos;
					}
		
		return existe;
	}
	
	/**
	 * Appends this question's rules for the selected survey to the object passed in and returns
	 * that same object. A rule of type "trigger" also marks the question as a trigger.
	 */
	protected Campos_Encuesta cargarReglas(Campos_Encuesta ce){
		Campos_Encuesta campo=ce;
		
		String[] args_r=new String[2];
		args_r[0]=Integer.toString(campo.getPubpr());
		args_r[1]=Integer.toString(idseleccionada);
		Cursor cr=db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubpr=? and idenc=?;", args_r);
		if (cr.moveToFirst())
			do{
				Regla regla=new Regla();
				regla.setIdRegla(cr.getInt(0));
				regla.setPubpr(Integer.toString(campo.getPubpr()));
				regla.setTipo(cr.getString(1));
				regla.setCodigo(cr.getString(2));
				regla.setTexto(cr.getString(3));
				regla.setId(cr.getInt(4));
				regla.setCondiciones(getCondiciones(regla.getIdRegla()));
				regla.setIdenc(Integer.toString(idseleccionada));
				if (regla.getTipo().equalsIgnoreCase("trigger"))
					campo.setTrigger(true);
				campo.reglasPreg.add(regla);
			}while(cr.moveToNext());
		cr.close();
		
		return campo;
	}
	
	/**
	 * Pubrr holds either a single answer id or a pipe-joined list of them. Each rule records the
	 * answer id it was found under, not the whole list. A null pubrr adds nothing.
	 */
	protected Campos_Encuesta cargarReglasResp(Campos_Encuesta ce){
		Campos_Encuesta campo=ce;
		
		if (campo.getPubrr()!=null){
			if (!campo.getPubrr().contains("|")){
				String[] args_r=new String[2];
				args_r[0]=campo.getPubrr();
				args_r[1]=Integer.toString(idseleccionada);
				Cursor cr=db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubrr=? and idenc=?;", args_r);
				if (cr.moveToFirst())
					do{
						Regla regla=new Regla();
						regla.setIdRegla(cr.getInt(0));
						regla.setPubrr(campo.getPubrr());
						regla.setTipo(cr.getString(1));
						regla.setCodigo(cr.getString(2));
						regla.setTexto(cr.getString(3));
						regla.setId(cr.getInt(4));
						regla.setCondiciones(getCondiciones(regla.getIdRegla()));
						regla.setIdenc(Integer.toString(idseleccionada));
						campo.reglasResp.add(regla);
					}while(cr.moveToNext());
				cr.close();
			}else{
				String[] pubrrs=campo.getPubrr().split("\\|");
				for (int i=0; i<pubrrs.length;i++){
					String[] args_r=new String[2];
					args_r[0]=pubrrs[i];
					args_r[1]=Integer.toString(idseleccionada);
					Cursor cr=db.rawQuery("select idregla, tipo, codigo, texto, id from regla where pubrr=? and idenc=?;", args_r);
					if (cr.moveToFirst())
						do{
							Regla regla=new Regla();
							regla.setIdRegla(cr.getInt(0));
							regla.setPubrr(pubrrs[i]);
							regla.setTipo(cr.getString(1));
							regla.setCodigo(cr.getString(2));
							regla.setTexto(cr.getString(3));
							regla.setId(cr.getInt(4));
							regla.setCondiciones(getCondiciones(regla.getIdRegla()));
							regla.setIdenc(Integer.toString(idseleccionada));
							campo.reglasResp.add(regla);
						}while(cr.moveToNext());
					cr.close();
				}
			}
		}
		return campo;
	}
	
	/**
	 * If any condition row of the rule carries an idenc other than -1, only the conditions for the
	 * selected survey are returned. Otherwise, all conditions of the rule are returned.
	 */
	protected ArrayList<Condicion> getCondiciones(int idRegla){
		ArrayList<Condicion> conds=new ArrayList<Condicion>();
		int idenc=-1;
		
		String[] args_r=new String[1];
		args_r[0]=Integer.toString(idRegla);
		Cursor cr=db.rawQuery("select idenc from condicion where idregla=?;", args_r);
		// Idenc ends up holding the last value other than -1 that is read. Only whether any such
		// value exists affects the branch below.
		if (cr.moveToFirst())
			do{
				if (cr.getInt(0)!=-1)
					idenc=cr.getInt(0);
			}while(cr.moveToNext());
		cr.close();
		
		if (idenc==-1){//No existe.
			//Sacamos las condiciones directamente.
			cr=db.rawQuery("select expresion, return from condicion where idregla=?;", args_r);
			if (cr.moveToFirst())
				do{
					Condicion cond=new Condicion();
					cond.setIdregla(idRegla);
					cond.setExpresion(cr.getString(0));
					cond.setReturnVal(cr.getString(1));
					conds.add(cond);
				}while(cr.moveToNext());
			cr.close();
		}else{//Existe.
			//Filtramos las condiciones por la encuesta seleccionada.
			String[] args_r1=new String[2];
			args_r1[0]=Integer.toString(idRegla);
			args_r1[1]=Integer.toString(idseleccionada);
			// Filters by idseleccionada rather than by the idenc value found above.
			cr=db.rawQuery("select expresion, return from condicion where idregla=? and idenc=?;", args_r1);
			if (cr.moveToFirst())
				do{
					Condicion cond=new Condicion();
					cond.setIdregla(idRegla);
					cond.setExpresion(cr.getString(0));
					cond.setReturnVal(cr.getString(1));
					conds.add(cond);
				}while(cr.moveToNext());
			cr.close();
		}
		return conds;
	}
	/**
	 * Creates the back button first and then the next button.
	 */
	protected void displayLlBotonera(){
		CrearBotonAnterior();
		CrearBotonSiguiente();
	}
  	
  	/**
  	 * Builds the HTML for the questions whose page equals theForm's current page and appends them
  	 * to preguntasPagActual. Returns false when a salto, cierre or dummy field is reached, when
  	 * every field of a group turns out hidden, when comprobarCamposOcultos reports the first
  	 * question of the page as hidden, or when any exception is thrown; the caller can then treat
  	 * the page as not shown.
  	 */
  	protected boolean CrearContenido(Encuesta theForm){
	    	Log.i(tag, "CrearContenido "+theForm.getPagina_actual()+ " calendar " 
		            +calendar);
		    boolean resultado = true;
		    List<Campos_Encuesta> preguntasPorPagina = new ArrayList<Campos_Encuesta>();
			try{    			
	        	Campos_Encuesta primeroPagActual = null;
	            // genera el HTML que representa el formulario
	            html = "<div>";
	            
	            // recorre todos los campos del formulario
	            for (int i1=0; i1<theForm.fields.size(); i1++)
	            {
	            	Campos_Encuesta ce = theForm.fields.elementAt(i1);
	            	Log.i(tag, "CrearContenido "+theForm.getPagina_actual()+ " pubpr "+ ce.getPubpr());
	            	//Comprobamos si es un grupo
	            	if (!existeEnGrupo(ce.getPubpr())){
	            		ce.setVisible(true);
	            	}
	            	//Si la pagina de la pregunta = pagina actual entonces mostramos la pregunta
	            	if(ce.getPage()==theForm.getPagina_actual())
	            	{
	            		Log.i(tag, "select idc "+idc);
	                	// When the survey has not been sent, the question is not marked answered
	                	// and a record is open, any stored answer for this pubpr is deleted before
	                	// the page is drawn. Every question on the page is therefore shown empty.
	                	if(estadoEnvio!=1 && contestada==0 && idc!=-1){
	                		setManejador();
	                		db = manejadorbd.getReadableDatabase();   
	                		CuestionarioRespuestaAccesoBD crABD = new CuestionarioRespuestaAccesoBD();
	                		crABD.borrarCRfromPubpr(db,ce.getPubpr(), idc);
	                		manejadorbd.cerrarBasedatos(db);
	                	}
	            		// carga las opciones o los saltos para el campo si es necesario
	            		if(ce.getType().equalsIgnoreCase("grupo") || ce.getType().equalsIgnoreCase("salto") 
	            				|| ce.getType().equalsIgnoreCase("cierre") || ce.getType().equalsIgnoreCase("dummy") ){
	            			
	            			if(ce.getType().equalsIgnoreCase("dummy")){
	            				if(ce.getRespuestas().size()==0){
	                				setManejador();
	                      			db = manejadorbd.getReadableDatabase();   
		            				String[] args_r = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()),
			            					Integer.toString(ce.getPubfr()), Integer.toString(ce.getPubbr()), Integer.toString(ce.getPubpr()) };
				            		// Select a Cursor
		                			Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", args_r);
		                    		// A dummy field gets one Respuesta per catalogue row, keyed by
		                    		// pubrr, and its options and jumps are cleared. With no rows
		                    		// it keeps an empty answer map, so the query runs again on the
		                    		// next build.
		                    		if (cr.moveToFirst()){
		                    			do{
		                    				ce.setOptions(null);
				    						ce.setSalto(null);
				    						ce.setPubrr(cr.getString(0));
				    						//COGER LA RESPUESTA
				    						Respuesta resp = new Respuesta();
				    						resp.setPubpr(ce.getPubpr());
				    						resp.setPubrr(cr.getString(0));
											resp.setOrden(0);
											ce.getRespuestas().put(cr.getString(0), resp);
		                    			}while(cr.moveToNext());
		        					}
		                    		cr.close(); 
		                    		manejadorbd.cerrarBasedatos(db);
	            				}
	            			}
	            			else{
	            				Log.i(tag, "???????");
	            			}
	            		}
	            		else{
	            			if(ce.getRespuestas().size()==0){
	            				setManejador();
	                      		db = manejadorbd.getReadableDatabase();
	                      		
	                      		String[] args_r = {Integer.toString(idseleccionada), Integer.toString(theForm.getIder()), Integer.toString(theForm.getIdpuber()),
		            					Integer.toString(ce.getPubfr()), Integer.toString(ce.getPubbr()), Integer.toString(ce.getPubpr()) };
			            		// Select a Cursor
	                			Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", args_r);
	                			// "-1" means that no catalogue row matched. With several rows, the
	                			// last pubrr read wins.
	                			String pubrr = "-1";
	                    		if (cr.moveToFirst()){
	                    			do{
	                    				pubrr = cr.getString(0);
	                    			}while(cr.moveToNext());
	        					}
	                			cr.close();
	                			manejadorbd.cerrarBasedatos(db);
	                			
	                			//Cargamos si es necesario
		                      	if(Integer.parseInt(pubrr)==-1 && !ce.getType().equalsIgnoreCase("info")){
		                      			if(ce.getType().equalsIgnoreCase("matriz")){
		                      				loadRespuestas(ce);
		                      				for(int j=0; j<ce.getPreguntasMatriz().size(); j++){
		                      					Campos_Encuesta campo = ce.getPreguntasMatriz().get(j);
		                      					loadRespuestas(campo);
		                      				}
		                      			}
		                      			else{
		                      				loadRespuestas(ce);
		                      			}
	                      		}
			                	else{
			                		// An autocomplete field is not forced to the catalogue value,
			                		// because its options are built later from XML.
			                		if(!ce.getType().equalsIgnoreCase("autocomplete")){
			                			ce.setOptions(null);
			                			ce.setSalto(null);
			                			ce.setPubrr(pubrr);
			                			//COGER LA RESPUESTA
	    								Respuesta resp = new Respuesta();
	    								resp.setPubpr(ce.getPubpr());
	    								resp.setPubrr(pubrr);
	    								resp.setOrden(0);
	    								ce.getRespuestas().put(pubrr, resp);
			                		}
			                		else{
			                			Log.i(tag, "No carga pubrr por ser autocomplete");
			                		}
			                	}
	            			}else{
	            				Log.i(tag, "CrearContenido Pregunta "+ce.getType()+" "+ce.getPubpr()+" ce.respuestas > 0");
	            			}
	            			setManejador();
	                  		db = manejadorbd.getReadableDatabase();
	            			// cargarReglasResp may return a different object, so ce is reassigned,
	            			// and the rest of the loop works on the returned field.
	            			ce = cargarReglasResp(ce);
	                  		manejadorbd.cerrarBasedatos(db);
	            		}
	                  	//Para asegurarnos que cogemos la primera que no sea grupo, salto....
		            	if ((primeroPagActual == null) && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto")
		            			&& !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy")){
		        			primeroPagActual = ce;
		        		}
	                  	
	                  	// posCampo holds the index of the field being processed, and
	                  	// comprobarReglaPriori reads it.
	                  	posCampo=i1;
	                  	
	    				if ((!ce.getType().equalsIgnoreCase("grupo"))){
	    					// Priority rules run before the index and the HTML are built, so
	    					// visibility changes are applied first. A salto, cierre or dummy field
	    					// ends the page and makes the method return false.
	    					comprobarReglaPriori();
	    					if (ce.getType().equalsIgnoreCase("salto") || ce.getType().equalsIgnoreCase("cierre")
	    							|| ce.getType().equalsIgnoreCase("dummy")){
	    						resultado = false;
	    						break;
	    					}
	    				}
	        			//Rellenamos la lista del indice de la página:
	        			//Se realiza aqui y no arriba ya que es posible que sea visible al principio
	        			//pero luego al pasar por las reglas de prioridad deje de ser visible.
	        			//de esta manera se asegura que no se van a mostrar en el inidice si no son visibles
	        			if(!ce.getType().equalsIgnoreCase("info") && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto")
		            			&& !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy")){
		        			// Only questions that are still visible after the priority rules are
		        			// put in the page index.
		        			if(ce.isVisible()){
		        				preguntasPorPagina.add(ce);
		        			}
	        			}
		            	// Crea el control HTML que corresponde a la pregunta
		            	if (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")){
		            		if(calendar==0)
			            		ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "");
			            	else
			            		ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, "", calendar);
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("info")){
		            		ce.obj = new P_InfoHTML(getActivity(), ce.getLabel(), ce);
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("countdown")){
		            		ce.obj = new P_CountDownHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("choice")){
		            		SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    // A selectword template takes precedence over the "desplegable"
		            	    // preference. The "default" value picks the stock drop-down, and any
		            	    // other value uses the custom widget.
		            	    String desplegable = mPreferences.getString("desplegable", "custom");
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword")){
		            			ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		}
		            		else if(desplegable.equalsIgnoreCase("default")){
		            			ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", desplegable);
		            		}
		            		else{
		            			if(calendar==0)
		            				ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "");
		            			else
		            				ce.obj = new P_PickOneHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("datepicker")){
		            		ce.obj = new P_DatePickerHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if(ce.getType().equalsIgnoreCase("checkbox")){
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword"))
		            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		else{
		            			if(calendar==0)
			            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "");
			            		else
			            			ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("groupbutton")){
		            		if(ce.getPlantillapreg()!=null && ce.getPlantillapreg().equalsIgnoreCase("selectword"))
		            			ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", ce.getPlantillapreg());
		            		else{
		            			if(calendar==0)
		            				ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "");
		            			else
		            				ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, "", calendar);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("autocomplete")){
		            		// solo se vuelve a cargar si aun no tiene respuestas
		            		if(ce.isVisible() && ce.getRespuestas().size() == 0){
		            			Parser_Preg_From_XML ppfXML = new Parser_Preg_From_XML();
		            			ce = ppfXML.parser_autocomplete(getActivity(), ce.getPubpr(), ce.isVisible(), ce.getReglasPreg()); 
		            			ce = cargarPregunta(ce);
		            			theForm.fields.setElementAt(ce, i1);
		            		}
		            		ce.obj = new P_AutocompleteHTML(ce.getLabel(), ce, "", "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("barcode")){
		            		ce.obj = new P_BarcodeHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("ordenacion")){
		            		ce.obj = new P_OrdenacionHTML(ce.getLabel(), ce, "");
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("photography")){ 
		            		SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    String foto = mPreferences.getString("foto", "default");
		            	    String galeria =  mPreferences.getString("galeria", "true");
		            		if(foto.equalsIgnoreCase("custom")){
		            			ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", foto, galeria);
		            		}
		            		else{
		            			ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, "", galeria);
		            		}
		            		html += ce.getHtml();
		            	}
		            	else if (ce.getType().equalsIgnoreCase("gps")) 
		            	{
		                	// The native GPS control produces no HTML, so nothing is appended to
		                	// the page for it.
		                	ce.obj = new P_Gps(getActivity(), ce.getLabel(), calculaVisibilidad(ce.getPage(), theForm.getPagina_actual()));
		                	if (currentBestLocation != null)
		                		((P_Gps) ce.obj).setValue(theForm.getLongitud() + "|" + theForm.getLatitud());
		            	}
		                else if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")){
		                	ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, "");
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("matriz")){
		                	SharedPreferences mPreferences = getSharedPreferences(
		            	            "configuracion", MODE_PRIVATE
		            	        );
		            	    String matriz = mPreferences.getString("matriz", "nopag");
		                	ce.obj = new P_MatrizHTML(ce.getLabel(), ce, "", matriz, getApplicationContext());
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("busqueda")){
		                	ce.obj = new P_BusquedaHTML(ce.getLabel(), ce, "");
		                	html += ce.getHtml();
		                }
		                else if (ce.getType().equalsIgnoreCase("grupo")){
		                	//Si la pregunta es un grupo
    						if (!ce.isOrdenado()){
    							//Reordenamos la lista:
    							Log.i(tag, "Desordenado!");
    							if(ce.getOrdenrespuestas()!=null){
    								PreguntaOrden ro =new PreguntaOrden();
    								if(ce.getOrdenrespuestas().equalsIgnoreCase("orden"))
    									ce.setOrdenrespuestas("PAGORDEN");
    								// The reorder result is copied into a new list, so later
    								// changes to preguntasDelGrupo do not touch the list that
    								// reordenar returned.
    								ce.preguntasDelGrupo = new ArrayList<Campos_Encuesta>(ro.reordenar(ce.getPreguntasDelGrupo(), ce.getOrdenrespuestas()));
    							}
    							else{
    								Collections.sort(ce.getPreguntasDelGrupo(), new PreguntaPagComparable());
    							}
    							// Marking the group as ordered means each later visit skips the
    							// reordering and keeps the same order.
    							ce.setOrdenado(true);
    						}
    						else{
    							Log.i(tag, "Ordenado!");
    						}
    						
		
    							// Group members are placed on consecutive pages starting at the
    							// current one: the page number goes up by one each time a member's
    							// original page differs from the previous member's. For example,
    							// members on pages 5,5,7 with current page 3 end up on pages
    							// 3,3,4.
    							int paginaAct = theForm.getPagina_actual();
    							int pagAnt = -1;
    							int pagAct =0;
    							for (Campos_Encuesta campo: ce.preguntasDelGrupo){
    								pagAct = campo.getPage();
    								if((pagAnt!=pagAct && pagAnt!=-1)){
				            			paginaAct++;
				            		}
    								//Preguntamos si ya esta en el theForm
    								boolean contains = false;
    								// Membership is tested by pubpr alone, so a question already
    								// in theForm keeps its own page and is not appended again.
    								// Members that are appended to theForm.fields are then reached
    								// by the outer loop, because its bound is read again on every
    								// pass.
    								for(int j=0; j<theForm.fields.size(); j++){
    		                      		if(theForm.fields.get(j).getPubpr()==campo.getPubpr()){
    		                      			contains = true;
    		                      			break;
    		                      		}
    		                      	}
    								if(!contains){
    									//Añadimos en el thisform la pregunta
    				            		Log.i(tag, "Grupo "+campo.getType()+" "+paginaAct);
    				            		campo.setPage(paginaAct);
    				            		theForm.fields.add(campo);
	    							}
    								pagAnt=pagAct;
		    					}
    							
    							// Priority rules are evaluated again after the members are added,
    							// so that comprobarCamposGrupoOcultos sees their final visibility.
    							comprobarReglaPriori();
    							if(comprobarCamposGrupoOcultos(ce)){
    								Log.i(tag, "comprobarCamposGrupoOcultos BREAK");
    								resultado = false;
                					break;
    							}
		                }
	            		// Groups are never added to the page list, and contains() keeps a question
	            		// from being listed twice when the page is built again.
	            		if(!ce.getType().equalsIgnoreCase("grupo") && !preguntasPagActual.contains(ce)){
	            			preguntasPagActual.add(ce);
	            		}
	                }
	            }
	            
	            //Una vez generado el HTML de todas las preguntas comprobamos si podemos
	            //dar saltos:
	            //Aqui ya recogiamos todas las preguntas que pasaban los filtros
	        	//Comprobamos si es un grupo y si tiene las priorida > 0
	        	//Si las cumple todas no se muestra
	        	//Esto pasará cuando solo haya una pregunta dentro del grupo
	        	//Y esta tiene prioridad > 0
    			
	        	if (primeroPagActual != null && !primeroPagActual.getType().equalsIgnoreCase("grupo") && !primeroPagActual.getType().equalsIgnoreCase("cierre")
	        			&& !primeroPagActual.getType().equalsIgnoreCase("salto") && !primeroPagActual.getType().equalsIgnoreCase("dummy")){
	        			//Comprobamos si todas las prioridades de las pregutnas ocultas superan el limite
	        			//Con que una no supere el limite es suficiente
						if(comprobarCamposOcultos(primeroPagActual)){
							Log.i(tag, "comprobarCamposOcultos BREAK");
							resultado = false;
						}
	            }
	            
	            String htmlGPS ="";
	            //Solo mostraremos el GPS si desde el Admin esta activa y es la ultima página
	            if(theForm.getPagina_actual()==theForm.getPages() && theForm.getHayGPS()==1){
		            if(html.contains("</form></div>")){
		            }
		            else{
		            	Campos_Encuesta ce = new Campos_Encuesta();
		            	ce.setType("gps");
		            	SharedPreferences mPreferences = getSharedPreferences(
		                	    "configuracion", MODE_PRIVATE
		        		);
		                String lat = mPreferences.getString("latitud", "-999");
		                String lon = mPreferences.getString("longitud", "-999");

		                //Si no recogemos bien las coordenadas (las de otro cuestionario: una vez guardado
		                //este, las guardadas son las suyas)
		              	if(idc==-1 && Double.parseDouble(lat)==theForm.getLatitud() && Double.parseDouble(lon)==theForm.getLongitud()){
		        			theForm.setLatitud(-999);
		        			theForm.setLongitud(-999);
		        		}
		        		
		              	// -999 in either coordinate shows the no-data text in place of the
		              	// formatted position.
		              	if(theForm.getLatitud()!=-999 && theForm.getLongitud()!=-999){
		              		ce.obj = new P_GpsHTML(String.format(getResources().getString(R.string.gps_data), theForm.getLatitud(), theForm.getLongitud()), ce);
		              	}
		              	else{
		              		ce.obj = new P_GpsHTML(getText(R.string.gps_no_data).toString(), ce);
		              	}
		              	htmlGPS= ce.getHtml();
		            }
	            }
	            html+= htmlGPS+"</div>";
	            
	            // Genera el los JavaScript y el CSS necesario
	            P_GeneradorHTML_JS genHTML = new P_GeneradorHTML_JS(); 
	            // The footer scripts and the page index are placed before the body HTML. The index
	            // is built only from visible, non-control questions.
	            html = genHTML.genFooter(theForm.getHayGPS(), gpsActivo) + genHTML.genIndicePreguntas(preguntasPorPagina) + html;
			} 
			catch (Exception ex)
			{
				Log.e(tag, "CREAR CONTENIDO:" + ex.toString());
	            ex.printStackTrace();
	            // Any failure leaves html half built and returns false. Stored answers that were
	            // already deleted stay deleted.
	            return false;
			}
			return resultado;
	}

	

	protected void loadRespuestas(Campos_Encuesta ce) {

		setManejador();
		db = manejadorbd.getReadableDatabase();

		String[] args_r = new String[] {Integer.toString(idseleccionada),
										Integer.toString(theForm.getIder()), 
										Integer.toString(theForm.getIdpuber()),
										Integer.toString(ce.getPubfr()),
										Integer.toString(ce.getPubbr()),
										Integer.toString(ce.getPubpr())};
		
		Cursor cr = db.rawQuery("select pubrr,texto,salto,id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe=15;",args_r);
		
		String options = null;
		String pubrr = null;
		String salto = null;
		int j = 0;

		String[] mintxts = null;
		String[] maxtxts = null;
		String[] respsfijas = null;
		String[] patrones = null;
		
		if (ce.getMintxt()!=null && ce.getMintxt().length()>0)
			mintxts = ce.getMintxt().split("\\|");
		if (ce.getMaxtxt()!=null && ce.getMaxtxt().length()>0)
			maxtxts = ce.getMaxtxt().split("\\|");
		if (ce.getRespuestasfijas()!=null && ce.getRespuestasfijas().length()>0)
			respsfijas = ce.getRespuestasfijas().split("\\|");
		if (ce.getPatron()!=null && ce.getPatron().length()>0)
			patrones = ce.getPatron().split("\\|");

		if (!ce.getType().equalsIgnoreCase("autocomplete")) {
			if (cr.moveToFirst()) {
				do {

					// For choice questions with a default text, a fixed "-1" entry is inserted
					// before the first catalog row, which shifts every later orden and index by
					// one.
					if (ce.getType().equalsIgnoreCase("choice") && j==0 && ce.getTextodefecto()!=null){

						Respuesta resp = new Respuesta();
						resp.setPubpr(ce.getPubpr());
						resp.setPubrr("-1");
						resp.setLabel(ce.getTextodefecto());
						resp.setOrden(j);
						resp.setFija(true);
						ce.getRespuestas().put("-1",resp);

						j++;
					}

					Respuesta resp = new Respuesta();
					resp.setPubpr(ce.getPubpr());
					resp.setPubrr(cr.getString(0));
					resp.setLabel(cr.getString(1));
					resp.setOrden(j);

					// mintxts and maxtxts are indexed by j, so they must hold one entry per
					// answer, counting the default "-1" entry when present; fewer entries throw.
					if (mintxts!=null)
						resp.setMinTxt(mintxts[j]);
					if (maxtxts!=null)
						resp.setMaxTxt(maxtxts[j]);
					if (respsfijas!=null){
						for (String fija: respsfijas) {
							if (resp.getPubrr().equalsIgnoreCase(fija)) {
								resp.setFija(true);
							}
						}
					}

					if (patrones!=null){
						for(String idspatron: patrones){
							// Each pattern entry has the form "pubrr#pattern"; an entry without
							// "#" throws when index 1 is read.
							String[] idpatron = idspatron.split("\\#");
							if (resp.getPubrr().equalsIgnoreCase(idpatron[0])) {
								resp.setPatron(idpatron[1]);
							}
						}
					}

					j++;

					//Set Otros y Clean
					if (ce.getOtros()!=null){
						String[] otros = ce.getOtros().split("\\|");
						if (otros.length>0){
							for(String otro : otros){
								if (otro.equalsIgnoreCase(resp.getPubrr())){
									resp.setOtros(true);
								}
							}
						}
					}

					if (ce.getClean()!=null){
						String[] clean = ce.getClean().split("\\|");
						if (clean.length>0){
							for(String clear : clean){
								if (clear.equalsIgnoreCase(resp.getPubrr())){
									resp.setClean(true);
								}
							}
						}	
					}


					// options, pubrr and salto are "|"-joined lists in row order; salto skips null
					// values, so its positions can drift from the others.
					if (options == null)
						options = new String(cr.getString(1));
					else
						options +="|"+cr.getString(1);

					if (pubrr == null)
						pubrr = new String(cr.getString(0));
					else
						pubrr +="|"+cr.getString(0);


					if (cr.getString(2) != null){
						if (salto == null)
							salto = new String(cr.getString(2));
						else
							salto +="|"+cr.getString(2);			
					}

					String[] args_m =new String[] {cr.getString(3)};
					Cursor cm = db.rawQuery("select respuesta, formato, url, urllocal from multimedia where idcat=?;",args_m);

					if (cm.moveToFirst()) {
						do {
							Multimedia multi = new Multimedia();
							
							multi.setRasociada(cm.getString(0));
							multi.setFormato(cm.getString(1));
							multi.setUrl(cm.getString(2));
							multi.setUrlLocal(cm.getString(3));

							// Keyed by pubrr, so when a catalog row has several multimedia rows
							// only the last one read is kept.
							ce.getMultimediaR().put(resp.getPubrr(),multi);
						} while (cm.moveToNext());
					}

					cm.close();

					if (ce.getType().equalsIgnoreCase("busqueda")){
						Log.i(tag,idseleccionada+ " busqueda "+ce.getPubpr()+" "+resp.getPubrr());

						int contBusq = 0;
						int dependencia = -9;


						String[] args_busq = new String[] {Integer.toString(idseleccionada), Integer.toString(ce.getPubpr()), resp.getPubrr()};
						Cursor busq = db.rawQuery("select id, idbusq, codigo, nivel, dependecia, tipo, nombre, descripcion, activo, pubpr, pubrr, orden, timestamp " +
								"from busquedas where idpub=? and pubpr=? and pubrr=? order by nivel,dependecia;",args_busq);

						Log.i(tag,"busquedas recuperadas "+busq.getCount());

						if (busq.moveToFirst()) {
							do {
								// Only rows whose activo column parses as "true" are loaded; other
								// values count as inactive.
								if (Boolean.parseBoolean(busq.getString(8))){
									//Añadir textodefecto
									if (contBusq < busq.getCount() && ce.getTextodefecto()!=null){
										String[] textosdefecto = ce.getTextodefecto().split("\\|");
										for (int l=0;l<textosdefecto.length;l++){
											// Default texts have the form "pubrr:text", separated
											// by "|".
											String[] textopubrr = textosdefecto[l].split("\\:");
											if (textopubrr[0].equalsIgnoreCase(resp.getPubrr())){
												// A default entry is added once per change of
												// dependency, and rows are ordered by level then
												// dependency, so each group gets its default ahead
												// of its own rows.
												if (dependencia != busq.getInt(4)){
													Busqueda b = new Busqueda();

													b.setId(-1);
													b.setIdbusq(-1);
													b.setCodigo("textodefecto");
													b.setNivel(busq.getInt(3));
													b.setDependencia(busq.getInt(4));
													b.setTipo(busq.getString(5));
													b.setNombre(textopubrr[1]);
													b.setDescripcion(textopubrr[1]);
													b.setActivo(true);
													b.setPubpr(busq.getInt(9));
													b.setPubrr(-1);
													b.setOrden(0);
													b.setTimestamp(busq.getString(12));

													resp.getBusquedas().add(b);

													dependencia = b.getDependencia();
												}

												if (busq.getInt(3)>0){
													contBusq++;
												}else{
													contBusq = busq.getCount();
												}
											}
										}
									}

									Busqueda b = new Busqueda();

									b.setId(busq.getInt(0));
									b.setIdbusq(busq.getInt(1));
									b.setCodigo(busq.getString(2));
									b.setNivel(busq.getInt(3));
									b.setDependencia(busq.getInt(4));
									b.setTipo(busq.getString(5));
									b.setNombre(busq.getString(6));
									b.setDescripcion(busq.getString(7));
									b.setActivo(Boolean.parseBoolean(busq.getString(8)));
									b.setPubpr(busq.getInt(9));
									b.setPubrr(busq.getInt(10));
									b.setOrden(busq.getInt(11));
									b.setTimestamp(busq.getString(12));

									resp.getBusquedas().add(b);
								}
							} while (busq.moveToNext());
						}		

						busq.close();

					}

					// Answers are keyed by pubrr, so a repeated pubrr replaces the earlier answer.
					ce.getRespuestas().put(resp.getPubrr(),resp);

				} while (cr.moveToNext());

				ce.setOptions(options);
				ce.setPubrr(pubrr);
				ce.setSalto(salto);

			}

			// The cursor and database are only closed for non-autocomplete questions.
			cr.close();
			manejadorbd.cerrarBasedatos(db);

		}

	}
	
	
	/**
	 * Rebuilds answers from the "|"-joined options and pubrr strings; options needs at least as
	 * many entries as pubrr, and both must be non-null.
	 */
	private Campos_Encuesta cargarPregunta(Campos_Encuesta ce){

		String[] options = ce.getOptions().split("\\|");
		String[] pubrrs = ce.getPubrr().split("\\|");

		for (int i=0;i<pubrrs.length;i++){

			Respuesta resp = new Respuesta();
			resp.setPubpr(ce.getPubpr());
			resp.setPubrr(pubrrs[i]);
			resp.setLabel(options[i]);
			resp.setOrden(i);

			//Set Otros y Clean
			if (ce.getOtros()!=null){
				String[] otros = ce.getOtros().split("\\|");
				if (otros.length>0){
					for(String otro : otros){
						if (otro.equalsIgnoreCase(resp.getPubrr())){
							resp.setOtros(true);
						}
					}
				}
			}

			if (ce.getClean()!=null){
				String[] clean = ce.getClean().split("\\|");
				if (clean.length>0){
					for(String clear : clean){
						if (clear.equalsIgnoreCase(resp.getPubrr())){
							resp.setClean(true);
						}
					}
				}	
			}

			ce.getRespuestas().put(resp.getPubrr(),resp);

			Log.i(tag, "Autocomplete resp "+resp.toString());

		}
		
		return ce;
		
	}
	

	/**
	 * Rebuilds the visited-page path camino and the current page from the stored answers of the
	 * form with id contestada; any exception is logged and leaves camino partly built.
	 */
	protected void cargarContenidoContestada(Encuesta theForm) {

		Log.i(tag,"cargarContenidoContestada");

		try{

			int lastPage = 0;

			setManejador();
			db = manejadorbd.getReadableDatabase();

			//Pregunta de ruta en la cuestionaria contestada
			List<Integer> pubprs = new ArrayList<Integer>();

			String query = "select pagina, pubpr, ddtipoe from catalogos where id in (select idcat from cr where idc=?) order by pagina";

			String[] args = {String.valueOf(contestada)};
			Cursor c1 = db.rawQuery(query,args);

			if (c1.moveToFirst()){
				if (c1.moveToFirst()) {
					do {

						// Rows come ordered by pagina, so only increasing pages are added to
						// camino, once each; page 0 rows hold matrix sub-questions whose pubpr is
						// kept for the matriz pass.
						if (c1.getInt(0)>lastPage){
							camino.add(c1.getInt(0));

							lastPage = c1.getInt(0);
						}else if (c1.getInt(0)==0){
							pubprs.add(c1.getInt(1));
							Log.i(tag,"camino Pubpr "+c1.getInt(1));
						}
					} while (c1.moveToNext());	
				}
			}
			c1.close();
			manejadorbd.cerrarBasedatos(db);
			theForm.setPagina_actual(lastPage);

			// Questions are handled in PreguntaPagComparable order so that page insertions into
			// camino follow that order.
			Collections.sort(theForm.fields, new PreguntaPagComparable());

			for(int j = 0;j<theForm.fields.size();j++){


				Campos_Encuesta ce = theForm.fields.elementAt(j);

				Log.i(tag, "Tipo " + ce.getType() + " page " + ce.getPage());

				if (ce.getType().equalsIgnoreCase("info") || 
						ce.getType().equalsIgnoreCase("grupo") ||
						ce.getType().equalsIgnoreCase("salto")|| 
						ce.getType().equalsIgnoreCase("cierre")|| 
						ce.getType().equalsIgnoreCase("dummy")){

					// A page below lastPage that no answer reached is inserted at index page-1, so
					// camino stays ordered by page; the size check keeps that index within bounds,
					// e.g. page 3 needs at least 2 entries.
					if (ce.getPage() < lastPage && !camino.contains(ce.getPage()) && ce.getPage()-1 < camino.size() ){
						Log.i(tag, "Adding camino after " + ce.getPubpr() + " pagina " + ce.getPage());
						camino.add(ce.getPage()-1,ce.getPage());
					}else if (ce.getType().equalsIgnoreCase("info") && ce.getPage() == lastPage+1){
						Log.i(tag, "Adding camino after " + ce.getPubpr() + " pagina " + ce.getPage());
						camino.add(ce.getPage()-1,ce.getPage());	
						theForm.setPagina_actual(lastPage + 1);
					}
				}else if (ce.getType().equalsIgnoreCase("matriz")){

					for (int k=0; k< pubprs.size(); k++){
						int pubpr = pubprs.get(k);

						Log.i(tag,"Camino "+pubpr+" "+ce.getTiposPreg());
						// The trailing "|" keeps one pubpr from matching as a prefix of another,
						// e.g. 12 against 123.
						if (ce.getTiposPreg().contains(pubpr+"|")){

							if (!camino.contains(ce.getPage())){
								camino.add(ce.getPage());							
							}

							if (ce.getPage()>lastPage){
								lastPage = ce.getPage();
								theForm.setPagina_actual(lastPage);	

								Log.i(tag,"camino adding "+lastPage);
							}
						}
					}
				}
			}

			// The last page is dropped after sorting because it is the page being resumed, not one
			// already passed; an empty camino here throws and is caught below.
			Collections.sort(camino);
			camino.removeElementAt(camino.size()-1);

		}catch(Exception e){
			lw.writeExceptionLog(tag+"CARGAR CONTENIDO CONTESTADA:", e);

		}
	}

	/**Crea una cadena HTML con las preguntas de la página actual de la encuesta, cargando sus respuestas,
	 * reglas y los valores ya contestados desde la base de datos.
	 * @param theForm la estructura de la encuesta.
	 * @return true si la página se cargó completa, false si hay que saltarla o se produjo un error.
	 */
	protected boolean CrearContenidoContestada(Encuesta theForm) {
		Log.i(tag,"CrearContenidoContestada");
		try{
			boolean resultado = true;
			List<Campos_Encuesta> preguntasPorPagina = new ArrayList<Campos_Encuesta>();
			Campos_Encuesta primera = null;

			html = "<div>";

			Campos_Encuesta ce;

			//Creando el contenido-----------------------------------------------------------------------------------------------------
			for (int indice = 0; indice < theForm.fields.size(); indice++) {
				//cargar el Campos_Encuesta (ce)
				ce = theForm.fields.elementAt(indice);

				//Comprobar si la pregunta existe dentro de algún grupo
				if(!existeEnGrupo(ce.getPubpr()))
					ce.setVisible(true);

				if(ce.getPage()==theForm.getPagina_actual()){
					if (ce.getType().equalsIgnoreCase("grupo") || ce.getType().equalsIgnoreCase("salto") || ce.getType().equalsIgnoreCase("cierre") || ce.getType().equalsIgnoreCase("dummy")) {
						if(ce.getType().equalsIgnoreCase("dummy")){
							//CONSTRUCTOR DE DUMMY-----------------------------
							if(ce.getRespuestas().size()==0){
								setManejador();
								db = manejadorbd.getReadableDatabase();
								String[] args_r = {Integer.toString(idseleccionada),Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber()),Integer.toString(ce.getPubfr()),Integer.toString(ce.getPubbr()),Integer.toString(ce.getPubpr())};
								Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=?;", args_r);
								if (cr.moveToFirst()) {
									do {
										ce.setOptions(null);
										ce.setSalto(null);
										ce.setPubrr(cr.getString(0));
										Respuesta resp = new Respuesta();
										resp.setPubpr(ce.getPubpr());
										resp.setPubrr(cr.getString(0));
										resp.setOrden(0);
										(ce.getRespuestas()).put(cr.getString(0), resp);
									} while (cr.moveToNext());
								}
								cr.close();
								manejadorbd.cerrarBasedatos(db);
							}
							//FINAL CONSTRUCTOR DE DUMMY-----------------------
						}else{
							Log.i(tag,"???????");
						}
				   }else{
					   if(ce.getRespuestas().size()==0){
						   //------------------------- CARGANDO TODAS LAS RESPUESTAS DE LA PREGUNTA ---------------------------------
						   //abrir la base de datos
						   setManejador();
						   db = manejadorbd.getReadableDatabase();
						   
						   //seleccionar las respuestas del catálogo que se correspondan con la pregunta
						   String[] args_r = {Integer.toString(idseleccionada),Integer.toString(theForm.getIder()),Integer.toString(theForm.getIdpuber()),Integer.toString(ce.getPubfr()),Integer.toString(ce.getPubbr()),Integer.toString(ce.getPubpr())};
						   // Rows with ddtipoe 15 are excluded here but not in the dummy query
						   // above, so the two answer sources can differ for the same question.
						   Cursor cr = db.rawQuery("select pubrr from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe<>15;", args_r);
						   // Stays "-1" when no catalog row matches; only the last matching row
						   // survives the loop, so with several rows only the final pubrr is kept.
						   String pubrr = "-1";
						   if (cr.moveToFirst()) {
							   do {
								   pubrr = cr.getString(0);
							   } while (cr.moveToNext());
						   }

						   cr.close();
						   manejadorbd.cerrarBasedatos(db);

						   // parseInt throws NumberFormatException if the catalog holds a
						   // non-numeric pubrr; the outer catch then makes the whole page return
						   // false.
						   if (Integer.parseInt(pubrr)==-1 && !ce.getType().equalsIgnoreCase("info")){
							   if (ce.getType().equalsIgnoreCase("matriz")){
								   loadRespuestas(ce);
								   // Matrix sub-questions load their own answers, which the matrix
								   // value rebuild further down iterates over.
								   for(int j=0; j<ce.getPreguntasMatriz().size(); j++){
									   Campos_Encuesta campo = ce.getPreguntasMatriz().get(j);
									   loadRespuestas(campo);
								   }
							   }else{
								   loadRespuestas(ce);
							   }
						   }else{
							   // An autocomplete with a catalog pubrr keeps an empty answer map,
							   // so this block runs again on every page build.
							   if (!ce.getType().equalsIgnoreCase("autocomplete")){
								   ce.setOptions(null);
								   ce.setSalto(null);
								   ce.setPubrr(pubrr);
								   Respuesta resp = new Respuesta();
								   resp.setPubpr(ce.getPubpr());
								   resp.setPubrr(pubrr);
								   resp.setOrden(0);
								   (ce.getRespuestas()).put(String.valueOf(pubrr), resp);
							   }else{
								   Log.i(tag,"No carga pubrr por ser autocomplete");
							   }
						   }
						   // ------------------------- FIN CARGANDO TODAS LAS RESPUESTAS DE LA PREGUNTA --------------------------
					   }else{
						   Log.i(tag,"CrearContenido Pregunta " + ce.getType() + " " + ce.getPubpr() + " ce.respuestas > 0");
					   }
					   setManejador();
					   db = manejadorbd.getReadableDatabase();
					   // Answer rules are loaded on every pass, even when answers were already
					   // cached in ce.
					   ce = cargarReglasResp(ce);
					   manejadorbd.cerrarBasedatos(db);
				   }
				   //PARTE NO GRUPO Y GRUPO-----------------------------------

					if (primera == null && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto") && !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy"))
						primera = ce;

					//---------- OBTENER DATOS DE LA ENCUESTA PASADA ----------------------------------
				   String valor = "";

					   //Hacemos una query buscando sobre la tabla cr el valor guardado para la respuesta del campo
					   setManejador();
					   db = manejadorbd.getReadableDatabase();
					   String query = "select valor, ttotal, vecescargada from cr where idc=? and idcat=?;";
					   String[]args = {String.valueOf(contestada),String.valueOf(ce.getIdcat())};
					   //obtenemos el cursor donde manejamos la query
					   Cursor c1 = db.rawQuery(query, args);
					   //nos vamos a la primera posición del cursor
					   if(c1.moveToFirst()){
						   //almacena el valor getString(0) en valor
						   valor=c1.getString(0);
						   ce.setTtotal(c1.getFloat(1));
						   ce.setVecescargada(c1.getInt(2));
					   }else{
					   //se buscan los valores guardados para todas las respuestas de la pregunta
					   query = "select id from catalogos where pubpr=? and idp=?;";
					   String [] args1= {String.valueOf(ce.getPubpr()),Integer.toString(idseleccionada)};
					   Cursor c2 = db.rawQuery(query, args1);

					   if (c2.moveToFirst()){
						   do{
							   query = "select valor, ttotal, vecescargada from cr where idc=? and idcat=?;";
							   String[]args2 = {String.valueOf(contestada),c2.getString(0)};
							   Cursor c3 = db.rawQuery(query, args2);

							   if(c3.moveToFirst()){

								   do{

									   Log.i(tag,"select valor="+c3.getString(0));
									   // Multi-value types accumulate: checkbox, mltext and mlnum
									   // join with ";" and busqueda with "|", e.g. "3;5;" or
									   // "a|b|". Other types keep only the last value read.
									   if (ce.getType().equalsIgnoreCase("checkbox")|| ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum"))
										   valor = valor+c3.getString(0)+";";
									   else
										   if (ce.getType().equalsIgnoreCase("busqueda"))
											   valor=valor+c3.getString(0)+"|";
										   else
											   valor=c3.getString(0);
									   // ttotal and vecescargada take the values of the last row
									   // read, whatever its answer.
									   ce.setTtotal(c3.getFloat(1));
									   ce.setVecescargada(c3.getInt(2));
								   }while(c3.moveToNext());
							   }
							   c3.close();
						   }while(c2.moveToNext());
					   }
					   c2.close();
					   }
					   c1.close();
					   manejadorbd.cerrarBasedatos(db);
					   
					   //MATRIZ-----------------------------------------------------------------------------------------------------------
					   //Caso de que sea matriz
					   if(ce.getType().equalsIgnoreCase("matriz")){
						   // A matrix discards any value found above and rebuilds it as
						   // "pubrr|valor;" pairs, e.g. "12|4;13|2;".
						   valor = "";
						   for(Campos_Encuesta campoEncuesta : ce.getPreguntasMatriz()){
							   Collection < Respuesta > c = campoEncuesta.getRespuestas().values();
							   Iterator < Respuesta > itr = c.iterator();
							   while (itr.hasNext()) {
								   Respuesta resp = itr.next();
		
								   // The database is opened and closed once per answer of every
								   // matrix row.
								   setManejador();
								   db = manejadorbd.getReadableDatabase();
								   // The subquery must return a single id; if several catalog rows
								   // share this pubrr and idp, SQLite uses only the first.
								   query = "select valor from cr where idc=? and idcat = ( select id from catalogos where pubrr = ? and idp = ? );";
							
								   Log.i(tag, "ValMat select valor from cr where idc=" + contestada + " and idcat = (select id from catalogos where pubrr = " + resp.getPubrr() + ");");
								   
								   String [] args1= {String.valueOf(contestada),resp.getPubrr(),Integer.toString(idseleccionada)};
								   Cursor c11 = db.rawQuery(query, args1);
		
								   if(c11.moveToFirst()){
		
									   do{
										   valor= valor+resp.getPubrr()+"|"+c11.getString(0)+";";
									   }while(c11.moveToNext());
								   }
								   c11.close();
								   manejadorbd.cerrarBasedatos(db);
							   }
						   }
					   }
					   // FIN MATRIZ-----------------------------------------------------------------------------------------------------------
							
					   Log.i("FlujoFragment:CrearContenido","Type:" + ce.getType() + " page:" + ce.getPage() + " valor:" + valor);
				   
				   // posCampo is set to the last index processed, including when the loop breaks
				   // on a jump.
				   posCampo = indice;
					// Verificamos el tipo de pregunta----------------------------------------------
						   if (ce.getType().equalsIgnoreCase("grupo")){
						   }else{
							   // contains() prevents a question from being added twice when the
							   // page is rebuilt.
							   if(!preguntasPagActual.contains(ce))
								   preguntasPagActual.add(ce);

							   comprobarReglaPriori();
							   //si es salto, cierre o dummy, acabamos de cargar la página
								if (ce.getType().equalsIgnoreCase("salto") || ce.getType().equalsIgnoreCase("cierre") || ce.getType().equalsIgnoreCase("dummy")){
								   resultado = false;
								   break;
							   }
					}
					   if (!ce.getType().equalsIgnoreCase("info") && !ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("salto") && !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("dummy") && ce.isVisible())
						   preguntasPorPagina.add(ce);


					// An answer held in memory overrides the value read from the database.
					if(ce.isContestada())
						valor = ce.getFormattedResult();

					   Log.i(tag,"Data "+ce.getFormattedResult());
					   
				   //TEXT--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")){
					   Log.i("CrearContenido","text pos" + indice);
					   // calendar 0 selects the constructors without the calendar argument; any
					   // other value is passed through.
					   if (calendar == 0)
						   ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, valor);
					   else
						   ce.obj = new P_EditBoxHTML(ce.getLabel(), ce, valor, calendar);
				   }else{
				   //INFO----------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("info")){
					   Log.i("CrearContenido","info pos" + indice);
					   ce.obj = new P_InfoHTML(getActivity(), ce.getLabel(), ce);
				   }else{
				   //COUNTDOWN------------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("countdown")){
					   ce.obj = new P_CountDownHTML(ce.getLabel(), ce, valor);
				   }else{
				   //CHOICE----------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("choice")){
					   Log.i("CrearContenido","choice pos" + indice);
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
					   String desplegable = mPreferences.getString("desplegable", "true");
					   if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
						   ce.obj = new P_PickOneHTML(ce.getLabel(), ce, valor, ce.getPlantillapreg());
					   } else {
						   // The stored "desplegable" default is "true", so the "default" variant
						   // is used only when that preference is set to "default".
						   if (desplegable.equalsIgnoreCase("default")) {
							   ce.obj = new P_PickOneHTML(ce.getLabel(), ce, valor, desplegable);
						   } else {
							   if (calendar == 0)
								   ce.obj = new P_PickOneHTML(ce.getLabel(), ce, valor);
							   else
								   ce.obj = new P_PickOneHTML(ce.getLabel(), ce, valor, calendar);
						   }
					   }
				   }else{
				   //DATEPICKER------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("datepicker")){
					   Log.i("CrearContenido","datepicker pos" + indice);
					   
					   ce.obj = new P_DatePickerHTML(ce.getLabel(), ce, valor);
				   }else{
				   //CHECKBOX--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("checkbox")){
					   Log.i("CrearContenido","checkbox pos" + indice);
					   if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
						   ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, valor, ce.getPlantillapreg());
					   }else{
						   if (calendar == 0)
							   ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, valor);
						   else
							   ce.obj = new P_CheckBoxHTML(ce.getLabel(), ce, valor, calendar);
					   }
				   }else{
				   //GROUPBUTTON--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("groupbutton")){
					   if (ce.getPlantillapreg() != null && ce.getPlantillapreg().equalsIgnoreCase("selectword")) {
						   ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, valor, ce.getPlantillapreg());
					   }else {
						   if (calendar == 0)
							   ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, valor);
						   else
							   ce.obj = new P_GroupButtonHTML(ce.getLabel(), ce, valor, calendar);
					   }
				   }else{
				   //AUTOCOMPLETE--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("autocomplete")){
					   ce.obj = new P_AutocompleteHTML(ce.getLabel(), ce, valor);
				   }else{
				   //BARCODE--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("barcode")){
					   ce.obj = new P_BarcodeHTML(ce.getLabel(), ce, valor);
				   }else{
			  	   //ORDENACION-----------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("ordenacion")){
					   ce.obj = new P_OrdenacionHTML(ce.getLabel(), ce, valor);
					   Log.i(tag,"ordenacion "+ce.getHtml());
				   }
				   else{
			  	   //PHOTOGRAPHY-----------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("photography")){
					   Log.i("CrearContenido","photography pos" + indice);
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
					   String foto = mPreferences.getString("foto", "default");
					   String galeria = mPreferences.getString("galeria", "true");
					   if (foto.equalsIgnoreCase("custom")){
						   ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, valor, foto, galeria);
					   }else{
						   ce.obj = new P_PhotographyHTML(ce.getLabel(), ce, valor, galeria);
					   }
				   }else{
				   //GPS------------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("gps")){
					   Log.i("CrearContenido","gps pos" + indice);
					   int tv = calculaVisibilidad(ce.getPage(), theForm.getPagina_actual());
					   // P_Gps builds no HTML from the saved value; its visibility comes from the
					   // question's page compared with the current page.
					   ce.obj = new P_Gps(getActivity(), ce.getLabel(), tv);
					   if (currentBestLocation != null)
						   ((P_Gps) ce.obj).setValue(theForm.getLongitud() + "|" + theForm.getLatitud());
				   }else{
				   //MLTEXT---------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")){
					   ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, valor);
				   }else{
			  	   //MATRIZ---------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("matriz")){
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
					   String matriz = mPreferences.getString("matriz", "nopag");
					   ce.obj = new P_MatrizHTML(ce.getLabel(), ce, valor, matriz, getApplicationContext());
				   }else{
			  	   //BUSQUEDA--------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("busqueda")){
					   Log.i("CrearContenido","busqueda pos:" + indice);
					   ce.obj = new P_BusquedaHTML(ce.getLabel(), ce, valor);
				   }	
						} } } } } } } } } } } } } }

				   //FIN FORTYPE
				   if (ce.getPage() == theForm.getPagina_actual() && ce.getType().equalsIgnoreCase("grupo")) {
					   Log.i("Grupo","Entra en Grupo");
					   // Group questions are ordered only once; isOrdenado stops repeated
					   // reordering when the page is rebuilt.
					   if (!ce.isOrdenado()) {
						   Log.i(tag,"Desordenado!");
						   if (ce.getOrdenrespuestas() != null) {
							   PreguntaOrden ro = new PreguntaOrden();
							   // "orden" is rewritten to "PAGORDEN" before reordering, and the
							   // rewritten value stays on ce.
							   if (ce.getOrdenrespuestas().equalsIgnoreCase("orden")) ce.setOrdenrespuestas("PAGORDEN");
							   ce.preguntasDelGrupo = new ArrayList<Campos_Encuesta>(ro.reordenar(ce.getPreguntasDelGrupo(), ce.getOrdenrespuestas()));
						   } else {
							   Collections.sort(ce.getPreguntasDelGrupo(), new PreguntaPagComparable());
						   }
						   ce.setOrdenado(true);
					   } else {
						   Log.i(tag,"Ordenado!");
					   }
					   int paginaAct = theForm.getPagina_actual();
					   int pagAnt = -1;
					   for (Campos_Encuesta campo : ce.preguntasDelGrupo) {
						   int pagAct = campo.getPage();
						   // Each change of page between consecutive group questions moves them to
						   // the next page. Example: current page 4 with inner pages 1,1,2 gives
						   // 4,4,5.
						   if (pagAnt != pagAct && pagAnt != -1) {
							   paginaAct++;
						   }
						   Log.i(tag,"Inserto pregunta de G " + campo.getPubpr());
						   boolean contains = false;
						   // Questions whose pubpr is already in the form are not added again.
						   // Appended ones are reached later in this same loop because size() is
						   // checked on each pass.
						   for (int j = 0; j < theForm.fields.size(); j++) {
							   if (theForm.fields.get(j).getPubpr() == campo.getPubpr()) {
								   contains = true;
								   break;
							   }
						   }
						   if (!contains) {
							   campo.setPage(paginaAct);
							   theForm.fields.add(campo);
						   }
						   Log.i(tag,"pagAnt " + pagAnt + " pagAct " + pagAct);
						   pagAnt = pagAct;
					   }
					   comprobarReglaPriori();
					   // If every question of the group is hidden, the page is dropped and
					   // processing stops.
					   if (comprobarCamposGrupoOcultos(ce)) {//Las preguntas quedan ocultas
						   Log.i(tag,"comprobarCamposGrupoOcultos BREAK");
						   resultado = false;
						   break;
					   }
				   }

					//NO GRUPO NI CIERRE
					if(!ce.getType().equalsIgnoreCase("grupo") && !ce.getType().equalsIgnoreCase("cierre") && !ce.getType().equalsIgnoreCase("salto") && !ce.getType().equalsIgnoreCase("dummy")) {
						// HTML is appended in field order; the closing "</div>" is added after the
						// loop.
						html += ce.getHtml();
						Log.i(tag,"HTML " + html);
					}
				}
			}// Fin del FOR

			// Hidden-field checks use only the first renderable question on the page; if it is
			// hidden, false is returned but the HTML already built is kept.
			if (primera != null && !primera.getType().equalsIgnoreCase("grupo") && !primera.getType().equalsIgnoreCase("cierre") && !primera.getType().equalsIgnoreCase("salto") && !primera.getType().equalsIgnoreCase("dummy")) {
				if (comprobarCamposOcultos(primera)) {//Las preguntas quedan ocultas
					Log.i(tag,"comprobarCamposOcultos BREAK");
					resultado = false;
				}
			}

			String htmlGPS = "";
			if (theForm.getPagina_actual() == theForm.getPages() && theForm.getHayGPS() == 1) {
				//En la última página se añade la posición GPS si aún no se ha cerrado el formulario
				if (!html.contains("</form></div>")) {
					ce = new Campos_Encuesta();
					ce.setType("gps");
					SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
					mPreferences.getString("latitud", "-999");
					mPreferences.getString("longitud", "-999");
					// -999 marks "no position"; if either coordinate is -999 the no-data text is
					// shown.
					if (theForm.getLatitud() != -999.0 && theForm.getLongitud() != -999.0) {
						ce.obj = new P_GpsHTML(String.format(getResources().getString(R.string.gps_data), theForm.getLatitud(), theForm.getLongitud()), ce);
					} else {
						ce.obj = new P_GpsHTML(getText(R.string.gps_no_data).toString(), ce);
					}
					htmlGPS = ce.getHtml();
				}
			}

			html += htmlGPS + "</div>";

			return resultado;
		} catch (Exception e){
			lw.writeExceptionLog(tag + "CREAR CONTENIDO CONTESTADA:", e);
			return false;
		}
	}

	/**
	 * Pre-display rule pass for the field at posCampo: response rules first, then question rules.
	 * A plain "salto" or "cierre" field without question rules jumps directly. Matrix
	 * sub-questions get the same treatment.
	 */
	protected void comprobarReglaPriori() {
		Campos_Encuesta ce = theForm.fields.get(posCampo);
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori", "ce.reglasResp.size() > 0");
			// Each response keeps an untouched copy of its label the first time rules run, so
			// later substitutions can restart from the original text.
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaPreg(ce);
		} else if (ce.getType().equalsIgnoreCase("salto")) {
			Log.i(tag, "salto " + ce.getPubpr() + " " + ce.getDato());
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// The jump goes to the lowest page of the question whose pubpr equals this field's
			// dato. With no match, the page does not change and nothing is redrawn.
			String query = "select pagina from catalogos where pubpr=? order by pagina;";
			String[] args = new String[] { ce.getDato() };
			Cursor cursor = db.rawQuery(query, args);
			// Nos aseguramos de que existe al menos un registro
			if (cursor.moveToFirst()) {
				theForm.setPagina_actual(cursor.getInt(0));
				Log.i(tag, "DisplayForm:comprobarReglaPriori:salto");
				DisplayForm();
			}
			cursor.close();
			manejadorbd.cerrarBasedatos(db);
		} else if (ce.getType().equalsIgnoreCase("cierre")) {
			// Closing means moving to the last page, whose number equals the page count.
			theForm.setPagina_actual(theForm.getPages());
			Log.i(tag, "DisplayForm:comprobarReglaPriori:cierre");
			DisplayForm();
		}

		// This check runs even after a jump or close above, so matrix rows are still evaluated
		// against the new state.
		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				// Matrix rows may contain null entries, which are skipped.
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaPreg(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Same pass as the no-argument version, but for an explicitly given field instead of the one
	 * at posCampo.
	 */
	protected void comprobarReglaPriori(Campos_Encuesta ce) {
		Log.i("comprobarReglaPriori ce", "comprobarReglaPriori ce:" + ce.getType() + "->" + ce.getPubpr());
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasResp.size() > 0");
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaPreg(ce);
		} else if (ce.getType().equalsIgnoreCase("salto")) {
			Log.i(tag, "salto " + ce.getPubpr() + " " + ce.getDato());
			setManejador();
			db = manejadorbd.getReadableDatabase();
			String query = "select pagina from catalogos where pubpr=? order by pagina;";
			String[] args = new String[] { ce.getDato() };
			Cursor cursor = db.rawQuery(query, args);
			// Nos aseguramos de que existe al menos un registro
			if (cursor.moveToFirst()) {
				theForm.setPagina_actual(cursor.getInt(0));
				Log.i(tag, "DisplayForm:comprobarReglaPriori:salto");
				DisplayForm();
			}
			cursor.close();
			manejadorbd.cerrarBasedatos(db);
		} else if (ce.getType().equalsIgnoreCase("cierre")) {
			theForm.setPagina_actual(theForm.getPages());
			Log.i(tag, "DisplayForm:comprobarReglaPriori:cierre");
			DisplayForm();
		}

		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaPreg(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Masking-only variant: question rules are applied through ejecutarReglaMasking, so jumps,
	 * closes, substitutions and messages are not triggered.
	 */
	protected void comprobarMasking(Campos_Encuesta ce) {
		Log.i("comprobarReglaPriori ce", "comprobarReglaPriori ce:" + ce.getType() + "->" + ce.getPubpr());
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasResp.size() > 0");
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaMasking(ce);
		}

		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaMasking(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Evaluates only "masking" rules, with the same chain semantics as in ejecutarReglaPreg. Stops
	 * at the first rule that does not end in "1". Errors are logged and swallowed, leaving
	 * visibility unchanged.
	 */
	protected void ejecutarReglaMasking(Campos_Encuesta ce) {
		try {
			Log.i("ejecutarReglaPreg", "Entra " + ce.getPubpr() + " numReglas:" + ce.getReglasPreg().size());
			boolean visible = true;

			boolean masking = false;

			// Restoring the pristine label also undoes any earlier substitution, because this pass
			// does not reapply it.
			ce.setLabel(ce.getLabelCopy());
			for (int i = 0; i < ce.getReglasPreg().size(); i++) {
				Regla regla = ce.getReglasPreg().get(i);
				Log.i("ejecutarReglaPreg", regla.toString());

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					masking = true;
					String resMasking = "";

					for (Condicion cond : regla.getCondiciones()) {
						Log.i("ejecutarReglaPreg", cond.toString());
						resMasking = this.evalCondicionMasking(cond);
						Log.i("Masking", resMasking);
						if (resMasking.equalsIgnoreCase("1")) {
							visible = true;
							break;
						} else if (resMasking.equalsIgnoreCase("0")) {
							visible = false;
							break;
						}

						visible = false;

					}

					if (!resMasking.equalsIgnoreCase("1")) {
						break;
					}
				}
			}

			// Visibility is only touched when the field has at least one masking rule.
			if (masking) {
				doMasking(ce, visible);
			}
		} catch (Exception ex) {
			Log.i("ejecutarReglaPreg", ex.toString());
			ex.printStackTrace();
		}
	}

	// Revisa las preguntas de la pag actual en busca de reglas que puedan
	// dar problemas como las validaciones
	protected boolean comprobarReglaPosteriori() {
		Log.i(tag, "comprobarReglaPosteriori preguntasPagActual=" + preguntasPagActual.size());

		for (int i = 0; i < preguntasPagActual.size(); i++) {
			Campos_Encuesta ce = preguntasPagActual.get(i);
			Log.i(tag,
					"Preg " + ce.getPubpr() + " " + ce.getType() + " pag " + ce.getPage() + " visible="
							+ ce.isVisible());

			// Every visible question on the current page that has question rules is validated;
			// the first one that fails (and shows its popup) stops the check.
			if (ce.isVisible() && ce.getPage() == theForm.getPagina_actual() && ce.getReglasPreg().size() > 0
					&& !this.ejecutarReglaPregPosteriori(ce)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Runs only "validacion" rules. Other rule types are ignored after the page has been answered.
	 */
	protected boolean ejecutarReglaPregPosteriori(Campos_Encuesta ce) {
		try {
			boolean validacion = false;

			String msj = "";
			for (Regla regla : ce.getReglasPreg()) {
				if (regla.getTipo().equalsIgnoreCase("validacion")) {
					Log.i(tag, "ejecutarReglaPregPosteriori: validacion" + regla.getIdRegla());
					for (Condicion cond : regla.getCondiciones()) {
						String texto = this.evalCondicionValidacion(cond);
						Log.i(tag, "ejecutarReglaPregPosteriori: validacion=" + texto);
						// 0 no ha pasado la validacion
						// 1 si ha pasado la validacion
						// -1 no ha terminado de completar el campo y espera
						// introducir mas datos para evaluar la validacion
						if (texto.equalsIgnoreCase("0")) {
							validacion = true;
							msj = regla.getTexto();
							break;
						} else if (!texto.equalsIgnoreCase("-1")) {
							validacion = false;
							break;
						}
					}
				}

				// The first failed validation rule stops the scan, so only its message is shown.
				if (validacion) {
					break;
				}
			}

			// Returning false tells the caller to keep the user on the current page until the
			// popup is dismissed and the answer changes.
			if (validacion) {
				AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
				LayoutInflater inflater = this.getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(v);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);

				alert.setCancelable(false);

				TextView text = (TextView) v.findViewById(R.id.TextView01);
				text.setText(msj);

				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(getText(R.string.btn_ok));
				boton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();
					}
				});
				alert.show();

				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.i(tag, "ejecutarReglaPregPosteriori:" + e.toString());
		}

		return true;
	}

	/**
	 * Applies all question rules of a field in list order. Several types redraw the form
	 * (DisplayForm), so rules after a jump or close run against the new page state. Exceptions are
	 * logged and the remaining rules are skipped.
	 */
	protected void ejecutarReglaPreg(Campos_Encuesta ce) {
		try {
			Log.i("ejecutarReglaPreg", "Entra " + ce.getPubpr() + " numReglas:" + ce.getReglasPreg().size());
			boolean visible = true;

			boolean masking = false;
			boolean cierre = false;

			boolean mensaje = false;
			String msj = "";

			// The label is reset from its pristine copy before the rules run, so "$regla."
			// placeholders are replaced afresh on each evaluation instead of on an already
			// substituted text.
			ce.setLabel(ce.getLabelCopy());
			for (int i = 0; i < ce.getReglasPreg().size(); i++) {
				Regla regla = ce.getReglasPreg().get(i);
				Log.i("ejecutarReglaPreg", regla.toString());

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					masking = true;
					String resMasking = "";

					// Conditions act as an ordered chain: the first "1" shows the question and the
					// first "0" hides it. If every condition returns something else, such as "-1",
					// the question stays hidden.
					for (Condicion cond : regla.getCondiciones()) {
						Log.i("ejecutarReglaPreg", cond.toString());
						resMasking = this.evalCondicionMasking(cond);
						Log.i("Masking", resMasking);
						if (resMasking.equalsIgnoreCase("1")) {
							visible = true;
							break;
						} else if (resMasking.equalsIgnoreCase("0")) {
							visible = false;
							break;
						}

						visible = false;

					}

					// Any masking outcome other than shown stops processing the remaining rules,
					// so substitution, jump, close and message rules after a hiding mask are
					// skipped.
					if (!resMasking.equalsIgnoreCase("1")) {
						break;
					}

				} else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
					// Each condition yields both a flag (valor) and the replacement text. The
					// first condition with flag "1" wins; when none does, the last condition's
					// text is used as a fallback unless its flag is "-1".
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String valor = this.evalCondicionSust2(cond);
						String texto = this.evalCondicionSust(cond);

						Log.i("Sust", "valor:" + valor + " texto:" + texto);

						// Replacement text may itself reference other answers through "$node"
						// markers, which are resolved before it is inserted.
						if (texto.contains("$node")) {
							texto = this.reemplazarCondiciones(texto);
						}

						// For a "dummy" question the substitution stores a value in the question's
						// own answer and advances one page, so a dummy never stays on screen.
						if (ce.getType().equalsIgnoreCase("dummy")) {
							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									Respuesta resp = ce.getRespuestas().get(ce.getPubrr());

									if (resp != null) {
										Log.i(tag, "set valor dummy " + texto);

										resp.setValor(texto);
										theForm.setPagina_actual(theForm.getPagina_actual() + 1);
										Log.i(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
										this.DisplayForm();
										break;
									}
								} else if (j == regla.getCondiciones().size() - 1) {
									Respuesta resp = ce.getRespuestas().get(ce.getPubrr());

									if (resp != null) {
										Log.i(tag, "set valor dummy " + texto);

										resp.setValor(texto);
										theForm.setPagina_actual(theForm.getPagina_actual() + 1);
										Log.i(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
										this.DisplayForm();
										break;
									}
								}
							}
						} else {
							String[] sustituciones = ce.getLabelCopy().split("$regla");
							if (sustituciones.length - 1 > 1) {
								if (!valor.equalsIgnoreCase("-1")) {
									if (valor.equalsIgnoreCase("1")) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									} else if (j == regla.getCondiciones().size() - 1) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									}
								} else {
									// A "-1" flag means the condition cannot be decided yet, so
									// the placeholder is blanked rather than left visible as raw
									// "$regla." text.
									ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), ""));
								}

							} else {
								if (!valor.equalsIgnoreCase("-1")) {
									if (valor.equalsIgnoreCase("1")) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									} else if (j == regla.getCondiciones().size() - 1) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									}
								} else {
									ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), ""));
								}

							}
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("salto")) {

					String texto = "";
					// A "1" looks up the first page of the target question, filtered by the
					// selected id, and jumps there. A "0" or an unfinished "-1" leaves the target
					// undetermined, so the form moves to the next page.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						texto = this.evalCondicionSalto(cond);
						Log.i(tag, "Texto: " + texto);
						if (texto.equalsIgnoreCase("1")) {
							// cogemos pagina del pubpr
							setManejador();
							db = manejadorbd.getReadableDatabase();
							String query = "select pagina from catalogos where pubpr=? and idp=? order by pagina;";
							String[] args = new String[] { ce.getDato(), Integer.toString(idseleccionada) };
							Cursor cursor = db.rawQuery(query, args);
							// Nos aseguramos de que existe al menos un registro
							if (cursor.moveToFirst()) {
								theForm.setPagina_actual(cursor.getInt(0));
							}
							cursor.close();
							manejadorbd.cerrarBasedatos(db);
							break;
						} else if (texto.equalsIgnoreCase("0")) {
							break;
						}// else = -1 aun no ha completado la regla
					}

					// Without a resolved jump, the form falls through to the next page, so every
					// jump rule always redraws the form.
					if (!texto.equalsIgnoreCase("1")) {
						theForm.setPagina_actual(theForm.getPagina_actual() + 1);
					}

					Log.i(tag, "DisplayForm:ejecutarReglaPreg:salto a " + theForm.getPagina_actual());
					this.DisplayForm();
				} else if (regla.getTipo().equalsIgnoreCase("cierre")) {
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicionCierre(cond);
						Log.i(tag, "Cierre " + texto);
						// 0 no se cierra
						// 1 si se cierra
						// -1 no ha terminado de completar el campo y espera
						// introducir mas datos para evaluar la regla
						if (texto.equalsIgnoreCase("1")) {
							cierre = true;
							break;
						} else if (texto.equalsIgnoreCase("0")) {
							cierre = false;
							break;
						}

						cierre = false;

					}

					if (cierre) {
						theForm.setPagina_actual(theForm.getPages());
						Log.i(tag, "DisplayForm:ejecutarReglaPreg:cierre");
						this.lastIsCierre = true;
						this.DisplayForm();

						// Emergente de cierre
						AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
						LayoutInflater inflater = this.getActivity().getLayoutInflater();
						View v = inflater.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(v);
						alert.setInverseBackgroundForced(true);
						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);

						alert.setCancelable(false);

						TextView text = (TextView) v.findViewById(R.id.TextView01);
						text.setText(regla.getTexto());

						Button boton = (Button) v.findViewById(R.id.Button01);
						boton.setText(getText(R.string.btn_ok));
						boton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alert.cancel();
								persistirEnviarCuestionario(null);
							}
						});
						alert.show();

					} else {
						// When no condition closes the survey, the form still moves on one page
						// and redraws.
						this.lastIsCierre = false;
						theForm.setPagina_actual(theForm.getPagina_actual() + 1);
						this.DisplayForm();
					}
				} else if (regla.getTipo().equalsIgnoreCase("trigger")) {
					// Trigger conditions are only evaluated here. The loop stops at the first "1",
					// and the result is not otherwise used.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicion(cond);
						if (texto.equalsIgnoreCase("1")) {
							break;
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("mensaje")) {
					// Only the first matching condition's rule text becomes the message. A later
					// message rule with a match overwrites msj.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicion(cond);
						if (texto.equalsIgnoreCase("1")) {
							msj = regla.getTexto();
							mensaje = true;
							break;
						}
					}
				}
			}

			if (masking) {
				// With masking, the message appears only if the question ended up visible.
				// mostrarMensaje limits it to one popup for the life of this activity.
				if (visible && mensaje && mostrarMensaje) {
					mostrarMensaje = false;
					// Emergente de mensaje
					AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
					LayoutInflater inflater = this.getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.popuptxtencuesta, null);
					alert.setView(v);
					alert.setInverseBackgroundForced(true);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);

					alert.setCancelable(false);

					TextView text = (TextView) v.findViewById(R.id.TextView01);
					text.setText(msj);

					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
				}
				// doMasking runs after the message popup, whether or not the popup was shown.
				doMasking(ce, visible);
			} else {
				if (mensaje && mostrarMensaje) {
					mostrarMensaje = false;
					// Emergente de mensaje
					AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
					LayoutInflater inflater = this.getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.popuptxtencuesta, null);
					alert.setView(v);
					alert.setInverseBackgroundForced(true);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);

					alert.setCancelable(false);

					TextView text = (TextView) v.findViewById(R.id.TextView01);
					text.setText(msj);

					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
				}
			}
		} catch (Exception ex) {
			Log.i("ejecutarReglaPreg", ex.toString());
			ex.printStackTrace();
		}
	}

	protected Campos_Encuesta doMasking(Campos_Encuesta ce, boolean visible) {

		Log.i(tag, "doMasking:" + ce.getType() + " " + ce.getPubpr() + " " + visible);
		if (ce.getType().equalsIgnoreCase("grupo")) {
			for (int i = 0; i < ce.getPreguntasDelGrupo().size(); i++) {
				Campos_Encuesta campo = ce.getPreguntasDelGrupo().get(i);
				campo.setVisible(visible);

				for (int j = 0; j < theForm.getFields().size(); j++) {
					Campos_Encuesta campoe = theForm.getFields().get(j);
					if (campo.getPubpr() == campoe.getPubpr()) {
						campoe.setVisible(visible);
						doMasking(campoe, visible);
					}

				}

				doMasking(campo, visible);

			}
		} else {
			ce.setVisible(visible);

		}
		return ce;
	}

	protected void ejecutarReglaResp(Campos_Encuesta ce) {

		try {
			Log.i("ejecutarReglaResp", "Entra");
			Collection<Respuesta> c = ce.getRespuestas().values();
			Iterator<Respuesta> itr = c.iterator();
			Respuesta resp = null;
			while (itr.hasNext()) {
				resp = itr.next();
				resp.setVisible(true);
				resp.setLabel(resp.getLabelCopy());
			}
			for (int i = 0; i < ce.reglasResp.size(); i++) {
				String resMasking = "";
				String texto = "";
				Regla regla = ce.reglasResp.get(i);

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						resMasking = evalCondicionMasking(cond);
						if (resMasking.equalsIgnoreCase("1") || resMasking.equalsIgnoreCase("0")) {

							break;
						}
					}
					if (!resMasking.equalsIgnoreCase("1")) {
						resp = ce.getRespuestas().get(regla.getPubrr());
						if (resp != null) {
							resp.setVisible(false);
							resp.setContestada(false);
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
					
					resp = ce.getRespuestas().get(regla.getPubrr());
					Log.i(tag,"Label "+resp.getLabel()+" copy "+resp.getLabelCopy());	
					
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						 String valor = evalCondicionSust2(cond);
						 texto = evalCondicionSust(cond);
						 Log.i("Sust","valor:"+valor+" texto:"+texto);
						 
						 if(texto.contains("$node")){
							 texto =reemplazarCondiciones(texto) ;
								
						 }

						String sustituciones[] = resp.getLabelCopy().split(
								"$regla");
						if ((sustituciones.length - 1) > 1) {

							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									resp.setLabel(resp.getLabel().replace(
											"$regla." + regla.getCodigo(),
											texto));
									break;

								} else {
									if (j == regla.getCondiciones().size() - 1) {
										resp.setLabel(resp.getLabel().replace(
												"$regla." + regla.getCodigo(),
												texto));

										break;
									}
								}
							} else {
								
								resp.setLabel(resp.getLabel().replace(
										"$regla." + regla.getCodigo(),
										""));
							} 

						} else {
							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									resp.setLabel(resp.getLabel().replace(
											"$regla." + regla.getCodigo(),
											texto));
									break;

								} else {
									if (j == regla.getCondiciones().size() - 1) {
										resp.setLabel(resp.getLabel().replace(
												"$regla." + regla.getCodigo(),
												texto));

										break;
									}
								}
							} else {
								
								resp.setLabel(resp.getLabel().replace(
										"$regla." + regla.getCodigo(),
										""));
							}

						}

						
					}

				}
			}

		} catch (Exception e) {

			Log.i("ejecutarReglaResp", e.toString());
		}

	}

	protected String evalCondicionMasking(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				expr = c.getString(0);
				c.close();
				manejadorbd.cerrarBasedatos(db);

				if (expr.equalsIgnoreCase("1")) {

					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSalto(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicion(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionEval(String exp) {
		String val = "";
		try {
			Log.i("evalCondicionEval", exp);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			String expr = exp;
			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				val = c.getString(0);
				c.close();
				manejadorbd.cerrarBasedatos(db);

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicionEval", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionCierre(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());

			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "1";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";

				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionValidacion(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);

					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);

					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSust(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}

			Log.i("evalCondicionSust", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicionSust", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());

				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSust2(Condicion condicion) {
		String val = "";

		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}

			Log.i("evalCondicionSust2", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicionSust2", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "1";

				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "0";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}

		return val;
	}

	/**
	 * Replaces the answer references ($...) and the functions found in a
	 * condition with their values, calling itself again until nothing is
	 * left to replace.
	 */
	protected String reemplazarCondiciones(String cond) {
		// Resolves one construct per call and then calls itself on the result, so a condition is
		// finished only when no "$" and no known function name is left in it. The branches are
		// tested in a fixed order, and all "$" references are replaced before any function is
		// evaluated. A function's arguments can therefore be answer references, because those are
		// already values by the time the function runs.
		Log.i("reemplazarCondiciones", cond);
		try {

			// Each "$" reference is one token running from the first "$" up to the next space, or
			// to the end of the string. Its dot-separated parts are used as [1] a field id
			// (pubpr), then either [2] a mode, or [2] an answer id and [3] a mode. For example,
			// "$p.12.3.check == 1" gives rango "$p.12.3.check" and rangos {"$p","12","3","check"}.
			if (cond.contains("$")) {

				Log.i("reemplazarCondiciones", "contiene $");
				int iniRango = cond.indexOf("$");
				// When the first space in the string comes before the "$", the search is repeated
				// starting from the "$". This keeps the token from being cut off at a space that
				// belongs to earlier text.
				int finRango = cond.indexOf(" ");
				if (finRango < iniRango)
					finRango = cond.indexOf(" ", iniRango);
				if (finRango == -1)
					finRango = cond.length();
				String rango = cond.substring(iniRango, finRango);
				String espacio = "";
				// espacio holds the single character right after the token. When it is a space,
				// the value branches replace the token together with that space, so the inserted
				// value takes the space's place.
				if (finRango + 1 <= cond.length())
					espacio = cond.substring(finRango, finRango + 1);

				// rangos[1] is compared as text with each field's pubpr. A token with no dot makes
				// rangos[1] out of range; the exception is caught below and cond is returned as it
				// is.
				String[] rangos = rango.split("\\.");
				Campos_Encuesta ce = new Campos_Encuesta();
				boolean matFound = false;
				// ce is still set when the loop finishes without a match, and then holds the last
				// field of the form. A field found through a matrix subquestion leaves ce on the
				// parent matrix field, not on the subquestion.
				for (int i = 0; i < theForm.fields.size(); i++) {
					ce = theForm.fields.get(i);
					if (ce.getType().equalsIgnoreCase("matriz")) {

						for (int j = 0; j < ce.getPreguntasMatriz().size(); j++) {
							Campos_Encuesta ceMat = ce.getPreguntasMatriz()
									.get(j);

							if (rangos[1].equalsIgnoreCase(Integer.toString(ceMat
									.getPubpr()))) {

								Log.i(tag, "MatrizRegla " + ceMat.getPubpr()
										+ " " + ceMat.getPubrr() + " "
										+ ce.getFormattedResult());
								matFound = true;
								break;

							}
						}
						// matFound stops the outer loop as well once a matrix subquestion has
						// matched. Without it the search would go on and overwrite ce.
						if (matFound) {
							break;
						} else if (rangos[1].equalsIgnoreCase(Integer.toString(ce
								.getPubpr())))
							break;
					} else {
						if (rangos[1].equalsIgnoreCase(Integer.toString(ce
								.getPubpr()))) {
							break;
						}
					}
				}

				// Four or more parts means the token names one specific answer (rangos[2]) and a
				// mode (rangos[3]). Three parts means the mode applies to the whole field and is
				// held in rangos[2].
				if (rangos.length > 3) {
					Log.i("reemplazarCondiciones", "Respuesta " + rango);
					if (rangos[3].equalsIgnoreCase("check")) {
						if (ce.getFormattedResult() != null) {
							if (ce.getFormattedResult().length() > 0) {
								// Pubrr and options are parallel '|' lists. The position of
								// rangos[2] within pubrrs picks the answer code that is searched
								// for in the stored result.
								String[] pubrrs = ce.getPubrr().split("\\|");
								String pubrr = "";
								for (int c = 0; c < pubrrs.length; c++) {
									if (pubrrs[c]
											.equalsIgnoreCase(rangos[2])) {

										String[] options = ce.getOptions()
												.split("\\|");
										String optPos = options[c];
										pubrr = pubrrs[c];

									}
								}

								if (ce.getType().equalsIgnoreCase("checkbox")
										|| ce.getType().equalsIgnoreCase(
												"mltext")
										|| ce.getType().equalsIgnoreCase(
												"mlnum")) {

									// A multi-answer result is a ';' list. Each item is either a
									// bare code or "code|text", and only the code part is
									// compared.
									String[] resps = ce.getFormattedResult()
											.split("\\;");
									Log.i(tag, "Pubrr " + pubrr
											+ " checkbox length " + resps[0]);

									for (int i = 0; i < resps.length; i++) {
										if (resps[i].contains("|")) {
											String[] idotros = resps[i]
													.split("\\|");
											if (pubrr.length() > 0
													&& idotros[0]
															.equalsIgnoreCase(pubrr)) {

												// String.replace changes every occurrence of rango,
												// not only the first one. After a "1" has been
												// written, the later replace with "0" finds nothing
												// to change, so a single match is enough to give 1.
												cond = cond
														.replace(rango, "1");
											}

										} else {
											if (pubrr.length() > 0
													&& resps[i]
															.equalsIgnoreCase(pubrr)) {

												cond = cond
														.replace(rango, "1");
											}
										}

									}

									// This runs after the loop on purpose. It only takes effect
									// when no answer matched, which makes "0" the default result.
									cond = cond.replace(rango, "0");
								} else if (ce.getType().equalsIgnoreCase(
										"matriz")) {
									for (int j = 0; j < ce.getPreguntasMatriz()
											.size(); j++) {
										Campos_Encuesta ceMat = ce
												.getPreguntasMatriz().get(j);
										Log.i(tag, "PregMat: "
												+ ceMat.getPubpr() + " "
												+ ceMat.getPubrr());
										Respuesta resp = ce
												.getPreguntasMatriz().get(j)
												.getRespuestas().get(rangos[2]);
										if (resp != null) {
											Log.i(tag, "RespMat: "
													+ resp.getPubrr() + " "
													+ resp.getValor());
											// In a matrix, the reference is true when any
											// subquestion holds a contestada answer whose value
											// equals rangos[2].
											if (resp.isContestada()
													&& resp.getValor()
															.equalsIgnoreCase(
																	rangos[2])) {

												cond = cond
														.replace(rango, "1");

											}
										}
									}
									// This is the same default as for the checkbox case: it has no
									// effect once a "1" has already been written.
									cond = cond.replace(rango, "0");
								} else {
									String valor = ce.getFormattedResult();
									// For single-answer fields the result may be "code|text". Only
									// the code part is compared with pubrr.
									if (valor.contains("|"))
										valor = ce.getFormattedResult().split(
												"\\|")[0];
									if (pubrr.length() > 0
											&& valor.equalsIgnoreCase(pubrr)) {

										cond = cond.replace(rango, "1");
									} else {

										cond = cond.replace(rango, "0");
									}
								}
							} else {
								cond = cond.replace(rango, "0");
							}
						} else {
							Log.i("reemplazarCondiciones", "NO Respondido");
							cond = cond.replace(rango, "0");
						}
					} else if (rangos[3].equalsIgnoreCase("input")) {

						if (ce.getType().equalsIgnoreCase("busqueda")) {
							Respuesta resp = ce.getRespuestas().get(rangos[2]);
							Log.i(tag, "busqueda! " + ce.getPubpr() + " "
									+ ce.getPubrr() + " resp" + rangos[2]
									+ " idbusq" + resp.getValor());
							// The lookup is limited to the current selection (idseleccionada) and
							// to the stored answer value. If the query returns several rows, the
							// description from the last row is the one kept.
							String[] args = {
									Integer.toString(idseleccionada),
									resp.getValor() };
							String query = "select descripcion from busquedas where idpub=? and idbusq=?;";
							// The database is opened and then closed again for each busqueda
							// reference, so no connection is kept between calls.
							setManejador();
							db = manejadorbd.getReadableDatabase();
							Cursor c = db.rawQuery(query, args);
							String descripcion = "";
							// If the cursor returns no rows, descripcion stays empty and the token
							// is removed from the condition.
							if (c.moveToFirst()) {
								do {
									descripcion = c.getString(0);

								} while (c.moveToNext());
							}
							c.close();
							manejadorbd.cerrarBasedatos(db);
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio,
										descripcion);
							} else {
								cond = cond.replace(rango, descripcion);
							}

						} else if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {

								// A ';' result is matched by position against the pubrr list. An
								// item shaped "id|text" is matched by its id, and its text is what
								// gets inserted.
								if (ce.getFormattedResult().contains(";")) {

									boolean esta = false;
									String[] resps = ce.getFormattedResult()
											.split(";(?=\\d+[|;]|$)");
									String[] pubrrs = ce.getPubrr()
											.split("\\|");
									for (int x = 0; x < resps.length; x++) {
										if (resps[x].contains("|")) {
											String[] idresp = resps[x]
													.split("\\|", 2);
											if (rangos[2]
													.equalsIgnoreCase(idresp[0])) {
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															idresp[1]);
												} else {
													cond = cond.replace(rango,
															idresp[1]);

												}
												esta = true;
												break;
											}
										} else {
											if (rangos[2]
													.equalsIgnoreCase(pubrrs[x])) {
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio, resps[x]);
												} else {
													cond = cond.replace(rango,
															resps[x]);

												}
												esta = true;
												break;
											}
										}
									}
									// The token is removed only when the result holds fewer items
									// than there are pubrr entries and none of them matched. In
									// any other case an unmatched token stays in cond.
									if (resps.length < pubrrs.length
											&& !esta) {
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond.replace(rango + espacio,
													"");
										} else {
											cond = cond.replace(rango, "");

										}
									}

								} else {
									// For "code|text" the text part (index 1) is inserted, not the
									// code.
									if (ce.getFormattedResult().contains("|")) {
										Log.i(tag + "reemplazarCond",
												"contiene |");
										String[] resps = ce
												.getFormattedResult().split(
														"\\|");
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond.replace(rango
													+ espacio, resps[1]);
										} else {
											cond = cond.replace(rango, resps[1]);

										}

									} else {

										Respuesta resp = null;
										Log.i(tag,
												"result: "
														+ ce.getFormattedResult());
										// A field with several possible answers is looked up by
										// the answer code it stores. A field with only one answer
										// is looked up by its own pubrr.
										if (ce.getRespuestas().size() > 1) {
											resp = ce.getRespuestas().get(
													ce.getFormattedResult());
										} else {
											resp = ce.getRespuestas().get(
													ce.getPubrr());
										}
										if (resp != null) {
											if (ce.getType().equalsIgnoreCase(
													"text")
													|| ce.getType()
															.equalsIgnoreCase(
																	"numeric")) {

												Log.i(tag + "reemplazarCond",
														"text o numeric");
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															resp.getValor());
												} else {
													cond = cond.replace(rango,
															resp.getValor());

												}

											} else if (ce
													.getType()
													.equalsIgnoreCase(
															"datepicker")) {
												String newDateStr = "";
												// Date answers are told apart by their shape. A
												// value with a space is a date with time, a value
												// with ':' is a time only, and anything else is a
												// date only.
												if (resp.getValor().contains(
														" ")) {
													Log.i(tag
															+ "reemplazarCond",
															"date time");
													// The value is parsed and then formatted again with
													// the same pattern, so it comes out in the
													// normalized form of that pattern.
													SimpleDateFormat postFormater = new SimpleDateFormat(
															"yyyy-MM-dd hh:mm");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr);
													} else {
														cond = cond.replace(
																rango,
																newDateStr);

													}
												} else if (resp.getValor()
														.contains(":")) {

													SimpleDateFormat postFormater = new SimpleDateFormat(
															"hh:mm");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr);
													} else {
														cond = cond.replace(
																rango,
																newDateStr);

													}

												} else {
													Log.i(tag
															+ "reemplazarCond",
															"date");
													SimpleDateFormat postFormater = new SimpleDateFormat(
															"yyyy-MM-dd");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														// A date with no time gets " 00:00" added. This
														// makes every inserted date fit the "yyyy-MM-dd
														// hh:mm" pattern that getDay#, getMonth# and the
														// other date functions parse.
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr
																		+ " 00:00");
													} else {
														cond = cond.replace(
																rango,
																newDateStr
																		+ " 00:00");

													}

												}

											} else {

												// Field types not handled above insert the answer's
												// label rather than its value.
												Log.i(tag + "reemplazarCond",
														"otro");
												if (espacio.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															resp.getLabel());
												} else {
													cond = cond.replace(rango,
															resp.getLabel());

												}

											}
										}
									}
								}

							} else {
								// A dummy field with an empty result still inserts the value of
								// the answer keyed by its own pubrr, when that answer exists.
								if (ce.getType().equalsIgnoreCase("dummy")) {

									Respuesta resp = ce.getRespuestas().get(
											ce.getPubrr());

									if (resp != null) {
										if (resp.getValor() != null) {
											if (espacio.equalsIgnoreCase(" ")) {
												cond = cond.replace(rango
														+ espacio,
														resp.getValor());
											} else {
												cond = cond.replace(rango,
														resp.getValor());

											}
										} else {
											Log.i(tag + "reemplazarCond",
													"lenght 0");
											if (espacio.equalsIgnoreCase(" ")) {
												cond = cond.replace(rango
														+ espacio, "");
											} else {
												cond = cond.replace(rango, "");

											}

										}
									} else {
										Log.i(tag + "reemplazarCond", "lenght 0");
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond
													.replace(rango + espacio, "");
										} else {
											cond = cond.replace(rango, "");

										}

									}

								} else {
									Log.i(tag + "reemplazarCond", "lenght 0");
									if (espacio.equalsIgnoreCase(" ")) {
										cond = cond.replace(rango + espacio, "");
									} else {
										cond = cond.replace(rango, "");

									}
								}
							}
						} else {
							Log.i(tag + "reemplazarCond", "null");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}
						}
					} else if (rangos[3].equalsIgnoreCase("value")) {

						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {
							if (resp.getValor() != null) {
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond
											.replace(rango + espacio,
													resp.getValor());
								} else {
									cond = cond.replace(rango, resp.getValor());

								}
							} else {
								Log.i(tag + "reemplazarCond", "lenght 0");
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond.replace(rango + espacio, "");
								} else {
									cond = cond.replace(rango, "");

								}

							}
						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}

						}
					} else if (rangos[3].equalsIgnoreCase("label")) {
						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {
							if (resp.getLabel() != null) {
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond
											.replace(rango + espacio,
													resp.getLabel());
								} else {
									cond = cond.replace(rango, resp.getLabel());

								}
							} else {
								Log.i(tag + "reemplazarCond", "lenght 0");
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond.replace(rango + espacio, "");
								} else {
									cond = cond.replace(rango, "");

								}

							}
						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}

						}
					} else if (rangos[3].equalsIgnoreCase("order")) {
						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {

							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio,
										Integer.toString(resp.getOrden()));
							} else {
								cond = cond.replace(rango,
										Integer.toString(resp.getOrden()));

							}

						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								// When the answer is missing, "order" gives "0", while "value" and
								// "label" give an empty string.
								cond = cond.replace(rango + espacio, "0");
							} else {
								cond = cond.replace(rango, "0");

							}

						}
					}

				}

				else {

					// Three-part "check" means "has this field been answered": it gives 1 or 0.
					// For choice and autocomplete fields, a stored "-1" counts as not answered.
					if (rangos[2].equalsIgnoreCase("check")) {
						if (ce.getType().equalsIgnoreCase("choice")
								|| ce.getType().equalsIgnoreCase("autocomplete")) {
							if (ce.getFormattedResult() != null) {

								if (ce.getFormattedResult().length() > 0) {
									if (ce.getFormattedResult().equalsIgnoreCase(
											"-1")) {
										cond = cond.replace(rango, "0");
									} else

										cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						} else if (ce.getType().equalsIgnoreCase("busqueda")) {
							// A busqueda result is read as "a;b|...". Only the part after the
							// first ';' in the first '|' item is checked, and "-1" or a missing
							// part counts as not answered.
							String[] resps = ce.getFormattedResult().split(
									"\\|");
							if (resps.length > 0) {
								String[] respval = resps[0].split("\\;");
								if (respval.length > 1) {
									if (respval[1].equalsIgnoreCase("-1")) {
										cond = cond.replace(rango, "0");
									} else

										cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						} else {
							// For every other field type, any non-empty result counts as answered.
							if (ce.getFormattedResult() != null) {

								if (ce.getFormattedResult().length() > 0) {
									cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						}

					} else if (rangos[2].equalsIgnoreCase("value")) {

						// In this branch valor is never assigned inside the loop, so the token is
						// always replaced by an empty string.
						String valor = "";
						int i = 0;
						for (String resp :  ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("input")) {
						// The values of all contestada answers are joined with "#," in the map's
						// key order. For example, values 3 and 5 give "3#,5".
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = respuesta.getValor();
								else
									valor = valor + "#,"
											+ respuesta.getValor();
								i++;

							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("label")) {
						int i = 0;
						String valor = "";
						// Labels are collected from every answer of the field, whether it is
						// contestada or not.
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);

							if (i == 0)
								valor = respuesta.getLabel();
							else
								valor = valor + "#," + respuesta.getLabel();
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("order")) {
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (i == 0)
								valor = Integer.toString(respuesta.getOrden());
							else
								valor = valor + "#,"
										+ Integer.toString(respuesta.getOrden());
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}
					}

					else if (rangos[2].equalsIgnoreCase("valueAnswerSimpleCheck")) {
						// In this branch valor is never assigned, so the result is always empty.
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("inputAnswerSimpleCheck")) {
						// Only the first contestada answer in key order is used. The result stays
						// empty when no answer is contestada.
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								valor = respuesta.getValor();
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("labelAnswerSimpleCheck")) {
						if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {
								Respuesta respuesta = null;

								// The first code of the stored result picks the answer whose label
								// is inserted. That code comes before the '|' or ';' when either
								// is present, and otherwise it is the whole result.
								if (ce
										.getFormattedResult().contains("|")) {
									String[] idotros = ce
											.getFormattedResult().split(
													"\\|");
									respuesta = ce.getRespuestas().get(
											idotros[0]);

								} else if (ce
										.getFormattedResult().contains(";")) {
									String[] idotros = ce
											.getFormattedResult().split(
													"\\;");
									respuesta = ce.getRespuestas().get(
											idotros[0]);

								} else
									respuesta = ce.getRespuestas().get(
											ce.getFormattedResult());

								if (respuesta != null) {
									cond = cond
											.replace(rango, respuesta.getLabel());

								} else {
									cond = cond.replace(rango, "");

								}

							} else
								cond = cond.replace(rango, "");

						} else {

							cond = cond.replace(rango, "");

						}

					} else if (rangos[2].equalsIgnoreCase("orderAnswerSimpleCheck")) {
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								valor = Integer.toString(respuesta.getOrden());
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("valueAnswerListCheck")) {
						// In this branch only the count i is updated, so valor stays empty.
						String valor = "";
						int i = 0;
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								i++;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("inputAnswerListCheck")) {
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								if (i == 0)
									valor = respuesta.getValor();
								else
									valor = valor + "#," + respuesta.getValor();
								i++;
							}
						}

						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("labelAnswerListCheck")) {
						// The same "#," joining as above, limited to the contestada answers.
						int i = 0;
						String valor ="";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = respuesta.getLabel();

								else
									valor = valor + "#,"
											+ respuesta.getLabel();

								i++;
							}

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("orderAnswerListCheck")) {
						int i = 0;
						String valor ="";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = Integer.toString(respuesta.getOrden());

								else
									valor = valor + "#,"
											+ respuesta.getOrden();
								i++;
							}

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}
					}

					// The matrix modes are checked after the general modes. A matrix token whose
					// mode did not match any earlier branch is resolved here.
					if (ce.getType().equalsIgnoreCase("matriz")) {
						if (rangos[2].equalsIgnoreCase("labelAnswerMatrixCheck")) {

							int i = 0;
							String valor = "";
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									if (i == 0)
										valor = subpreg.getLabel();
									else
										valor = valor + "#," + subpreg.getLabel();
									i++;

								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}

						} else if (rangos[2].equalsIgnoreCase("orderAnswerMatrixCheck")) {
							String valor = "";
							int i = 0;

							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									if (i == 0)
										valor = Integer.toString(subpreg.getOrden());
									else
										valor = valor + "#," + subpreg.getOrden();
									i++;

								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}

						} else if (rangos[2].contains("labelAnswerMatrixCheck#(")) {
							/**
							 * 
							 * Ejemplo uso:
							 * labelAnswerMatrixCheck#([labelOption1]#,[LabelOption2 
							 * ])
							 */
							String valor = "";

							// The argument list is taken from the first "labelAnswerMatrixCheck#("
							// found in the whole of cond, and it ends at the first "#)" in cond.
							// For example, "labelAnswerMatrixCheck#(Yes#,No#)" gives the list
							// {"Yes","No"}.
							int iniRangoF = cond.indexOf("labelAnswerMatrixCheck#(")
									+ "labelAnswerMatrixCheck#(".length();
							int finRangoF = cond.indexOf("#)");
							Log.i("Conds", "labelAnswerMatrixCheck ini:" + iniRangoF
									+ " fin:" + finRangoF);

							String rangoF = cond.substring(iniRangoF, finRangoF);

							Log.i("Conds", "labelAnswerMatrixCheck:" + rangoF);

							List<String> listCond = new ArrayList<String>(
									Arrays.asList(rangoF.split("\\#\\,")));

							int i = 0;
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									// A subquestion's label is added for each of its contestada
									// answers whose label is in the list. i is incremented for
									// every answer checked, so the first label is written only
									// when the first answer examined matches.
									for (Respuesta resp : subpreg.getRespsOrdenadas()) {
										if (resp != null) {
											if (resp.isContestada())
												if (listCond.contains(resp.getLabel())) {
													if (i == 0)
														valor = subpreg.getLabel();

													else
														valor = valor + "#,"
																+ subpreg.getLabel();

												}
										}
										i++;

									}
								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}
							Log.i(tag, "labelAnswerMatrixCheck Valor: " + valor);
							// The extra recursive call resolves whatever the substitution leaves
							// behind. Line 1091 then runs the general recursion again.
							cond = reemplazarCondiciones(cond);

						} else if (rangos[2].contains("orderAnswerMatrixCheck#(")) {
							/**
							 * 
							 * Ejemplo uso:
							 * orderAnswerMatrixCheck#([labelOption1]#,[LabelOption2])
							 */
							String valor = "";

							int iniRangoF = cond.indexOf("orderAnswerMatrixCheck#(")
									+ "orderAnswerMatrixCheck#(".length();
							int finRangoF = cond.indexOf("#)");
							Log.i("Conds", "orderAnswerMatrixCheck ini:" + iniRangoF
									+ " fin:" + finRangoF);
							String rangoF = cond.substring(iniRangoF, finRangoF);

							Log.i("Conds", "orderAnswerMatrixCheck:" + rangoF);

							List<String> listCond = new ArrayList<String>(
									Arrays.asList(rangoF.split("\\#\\,")));
							int i = 0;
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									for (Respuesta resp : subpreg.getRespsOrdenadas()) {
										if (resp != null) {
											if (resp.isContestada())
												if (listCond.contains(resp.getLabel())) {
													if (i == 0)
														valor = Integer.toString(subpreg.getOrden());

													else
														valor = valor + "#,"
																+ subpreg.getOrden();

												}
										}
										i++;

									}
								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}
							Log.i(tag, "orderAnswerMatrixCheck Valor: " + valor);
							cond = reemplazarCondiciones(cond);

						}
					}
				}

				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("random")) {

				// The offset 7 is the length of "random(". The arguments are two integers
				// separated by a comma and are passed to getRandom as its bounds. The closing ")"
				// is the first one anywhere in cond, so nested parentheses are not supported here.
				int iniRango = cond.indexOf("random(") + 7;
				int finRango = cond.indexOf(")");
				String rango = cond.substring(iniRango, finRango);
				String[] rangos = rango.split("\\,");
				Utilidades ut = new Utilidades();
				int randomNum = ut.getRandom(Integer.parseInt(rangos[0].trim()),
						Integer.parseInt(rangos[1].trim()));
				cond = cond.replace("random(" + rango + ")",
						Integer.toString(randomNum));
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("num_cont")) {
				int cont = 0;
				// Counts how many of the listed field ids have a non-empty result. For example,
				// "num_cont(4,7)" gives 1 when only field 4 is answered.
				int iniRango = cond.indexOf("num_cont(") + 9;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "num_cont ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);

				String[] rangos = rango.split("\\,");

				for (int i = 0; i < theForm.fields.size(); i++) {
					Campos_Encuesta ce = theForm.fields.get(i);
					for (int j = 0; j < rangos.length; j++) {
						if (ce.getPubpr() == Integer.parseInt(rangos[j])) {

							if (ce.getFormattedResult().length() > 0) {
								cont++;

							}

						}
					}
				}
				cond = cond.replace("num_cont(" + rango + ")",
						Integer.toString(cont));
				cond = reemplazarCondiciones(cond);

			}
			else if(cond.contains("numAnswersCheck"))
			{

				int iniRango;
				int finRango;
				// The offset 16 is the length of "numAnswersCheck(". The result is the number of
				// ';'-separated items in the field's result, or 0 when the field is empty or not
				// found.
				iniRango = cond.indexOf("numAnswersCheck(") + 16;
				finRango = cond.indexOf(")");
				String rango = cond.substring(iniRango, finRango);
				int cont = 0;
				for (int i = 0; i < theForm.getFields().size(); i++) {
					Campos_Encuesta ce = theForm.getFields().get(i);
					if (ce.getPubpr() == Integer.parseInt(rango)) {
						if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {
								String respuestas = ce
										.getFormattedResult();

								String[] respuestasArray = respuestas
										.split(";");

								cont = respuestasArray.length;
							}
						}
					}
				}
				cond = cond.replace("numAnswersCheck(" + rango + ")",
						Integer.toString(cont));
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("paramin")) {
				// params has the shape "params='k1=v1;k2=v2'". The wrapper and the quotes are
				// removed, then the pairs are searched for the key, ignoring case. A key that is
				// not found gives "-1".
				int iniRango = cond.indexOf("paramin(") + 8;
				int finRango = cond.indexOf(")", iniRango);
				Log.i("Conds", "paramin ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String valor = "-1";

				String parametro = this.params;
				parametro = parametro.replace("params='", "");
				parametro = parametro.replace("'", "");
				String[] paramsArray = parametro.split("\\;");
				for (String param : paramsArray) {
					Log.i(tag, "Param " + param + " rango " + rango);
					String[] val = param.split("\\=");
					// Pairs with no '=' are skipped. When a key appears more than once, the last
					// occurrence wins.
					if (val.length >1 && val[0].equalsIgnoreCase(rango)) {
						valor = val[1];
						Log.i(tag, "Param valor " + valor);
					}

				}
				Log.i(tag, "Paramin Valor: " + valor);
				cond = cond.replace("paramin(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("paramin#")) {
				int iniRango = cond.indexOf("paramin#(")
						+ "paramin#(".length();
				int finRango = cond.indexOf(")", iniRango);
				Log.i("Conds", "paramin# ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String valor = "-1";

				String parametro = this.params;
				parametro = parametro.replace("params='", "");
				parametro = parametro.replace("'", "");
				String[] paramsArray = parametro.split("\\;");
				for (String param : paramsArray) {
					Log.i(tag, "paramin# Param " + param + " rango "
							+ rango);
					String[] val = param.split("\\=");
					if (val.length >1 && val[0].equalsIgnoreCase(rango)) {
						valor = val[1];
						Log.i(tag, "paramin# Param valor " + valor);
					}

				}
				Log.i(tag, "paramin# Valor: " + valor);
				cond = cond.replace("paramin#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("compare")) {
				// Gives "1" when the two trimmed arguments are equal, ignoring case, and "0"
				// otherwise. For example, "compare(a, A)" gives 1.
				int iniRango = cond.indexOf("compare(") + 8;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "compare ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				String[] rangos = rango.split("\\,");
				String valor = "0";
				if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim()))
					valor = "1";

				Log.i(tag, "compare(" + rango + ") Valor: " + valor);

				cond = cond.replace("compare(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			}

			else if (cond.contains("compare#")) {
				// The '#' forms use "#," and "#)" as delimiters, so their arguments may contain
				// commas and parentheses.
				int iniRango = cond.indexOf("compare#(")
						+ "compare#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "compare ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim()))
					valor = "1";

				Log.i(tag, "compare#(" + rango + "#) Valor: " + valor);

				cond = cond.replace("compare#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("concat")) {
				int iniRango = cond.indexOf("concat(") + 7;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "concat ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "concat:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "";
				for (int k = 0; k < rangos.length; k++) {

					// Counts the trailing spaces of each piece, stopping before index 0. A piece
					// that ends in two or more spaces is trimmed and keeps a single trailing
					// space, while pieces with one trailing space or none are kept as they are.
					// For example, "a  " becomes "a ".
					int charCount = 0;
					for (int j = rangos[k].length() - 1; j > 0; j--) {

						if (rangos[k].charAt(j) == ' ') {
							charCount++;
						} else {
							// if there is a space at the end of the string
							// with space count > 1

							break;
						}
					}

					if (charCount > 1) {
						rangos[k] = rangos[k].trim() + " ";
					} else
						rangos[k] = rangos[k];
					valor = valor + rangos[k];
				}
				Log.i(tag, "concat Valor: " + valor);
				cond = cond.replace("concat(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("concat#")) {
				int iniRango = cond.indexOf("concat#(")
						+ "concat#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "concat ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "concat:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "";
				for (int k = 0; k < rangos.length; k++) {

					int charCount = 0;
					for (int j = rangos[k].length() - 1; j > 0; j--) {

						if (rangos[k].charAt(j) == ' ') {
							charCount++;
						} else {
							// if there is a space at the end of the string
							// with space count > 1
							break;
						}
					}

					if (charCount > 1) {
						rangos[k] = rangos[k].trim() + " ";
					} else
						rangos[k] = rangos[k];
					valor = valor + rangos[k];
				}
				Log.i(tag, "concat Valor: " + valor);
				cond = cond.replace("concat#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("contains")) {
				int iniRango = cond.indexOf("contains(") + 9;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "contains ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "contains:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "0";
				// The last argument is the value being searched for. The result is "1" when any
				// earlier argument equals it, ignoring case. For example, "contains(x,y,y)" gives
				// 1.
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".contains("
							+ rangos[k] + ")");
					if (rangos[rangos.length - 1]
							.equalsIgnoreCase(rangos[k])) {
						valor = "1";
						break;
					}

				}
				Log.i(tag, "contains Valor: " + valor);
				cond = cond.replace("contains(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("contains#")) {
				int iniRango = cond.indexOf("contains#(")
						+ "contains#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "contains ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "contains:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".contains#("
							+ rangos[k] + "#)");
					if (rangos[rangos.length - 1]
							.equalsIgnoreCase(rangos[k])) {
						valor = "1";
						break;
					}

				}
				Log.i(tag, "contains Valor: " + valor);
				cond = cond.replace("contains#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("find")) {
				int iniRango = cond.indexOf("find(") + 5;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "find ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "find:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".find("
							+ rangos[k] + ")");
					// Unlike contains, find checks for a substring and is case sensitive. For
					// example, "find(abc,b)" gives 1.
					if (rangos[k].contains(rangos[rangos.length - 1])) {

						valor = "1";
						break;
					}

				}
				Log.i(tag, "find Valor: " + valor);
				cond = cond.replace("find(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("find#")) {
				int iniRango = cond.indexOf("find#(") + "find#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "find ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "find:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".find#("
							+ rangos[k] + "#)");
					if (rangos[k].contains(rangos[rangos.length - 1])) {

						valor = "1";
						break;
					}

				}
				Log.i(tag, "find Valor: " + valor);
				cond = cond.replace("find#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("eval")) {
				// The text between "eval#(" and the first "#)" is passed to evalCondicionEval, and
				// the string it returns is inserted in its place.
				int iniRango = cond.indexOf("eval#(") + "eval#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "eval ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "eval:" + rango);

				String valor = evalCondicionEval(rango);
				Log.i(tag, "eval Valor: " + valor);
				cond = cond.replace("eval#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getDay#")) {
				int iniRango = cond.indexOf("getDay#(")
						+ "getDay#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getDay ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getDay:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						// The date functions expect "yyyy-MM-dd hh:mm", which is the shape the
						// datepicker substitution produces. An empty argument gives an empty
						// result, and a value that cannot be parsed ends the method through the
						// catch block.
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = Integer.toString(cal
								.get(Calendar.DAY_OF_MONTH));

					}
				}

				Log.i(tag, "getDay Valor: " + valor);
				cond = cond.replace("getDay#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getDayWeek#")) {
				int iniRango = cond.indexOf("getDayWeek#(")
						+ "getDayWeek#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getDayWeek ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getDayWeek:" + rango);
				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);

						// The day name depends on the device's default locale.
						valor = cal.getDisplayName(Calendar.DAY_OF_WEEK,
								Calendar.LONG, Locale.getDefault());

					}
				}

				Log.i(tag, "getDayWeek Valor: " + valor);
				cond = cond.replace("getDayWeek#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getMonth#")) {
				int iniRango = cond.indexOf("getMonth#(")
						+ "getMonth#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getMonth ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getMonth:" + rango);
				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// Calendar.MONTH counts from 0, so 1 is added. For example, March gives
						// "3".
						valor = Integer.toString(cal.get(Calendar.MONTH) + 1);

					}
				}
				Log.i(tag, "getMonth Valor: " + valor);
				cond = cond.replace("getMonth#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getMonthName#")) {
				int iniRango = cond.indexOf("getMonthName#(")
						+ "getMonthName#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getMonthName ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getMonthName:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = cal.getDisplayName(Calendar.MONTH,
								Calendar.LONG, Locale.getDefault());

					}
				}
				Log.i(tag, "getMonthName Valor: " + valor);
				cond = cond.replace("getMonthName#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getYear#")) {
				int iniRango = cond.indexOf("getYear#(")
						+ "getYear#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getYear ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getYear:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = Integer.toString(cal.get(Calendar.YEAR));

					}
				}
				Log.i(tag, "getYear Valor: " + valor);
				cond = cond.replace("getYear#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("add#")) {
				int iniRango = cond.indexOf("add#(") + "add#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "add ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "add:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						// The argument lists are separated by "@,", and add# joins them without
						// any separator. For example, "a#,b@,c" gives "a#,bc".
						String[] listas = rango.split("\\@\\,");
						for (int k=0;k<listas.length;k++)
						{
							valor = valor+listas[k];
						}

					}
				}

				Log.i(tag, "add Valor: " + valor);
				cond = cond.replace("add#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}else if (cond.contains("delete#")) {
				int iniRango = cond.indexOf("delete#(") + "delete#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "delete ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "delete:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");

						if (listas.length >1)
						{
							// Removes every item of the first list from the second list, then
							// joins the remaining items with "#,". For example, "b@,a#,b#,c" gives
							// "a#,c".
							List<String> newVals = new ArrayList<String>(
									Arrays.asList(listas[0].split("\\#\\,")));
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							originales.removeAll(newVals);

							for (int k=0;k<originales.size();k++)
							{
								if (k==0)
									valor = originales.get(k);
								else
									valor = valor+"#,"+originales.get(k);
							}
						}

					}
				}

				Log.i(tag, "delete Valor: " + valor);
				cond = cond.replace("delete#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("locatedOnList#")) {
				int iniRango = cond.indexOf("locatedOnList#(") + "locatedOnList#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "locatedOnList ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "locatedOnList:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							// The position is zero-based. A position past the end of the list
							// gives an empty result, while a non-numeric position ends the method
							// through the catch block.
							int pos = Integer.parseInt(listas[0].trim());
							if (originales.size()>pos)
							{
								valor = originales.get(pos);
							}
						}

					}
				}

				Log.i(tag, "locatedOnList Valor: " + valor);
				cond = cond.replace("locatedOnList#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("listPosition#")) {
				int iniRango = cond.indexOf("listPosition#(") + "listPosition#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listPosition ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listPosition:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							// Gives the last index of the value in the list, or "-1" when the
							// value is not in the list.
							valor = Integer.toString(originales.lastIndexOf(listas[0].trim()));
						}

					}
				}

				Log.i(tag, "listPosition Valor: " + valor);
				cond = cond.replace("listPosition#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}

			else if (cond.contains("listCopy#")) {
				int iniRango = cond.indexOf("listCopy#(") + "listCopy#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listCopy ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listCopy:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						// The form "select@,?@,positions@,list" copies the items at the given
						// zero-based positions. The k < originales.size() test compares the loop
						// counter, not the position value, with the list size.
						if (listas.length >3)
						{
							if (listas[0].equalsIgnoreCase("select"))
							{
								List<String> originales = new ArrayList<String>(
										Arrays.asList(listas[3].split("\\#\\,")));
								List<String> posiciones = new ArrayList<String>(
										Arrays.asList(listas[2].split("\\#\\,")));

								for (int k=0;k<posiciones.size();k++)
								{
									if (k<originales.size())
									{
									if (k==0)
										valor = originales.get(Integer.parseInt(posiciones.get(k).trim()));
									else
										valor = valor+"#,"+originales.get(Integer.parseInt(posiciones.get(k).trim()));
									}
								}
							}
						}
						else
						{
							// The rand form with exactly three parts never reaches the listas[3]
							// access without that index being out of range, so the catch block
							// ends the method there.
							if (listas.length >2)
							{
								if (listas[0].equalsIgnoreCase("rand"))
								{
								List<String> originales = new ArrayList<String>(
										Arrays.asList(listas[3].split("\\#\\,")));

								Utilidades ut = new Utilidades();
								List<Integer> rands = ut.getDistintosRandoms(0, originales.size()-1, Integer.parseInt(listas[1].trim()));
								for (int k=0;k<rands.size();k++)
								{
									if (k==0)
										valor = originales.get(rands.get(k));
									else
										valor = valor+"#,"+originales.get(rands.get(k));
								}
								}

							}
						}

					}

				}

				Log.i(tag, "listCopy Valor: " + valor);
				cond = cond.replace("listCopy#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("listCopyEx#")) {
				int iniRango = cond.indexOf("listCopyEx#(") + "listCopyEx#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listCopyEx ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listCopyEx:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >2)
						{

							// The form "n@,excludedPositions@,list" picks n distinct random items
							// whose positions are not in the excluded list, and joins them with
							// "#,".
							int numElem = Integer.parseInt(listas[0].trim());
							Utilidades ut = new Utilidades();
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[2].split("\\#\\,")));
							List<String> posiciones = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							List<Integer> ex = new ArrayList<Integer>();
							List<Integer> rands  = new ArrayList<Integer>();
							for (int k=0;k<posiciones.size();k++)
							{
								ex.add(Integer.parseInt(posiciones.get(k).trim()));
							}
							rands = ut.getDistintosRandomsEx(0, originales.size()-1,numElem,ex);

							for (int k=0;k<rands.size();k++)
							{
								if (k==0)
									valor = originales.get(rands.get(k));
								else
									valor = valor+"#,"+originales.get(rands.get(k));
							}
						}

					}
				}


				Log.i(tag, "listCopyEx Valor: " + valor);
				cond = cond.replace("listCopyEx#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("getValue#")) {
				int iniRango = cond.indexOf("getValue#(") + "getValue#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getValue ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getValue:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						Utilidades ut = new Utilidades();
						List<String> originales = new ArrayList<String>(
								Arrays.asList(rango.split("\\#\\,")));
						// Picks one item of the "#,"-separated list at random, with both ends of
						// the index range included.
						int rand = ut.getRandom(0, originales.size()-1);
						valor = originales.get(rand);

					}
				}

				Log.i(tag, "getValue Valor: " + valor);
				cond = cond.replace("getValue#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if(cond.contains("getValueEx#")) {
				int iniRango = cond.indexOf("getValueEx#(") + "getValueEx#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getValueEx ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getValueEx:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
						Utilidades ut = new Utilidades();
						List<String> originales = new ArrayList<String>(
								Arrays.asList(listas[1].split("\\#\\,")));

						List<String> ex = new ArrayList<String>(
								Arrays.asList(listas[0].split("\\#\\,")));
						List<Integer> exInt = new ArrayList<Integer>();
						for (int k=0;k<ex.size();k++)
						{
							// Each excluded value is turned into its index in the list. A value
							// that is not in the list turns into -1.
							exInt.add(Integer.valueOf(originales.indexOf(ex.get(k))));
						}
						// The upper bound passed here is originales.size(), while line 1764 passes
						// size()-1.
						List<Integer> rand = ut.getDistintosRandomsEx(0, originales.size(), 1, exInt);
						if (rand != null)
							 if (rand.size() >0)
								 valor = originales.get(rand.get(0));
						}

					}
				}

				Log.i(tag, "getValueEx Valor: " + valor);
				cond = cond.replace("getValueEx#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}


		} catch (Exception e) {
			// Any exception stops the processing, and cond is returned as it was at that moment,
			// which may be partly replaced.
			Log.i("reemplazarCondiciones", e.toString());
			e.printStackTrace();
		}
		return cond;
	}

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
        startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
      } else {
        Intent intent = new Intent(
            "com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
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
    startActivityForResult(i, VIDEO);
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

	/**
	 * Builds and sends the answers of questionnaire idc for the given publication, and returns
	 * true only when the server accepts them. The publication, the user, the photo state and the
	 * timestamps are each read with their own open and close.
	 */
	public boolean SubirDatos(String _idpublicacion) {
		
		Log.i("SubirDatos","Entra");
		//Variables temporales para subida
		boolean hay = false;
		int ider = 0;
		int idpubr = 0;
		int idusu = 0;
		int _idur = 0;
		String _idgfk = "";
		String tipousuario = "";
		String res;
		String type = "";
		StringBuilder envio = new StringBuilder();
		final List<String> cuestionariosendanza = new ArrayList<String>();
		boolean success = false;
		String cestado="CFIN";
		// The upload is sent as one XML document; values are URL-encoded into single-quoted
		// attributes, except the photo name, which uses double quotes.
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
		String[] args = { _idpublicacion };
		String query ="select ider,idpubr,idusu from publicacion where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c = db.rawQuery(query, args);
		// If more than one publication row matched, the last row's values would be used.
		if (c.moveToFirst()){
			do {
				ider = c.getInt(0);
				idpubr = c.getInt(1);
				idusu = c.getInt(2);
			} while(c.moveToNext());
		}
		c.close();
		this.manejadorbd.cerrarBasedatos(db);
		String[] argsusu = { String.valueOf(idusu) };
		String queryusu ="select idr,idgfk,tipousuario from usuario where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor ids = db.rawQuery(queryusu, argsusu);
		if(ids.moveToFirst()) {
			_idur     = ids.getInt(0);
			_idgfk    = ids.getString(1);
			tipousuario    = ids.getString(2);
			hay = true;
		}	
		ids.close();
		this.manejadorbd.cerrarBasedatos(db);
		// Nothing is sent unless the publication's user exists locally, so a missing user returns
		// false.
		if(hay){
			//Ahora buscamos todas las parejas id-valor
			String version;
			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Version", "No se puede obtener la version");
				version = "Desc";
			}
			//Parametros
			Log.i(tag,"Params Subir "+params);
			// params can be null if a caller cleared it, so it is reset to empty before the photo
			// flag is appended.
			if(params==null)
				params ="";
			String estadoFoto ="";
			String[] arg = { String.valueOf(this.idc), String.valueOf(idusu) };
			String queryh ="select estadoFoto from historico where idc=? and idusuario=?;";
			setManejador();
			db = manejadorbd.getReadableDatabase();
			Cursor idsh = db.rawQuery(queryh, arg);
			if(idsh.moveToFirst()) {
				estadoFoto = idsh.getString(0);
			}	
			idsh.close();
			this.manejadorbd.cerrarBasedatos(db);
			String paramIsFoto="";
			if(estadoFoto != null && estadoFoto.length() > 0){
				// The photo state from historico becomes an isfoto flag; any other state adds
				// nothing.
				if(estadoFoto.equalsIgnoreCase("Falta Ticket"))
					paramIsFoto = "isfoto=0;";
				else if(estadoFoto.equalsIgnoreCase("Ticket OK"))
					paramIsFoto = "isfoto=1;";
			}
			params += paramIsFoto ;
			String params_aux = "";
			try{
				// The existing params='...' wrapper and every quote are removed before
				// URL-encoding, then the wrapper is put back, so quotes inside the values can't
				// break the XML attribute.
				params_aux = params.replace("params='", "");
				params_aux = params_aux.replace("'", "");
				params = "params='"+URLEncoder.encode(params_aux,"utf-8")+"'";
			}catch(UnsupportedEncodingException e){
				Log.i(tag,"UnsupportedEncodingException "+e.toString());
			}	
			// When both flags are set, ADICIONAL wins because it is checked last.
			if(lastIsCierre)
				cestado = "DESCARTADO";
			if(isAdicional)
				cestado = "ADICIONAL";
			Utilidades ut = new Utilidades();
			envio.append("<upload p_id='"+_idgfk+"' ider='"+ider+"' idpubr='"+idpubr+"' idur='"+_idur+
					  "' version='android"+version+"' tipousuario='"+tipousuario+"' "+params+" dispositivo='"+ut.getDeviceInfo()+"#"+ut.generarIdUnico(getApplicationContext(), _idgfk)+"#"+this.gpsActivo+"'>");
			//Bloque 2: Toda la informacion de usuario una vez recuperada, ahora se recuperan los datos del cuestionario para subir
			String idUnicoCuest = "";
			String timeini ="";
			String timefin ="";
			setManejador();
			db = manejadorbd.getReadableDatabase();
			String[] argsh1 = { Integer.toString(this.idc)};
			String queryh1 ="select timestampini, timestampfin, idunico from cuestionario where id=?;";
			Cursor time = db.rawQuery(queryh1, argsh1);
			if(time.moveToFirst()) {
				timeini     = time.getString(0);
				timefin   = time.getString(1);
				idUnicoCuest = "idunico='"+time.getString(2)+"'";
			}
			time.close();
			manejadorbd.cerrarBasedatos(db);
			//Fecha en milisegundos desde el EPOCH
			Date now = new Date();
			long lnMilisegundos = now.getTime();
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// -999.0 is the marker for a missing coordinate; position attributes are only sent
			// when GPS is on and both coordinates are set.
			if((theForm.getHayGPS() == 1) && (theForm.getLatitud() != -999.0) && (theForm.getLongitud() != -999.0)){
				envio.append("<cuestionario estado='"+cestado+"' marcaini='"+timeini+"' marcafin='"+timefin+"' marcatemporal='"+lnMilisegundos+"' latitud='"+theForm.getLatitud()+"' longitud='"+theForm.getLongitud()+"' precision='"+theForm.getPrecision()+"' "+idUnicoCuest+" track='"+trackGPS+"'>");
	      	}else{
	      		envio.append("<cuestionario estado='"+cestado+"' marcaini='"+timeini+"' marcafin='"+timefin+"'  marcatemporal='"+lnMilisegundos+"' "+idUnicoCuest+" track='"+trackGPS+"'>");		
	      	}

			String[] argscr = { Integer.toString(this.idc) };
			String querycr ="select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;";
			// The database stays open from here until all responses are written, because the
			// nested catalogue lookups reuse it.
			Cursor respuestas = db.rawQuery(querycr, argscr);
			// Only the current questionnaire id is queued; the list is walked after a successful
			// upload to update its history.
			cuestionariosendanza.add(Integer.toString(this.idc));
			if(respuestas.moveToFirst()) {
				do{
					int idcat = respuestas.getInt(0);
					String valor = respuestas.getString(1);
					String fecha_inicio = respuestas.getString(2);
					String fecha_contestada = respuestas.getString(3);
					float tcontestacion = respuestas.getFloat(4);
					float ttotal = respuestas.getFloat(5);
					float tpromedio = respuestas.getFloat(6);
					int vecescargada =  respuestas.getInt(7);
					if(idcat<0) {
						// Rows with a negative idcat carry their catalogue key inside valor as
						// "x#pubpr"; a valor with no '#' throws ArrayIndexOutOfBoundsException,
						// which the catch at the end turns into a false return.
						String[] valpubpr = valor.split("\\#");
						String s = valpubpr[0];
						String pubprpregmem= valpubpr[1];
						String[] argscat = {pubprpregmem};
						String querycat ="select pubfr,pubbr,orden,ddtipoe from catalogos where pubpr=?;";
		                Cursor catalogos = db.rawQuery(querycat, argscat);
		                if (catalogos.moveToFirst()) {
		                    do {							
		                         int pubfr = catalogos.getInt(0);
		                         int pubbr = catalogos.getInt(1);
		                         int pubpr =  Integer.parseInt(pubprpregmem);
		                         // The answer id is the idcat with its sign flipped, so idcat -12
		                         // is sent as pubrr='12'.
		                         int pubrr = -1*idcat;
		                         int orden = catalogos.getInt(2);
		                         int ddtipoe = catalogos.getInt(3);
								 Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr +" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
		   					     String[] _args1 = { Integer.toString(ddtipoe) };
		   					     List<String> resTipo = this.manejadorbd.listaResultados(db, _args1, "select cod from ddtipoe where id=?;");
		   					     if(resTipo.size()>0)
		    					      type = resTipo.get(0);
		                         // In this branch a photo-type item (ddtipoe 10) or a null value
		                         // produces no respuesta element at all.
		                         if(ddtipoe!=10 && valor!=null){
		                            if(valor.contains("|")){
										//Si es matriz enviar el valor
		                                if(type.equalsIgnoreCase("matriz")){
		                                	try{
		                                		valor = URLEncoder.encode(valor,"utf-8");
		                                	}catch(UnsupportedEncodingException e){
		                                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
		                                	}
		                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                }else{
		                                	// For values such as "3|Otro texto;" only the text
		                                	// after the first '|' is sent; a single trailing ';'
		                                	// is dropped first, giving "Otro texto".
		                                	String[] valotros = valor.split("\\|", 2);
		                                	if(valotros.length>1){
			                                	if(valotros[1].contains(";")){
			                                		// Only a ';' in the last position is a terminator;
			                                		// if the text also has an earlier ';', replace()
			                                		// removes every ';', not just the last one.
			                                		if(valotros[1].indexOf(";")==valotros[1].length()-1){
			                                			valotros[1]=valotros[1].replace(";", "");
			                                		}
			                                	}
			                                	try{
			                                		valotros[1] = URLEncoder.encode(valotros[1],"utf-8");
			                                	}catch(UnsupportedEncodingException e){
			                                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
			                                	}
			                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valotros[1]+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                	}else{
			                                	envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                                	}
		                                }
		                            }
		                            else{
			                            if(type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("checkbox") ||
			                            	type.equalsIgnoreCase("groupbutton") || type.equalsIgnoreCase("autocomplete"))
			                            		valor = "";
										else if(type.equalsIgnoreCase("busqueda")){
											Log.i(tag,pubpr+" "+pubrr+" Busqueda valor:"+valor);
											String valorAux[] = valor.split("\\;");
			                            	// Busqueda values are read as "a;b" and only the part
			                            	// after the first ';' is sent; with no ';' this throws
			                            	// and the upload returns false.
			                            	valor = valorAux[1];
										}
						              	try{
					                		valor = URLEncoder.encode(valor,"utf-8");
					                	}catch(UnsupportedEncodingException e){
					                		Log.i(tag,"UnsupportedEncodingException "+e.toString());
					             		}
					              		envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		    					    }
		                            // type is reset so the next catalogue row does not inherit
		                            // this row's type when its lookup finds nothing.
		                            type = "";
							    }
						    }while (catalogos.moveToNext()); //End of Catalogos
					    }
					    catalogos.close();
				    }
				    else
				    {
						String[] argscat = {Integer.toString(idcat)};
						// Rows with pubrr = -1 are skipped here; the question's type is read from
						// the pubrr = -1 row of the same pubpr.
						String querycat ="select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe from catalogos where id=? and pubrr<>-1;";
		                Cursor catalogos = db.rawQuery(querycat, argscat);
		                if (catalogos.moveToFirst()) {
		                    do {							
			                     int pubfr = catalogos.getInt(0);
			                     int pubbr = catalogos.getInt(1);
			                     int pubpr = catalogos.getInt(2);
			                     int pubrr = catalogos.getInt(3);
			                     int orden = catalogos.getInt(4);
			                     int ddtipoe = catalogos.getInt(5);
								 Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr +" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
        						//Obtener el type para la pubpr
			                     String[] _args = { Integer.toString(pubpr) };
			                     List<String> tipo = this.manejadorbd.listaResultados(db, _args, "select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
			                     if(tipo.size()>0){
			                          List<String> resTipo = this.manejadorbd.listaResultados(db, new String[]{tipo.get(0)}, "select cod from ddtipoe where id=?;");
			                          if(resTipo.size()>0)
			    							type = resTipo.get(0);
			                     }
			                     // ddtipoe 10 marks a photo answer whose value is a file path; the
			                     // image is embedded as base64 in the upload attribute.
			                     if(ddtipoe==10 && valor!=null){
				             		//GenerarImagen	
									if(valor.length() > 0){
				                        //Se genera un nombre para el valor, que es el que tiene que coger el servidor
										Log.i(tag,"rutaFoto:"+valor);
										// Stripping "file:/" turns a URI such as
										// "file:/sdcard/a.jpg" into the plain path "sdcard/a.jpg"
										// for File and BitmapFactory.
										valor = valor.replace("file:/","");

										/*Obtenemos el tamaño del fichero en bytes*/
										long fileSize = new File(valor).length();
			                            // The name the server stores the image under is built from
			                            // ider, idpubr, the send time and the question's pubrr, for
			                            // example "5_12_1400000000000_1203.jpg".
			                            String nombreFichero = ider+"_"+idpubr+"_"+lnMilisegundos+"_"+pubrr+".jpg";
			                            Log.i(tag,"nombreFichero:"+nombreFichero);
			                            //Creamos representacion en formato de byte array del imagen
			                            ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
			             
			                            //creamos la instancia del bitmap a partir de la ruta del archivo
			                            BitmapFactory.Options opts = new BitmapFactory.Options();

										/*Se genera la escala a reducir segun el tamaño del fichero*/
										int escala = obtenerEscala(fileSize);

										// inSampleSize only takes effect above 1; for example a
										// scale of 4 decodes at a quarter of the width and height.
										if(escala > 1)
											opts.inSampleSize = escala;

			                            Bitmap decodedFile;
										try{
			                            	decodedFile = BitmapFactory.decodeFile(valor,opts);
										}catch (Exception e){
											// A decode failure aborts the whole upload with false,
											// leaving the cursors and database open.
											return false;
										}
			             
			                            if(decodedFile!=null){
											/*Se ajusta la calidad segun la escala*/
											if(escala > 1)
												decodedFile.compress(Bitmap.CompressFormat.JPEG,70,bos);
											else
												decodedFile.compress(Bitmap.CompressFormat.JPEG,90,bos);
			    							// The bitmap is released as soon as it is compressed
			    							// so that large photos don't pile up in memory while
			    							// the XML grows.
			    							decodedFile.recycle();
											/*byte[] array de bytes*/
											byte[] bytes = bos.toByteArray();
											try {
												bos.close();
											} catch (IOException e1) {
												e1.printStackTrace();
											}
											/*String codificado en base 64*/
											String imagen = Base64.encodeToString(bytes, Base64.DEFAULT);
											/*Enviamos tambien en el upload la imagen*/
											envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor=\""+ nombreFichero+"\" "+"upload='" + imagen+ "'"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
											System.gc();
			                            }
			                            else
			                            {
			                                    // A file that can't be decoded is still reported,
			                                    // with an empty name and empty image.
			                                    valor = "";
			                                    /*String vacio en base 64*/
			                                    String imagen = "";
			                                    /*Enviamos tambien en el upload la imagen*/
			          							envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+	pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor=\""+ valor+"\" "+"upload='" + imagen+ "' "+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'/>");
			          							System.gc();
			          			        }
			                        }
				                    else
			                        {
		                                    valor = "";
		                                    String imagen = "";
				                            envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload='"+imagen+"'"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
		                            }
								} else{
									if(valor != null){
										if(valor.contains("|")){
											//Si es matriz enviar el valor
											if(type.equalsIgnoreCase("matriz")){
												try{
													valor = URLEncoder.encode(valor,"utf-8");
												}catch(UnsupportedEncodingException e){
													Log.i(tag,"UnsupportedEncodingException "+e.toString());
												}
												envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
											}else{
												String[] valotros = valor.split("\\|", 2);
												if(valotros.length>1){
													if(valotros[1].contains(";")){
														if(valotros[1].indexOf(";")==valotros[1].length()-1){
															valotros[1] = valotros[1].replace(";", "");
														}
													}
													try{
														valotros[1] = URLEncoder.encode(valotros[1],"utf-8");
													}catch(UnsupportedEncodingException e){
														Log.i(tag,"UnsupportedEncodingException "+e.toString());
													}
													envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+
															"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valotros[1]+"' upload=''"+
															" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+
															"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+
															tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
												}else{
													envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+
															"' pubrr='"+pubrr+"' orden='"+orden+"' valor='' upload=''"+
															" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+
															"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+
															tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
												}
											}
										}else{
											if(type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("groupbutton") || type.equalsIgnoreCase("autocomplete"))
												valor = "";
											else if(type.equalsIgnoreCase("busqueda")){
												Log.i(tag,pubpr+" "+pubrr+" Busqueda valor:"+valor);
												String valorAux[] = valor.split("\\;");
												valor = valorAux[1];
											}
											try{
												valor = URLEncoder.encode(valor,"utf-8");
											}catch(UnsupportedEncodingException e){
												Log.i(tag,"UnsupportedEncodingException "+e.toString());
											}
											envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
										}
									}else{
										valor = "";
										envio.append("<respuesta pubfr='"+pubfr+"' pubbr='"+pubbr+"' pubpr='"+pubpr+"' pubrr='"+pubrr+"' orden='"+orden+"' valor='"+valor+"' upload=''"+" fecha_inicio='"+fecha_inicio+"' fecha_contestada='"+fecha_contestada+"' tcontestacion='"+tcontestacion+"' ttotal='"+ttotal+"' tpromedio='"+tpromedio+"' vecescargada='"+vecescargada+"'"+"/>");
									}
									type = "";
								}
							}while(catalogos.moveToNext()); //End of Catalogos
						}
						catalogos.close();
					}
				///Avanzamos en el cursor de respuestas
				}while (respuestas.moveToNext()); //End of respuestas
			}
			respuestas.close();
			envio.append("</cuestionario>");
			manejadorbd.cerrarBasedatos(db);
			envio.append("</upload>");
			Pasarela p = new Pasarela(getApplicationContext());
			try {
				// The request body is the full XML built above; a null stream counts as a failure.
				InputStream is = p.upload(envio, this.uriServidor);
				if(is != null)
				{	
					BufferedReader rd = new BufferedReader(new InputStreamReader(is));
					// The server answers with one line: "false" on rejection, or "x|value", where
					// the part after '|' is stored in historico.
					res =rd.readLine();
					rd.close();
					p.desconectar();
					this.lw.writeStringLog(tag, "subirdatos:res: "+res);
					// A null first line throws here; the RuntimeException handler logs it and
					// returns false.
					if(!res.equalsIgnoreCase("false")){
						Iterator<String> it = cuestionariosendanza.iterator();
						while (it.hasNext()) {
							String[] result = res.split("\\|");
							Integer idcuestionario = Integer.valueOf(it.next());
					        setManejador();
							db = manejadorbd.getReadableDatabase();
							Integer idusuariocuestionario = manejadorbd.DevuelveusuarioCuestionario(db, idcuestionario);
							manejadorbd.cerrarBasedatos(db);
							setManejador();
							db = manejadorbd.getWritableDatabase();
							// A reply with no '|' still marks success but leaves historico
							// unchanged.
							if(result.length>1){
								manejadorbd.updateHistorico(db, idcuestionario, idusuariocuestionario, result[1]);
							}
							manejadorbd.cerrarBasedatos(db);
							// Follow-up work for each questionnaire runs only after its history is
							// updated.
							setOperacionesAdicionalesCuestionario(idcuestionario);
						}
						success=true;
					}
				}
			} catch (IOException e) {
				Log.i("EX",e.toString());
				manejadorbd.cerrarBasedatos(db);
			}catch (RuntimeException e1) {
				Log.i("EX",e1.toString());
				manejadorbd.cerrarBasedatos(db);
			}
		}
		return success;
	}

	protected void setOperacionesAdicionalesCuestionario(Integer idcuestionario) {}

	/**
	 * Returns a downscale factor of 1 for lengths up to 250000; above that, length/250000 plus
	 * one, capped at 12. For example, 600000 gives 2 + 1 = 3.
	 */
	protected int obtenerEscala(long length){
		return ut.obtenerEscala(length);
	}

	public String getRealPathFromURI(Uri contentUri) {
		return ut.getPath(contentUri);
	}


	protected int calculaVisibilidad(int page, int pagina_actual) {
		int z;
		if(page==pagina_actual)
			z=View.VISIBLE;
		else
			z=View.INVISIBLE;
		return z;
	}


	protected void CrearBotonSubmit(){
		// When estadoEnvio is 1, submit (3) and save (0) are hidden whatever the page.
		if(estadoEnvio==1)
		{
			Log.i(tag, "CrearBotonSubmit");
			m.getItem(3).setVisible(false);
			m.getItem(0).setVisible(false);
		}
		else 
		{
			if((theForm.getPagina_actual()==theForm.getPages())){
				Log.i(tag, "CrearBotonSubmit2 "+theForm.getPagina_actual()+"=="+theForm.getPages());
				m.getItem(3).setVisible(true);
			}
			else {
				Log.i(tag, "CrearBotonSubmit2 "+theForm.getPagina_actual()+"!="+theForm.getPages());
				m.getItem(3).setVisible(false);
			}
		}
		setOcultarBotonSave();

	}
	
	/**
	 * Esta función hace que se pueda configurar la visibilidad del botón de guardado
	 * con el parámetro botonsave=0 o botonsave=1. Por Defecto es =1
	 */
	protected void setOcultarBotonSave(){
		boolean visualizarbotonSave=true;
		if(params.contains("botonsave")){
			// Strips the params=' wrapper and quotes, then splits into key=value pairs on ';'.
			String paramsSplit[]=params.replace("params='", "").replace("'", "").split("\\;");
			//recorre cada una de las parejas creadas por los ';'
			for(String param:paramsSplit){
				//cada pareja se divide en clave/valor
				String parametro[]=param.split("\\=");
				if(parametro.length>1){ 
					if(parametro[0].equalsIgnoreCase("botonsave")){
						// A value that is not an integer throws NumberFormatException here.
						int valor=Integer.parseInt(parametro[1]);
						if(valor==0)
							visualizarbotonSave=false;
					}
				}
			}
		}
		// This only hides the save item and never shows it, so a hide done elsewhere stays in
		// effect.
		if(!visualizarbotonSave)
		m.getItem(0).setVisible(false);
	}


	/**
	 * Check for internet connection
	 * @return boolean indicating internet connection
	 */
	public boolean isNetworkAvailable() {
		return ut.isNetworkAvailable(this.getActivity());
	}

	protected boolean persistirConSiguiente(){
		int completo=0;
		// Only on the last page is the form checked; earlier pages are always saved with
		// completo=0.
		if(theForm.getPagina_actual()==theForm.getPages())
			for(Campos_Encuesta ce:theForm.getFields())
				if(ce.getPage()==theForm.getPagina_actual())
					completo=(comprobarReglaPosteriori() && CheckPagina() && CheckPatron() && CompruebaMaxMin()?1:0);

		Log.i(tag, "Camino "+camino.toString());

		// Item 3 is the submit item; it is disabled while saving so it cannot be pressed again
		// during the save.
		m.getItem(3).setEnabled(false);
		boolean res= PersistirCuestionario(completo);
		m.getItem(3).setEnabled(true);

		return res;
	}

	/**
	 * Saves the questionnaire row, one catalogue answer row per answered field, the history entry
	 * and an XML copy for upload. Returns true only when the questionnaire row got an id and every
	 * field was processed. On the caught SQLite errors it closes the database and returns false.
	 * Any other runtime exception (bad number parse, empty lookup list) leaves the method
	 * uncaught. The parameter completo is overridden to 2 when the form ended on a closing page
	 * and to 3 when it is additional. Additional wins if both flags are set.
	 */
	protected boolean PersistirCuestionario(int completo) {
		boolean resultado = false;
		String nombreES = null ;
		String estadoFoto = null;
		String estadoES = null;

		StringBuilder envio = new StringBuilder();
		String cestado = "CFIN";
		String _query = null;
		String _idgfk;
		String _queryusu;
		String _query_choice;
		String _query_check;
		List<String> idrespchoice;
		List<String> idrescheck;
		int idcat;
		String version;
		String timeini;
		try {
			int i = 0;

			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
			timeini = theForm.getTimestampini();
			// Leer la marca inicial, cuestionarios en blanco no está
			if (contestada != 0) {
				Log.i(tag, "NEXT contestada != 0" );
				setManejador();
				db = manejadorbd.getReadableDatabase();
				String[] argsh1 = new String[1];
				argsh1[0] = Integer.toString(contestada);
				String queryh1 = "select timestampini from cuestionario where id=?;";
				Cursor time1 = db.rawQuery(queryh1, argsh1);
				if (time1.moveToFirst()) {
					timeini = time1.getString(0);
				}
				time1.close();
				// The read-only handle is closed before a writable one is opened below, so only
				// one handle is held at a time.
				manejadorbd.cerrarBasedatos(db);
			}
			setManejador();
			db = manejadorbd.getWritableDatabase();
			if (lastIsCierre) {
				completo = 2;
				cestado = "DESCARTADO";
			}
			if (isAdicional) {
				completo = 3;
				cestado = "ADICIONAL";
			}
			Utilidades ut = new Utilidades();
			// Unique id is the start mark followed by 10 random alphanumerics. For example a start
			// mark "1400000000000" gives a 23-character id. Editing a questionnaire therefore
			// yields a new idunico each save.
			String idUnicoCuest = timeini + "" + ut.randomAlphaNumeric(10);
			_query = "select id from publicacion where ider=? and idpubr=? and idusu=? and activa=1;";
			String[] _args = new String[3];
			_args[0] = Integer.toString(theForm.getIder());
			_args[1] = Integer.toString(theForm.getIdpuber());
			_args[2] = idusu;
			List<String> idpublicacion = manejadorbd.listaResultados(db, _args,
					_query);
			// Assumes exactly one active publication matches form, publication and user. An empty
			// result throws IndexOutOfBoundsException, which the SQL catches do not handle.
			int idpub = Integer.valueOf(idpublicacion.get(0));
			ContentValues values = new ContentValues();

			values.put("idpub", idpub);
			values.put("idestado", 1);

			Date utilDate = new Date();
			long lnMilisegundos = utilDate.getTime();
			// The same millisecond value is used as timestamp and timestampfin, as
			// marcafin/marcatemporal in the XML, in photo file names and in the backup file name.
			// All of these refer to one instant.
			values.put("timestamp", Long.toString(lnMilisegundos));

			values.put("idusuario", Integer.valueOf(idusu));
			values.put("timestampini", timeini);
			values.put("timestampfin", Long.toString(lnMilisegundos));

			values.put("idunico", idUnicoCuest);

			if (theForm.getHayGPS() == 1) {
				SharedPreferences mPreferences = this.getSharedPreferences(
						"configuracion", 0);
				String lat = mPreferences.getString("latitud", "-999");
				String lon = mPreferences.getString("longitud", "-999");
				lw.writeStringLog(tag + "Persistir", "Shared " + lat + ","
						+ lon + " theForm " + theForm.getLatitud() + ","
						+ theForm.getLongitud());
				// A new questionnaire, not saved yet, whose position equals the last saved one is
				// treated as having no fresh fix. The position is cleared to -999 (with precision
				// 0) so a stale location is not stored. Once saved, the stored position is its own.
				// The comparison uses exact double equality against the stored strings.
				if (Double.parseDouble(lat) == theForm.getLatitud()
						&& Double.parseDouble(lon) == theForm.getLongitud()
						&& contestada == 0 && idc == -1) {
					theForm.setLatitud(-999);
					theForm.setLongitud(-999);
					theForm.setPrecision((float) 0.0);
				}

				// -999 is the "no position" marker. Only a real position is remembered as the last
				// one and written to the row. The precision column also carries the GPS state
				// after a '#'.
				if (theForm.getLatitud() != -999 && theForm.getLongitud() != -999) {
					SharedPreferences.Editor editor = mPreferences.edit();
					// Obtenemos el valor de la posicion GPS
					editor.putString("latitud",
							Double.toString(theForm.getLatitud()));
					editor.putString("longitud",
							Double.toString(theForm.getLongitud()));
					// Confirmamos los cambios
					editor.commit();
					values.put("latitud", theForm.getLatitud());
					values.put("longitud", theForm.getLongitud());
					values.put("precision", theForm.getPrecision() + "#"
							+ gpsActivo);
				}
			}

			if (trackGPS == null)
				trackGPS = "";
			if (trackGPS.length() > 0) {
				values.put("track", trackGPS);
			}

			if (params.length() > 0) {
				// params is expected to look like params='...'. The outer wrapper is stripped,
				// inner apostrophes become &#39; and it is rewrapped, so the value can be spliced
				// as an attribute into the upload tag below. For example params='a'b' becomes
				// params='a&#39;b'. A value shorter than the prefix throws.
				params = "params='"
						+ params.substring("params='".length(),
								params.length() - 1).replaceAll("'", "&#39;")
						+ "'";
				values.put("params", params);
			}

			// idc of -1 means this activity has not saved the questionnaire yet, so the row is
			// inserted and its id kept. Later saves update that same row instead of creating
			// duplicates. insert returns -1 on failure, which leads to the false path below.
			if (idc == -1) {
				Log.i(tag, "NEXT idc == -1" );
				idc = (int) db.insert("cuestionario", null, values);
			} else {
				// idc is an int built by this class, so it is concatenated into the where clause
				// directly.
				db.update("cuestionario", values, "id = " + idc, null);
			}

			// Insertamos las respuestas, de la forma idr y valor y row con el
			// Status
			// generamos el XML con los datos entrantes

			if (idc != -1) {

				Log.i(tag, "PersistirCuestionario:Camino " + camino.toString());

				try {
					// The version name goes into the upload tag as "android" plus the version, or
					// "Desc" when the package cannot be found.
					PackageInfo pInfo = this.getActivity()
							.getPackageManager().getPackageInfo(
									this.getActivity().getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("Version", "No se puede obtener la version");
					version = "Desc"; // Desconocida
				}

				_queryusu = "select idr,idgfk,tipousuario from usuario where id=?;";
				String[] argsusu = new String[1];
				argsusu[0] = String.valueOf(idusu);
				int _idur = 0;
				_idgfk = "";
				String tipousuario = "";
				// If the user row is missing, idur stays 0 and idgfk and tipousuario stay empty.
				// These empty values are still written into the upload tag.
				Cursor usus = db.rawQuery(_queryusu, argsusu);
				if (usus.moveToFirst()) {
					_idur = usus.getInt(0);
					_idgfk = usus.getString(1);
					tipousuario = usus.getString(2);
				}
				usus.close();

				envio.append("<upload p_id='" + _idgfk + "' ider='"
						+ theForm.getIder() + "' idpubr='"
						+ theForm.getIdpuber() + "' idur='" + _idur
						+ "' version='android" + version + "' tipousuario='"
						+ tipousuario + "' " + params + " dispositivo='"
						+ ut.getDeviceInfo() + "#"
						+ ut.generarIdUnico(getApplicationContext(), _idgfk)
						+ "#" + gpsActivo + "'>");
				idUnicoCuest = "idunico='" + idUnicoCuest + "'";
				// Coordinates are emitted only when the form uses GPS and a real position (not
				// -999) survived the stale check above. Otherwise the tag carries no location
				// attributes.
				if (theForm.getHayGPS() == 1 && theForm.getLatitud() != -999
						&& theForm.getLongitud() != -999) {
					envio.append("<cuestionario estado='" + cestado
							+ "' marcaini='" + timeini + "' marcafin='"
							+ Long.toString(lnMilisegundos)
							+ "' marcatemporal='" + lnMilisegundos + "' "
							+ "latitud='" + theForm.getLatitud()
							+ "' longitud='" + theForm.getLongitud()
							+ "' precision='" + theForm.getPrecision()
							+ "' completo='" + completo + "' " + idUnicoCuest
							+ " " + "track='" + trackGPS + "'>");
				} else {
					envio.append("<cuestionario estado='" + cestado
							+ "' marcaini='" + timeini + "' marcafin='"
							+ Long.toString(lnMilisegundos)
							+ "' marcatemporal='" + lnMilisegundos
							+ "' completo='" + completo + "' "
							+ idUnicoCuest + " " + "track='" + trackGPS + "'>");
				}

				for (i = 0; i < theForm.fields.size(); i++) {
					Campos_Encuesta ce = theForm.fields.elementAt(i);
					Log.i(tag, "theForm.fields.elementAt(i) = " + theForm.fields.elementAt(i).getType() + " " + theForm.fields.elementAt(i).getPubpr() );
					// Only fields on pages the user actually visited (camino) with data are saved.
					// Dummy fields are always saved, even off-path, since they carry values set
					// without user input.
					if ((camino.contains(theForm.fields.elementAt(i).getPage())
							&& theForm.fields.elementAt(i).getData() != null) || theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy") ) {
						Log.i(tag, "PersistirCuestionario:"
								+ theForm.fields.elementAt(i).getPage()
								+ " "
								+ theForm.fields.elementAt(i).getType()
								+ " "
								+ theForm.fields.elementAt(i)
										.getFormattedResult());
						// Single-value types: the catalogue id comes from the field's own pubrr
						// and the formatted result is stored as is.
						if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("datepicker")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("numeric")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("ratingbar")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("timepicker")
								|| theForm.fields.elementAt(i).getType()
										.equalsIgnoreCase("gps")) {
							idcat = manejadorbd.leerCatalogo(db, idpub,
									theForm.getIder(), theForm.getIdpuber(),
									theForm.fields.elementAt(i).getPubfr(),
									theForm.fields.elementAt(i).getPubbr(),
									theForm.fields.elementAt(i).getPubpr(),
									Integer.valueOf(theForm.fields
											.elementAt(i).getPubrr()));

							manejadorbd.insertarCR(db, idc, idcat, theForm.fields
									.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
									ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
									ce.getVecescargada());

							envio.append("<respuesta pubfr='"
									+ theForm.fields.elementAt(i).getPubfr()
									+ "' pubbr='"
									+ theForm.fields.elementAt(i).getPubbr()
									+ "' pubpr='"
									+ theForm.fields.elementAt(i).getPubpr()
									+ "' pubrr='"
									+ theForm.fields.elementAt(i).getPubrr()
									+ "' orden='"
									+ theForm.fields.elementAt(i).getOrden()
									+ "' valor='"
									+ escaparXml(theForm.fields.elementAt(i)
											.getFormattedResult()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
						} else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("text")) {
							if (theForm.fields.elementAt(i).obj == null)
								Log.i(tag, "Text: obj == null");
							else
								Log.i(tag, "Text: obj != null");
							// Empty text answers produce no row and no XML element.
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields
										.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
										ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
										ce.getVecescargada());

								envio.append("<respuesta pubfr='"
										+ theForm.fields.elementAt(i)
												.getPubfr()
										+ "' pubbr='"
										+ theForm.fields.elementAt(i)
												.getPubbr()
										+ "' pubpr='"
										+ theForm.fields.elementAt(i)
												.getPubpr()
										+ "' pubrr='"
										+ theForm.fields.elementAt(i)
												.getPubrr()
										+ "' orden='"
										+ theForm.fields.elementAt(i)
												.getOrden()
										+ "' valor='"
										+ escaparXml(theForm.fields.elementAt(i)
												.getFormattedResult()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
							}
						} else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("choice")) {

							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {

								// "-1" is the unanswered marker for choices and is skipped.
								if (!theForm.fields.elementAt(i)
										.getFormattedResult()
										.equalsIgnoreCase("-1")) {
									Log.i(tag,
											"Res Choice:"
													+ theForm.fields.elementAt(i)
															.getFormattedResult());
									// Si no es otro especificar no metemos texto
									// Mirar la taula catálogos
									if (!theForm.fields.elementAt(i)
											.getFormattedResult()
											.contains("|")) {
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = theForm.fields
												.elementAt(i)
												.getFormattedResult();
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										// The option must exist in catalogos for this publication.
										// No match throws IndexOutOfBoundsException.
										idcat = Integer
												.valueOf(idrespchoice.get(0));

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i)
												.getFormattedResult(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='"
												+ theForm.fields.elementAt(i)
														.getFormattedResult()
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										String[] texto_otro = theForm.fields
												.elementAt(i)
												.getFormattedResult()
												.split("\\|");
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = texto_otro[0];
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										idcat = Integer
												.valueOf(idrespchoice.get(0));

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i)
												.getFormattedResult(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										String textootro = "";
										if (texto_otro.length > 1)
											textootro = texto_otro[1];
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + escaparXml(textootro)
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									}
								}
							}

						} //Fin de elseif choice
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("groupbutton")){
							if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
								// Si no es otro especificar no metemos texto
								// Mirar la taula catálogos
								if (!theForm.fields.elementAt(i).getFormattedResult().contains("|")) {
									_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
									String[] _args_choice = new String[7];
									_args_choice[0] = String.valueOf(idpub);
									_args_choice[1] = String.valueOf(theForm
											.getIder());
									_args_choice[2] = String.valueOf(theForm
											.getIdpuber());
									_args_choice[3] = String.valueOf(theForm.fields
											.elementAt(i).getPubfr());
									_args_choice[4] = String.valueOf(theForm.fields
											.elementAt(i).getPubbr());
									_args_choice[5] = String.valueOf(theForm.fields
											.elementAt(i).getPubpr());
									_args_choice[6] = theForm.fields
											.elementAt(i).getFormattedResult();
									idrespchoice = manejadorbd.listaResultados(
											db, _args_choice, _query_choice);
									idcat = Integer.valueOf(idrespchoice.get(0));

									manejadorbd.insertarCR(db, idc, idcat, theForm.fields
											.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='"
											+ theForm.fields
													.elementAt(i).getFormattedResult()
											+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden()
											+ "' valor='' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
								} else {
									// For "pubrr|" with nothing after the bar, split drops the
									// trailing empty string, leaving length 1. That is why valor
									// is emitted empty in the else branch.
									String[] texto_otro = theForm.fields
											.elementAt(i).getFormattedResult()
											.split("\\|");
									_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
									String[] _args_choice = new String[7];
									_args_choice[0] = String.valueOf(idpub);
									_args_choice[1] = String.valueOf(theForm
											.getIder());
									_args_choice[2] = String.valueOf(theForm
											.getIdpuber());
									_args_choice[3] = String.valueOf(theForm.fields
											.elementAt(i).getPubfr());
									_args_choice[4] = String.valueOf(theForm.fields
											.elementAt(i).getPubbr());
									_args_choice[5] = String.valueOf(theForm.fields
											.elementAt(i).getPubpr());
									_args_choice[6] = texto_otro[0];
									idrespchoice = manejadorbd.listaResultados(
											db, _args_choice, _query_choice);
									idcat = Integer.valueOf(idrespchoice.get(0));

									manejadorbd.insertarCR(db, idc, idcat, theForm.fields
											.elementAt(i).getFormattedResult(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									if (texto_otro.length > 1) {
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i).getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + escaparXml(texto_otro[1])
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='" + texto_otro[0]
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='"
												+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									}
								}
							}

						} //Fin de elseif groupbutton
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("autocomplete")) {

							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {

								if (!theForm.fields.elementAt(i)
										.getFormattedResult()
										.equalsIgnoreCase("-1")) {
									// Si no es otro especificar no metemos texto
									// Mirar la taula catálogos
									if (!theForm.fields.elementAt(i)
											.getFormattedResult()
											.contains("|")) {

										// Autocomplete values are not catalogue rows. The negated
										// value is stored as idcat, so 15 becomes -15, which keeps
										// them apart from real catalogue ids. The stored value
										// gets "#pubpr" appended. A non-numeric value throws
										// NumberFormatException.
										idcat = 0 - Integer.valueOf(theForm.fields
												.elementAt(i)
												.getFormattedResult());

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i).getFormattedResult()+"#"+ theForm.fields.elementAt(i).getPubpr(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										envio.append("<respuesta pubfr='"
												+ theForm.fields.elementAt(i)
														.getPubfr()
												+ "' pubbr='"
												+ theForm.fields.elementAt(i)
														.getPubbr()
												+ "' pubpr='"
												+ theForm.fields.elementAt(i)
														.getPubpr()
												+ "' pubrr='"
												+ theForm.fields.elementAt(i)
														.getFormattedResult()
												+ "' orden='"
												+ theForm.fields.elementAt(i)
														.getOrden()
												+ "' valor='" + "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									} else {
										String[] texto_otro = theForm.fields
												.elementAt(i)
												.getFormattedResult()
												.split("\\|");
										_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = texto_otro[0];
										// The lookup result is not used. idcat is again the
										// negated option value.
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);

										idcat = 0 - Integer.valueOf(texto_otro[0]);

										manejadorbd.insertarCR(db, idc, idcat, theForm.fields
												.elementAt(i).getFormattedResult()+"#"+ theForm.fields.elementAt(i).getPubpr(), ce.getFechaInicio(),
												ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
												ce.getVecescargada());

										if (texto_otro.length > 1) {
											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ texto_otro[0]
													+ "' orden='"
													+ theForm.fields.elementAt(i)
															.getOrden()
													+ "' valor='"
													+ escaparXml(texto_otro[1])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										} else {
											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ texto_otro[0]
													+ "' orden='"
													+ theForm.fields.elementAt(i)
															.getOrden()
													+ "' valor=''" + " upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}

						} // Final de elseif autocomplete
						else if (theForm.fields.elementAt(i).getType()
								.equalsIgnoreCase("checkbox")) {

							if (theForm.fields.elementAt(i).getData() == null) {
								// nada
							} else {
								if (theForm.fields.elementAt(i)
										.getFormattedResult().length() > 0) {
									// getData holds the ticked options joined by ';'. Empty pieces
									// from leading, trailing or doubled separators are skipped.
									// Each remaining option yields its own row and XML element.
									String[] opts = ((String) theForm.fields
											.elementAt(i).getData()).split("\\;");
									for (int z = 0; z < opts.length; z++) {
										if (opts[z].compareToIgnoreCase("") != 0) {
											// Si no es texto
											// Mirar la taula catálogos
											if (!opts[z].contains("|")) {
												_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
												String[] _args_check = new String[7];
												_args_check[0] = String
														.valueOf(idpub);
												_args_check[1] = String
														.valueOf(theForm
																.getIder());
												_args_check[2] = String
														.valueOf(theForm
																.getIdpuber());
												_args_check[3] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubfr());
												_args_check[4] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubbr());
												_args_check[5] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubpr());
												_args_check[6] = opts[z];
												idrescheck = manejadorbd
														.listaResultados(db,
																_args_check,
																_query_check);
												idcat = Integer
														.valueOf(idrescheck.get(0));
												manejadorbd.insertarCR(db, idc, idcat, opts[z], ce.getFechaInicio(),
														ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
														ce.getVecescargada());

												envio.append("<respuesta pubfr='"
														+ theForm.fields
																.elementAt(i)
																.getPubfr()
														+ "' pubbr='"
														+ theForm.fields
																.elementAt(i)
																.getPubbr()
														+ "' pubpr='"
														+ theForm.fields
																.elementAt(i)
																.getPubpr()
														+ "' pubrr='"
														+ opts[z]
														+ "' orden='"
														+ theForm.fields
																.elementAt(i)
																.getOrden()
														+ "' valor=''" + " upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											} else {
												String[] texto_otro = opts[z]
														.split("\\|");
												_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
												String[] _args_check = new String[7];
												_args_check[0] = String
														.valueOf(idpub);
												_args_check[1] = String
														.valueOf(theForm
																.getIder());
												_args_check[2] = String
														.valueOf(theForm
																.getIdpuber());
												_args_check[3] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubfr());
												_args_check[4] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubbr());
												_args_check[5] = String
														.valueOf(theForm.fields
																.elementAt(i)
																.getPubpr());
												_args_check[6] = texto_otro[0];
												idrescheck = manejadorbd
														.listaResultados(db,
																_args_check,
																_query_check);
												idcat = Integer
														.valueOf(idrescheck.get(0));

												manejadorbd.insertarCR(db, idc, idcat, opts[z], ce.getFechaInicio(),
														ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
														ce.getVecescargada());

												String textootro = "";
												if (texto_otro.length > 1)
													textootro = texto_otro[1];
												envio.append("<respuesta pubfr='"
														+ theForm.fields
																.elementAt(i)
																.getPubfr()
														+ "' pubbr='"
														+ theForm.fields
																.elementAt(i)
																.getPubbr()
														+ "' pubpr='"
														+ theForm.fields
																.elementAt(i)
																.getPubpr()
														+ "' pubrr='"
														+ texto_otro[0]
														+ "' orden='"
														+ theForm.fields
																.elementAt(i)
																.getOrden()
														+ "' valor='"
														+ escaparXml(textootro)
														+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											}
										}
									}
								}
							}

						} // fin elseif checkbox
						else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("mltext")
								|| theForm.fields.elementAt(i).getType().equalsIgnoreCase("mlnum")) {
							if (theForm.fields.elementAt(i).getData() == null) {
								// nada
							} else {
								if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
									Log.i(tag, "Datos ml: " + theForm.fields.elementAt(i).getFormattedResult());
									// Each item is "pubrr|value"; only a ';' that ends the result or
									// comes before the next pubrr separates them, so a ';' typed in
									// the text stays in it. Empty items and a lone "#" are skipped.
									// An item without '|' makes ids[1] throw
									// ArrayIndexOutOfBoundsException.
									String[] datos = theForm.fields.elementAt(i).getFormattedResult().split(";(?=\\d+[|;]|$)");
									for (int z = 0; z < datos.length; z++) {
										if ((datos[z].compareToIgnoreCase("") != 0)&&!(datos[z].compareToIgnoreCase("#") == 0)){
											String[] ids = datos[z].split("\\|", 2);

											_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
											String[] _args_check = new String[7];
											_args_check[0] = String.valueOf(idpub);
											_args_check[1] = String.valueOf(theForm.getIder());
											_args_check[2] = String.valueOf(theForm.getIdpuber());
											_args_check[3] = String.valueOf(theForm.fields.elementAt(i).getPubfr());
											_args_check[4] = String.valueOf(theForm.fields.elementAt(i).getPubbr());
											_args_check[5] = String.valueOf(theForm.fields.elementAt(i).getPubpr());
											_args_check[6] = ids[0];
											idrescheck = manejadorbd.listaResultados(db, _args_check, _query_check);
											idcat = Integer.valueOf(idrescheck.get(0));

											manejadorbd.insertarCR(db, idc, idcat, datos[z], ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='" + theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + ids[0] + "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='" + escaparXml(ids[1])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}
							// fin elseif mltext
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("barcode")){
							
							
							if (theForm.fields.elementAt(i).obj == null){
								Log.i(tag, "Text: obj == null");
							}else
								Log.i(tag, "Text: obj != null");
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields.elementAt(i).getFormattedResult(),
										ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
										ce.getTpromedio(),ce.getVecescargada());

								envio.append("<respuesta pubfr='"
										+ theForm.fields.elementAt(i)
												.getPubfr()
										+ "' pubbr='"
										+ theForm.fields.elementAt(i)
												.getPubbr()
										+ "' pubpr='"
										+ theForm.fields.elementAt(i)
												.getPubpr()
										+ "' pubrr='"
										+ theForm.fields.elementAt(i)
												.getPubrr()
										+ "' orden='"
										+ theForm.fields.elementAt(i)
												.getOrden()
										+ "' valor='"
										+ escaparXml(theForm.fields.elementAt(i)
												.getFormattedResult()) + 
										"' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
							}
						
							
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("ordenacion")) {
							
							//ver si esta visible la pregunta
							if (theForm.fields.elementAt(i).isVisible()){
								int j, k;
								Respuesta resp;
								List<Respuesta> l;
								// ver si esta ordenada por valor
								if (theForm.fields.elementAt(i).isContestada()){
									//ordenar
									l = new ArrayList<>(theForm.fields.elementAt(i).getRespuestas().values());
									Collections.sort(l, new RespuestaComparableValor());								
								} else {
									if (!theForm.fields.elementAt(i).isOrdenado()){
										l = new ArrayList<>(theForm.fields.elementAt(i).getRespuestas().values());
										//ordenar si tiene orden de presentacion
										if (theForm.fields.elementAt(i).getOrdenrespuestas() != null){
											RespuestaOrden ro = new RespuestaOrden();
											l = ro.reordenar(l, theForm.fields.elementAt(i).getOrdenrespuestas());
										} else {
											Collections.sort(l, new RespuestaComparable());
										}
										theForm.fields.elementAt(i).setRespsOrdenadas(l);
										theForm.fields.elementAt(i).setOrdenado(true);
									} else {
										l = theForm.fields.elementAt(i).getRespsOrdenadas();
									}
								}	
								
								// k numbers only visible, unanswered options in list order,
								// starting at 1. Answered options send their own value instead and
								// do not advance k. For example, with answered A and unanswered B,
								// C, the XML gets A's value, then B=1 and C=2. The database row
								// always gets the option's own value.
								k = 1;
								for (j = 0; j < l.size(); j++) {
							    	resp = l.get(j);
							    	if (resp.isVisible()){								    		
							    		_query_choice = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
										String[] _args_choice = new String[7];
										_args_choice[0] = String.valueOf(idpub);
										_args_choice[1] = String.valueOf(theForm
												.getIder());
										_args_choice[2] = String.valueOf(theForm
												.getIdpuber());
										_args_choice[3] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubfr());
										_args_choice[4] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubbr());
										_args_choice[5] = String
												.valueOf(theForm.fields
														.elementAt(i)
														.getPubpr());
										_args_choice[6] = resp.getPubrr();
										idrespchoice = manejadorbd
												.listaResultados(db,
														_args_choice,
														_query_choice);
										idcat = Integer
												.valueOf(idrespchoice.get(0));
										if (resp.isContestada()){											
											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(),
													ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
													ce.getTpromedio(),ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

										} else {
											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ k + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
											k++;
										}											
							    	}
							    }
								
								//ver respuestas vinculadas
								Iterator<Respuesta> itr = theForm.fields.elementAt(i).getRespuestas().values().iterator();
						        // This loop currently performs no action for visible options.
						        while (itr.hasNext()){
						        	resp = itr.next();
						        	if (resp.isVisible()){
						        		//gestionar las respuestas vinculadas ocultas
						        	}
						        }
							}						
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("photography")) {
							if (theForm.fields.elementAt(i).getFormattedResult().length() > 0) {
								idcat = manejadorbd.leerCatalogo(db, idpub,
										theForm.getIder(), theForm.getIdpuber(),
										theForm.fields.elementAt(i).getPubfr(),
										theForm.fields.elementAt(i).getPubbr(),
										theForm.fields.elementAt(i).getPubpr(),
										Integer.valueOf(theForm.fields
												.elementAt(i).getPubrr()));

								manejadorbd.insertarCR(db, idc, idcat, theForm.fields.elementAt(i).getFormattedResult(),
										ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
										ce.getTpromedio(),ce.getVecescargada());

								// Photo name is ider_idpubr_millis_pubrr.jpg: the photos of one
								// save share the millisecond value, not the pubrr.
								String nombreFichero = theForm.getIder() + "_"
										+ theForm.getIdpuber() + "_"
										+ lnMilisegundos + "_" + theForm.fields.elementAt(i).getPubrr() + ".jpg";
								String rutaFoto = theForm.fields.elementAt(i)
										.getFormattedResult();
								Log.i(tag, "rutaFoto:" + rutaFoto);
								rutaFoto = rutaFoto.replace("file:/", "");
								File f = new File(rutaFoto);
								long length = f.length();
								Log.i(tag, "nombreFichero:" + nombreFichero);
								// Convert the image to a base64 string;
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								Bitmap decodedFile = null;
								BitmapFactory.Options opts = new BitmapFactory.Options();
								// Large files are decoded with a subsampling factor to limit
								// memory. When it is above 1 the image is re-encoded at quality
								// 70, otherwise at 90.
								int escala = obtenerEscala(length);
								if (escala > 1){
									opts.inSampleSize = escala;
								}
								try {
									decodedFile = BitmapFactory.decodeFile(
											rutaFoto, opts);
								} catch (Exception e) {
									// A decode exception aborts the whole save and returns false.
									// It happens after the rows written so far and with the
									// database left open.
									return resultado;
								}
								if (decodedFile != null) {
									if (escala > 1)
										decodedFile.compress(
												Bitmap.CompressFormat.JPEG, 70,
												bos);
									else
										decodedFile.compress(
												Bitmap.CompressFormat.JPEG, 90,
												bos);

									decodedFile.recycle();
									byte[] bytes = bos.toByteArray();
									try {
										bos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The JPEG bytes go base64-encoded into the upload attribute.
									// Base64.DEFAULT inserts line breaks inside the attribute
									// value.
									String imagen = Base64.encodeToString(bytes,
											Base64.DEFAULT);
									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i)
													.getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i)
													.getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i)
													.getPubpr()
											+ "' pubrr='"
											+ theForm.fields.elementAt(i)
													.getPubrr()
											+ "' orden='"
											+ theForm.fields.elementAt(i)
													.getOrden() + "' valor=\""
											+ nombreFichero 
											+ "\" upload='"
											+ imagen + "'" + "   fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									System.gc();
								} else {
									// When the file cannot be decoded, the raw path is sent in
									// upload instead of image data.
									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i)
													.getPubfr()
											+ "' pubbr='"
											+ theForm.fields.elementAt(i)
													.getPubbr()
											+ "' pubpr='"
											+ theForm.fields.elementAt(i)
													.getPubpr()
											+ "' pubrr='"
											+ theForm.fields.elementAt(i)
													.getPubrr()
											+ "' orden='"
											+ theForm.fields.elementAt(i)
													.getOrden() + "' valor=\""
											+ nombreFichero
											+ "\" upload='"
											+ theForm.fields.elementAt(i)
													.getFormattedResult()
											+ "'" + "   fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
									System.gc();
								}
								// Whichever photo field is handled last decides estadoFoto. It
								// stays null if the form has no photo field on the visited pages.
								estadoFoto = "Ticket OK";
							} else {
								estadoFoto = "Falta Ticket";
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("matriz")) {		
							Log.i(tag, "entra persistir matriz");
							// Matrix rows store each answered cell under the subquestion's pubpr.
							// The XML element still carries the parent's pubpr.
							for (Campos_Encuesta subpreg : theForm.fields.elementAt(i).getPreguntasMatriz()){
								for (Respuesta resp : subpreg.getRespsOrdenadas()){
									if (resp != null) {

										if (resp.isContestada() && resp.getValor().length() > 0) {
											idcat = manejadorbd.leerCatalogo(db, idpub,
													theForm.getIder(), theForm.getIdpuber(),
													theForm.fields.elementAt(i).getPubfr(),
													theForm.fields.elementAt(i).getPubbr(),
													subpreg.getPubpr(),
													Integer.valueOf(resp.getPubrr()));
											Log.i(tag, "idcat: "+ idcat + " valor : "+ resp.getValor());

											manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
													ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
													ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields.elementAt(i).getPubfr()
													+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
													+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
													+ "' pubrr='" + resp.getPubrr()+ "' orden='"
													+ theForm.fields.elementAt(i).getOrden() + "' valor='"
													+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
													"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}							
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("busqueda")) {
							if (theForm.fields.elementAt(i)
									.getFormattedResult().length() > 0) {
								// busqueda data is '|'-separated "pubrr;value" pairs. Pairs
								// without ';' or with value "-1" are skipped.
								String[] opts = ((String) theForm.fields
										.elementAt(i).getData()).split("\\|");
								for (int z = 0; z < opts.length; z++) {
									if (opts[z].contains(";")) {
										String[] pubrr = opts[z]
												.split("\\;");
										if (!pubrr[1].equalsIgnoreCase("-1")) {
											_query_check = "select id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";
											String[] _args_check = new String[7];
											_args_check[0] = String
													.valueOf(idpub);
											_args_check[1] = String
													.valueOf(theForm.getIder());
											_args_check[2] = String
													.valueOf(theForm
															.getIdpuber());
											_args_check[3] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubfr());
											_args_check[4] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubbr());
											_args_check[5] = String
													.valueOf(theForm.fields
															.elementAt(i)
															.getPubpr());
											_args_check[6] = pubrr[0];
											idrescheck = manejadorbd
													.listaResultados(db,
															_args_check,
															_query_check);
											idcat = Integer.valueOf(idrescheck
													.get(0));


											manejadorbd.insertarCR(db, idc, idcat, opts[z],
													ce.getFechaInicio(), ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(),
													ce.getTpromedio(), ce.getVecescargada());

											envio.append("<respuesta pubfr='"
													+ theForm.fields
															.elementAt(i)
															.getPubfr()
													+ "' pubbr='"
													+ theForm.fields
															.elementAt(i)
															.getPubbr()
													+ "' pubpr='"
													+ theForm.fields
															.elementAt(i)
															.getPubpr()
													+ "' pubrr='"
													+ pubrr[0]
													+ "' orden='"
													+ theForm.fields
															.elementAt(i)
															.getOrden()
													+ "' valor='" + escaparXml(opts[z])
													+ "' upload=''  fecha_inicio='" + ce.getFechaInicio() + "' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");
										}
									}
								}
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("dummy")) {	
							Log.i(tag, "Persistir Dummy!");
							// Dummy and countdown fields keep their value in the answer keyed by
							// the field's own pubrr. A missing entry or an empty value writes
							// nothing.
							Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(theForm.fields.elementAt(i).getPubrr());
							if (resp != null){
								Log.i(tag, "Persistir Dummy! resp != null");
								if (resp.getValor().length() > 0){
									Log.i(tag, "Persistir Dummy! valor = " + resp.getValor());
									idcat = manejadorbd.leerCatalogo(db, idpub,
											theForm.getIder(), theForm.getIdpuber(),
											theForm.fields.elementAt(i).getPubfr(),
											theForm.fields.elementAt(i).getPubbr(),
											theForm.fields.elementAt(i).getPubpr(),
											Integer.valueOf(theForm.fields.elementAt(i).getPubrr()));

									manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='" + resp.getPubrr()+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden() + "' valor='"
											+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
											"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

								}
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("countdown")) {	
							Log.i(tag, "Persistir countdown!");
							Respuesta resp = theForm.fields.elementAt(i).getRespuestas().get(theForm.fields.elementAt(i).getPubrr());
							if (resp != null){
								Log.i(tag, "Persistir countdown! resp != null");
								if (resp.getValor().length() > 0){
									Log.i(tag, "Persistir countdown! valor = " + resp.getValor());
									idcat = manejadorbd.leerCatalogo(db, idpub,
											theForm.getIder(), theForm.getIdpuber(),
											theForm.fields.elementAt(i).getPubfr(),
											theForm.fields.elementAt(i).getPubbr(),
											theForm.fields.elementAt(i).getPubpr(),
											Integer.valueOf(theForm.fields.elementAt(i).getPubrr()));

									manejadorbd.insertarCR(db, idc, idcat, resp.getValor(), ce.getFechaInicio(),
											ce.getFechaContestada(), ce.getTcontestacion(), ce.getTtotal(), ce.getTpromedio(),
											ce.getVecescargada());

									envio.append("<respuesta pubfr='"
											+ theForm.fields.elementAt(i).getPubfr()
											+ "' pubbr='" + theForm.fields.elementAt(i).getPubbr()
											+ "' pubpr='" + theForm.fields.elementAt(i).getPubpr()
											+ "' pubrr='" + resp.getPubrr()+ "' orden='"
											+ theForm.fields.elementAt(i).getOrden() + "' valor='"
											+ escaparXml(resp.getValor()) + "' upload=''  fecha_inicio='" + ce.getFechaInicio() +
											"' fecha_contestada='" + ce.getFechaContestada() + "' tcontestacion='" + ce.getTcontestacion() + "' ttotal='" + ce.getTtotal() + "' tpromedio='" + ce.getTpromedio() + "' vecescargada='" + ce.getVecescargada() + "'/>");

								}
							}
						}
					}
				}
				resultado = true;
				// Añadimos los datos del histórico, si ya exitia ponemos el
				// desactivado
				Calendar calendario = Calendar.getInstance();
				// nombreES and estadoES are always null here. Only estadoFoto may be set.
				String datos[] = setValoresHistorico(nombreES, estadoFoto, estadoES);
				if(manejadorbd.insertarORupdateHistorico(db, idc, datos[0], String.valueOf(calendario.getTimeInMillis()), Integer.parseInt(idusu), datos[1], datos[2], 0, completo))
					Log.i("InsertarORupdateHistorico", "True");
				else
					Log.i("InsertarHistorico", "False");
				// Desactivamos el cuestionario en el histórico si ya existia
				if (contestada != 0) {
					// The edited original is deactivated in history after the new entry is
					// written, so the list shows only the newest copy.
					manejadorbd.desactivarCuestionarioHistorico(db, contestada);
				} 
				
				// The closing tags must come after every answer element and before the backup is
				// written, or the stored XML is truncated.
				envio.append("</cuestionario></upload>");
				
				// The backup name is ider_idpubr_idc_millis, which is unique per save of one
				// questionnaire.
				setCopiaSeguridadXML(getApplicationContext(), theForm.getIder() + "_" + theForm.getIdpuber() + "_" + idc + "_" + lnMilisegundos,
						envio.toString());
				setCopiaDeSeguridad();
				Log.i(tag, "Persistir " + envio);
				if (resultado)
					Log.i(tag, "Res persisitir true");
				else
					Log.i(tag, "Res persisitir true");
				manejadorbd.cerrarBasedatos(db);
				return resultado;
			}
			// Reached only when the insert returned -1.
			resultado = false;
		} catch (SQLiteFullException e){
			Log.i(tag, "Bd llena," + e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException e){
			Log.i(tag, "Error acceso I/O a bd," + e);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException e){
			Log.i(tag, "Error constraint en bd," + e);
			manejadorbd.cerrarBasedatos(db);
		}catch (SQLiteDatabaseCorruptException e){
			Log.i(tag, "Bd corupta," + e);
			manejadorbd.cerrarBasedatos(db);
		}catch (SQLException e){
			Log.i(tag, "Error bd generico," + e);
			manejadorbd.cerrarBasedatos(db);
		}
		return resultado;
	}

	/**
	 * Encodes markup characters, including the apostrophe that delimits attributes here, so
	 * answers cannot break the XML. A null input stays null and is appended as the text "null".
	 */
	private static String escaparXml(String valor) {
		return valor == null ? null : TextUtils.htmlEncode(valor);
	}
		
	
	protected void setCopiaSeguridadXML(Context con,String path, String xml){
		// The backup file name is ider_idpuber_idc. The con and path arguments are not used.
		XmlWriter xw= new XmlWriter(this.getApplicationContext(),theForm.getIder()+"_"+theForm.getIdpuber()+"_"+idc);
		xw.writeXml(xml);
	}
	
	protected void setCopiaDeSeguridad(){
		
		try{
			RecuperacionDatos rd=new RecuperacionDatos(this);
			rd.copiarBDaSD();
		}catch(Exception e){
			lw.writeExceptionLog(tag+" setCopiaDeSeguridad", e);
		}
	}
	
	protected  String[] setValoresHistorico(String nombreInput, String estadoFotos, String estadosES ){
	
		// If nombreInput is given, the other two values are returned as passed, even when they are
		// null. Otherwise the form name is used and estadosES is always reset to "".
		if (nombreInput==null){
			nombreInput = theForm.getFormName();
			if (estadoFotos==null)estadoFotos = "";
			estadosES = "";
		}
		return new String [] {nombreInput, estadoFotos, estadosES};
	}

	protected void CrearBotonSiguiente(){
		// Menu item 2 is "next" and item 1 is "back". m must already be built before this is
		// called, or it throws a NullPointerException.
		if(theForm.getPagina_actual()<theForm.getPages())
		{
			Log.i(tag,"CrearBotonSiguiente theForm.getPagina_actual() < theForm.getPages()");
			m.getItem(2).setVisible(true);
		}else{
			Log.i(tag,"CrearBotonSiguiente theForm.getPagina_actual() >= theForm.getPages()");
			m.getItem(2).setVisible(false);
		}
	}
	
	// Jumps are written as "answer-page" entries separated by "|"
	protected boolean CompruebaSalto(int pagina_actual) {
		String[] aux;
		String[] saltos;
		boolean haysalto = false;
		int pagina_destino = 0;
		int i = 0, j = 0;

		for (i = 0; i < theForm.fields.size(); i++) {
			if((theForm.fields.elementAt(i).getPage() == pagina_actual && theForm.fields.elementAt(i).getSalto() != null)){
				saltos = theForm.fields.elementAt(i).getSalto().split("\\|");
			
				for (j = 0; j < saltos.length; j++) {
					
					// Each jump entry is "answer-page", so "3-7" jumps to page 7 when the field's
					// data equals "3". An entry without "-" makes aux[1] throw, and a non-numeric
					// page throws NumberFormatException out of this method.
					aux = saltos[j].split("\\-");
					// Every matching entry on the page overwrites pagina_destino, so when several
					// fields match, the last one in field order decides the target page.
					if(theForm.fields.elementAt(i).getData()!=null && theForm.fields.elementAt(i).getData().equals(aux[0]) ){ 
						haysalto = true;
						pagina_destino = Integer.parseInt(aux[1]);
					}
				}
			}
		}

        if (haysalto) {
        	for(i = 0; i<theForm.fields.size(); i++){
				// This clears answers on every page from the destination up to the current one, so
				// it only erases anything when the jump goes back or stays on the same page. A
				// forward jump leaves the skipped pages untouched because destino is then above
				// pagina_actual.
				if(theForm.fields.elementAt(i).getPage() <= pagina_actual && theForm.fields.elementAt(i).getPage() >= pagina_destino)
				{
					theForm.fields.elementAt(i).obj =  null;
				}
            }
			
        	theForm.setPagina_actual(pagina_destino);
        	return haysalto;
        }else  return haysalto;    
	}

	protected void CrearBotonAnterior() {    
        // The back button needs a recorded path. Page 1 and any page past the last never show it,
        // even when camino has entries.
        if(theForm.getPagina_actual()>1 && (theForm.getPagina_actual()) <= theForm.getPages() && !camino.isEmpty())
        { m.getItem(1).setVisible(true);}
        else 
        { m.getItem(1).setVisible(false);}
	}
	
	protected boolean CheckPatron(){
        
        try{
            Boolean good=true;
            Respuesta resp;
            // The loop stops at the first failing field because of the good condition. Only
            // visible fields on the current page with a non-empty pattern are checked.
            for (int i=0;i<theForm.fields.size() && good; i++){
            	
            	if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
            		String fieldValue = (String) theForm.fields.elementAt(i).getData();
            		Campos_Encuesta ce=theForm.fields.elementAt(i);
            		if(ce.isVisible()){
            			if(ce.getPatron()!=null && ce.getPatron().length()>0){
            				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")){

            					Log.i(tag,"Patron "+ce.getPatron());
            					// The pattern is stored as "something#regex" and only the part
            					// after the first "#" is used. A pattern without "#" throws here
            					// and is caught below as a failed check. A null value for a
            					// visible text field also lands in the catch.
            					if(!fieldValue.matches(ce.getPatron().split("\\#")[1]))
            						good = false;
            				}else if(ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")  ){
            					// Multi-line answers are stored as "id|value" pairs joined by ";".
            					// Ids with no Respuesta entry are skipped, and a pair without "|"
            					// throws and makes the check fail.
            					String[] respuestas = fieldValue.split(";(?=\\d+[|;]|$)");   
            					for (String respuesta : respuestas)
            					{
            						String[] idresp = respuesta.split("\\|", 2);
            						resp =ce.getRespuestas().get(idresp[0]);
            						if(resp!=null){
                						Log.i(tag,"Patron "+resp.getPatron());
            							if(!idresp[1].matches(resp.getPatron())){
            								good=false;
            								break;
            							}
            						}
            					}
            				}else if(ce.getType().equalsIgnoreCase("groupbutton") )	{
            					// A group button value only has free text after "|" for "other"
            					// answers. The pattern is applied only when that option is both
            					// marked as other and answered.
            					if(fieldValue.contains("|")){
            						String idresp[] = fieldValue.split("\\|");
            						resp =ce.getRespuestas().get(idresp[0]);        							 
            						if(resp!=null && resp.isOtros() && resp.isContestada()){	
           								if(resp.getPatron()!=null && resp.getPatron().length()>0){
           									if(!idresp[1].matches(resp.getPatron())){
           										good=false;
           										break;
           									}
           								}
            						}

            					}

            				}else if(ce.getType().equalsIgnoreCase("checkbox")){
            					if(fieldValue.contains("|")){
            						// Check boxes hold several "id|text" entries joined by ";".
            						// The loop stops at the first "other" text that fails its
            						// pattern.
            						String idresp[] = fieldValue.split("\\;");
            						for (String respuesta: idresp ){
            							String idr[] =respuesta.split("\\|");
            							resp =ce.getRespuestas().get(idr[0]);
                						if(resp!=null && resp.isOtros() && resp.isContestada() ){
                							if(resp.getPatron()!=null && resp.getPatron().length()>0){
                								if(!idr[1].matches(resp.getPatron())){
                									good=false;
                									break;
                								}
                							}
                						}                	
                					}
            					}
            				}
            			}
            		}
            	}
            }	
            if(!good){
    			// The error dialog is not cancelable, so the user can only close it with its own
    			// OK button.
    			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
    			LayoutInflater inflater = getActivity().getLayoutInflater();
   		        View v = inflater.inflate(R.layout.popuptxtencuesta, null);
   		        alert.setView(v);
   		        alert.setInverseBackgroundForced(true); 
   		        alert.setIcon(R.drawable.icon);
   		        alert.setTitle(R.string.app_name);
   		        alert.setCancelable(false);

   		        TextView text = (TextView) v.findViewById(R.id.TextView01);
   		        text.setText(getText(R.string.popup_patron_respuesta));

   		        Button boton = (Button) v.findViewById(R.id.Button01);
   		        boton.setText(getText(R.string.btn_ok));

   		        boton.setOnClickListener(new View.OnClickListener() {	   
   		        	public void onClick(View v) {
   		        		alert.cancel();
   		        	}
   		        });

   		        alert.show();
            }
            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage()); 
            e.printStackTrace(); 
            // Any exception inside the checks counts as a failed page, but unlike a normal failure
            // no dialog is shown.
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
	protected boolean CheckPagina() {
        
        try{
            Boolean good=true;
            Boolean otros= false;
            Respuesta resp;
            // Unlike CheckPatron, this loop has no good condition. Each failure breaks out of the
            // loop that contains it, and for checkbox, MLTEXT/MLNUM, MATRIZ and BUSQUEDA that
            // inner loop only skips the rest of that field.
            for (int i=0;i<theForm.fields.size(); i++){
            	
            	if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
            		String fieldValue = (String) theForm.fields.elementAt(i).getData();
            		Campos_Encuesta ce=theForm.fields.elementAt(i);
            		if(ce.isVisible()){

            			if (theForm.fields.elementAt(i).isRequired()){
            				if (fieldValue == null) {
            					good=false;
            					break;
            				}
            				else if (fieldValue.trim().length() == 0) {
            					good=false;
            					break;
            				}else{
            					if(ce.getType().equalsIgnoreCase("checkbox")){
            						String respuestas[] = fieldValue.split(";");
            						for (int j=0;j<respuestas.length;j++){
            							if (respuestas[j].contains("|")) {
            								int barra = respuestas[j].trim().indexOf("|");
            								// A trailing "|" means an "other" option was chosen
            								// with no text. For example "4|" gives barra 1 and
            								// length 2, so it fails, while "4|abc" passes.
            								if (barra == respuestas[j].trim().length()-1) {
            									good=false;
            									break;
            								}
            							}

            						}
            					}
            					else if(ce.getType().equalsIgnoreCase("groupbutton") ){
            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            								break;
            							}
            						}

            					}else if(ce.getType().equalsIgnoreCase("autocomplete") ){
            						// "-1" is the value for an autocomplete with nothing picked.
            						if(fieldValue.equalsIgnoreCase("-1")){

            							Log.i(tag,"autocomplete false");
            							good=false;
            							break;
            						}

            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            								break;
            							}
            						}
            					}else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE")){
            						if(fieldValue.equalsIgnoreCase("-1") ){
            							Log.i(tag,"Choice false");
            							good=false;
            							break;
            						}

            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            		
            								break;
            							}
            						}
            					}else if ( theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLTEXT") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLNUM")){
            						Iterator<String> iterator= theForm.fields.elementAt(i).getRespuestas().keySet().iterator();
            						while(iterator.hasNext()){
            							String key =iterator.next();
            							resp=theForm.fields.elementAt(i).getRespuestas().get(key);
            							// Every visible sub-answer must be filled in. If getValor
            							// is null, this throws and the catch turns it into a
            							// failed page.
            							if(resp.isVisible() && resp.getValor().length()==0){
            								good=false;
            								break;
            							}
            						}

            					}else if(theForm.fields.elementAt(i).getType().equalsIgnoreCase("MATRIZ")){
            						Iterator<Campos_Encuesta>iterator = theForm.fields.elementAt(i).getPreguntasMatriz().iterator();
            						while(iterator.hasNext()){
            							Campos_Encuesta pregunta= iterator.next();
            							Log.i(tag,"Matriz preg valor "+pregunta.getSubpreguntaValue());
            							// Only visible matrix rows must be answered. CheckPregunta
            							// checks rows without looking at visibility.
            							if(pregunta.getSubpreguntaValue().length()==0 && pregunta.isVisible()){
            								Log.i(tag,"Matriz preg "+pregunta.getPubpr()+" invalida ");
            								good=false;
            								break;
            							}

            						}
            					}else if(theForm.fields.elementAt(i).getType().equalsIgnoreCase("BUSQUEDA")){
            						String opts[]= fieldValue.split("\\|");
            						for (int z=0;z<opts.length;z++)
            						{
            							if(opts[z].contains(";")){
            								String aux[]=opts[z].split("\\;");
            								// Search entries are "a;b" joined by "|", and a second
            								// part of "-1" means nothing was chosen. An entry like
            								// "x;" has no aux[1] and throws.
            								if(aux[1].equalsIgnoreCase("-1")){
            									good=false;
            									break;
            								}
            							}
            						}
            					}
            				}
            			}else{
            				// Optional fields can still fail when an "other" option is ticked with
            				// no text. otros switches the dialog to the message about "other"
            				// answers. A null checkbox value throws at the split and fails the
            				// page with no dialog.
            				if(ce.getType().equalsIgnoreCase("checkbox")){
        						String respuestas[] = fieldValue.split(";");
        						for (int j=0;j<respuestas.length;j++){
        							if (respuestas[j].contains("|")) {
        								int barra = respuestas[j].trim().indexOf("|");
        								if (barra == respuestas[j].trim().length()-1) {
        									good=false;
        									otros= true;
        									break;
        								}
        							}

        						}
        					}
        					else if(ce.getType().equalsIgnoreCase("groupbutton") ||
        								theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE") ||
        							ce.getType().equalsIgnoreCase("autocomplete") ){
        						// An unanswered optional single-choice field is treated as a
        						// failure and reported with the "other" message.
        						if (fieldValue == null){Log.i(tag,"fieldValue "+ce.getPubpr()+" "+ce.getType());
        							good=false;
        							otros= true;
        							break;
        						}
        						else if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        								otros= true;
        								break;
        							}
        						}		
        					}
            			}
            		}
            	}

            }

            if(!good){
            	AlertDialog alert = new AlertDialog.Builder(getActivity()).create();

            	LayoutInflater inflater = getActivity().getLayoutInflater();
                View v = inflater.inflate(R.layout.popuptxtencuesta, null);
                alert.setView(v);
                alert.setInverseBackgroundForced(true); 
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                alert.setCancelable(false);

                TextView text = (TextView) v.findViewById(R.id.TextView01);
                if(otros){
                	text.setText(getText(R.string.popup_preguntas_otros));
                }else{    
                	text.setText(getText(R.string.popup_preguntas_obligatorias));
                }
                Button boton = (Button) v.findViewById(R.id.Button01);
                boton.setText(getText(R.string.btn_ok));
                boton.setOnClickListener(new View.OnClickListener() {	   
                	public void onClick(View v) {
                		alert.cancel();
                	}
                });

                alert.show();
            }
            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage());
            e.printStackTrace(); 
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
	
	/**
	 * Grouping, jump, close and dummy items are not real questions, so no times are recorded for
	 * them.
	 */
	protected void setTimes(){
    	for(int i=0;i<theForm.fields.size();i++){
    		if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
    			Campos_Encuesta ce = theForm.fields.elementAt(i);
    			if(ce.isVisible() && !ce.getType().equalsIgnoreCase("grupo") 
    					&& !ce.getType().equalsIgnoreCase("salto")
    					&& !ce.getType().equalsIgnoreCase("cierre")
    					&& !ce.getType().equalsIgnoreCase("dummy")	)
    				ce.setTimes();
    		}
    	}
    }
	
	
	/**
	 * This checks one question whether or not it is required, using its formatted result. It shows
	 * no dialog and, unlike CheckPagina, keeps going after a failure instead of breaking out, so
	 * later checks run on the same value.
	 */
	protected boolean CheckPregunta(Campos_Encuesta ce){
        
        try{
            Boolean good=true;
            Respuesta resp;
            	
            		String fieldValue = ce.getFormattedResult();
            		if(ce.isVisible()){

        				if (fieldValue == null) {
        					good=false;
        				}
        				else if (fieldValue.trim().length() == 0) {
        					good=false;
        				}else{
        					if(ce.getType().equalsIgnoreCase("checkbox")){
        						String respuestas[] = fieldValue.split(";");
        						for (int j=0;j<respuestas.length;j++){
        							if (respuestas[j].contains("|")) {
        								int barra = respuestas[j].trim().indexOf("|");
        								if (barra == respuestas[j].trim().length()-1) {
        									good=false;
        									break;
        								}
        							}

        						}
        					}
        					else if(ce.getType().equalsIgnoreCase("groupbutton") ){
        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}

        					}else if(ce.getType().equalsIgnoreCase("autocomplete") ){
        						if(fieldValue.equalsIgnoreCase("-1")){

        							Log.i(tag,"autocomplete false");
        							good=false;
        						}

        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}
        					}else if (ce.getType().equalsIgnoreCase("CHOICE")){
        						if(fieldValue.equalsIgnoreCase("-1") ){
        							Log.i(tag,"Choice false");
        							good=false;
        						}
        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}
        					}else if (ce.getType().equalsIgnoreCase("MLTEXT") || ce.getType().equalsIgnoreCase("MLNUM")){
        						Iterator<String> iterator= ce.getRespuestas().keySet().iterator();
        						while(iterator.hasNext()){
        							String key =iterator.next();
        							resp=ce.getRespuestas().get(key);
        							if(resp.isVisible() && resp.getValor().length()==0){
        								good=false;
        								break;
        							}
        						}

        					}else if(ce.getType().equalsIgnoreCase("MATRIZ")){
        						Iterator<Campos_Encuesta>iterator = ce.getPreguntasMatriz().iterator();
        						while(iterator.hasNext()){
        							Campos_Encuesta pregunta= iterator.next();
        							if(pregunta.getSubpreguntaValue().length()==0){
        								good=false;
        								break;
        							}
        						}
        					}else if(ce.getType().equalsIgnoreCase("BUSQUEDA")){
        						// This reads getData and not the formatted result it checked
        						// before, so the two must agree. A null value here throws and
        						// returns false.
        						String opts[]= ((String) ce.getData()).split("\\|");
        						for (int z=0;z<opts.length;z++)
        						{
        							if(opts[z].contains(";")){
        								String aux[]=opts[z].split("\\;");
        								if(aux[1].equalsIgnoreCase("-1")){
        									good=false;
        									break;
        								}
        							}
        						}
        					}
        				}
        			}

            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage());
            e.printStackTrace(); 
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
	
	/**
	 * Validates every visible field on the current page that is required or non-empty against its
	 * limits; stops at the first failure, shows a popup with that field's min and max, and returns
	 * false. Any exception, such as a non-numeric limit or value, also shows the popup and returns
	 * false.
	 */
	protected boolean CompruebaMaxMin() {
		Log.i(tag, "CompruebaMaxMin");
		boolean good = true;
		String minimo = "";
		String maximo = "";
		try {
			for (int i = 0; i < theForm.fields.size(); i++) {
				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {

					String fieldValue = theForm.fields.elementAt(i).getFormattedResult();
					Campos_Encuesta ce = theForm.fields.elementAt(i);
					if (ce.isVisible() && (ce.isRequired() || fieldValue.length() > 0)) {

						if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("numeric")) {
							// Comma decimals are rewritten to dots because Float.valueOf only
							// accepts a dot, so "3,5" becomes "3.5".
							if (fieldValue.contains(",")) {
								fieldValue = fieldValue.replace(",", ".");
							}
							if (Float.valueOf(fieldValue) < Float.valueOf(theForm.fields.elementAt(i).getMintxt()) || Float.valueOf(fieldValue) > Float.valueOf(theForm.fields.elementAt(i).getMaxtxt())) {
								good = false;
								maximo = theForm.fields.elementAt(i).getMaxtxt();
								minimo = theForm.fields.elementAt(i).getMintxt();
								break;
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("checkbox")) {
							Log.i(tag, "max " + theForm.fields.elementAt(i).getMax() + " min " + theForm.fields.elementAt(i).getMin() + " check");
							// Checkbox results are ";"-separated, so the count of selected options
							// is the array length; "a;b;c" gives 3, compared with getMin and
							// getMax.
							String[] opts = fieldValue.split("\\;");

							// A single selected option whose Respuesta is clean skips the count
							// check; if opts[0] has no Respuesta the cast result is null and the
							// exception path reports failure.
							if (opts.length == 1 && theForm.fields.elementAt(i).getRespuestas().get(opts[0]).isClean()) {
								// clean
							} else {

								if (Integer.valueOf(opts.length) < Integer.valueOf(theForm.fields.elementAt(i).getMin()) || Integer.valueOf(opts.length) > Integer.valueOf(theForm.fields.elementAt(i).getMax())) {
									good = false;
									maximo = theForm.fields.elementAt(i).getMax();
									minimo = theForm.fields.elementAt(i).getMin();
									Integer.toString(opts.length - 1);																	
									break;
								}
							}
						} else if (ce.getType().equalsIgnoreCase("mltext")) {

							// Per-answer length limits apply only when the field has both a min
							// and a max text; otherwise (none given: null) the field passes unchecked.
							if (ce.getMintxt() != null && ce.getMaxtxt() != null && ce.getMintxt().length() > 0 && ce.getMaxtxt().length() > 0) {
								String[] respsRes = fieldValue.split("\\;");
								if (respsRes.length > 0) {

									HashMap<String, String> res = new HashMap<String, String>();
									for (String resultado : respsRes) {
										if (resultado.length() > 0) {
											// Each entry is "key|value"; an entry without "|" has
											// no index 1 and throws, which the catch turns into a
											// failed check.
											String[] pubrrRes = resultado.split("\\|");
											res.put(pubrrRes[0], pubrrRes[1]);
										}
									}

									// Only answers present in the result are checked; keys missing
									// from the result are skipped rather than failing.
									for (Iterator<String> it = ce.getRespuestas().keySet().iterator(); it.hasNext();) {
										String key = it.next();

										Respuesta resp = ce.getRespuestas().get(key);
										String val = res.get(key);
										if (val != null) {
											Log.i(tag, resp.getPubrr() + " max " + resp.getMaxTxt() + " min " + resp.getMinTxt() + " val " + val);
											// Limits are on the character length of the answer;
											// with min 2 and max 5, "abc" (3) passes and "abcdef"
											// (6) fails.
											if (val.length() >= Integer.parseInt(resp.getMinTxt()) && val.length() <= Integer.parseInt(resp.getMaxTxt())) {
												continue;
											} else {
												good = false;
												maximo = resp.getMaxTxt();
												minimo = resp.getMinTxt();
												break;
											}
										}
									}

								} else {
									good = false;
								}

								// The inner break only leaves the answer loop, so this second
								// break is needed to stop scanning fields.
								if (!good) {
									break;
								}
							}
						} else if (ce.getType().equalsIgnoreCase("mlnum") ) {

							if (ce.getMintxt() != null && ce.getMaxtxt() != null && ce.getMintxt().length() > 0 && ce.getMaxtxt().length() > 0) {
								String[] respsRes = fieldValue.split("\\;");
								if (respsRes.length > 0) {

									HashMap<String, String> res = new HashMap<String, String>();
									for (String resultado : respsRes) {
										if (resultado.length() > 0) {
											String[] pubrrRes = resultado.split("\\|");
											res.put(pubrrRes[0], pubrrRes[1]);
										}
									}

									for (Iterator<String> it = ce.getRespuestas().keySet().iterator(); it.hasNext();) {
										String key = it.next();

										Respuesta resp = ce.getRespuestas().get(key);
										String val = res.get(key);
										if (val != null) {
											// Same comma-to-dot normalisation as numeric fields,
											// before parsing with Float.parseFloat.
											if (val.contains(",")) {
												val = val.replace(",", ".");
											}
											if (Float.parseFloat(val) < Float.parseFloat(resp.getMinTxt()) || Float.parseFloat(val) > Float.parseFloat(resp.getMaxTxt())) {
												good = false;
												maximo = resp.getMaxTxt();
												minimo = resp.getMinTxt();
												break;
											} else {
												continue;
											}

										}
									}

								} else {
									good = false;
								}

								if (!good) {
									break;
								}
							}
						}
					}
				}
			}

			if (!good) {

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(v);
				alert.setInverseBackgroundForced(true);

				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);
				alert.setCancelable(false);
				TextView text = (TextView) v.findViewById(R.id.TextView01);
				// The format string receives min then max.
				text.setText(String.format(this.getResources().getString(R.string.popup_comp_maxmin), minimo,maximo ));

				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));

				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();

					}

				});

				alert.show();

			}

			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando los max y min:" + e.getMessage());
			final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);

			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			TextView text = (TextView) v.findViewById(R.id.TextView01);
			// Here the arguments are passed as max then min, the reverse of the normal path, and
			// both may still be empty if the exception came before any failure was recorded.
			text.setText(String.format(this.getResources().getString(R.string.popup_comp_maxmin), maximo, minimo));

			Button boton = (Button) v.findViewById(R.id.Button01);
			boton.setText(this.getText(R.string.btn_ok));
			boton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alert.cancel();

				}

			});

			alert.show();
			e.printStackTrace();
			good = false;
			return good;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(tag, "onCreateOptionsMenu");
		// The menu is kept so the save handler can later disable item index 3.
		m = menu;
		setMenuFlujo(menu);
		super.onCreateOptionsMenu(menu);
		CrearBotonSubmit();
		displayLlBotonera();
		return true;
	}

	protected void setMenuFlujo(Menu menu) {
		Log.i(tag, "setMenuFlujo");
		// Inflamos el menu (cargamos el XML)
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.flujo, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(tag, "onOptionsItemSelected:" + item.getItemId());

		// Home asks for confirmation before leaving unsaved; the prompt is skipped entirely while
		// a video is selected for playback.
		if (item.getItemId() == android.R.id.home) {
			Log.i(tag, "onOptionsItemSelected:Home");
			if (!this.isVideoPlaySelected) {
				LayoutInflater inflater = this.getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setView(v);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);

				alert.setCancelable(false);
				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_si));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						finish();
					}

				});

				Button boton2 = (Button) v.findViewById(R.id.Button02);
				boton2.setText(this.getText(R.string.btn_no));
				boton2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}

				});
				boton2.setVisibility(View.VISIBLE);

				TextView text = (TextView) v.findViewById(R.id.TextView01);
				// The wording differs depending on whether contestada is 0.
				if (contestada == 0) {
					text.setText(R.string.lab_salir_sin_guardar_no_hist);
				} else {
					text.setText(R.string.lab_salir_sin_guardar);
				}

				ProgressBar p = (ProgressBar) v.findViewById(R.id.progressBar1);
				p.setVisibility(View.GONE);
				alert.show();
			}

		} else if (item.getItemId() == R.id.back) {
			// Volver a la última página del camino o, si está vacío, a la anterior
			if (camino.isEmpty()) {
				theForm.setPagina_actual(theForm.getPagina_actual() - 1);

			} else {
				theForm.setPagina_actual(camino.lastElement());
				camino.removeElementAt(camino.size() - 1);
			}
			Log.i(tag, "DisplayForm:back");
			this.DisplayForm();
		} else if (item.getItemId() == R.id.next) {
			
			// Reset before validation so the checks may show their messages again.
			this.mostrarMensaje=true;
			// Page checks run in order and short-circuit; each may show its own popup, so only the
			// first failing check is reported.
			if (CheckPagina() && this.CheckPatron()) {

				if (this.CompruebaMaxMin()) {
					if (this.comprobarReglaPosteriori()) {
						this.setTimes();

						// The page is pushed before moving so back can return here even when
						// CompruebaSalto jumps elsewhere.
						camino.add(theForm.getPagina_actual());

						// CompruebaSalto returning false means no jump was applied, so advance one
						// page.
						if (!CompruebaSalto(theForm.getPagina_actual()))
							theForm.setPagina_actual(theForm.getPagina_actual() + 1);

						// The intermediate save only happens when estadoEnvio is not 1 and
						// contestada is 0.
						if (estadoEnvio != 1) {
							if (contestada == 0){

								persistirConSiguiente();
							}
						}

						DisplayForm();
					}
				}
			}
		} else if (item.getItemId() == R.id.save) {
			int completo = 0;
			// The form counts as complete only when saving on the last page and all checks pass;
			// the result is re-evaluated for each field on that page, so the last evaluation wins
			// and no field on the page leaves it at 0.
			if (theForm.getPagina_actual() == theForm.getPages()) {
				// comprobar patron, rule y required
				for (Campos_Encuesta ce : theForm.getFields()) {
					if (ce.getPage() == theForm.getPagina_actual()) {

						if (this.comprobarReglaPosteriori() && this.CheckPagina() && this.CheckPatron() && this.CompruebaMaxMin()) {
							completo=1;
						}else{
							completo=0;
						}

					}
				}
			}

			// Pages from the current one to the last are added to camino before persisting.
			for (int i = theForm.getPagina_actual(); i <= theForm.getPages(); i++) {
				camino.add(i);
			}

			// Both save actions are disabled to avoid a second save; they are not re-enabled here
			// even if saving fails.
			item.setEnabled(false);
			m.getItem(3).setEnabled(false);
			boolean res = PersistirCuestionario(completo);

			if (!res) {

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(vista);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(theForm.getFormName());
				alert.setCancelable(false);
				TextView text = (TextView) vista.findViewById(R.id.TextView01);
				text.setText("No se ha podido almacenar la valoración en el dispositivo");

				Button boton = (Button) vista.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();

					}

				});

				alert.show();

			} else {
				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(vista);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(theForm.getFormName());
				alert.setCancelable(false);
				TextView text = (TextView) vista.findViewById(R.id.TextView01);
				text.setText(this.getText(R.string.valoracion_guardada));

				Button boton = (Button) vista.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						finish();

					}

				});

				alert.show();

			}

		} else if (item.getItemId() == R.id.saveandsend) {
			this.persistirEnviarCuestionario(item);

		}
		// The parent handler is always called, even after handling the item.
		return super.onOptionsItemSelected(item);
	}

	protected void persistirEnviarCuestionario(MenuItem item) {

		// Save-and-send only proceeds when submitTo is exactly "loopback" and all page checks
		// pass; otherwise nothing happens and no message is shown beyond those from the checks.
		if (this.comprobarReglaPosteriori() && theForm.getSubmitTo().equals("loopback")) {
			if (this.CheckPagina() && this.CheckPatron()) {
				if (this.CompruebaMaxMin()) {
					// The current page is recorded before saving with completo 1.
					camino.add(theForm.getPagina_actual());
					if (item != null)
						item.setEnabled(false);
					boolean resultadop = PersistirCuestionario(1);

					if (resultadop) {

						// Uploading starts only after a successful local save.
						SubirHistoricosAsync sha = new SubirHistoricosAsync();
						sha.execute();

					} else {

						final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
						LayoutInflater inflater = getActivity().getLayoutInflater();
						View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(vista);
						alert.setInverseBackgroundForced(true);
						alert.setIcon(R.drawable.icon);
						alert.setTitle(theForm.getFormName());
						alert.setCancelable(false);
						TextView text = (TextView) vista.findViewById(R.id.TextView01);
						text.setText("No se ha podido almacenar la valoración en el dispositivo");
						Button boton = (Button) vista.findViewById(R.id.Button01);
						boton.setText(this.getText(R.string.btn_ok));
						boton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								alert.dismiss();

							}

						});
						alert.show();

					}
				}
			}
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 Log.i(tag, "onActivityResult " + resultCode + " request " + requestCode);
		    // The video player's return toggles the flag that blocks the back key while a video
		    // plays.
		    if(requestCode==VIDEO)
		    {
		    	isVideoPlaySelected=!isVideoPlaySelected;
		    }
		    else if(requestCode == ZBAR_SCANNER_REQUEST) 
		    {
				String codigo=null;
				if(resultCode == RESULT_OK) 
				{
					// Both branches read the same scan result; the format extra is read but not
					// used.
					if (Build.VERSION.SDK_INT < 13) //13 is Honeycomb
					{
						codigo = data.getStringExtra("SCAN_RESULT");
						setSelectBarcode(codigo);
					}
					else
					{
						String contents = data.getStringExtra("SCAN_RESULT");
						data.getStringExtra("SCAN_RESULT_FORMAT");
						codigo = contents;
						setSelectBarcode(codigo);
					}
				}
				isPhotoSelected = false;
		    }
		    else if (requestCode == ZBAR_QR_SCANNER_REQUEST) 
			{
			    if (resultCode == RESULT_OK) 
			    {
			        String codigo = data.getStringExtra("SCAN_RESULT");
			        setSelectBarcode(codigo);
			        Toast.makeText(this, codigo, Toast.LENGTH_SHORT).show();
			    } 
			    else 
			    if (resultCode == RESULT_CANCELED && data != null) 
			    {
			        String error = data.getStringExtra("ERROR_INFO");
			        if (!TextUtils.isEmpty(error)) 
			        {
			            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			        }
			    }
			    isPhotoSelected = false;
			}
		    else
		    {
				if(resultCode == RESULT_OK)
				{
					// Photo Selected phone
			        if(requestCode == 2)
			        {
			        	// A gallery pick under code 2 is ignored while the camera is the active
			        	// source; camera results arrive under code 10.
			        	if(!isCamaraSelected)
		        		{	
			        		if(data != null)
			        		{
					            Uri mImageCaptureUri = data.getData();
					            
					            String path = getRealPathFromURI(mImageCaptureUri);
					            if(path == null && mImageCaptureUri != null)
					            	path = mImageCaptureUri.getPath();
					    		
					            setSelectPhoto(path);
			        		}
			        		isPhotoSelected = false;
		        		}
			        }
			        else if(requestCode == 3)
				    {
			        	if(data != null)
			        	{
				        	Uri imageUri = data.getData();
					        if (imageUri != null && imageUri.getScheme() != null) 
					        {
					            String imageFilePath = null;
					            if (imageUri.getScheme().contains("file")) 
					            {
					            	imageFilePath = imageUri.getPath();
					            } 
					            else 
					            {
					                try 
					                {
					                	imageFilePath = ut.getPath(imageUri);
					                }
					                catch (Exception e)
					                {
					                	Log.e("onActivityResult","Gallery "+ e.toString());
					                }
					            }
					            
					            // guardar imagen seleccionada
					            if(imageFilePath!=null)
					            {
					            	ut.scaleAndRotatePicture(imageFilePath);
					            	setSelectPhoto(imageFilePath);
					            }
					            isPhotoSelected = false;
					        }
			        	}
				    }
			        else if (requestCode == 10)
		        	{
			        	if(isCamaraSelected)
		        		{
			        	 // For the camera flow the activity returns the saved path in the "data"
			        	 // extra and it is written to the answer named by idFoto. data must not be
			        	 // null here.
			        	 String path = data.getStringExtra("data");
		    			 setValue(idFoto, path);
		    			 DisplayForm();
		    			 isPhotoSelected = false;
		        		}
		        	}
			        else if(requestCode==11)
			        {
			        
			        	// The path was set before launching the capture; it is cleared after use
			        	// so a later result cannot reuse it.
			        	if(currentPicturePath != null)
			        	{
			        		ut.addMediaToGallery(currentPicturePath);
			        		ut.scaleAndRotatePicture(currentPicturePath);
			        		setSelectPhoto(currentPicturePath);
			        		currentPicturePath = null;
			        	}
			        	isPhotoSelected = false;
			        }
				}
			}
	 }
	
	public void setValue(String idresp, String valorResp)
	{
		Campos_Encuesta ce;
		
		Log.i(tag, "id: " + idresp + " value: " + valorResp + " - " + preguntasPagActual.size());
		Respuesta resp;
		
		if(idresp != null)
		{
			// Set once a "t-" prefix is seen and never reset, so after the first match it stays
			// true for the rest of the loop over the page questions.
			boolean hayOtros = false;
			
			// Non-breaking space entities from the web view are turned into plain spaces before
			// storing. A null valorResp throws here, so the later null checks never see null.
			if(valorResp.contains("&nbsp;"))
				valorResp = valorResp.replace("&nbsp;", " ");
			
			for(int i=0; i<preguntasPagActual.size(); i++)
			{
				ce  = preguntasPagActual.get(i);
				if(idresp.contains("|"))
				{
					// A pipe-separated id is "question|answer" inside a matrix; only matrix
					// questions on the page consume it, every other type is skipped for such ids.
					if(ce.getType().equalsIgnoreCase("matriz"))
					{
						String[] idresppreg = idresp.split("\\|");
						Log.i(tag, ce.getPubpr() + " idPreg: " + idresppreg[0] + "   idResp = " + idresppreg[1]  + "  valor: " + valorResp);
						Campos_Encuesta cePreg = null;
						for(Campos_Encuesta ce2: ce.getPreguntasMatriz())
						{
							// The matrix row question is matched by its numeric id; if several
							// rows share it, the last one wins. A non-numeric first part throws
							// NumberFormatException.
							if(ce2.getPubpr() == Integer.parseInt(idresppreg[0]))
								cePreg = ce2;
						
						}
						
						if(cePreg == null)
						{
							Log.i(tag, "cePreg == null");
						}
						else
						{
							// The parent matrix is marked answered as soon as the row question is
							// found, even when the answer key is then missing.
							ce.setContestada(true);
							
							resp = cePreg.getRespuestas().get(idresppreg[1]);
							if(resp == null)
							{
								Log.i(tag, "resp == null");
							}
							else
								Log.i(tag, "Resp de preg matriz " + resp.getPubpr() + " " + resp.getPubrr() ); 
							if(resp != null)
								setValueMatriz(cePreg, resp, valorResp, idresppreg[0], ce.isTrigger());
						}
					
					}	
				}
				else
				{
				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
						|| ce.getType().equalsIgnoreCase("mlnum"))
				{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							if(ce.isTrigger())
							{
								Log.i(tag, "Text:Trigger:DisplayForm");
								DisplayForm();
							}
						}
				}
				else
					if(ce.getType().equalsIgnoreCase("datepicker") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							
							Log.i(tag, "datepicker:Trigger:DisplayForm");
							DisplayForm();
						}						
					}	
				else
					// CONTAR ATRAS
					if(ce.getType().equalsIgnoreCase("countdown") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							
							Log.i(tag, "countdown:Trigger:DisplayForm");
							DisplayForm();
						}						
					}	
					else if(ce.getType().equalsIgnoreCase("barcode") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							// Comprobar Trigger
							if(ce.isTrigger() || idFoto != null)
							{
								Log.i(tag, "barcode:Trigger:DisplayForm");
								DisplayForm();
								idFoto = null;
							}
						}
					}
				else
					if(ce.getType().equalsIgnoreCase("ordenacion") )
					{
						// For ordering the id is the question id and valorResp lists answer keys
						// in the chosen order; each answer gets its 1-based position. For example
						// "5,3,9" gives 5 the value 1, 3 the value 2 and 9 the value 3. Unknown
						// keys are skipped but still use up a position.
						if(ce.getPubpr() == Integer.parseInt(idresp))
						{
							if(valorResp != null )
							{
								String[] orden = valorResp.split("\\,");
								for(int j=0; j<orden.length; j++)
								{
									resp = ce.getRespuestas().get(orden[j]);
									if(resp != null)
									{
											ce.setContestada(true);
											resp.setValor(Integer.toString(j+1));
											resp.setContestada(true);
									}
								}
							
								// Comprobar Trigger
								if(ce.isTrigger())
								{
									Log.i(tag, "barcode:Trigger:DisplayForm");
									DisplayForm();
									idFoto = null;
								}						
							}
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("photography") )
					{
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							if(valorResp != null )
							{
								ce.setContestada(true);
								resp.setValor(valorResp);
								resp.setContestada(true);
							}
							DisplayForm();
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("groupbutton"))
					{
							// A "t-" prefix marks the free text of an "others" option: the prefix
							// is stripped to get the answer key and valorResp is then stored as
							// the typed text, not as the selection. For example "t-7" selects
							// answer 7 and saves the text.
							if(idresp.contains("t-"))
							{
									idresp = idresp.replace("t-", "");
									hayOtros = true;
							}
							resp = ce.getRespuestas().get(idresp);
							if(resp != null)
							{
								Log.i(tag, "t- resp != null");
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									Respuesta resp1 = itr.next();
									if(resp1 != null )
									{	
										// Selecting one answer clears every other answer of the
										// same question, giving single-choice behaviour; the
										// chosen key is stored as the value.
										if(resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											if(idresp != null)
											{
												ce.setContestada(true);
												resp1.setValor(idresp);
												resp1.setContestada(true);
												Log.i(tag, "t- antes otros");
												if(resp1.isOtros())
												{
													Log.i(tag, "t- resp.isOtros()");
													if(hayOtros)
													{	
														Log.i(tag, "t- hayOtros");
														if(valorResp != null )
															resp1.setTextoOtros(valorResp);
													}
												}
											}
										}
										else
										{
											ce.setContestada(true);
											resp1.setContestada(false);
										}
									}
								}
								
								if(ce.isTrigger())
								{
									// Typing into an "others" box does not redraw the form, so the
									// text field is not rebuilt while the user is still writing.
									if(hayOtros == false)
									{
										Log.i(tag, "Trigger:DisplayForm");
										DisplayForm();
									}
								}
							}
					}
					else
					if(ce.getType().equalsIgnoreCase("autocomplete"))
					{
							if(idresp.contains("t-"))
							{
									idresp = idresp.replace("t-", "");
									hayOtros = true;
							}
							resp = ce.getRespuestas().get(idresp);
							if(resp != null)
							{
								Log.i(tag, "t- resp != null");
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									Respuesta resp1 = itr.next();
									if(resp1 != null)	
									{
										if(resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											
											if(idresp != null)
											{
												ce.setContestada(true);
												resp1.setValor(idresp);
												resp1.setContestada(true);
												Log.i(tag, "t- antes otros");
												if(resp1.isOtros())
												{
													Log.i(tag, "t- resp.isOtros()");
													if(hayOtros)
													{	
														Log.i(tag, "t- hayOtros");
														if(valorResp != null )
															resp1.setTextoOtros(valorResp);
													}
												}
											}
										}
										else
										{
											ce.setContestada(true);
											resp1.setContestada(false);
								
										}
									}
								}
								if(ce.isTrigger())
								{
									if(hayOtros == false)
									{
										Log.i(tag, "Trigger:DisplayForm");
										DisplayForm();
									}
								}
							}
					}
				else
					if(ce.getType().equalsIgnoreCase("choice"))
					{
						if(idresp.contains("t-"))
						{
								idresp = idresp.replace("t-", "");
								hayOtros = true;
						}
						
						// For a plain choice the id may be the question id itself, with valorResp
						// holding the visible label; the label is then mapped back to the answer
						// key. For example id "12" and value "Yes" pick the answer of question 12
						// whose label is "Yes". A non-numeric id throws NumberFormatException
						// here.
						if(hayOtros == false && idresp != null)
							if(ce.getPubpr() == Integer.parseInt(idresp))
							{
								Collection<String> c1 = ce.getRespuestas().keySet();
								Iterator<String> itr1 = c1.iterator();
								while(itr1.hasNext())
								{
									 String key = itr1.next();
								
									resp = ce.getRespuestas().get(key);
								
									 if(resp != null)
									 {
										 if(resp.getLabel().equalsIgnoreCase(valorResp))
										 {
										 	idresp = resp.getPubrr();
										 	break;
										 }
									 }
								}
							}
				
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							Log.i(tag, "t- resp != null");
							Collection<Respuesta> c = ce.getRespuestas().values();
							Iterator<Respuesta> itr = c.iterator();
							while(itr.hasNext())
							{
								Respuesta resp1 = itr.next();
								if(resp1 != null )
								{	
									if(resp1.getPubrr().equalsIgnoreCase(idresp))
									{
										
										if(idresp != null)
										{
											ce.setContestada(true);
											resp1.setValor(idresp);
											resp1.setContestada(true);
											Log.i(tag, "t- antes otros");
											if(resp1.isOtros())
											{
												Log.i(tag, "t- resp.isOtros()");
												if(hayOtros)
												{	
													Log.i(tag, "t- hayOtros");
													if(valorResp != null )
														resp1.setTextoOtros(valorResp);
												}
											}
										}
									}
									else
									{
										ce.setContestada(true);
										resp1.setContestada(false);
									}
								
								}
							}
							// Choice redraws the form on every selection whether or not it is a
							// trigger, except while "others" text is being typed.
							if(hayOtros == false)
							{
								Log.i(tag, "Choice:DisplayForm");
								DisplayForm();
							}
						}
					}
					else
					if(ce.getType().equalsIgnoreCase("checkbox"))
					{
						Respuesta resp1;
						if(idresp.contains("t-"))
						{
								idresp = idresp.replace("t-", "");
								hayOtros = true;
						}
						resp = ce.getRespuestas().get(idresp);
						if(resp != null)
						{
							resp.setValor(idresp);
							// Tapping an already checked, non-clean box toggles it off; a "t-"
							// text update never unchecks it.
							if(resp.isContestada() && !resp.isClean() && hayOtros == false)
							{
								ce.setContestada(true);
								resp.setContestada(false);
							}
							else
							{
								ce.setContestada(true);
								resp.setContestada(true);
							}
							if(resp.isOtros() && hayOtros == true)
							{
								if(valorResp != null )
									resp.setTextoOtros(valorResp);
							}
								
								
							// A clean answer is exclusive: checking it unchecks all others.
							// Checking any other answer unchecks only the clean answers, so normal
							// boxes stay combined.
							if(resp.isClean())
							{
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									resp1 = itr.next();
									if(resp1 !=null)
									{
										if(!resp1.getPubrr().equalsIgnoreCase(idresp))
										{
											resp1.setContestada(false);
										}
									}
								}
							}
							else
							{
								Collection<Respuesta> c = ce.getRespuestas().values();
								Iterator<Respuesta> itr = c.iterator();
								while(itr.hasNext())
								{
									resp1 = itr.next();
									if(resp1 !=null)
									{
										if(!resp1.getPubrr().equalsIgnoreCase(idresp) && resp1.isClean())
										{
											resp1.setContestada(false);
										}
									}
								}
							}
							if(ce.isTrigger())
							{
								if(hayOtros == false)
								{
									Log.i(tag, "DisplayForm:Trigger2");
									DisplayForm();
								}
							}
						}
					}
				else
					if(ce.getType().equalsIgnoreCase("busqueda"))
					{
						resp = ce.getRespuestas().get(idresp); // obj a editar
						if(resp != null && valorResp != null)
						{
							Respuesta resp1;
							// Each answer must carry at least one Busqueda, or get(0) throws.
							// Editing one level clears the answers at the same or deeper levels,
							// so dependent lookups must be chosen again.
							Busqueda busc = resp.getBusquedas().get(0);
							int nivel = busc.getNivel();
							
							Collection<Respuesta> c = ce.getRespuestas().values();
							Iterator<Respuesta> itr = c.iterator();
							while(itr.hasNext())
							{
								resp1 = itr.next();
								if(resp1 != null )
								{	
									if(resp1.getPubrr().equalsIgnoreCase(idresp))
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
									else
									{
										busc = resp1.getBusquedas().get(0);
										int nivel2 = busc.getNivel();
										Log.i(tag, "Nivel " + nivel + " != " + nivel2);
										if(nivel <= nivel2)
											resp1.setContestada(false);
									}
									ce.setContestada(true);
								}
							}
							
							Log.i(tag, "Busqueda " + idresp +  " valor:" + valorResp);
							DisplayForm();
			
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores one answer of a matrix row question. The row is matched by pubpr, so only answers of
	 * that row are cleared in single-choice types. The form is redrawn by the row's own trigger
	 * and again by the parent matrix trigger, so it can be drawn twice.
	 */
	public void setValueMatriz(Campos_Encuesta ce, Respuesta resp, String valorResp, String pubpr, boolean trigger)
	{
		Collection<Respuesta> c;
		Respuesta resp1, resp2;
		Iterator<Respuesta> itr;
		if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
				|| ce.getType().equalsIgnoreCase("mlnum") || ce.getType().equalsIgnoreCase("datepicker"))
		{
					if(resp!= null && valorResp != null)
					{
						ce.setContestada(true);
						resp.setValor(valorResp);
						resp.setContestada(true);
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
			
		}
		else
		if(ce.getType().equalsIgnoreCase("groupbutton"))
		{
				if(resp != null)
				{
					c = ce.getRespuestas().values();
					itr = c.iterator();
					while(itr.hasNext())
					{
						resp1 = itr.next();
						if(resp1 != null )
						{	
							ce.setContestada(true);
							if(resp1.getPubpr()==Integer.parseInt(pubpr)) // PUBPRP DE LA PREGUNTA MATRIZ O GROUPBUTTON
							{
								// valorResp is the selected answer key and is compared before the
								// null check, so a null value throws NullPointerException when an
								// answer is present.
								if(resp1.getPubrr().equalsIgnoreCase(valorResp))
								{
									if(valorResp != null)
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
								}
								else
									resp1.setContestada(false);
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
				}
		}
		else
		if(ce.getType().equalsIgnoreCase("autocomplete"))
		{
				if(resp != null)
				{
				
					c = ce.getRespuestas().values();
					itr = c.iterator();
					while(itr.hasNext())
					{
						resp1 = itr.next();
						if(resp1 != null)
						{		
							ce.setContestada(true);
							if(resp1.getPubpr()==Integer.parseInt(pubpr))
							{
								if(resp1.getPubrr().equalsIgnoreCase(valorResp))
								{
									if(valorResp != null)
									{
										resp1.setValor(valorResp);
										resp1.setContestada(true);
									}
								}
								else
									resp1.setContestada(false);
								
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "Trigger:DisplayForm");
						DisplayForm();
					}
				}
		}
		else if(ce.getType().equalsIgnoreCase("checkbox"))
		{
				if(resp != null )
				{
					resp.setValor(valorResp);
					ce.setContestada(true);
					if(resp.isContestada() && !resp.isClean())
					{
								
						resp.setContestada(false);
					}
					else
					{
								
						resp.setContestada(true);
					}
						
								
					if(resp.isClean())
					{
						c = ce.getRespuestas().values();
						itr = c.iterator();
						while(itr.hasNext())
						{
							resp2 = itr.next();
							if(resp2 !=null)
							{
								if(!resp2.getPubrr().equalsIgnoreCase(valorResp))
								{
									resp2.setContestada(false);
								}
							}
						}
					}
					else
					{
						c = ce.getRespuestas().values();
						itr = c.iterator();
						while(itr.hasNext())
						{
							resp2 = itr.next();
							if(resp2 !=null)
							{
								if(!resp2.getPubrr().equalsIgnoreCase(valorResp) && resp2.isClean())
								{
									resp2.setContestada(false);
								}
							}
						}
					}
					if(ce.isTrigger())
					{
						Log.i(tag, "DisplayForm:Trigger2");
						DisplayForm();
					}
				}
		}
		
		if(trigger)
		{
			Log.i(tag, "Trigger:DisplayForm");
			DisplayForm();
		}
	}
	
	/**
	 * Called when a field loses focus; only free-text types update the index marker in the web
	 * view, the rest are ignored.
	 */
	public void setOnBlur(String id)
	{
		for(int i=0; i<preguntasPagActual.size(); i++)
		{
			final Campos_Encuesta ce  = preguntasPagActual.get(i);
			if(Integer.toString(ce.getPubpr()).equalsIgnoreCase(id))
			{
				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric") || ce.getType().equalsIgnoreCase("mltext") 
						|| ce.getType().equalsIgnoreCase("mlnum"))
				{
					if(CheckPregunta(ce))
					{
						ce.setContestadaIndice(true);
						// The web view must be driven from the UI thread, and this callback can
						// arrive on another thread.
						runOnUiThread(new Runnable() {
					
					        @Override
					        public void run() {
					        	wv.loadUrl("javascript:indiceRespondida(" + ce.getPubpr() + "," + ce.isRequired() + ");");
					        }
					    });
					}
					else
					{
						ce.setContestadaIndice(false);
						runOnUiThread(new Runnable() {
						
					        @Override
					        public void run() {
					        	wv.loadUrl("javascript:indiceNoRespondida(" + ce.getPubpr() + "," + ce.isRequired() + ");");
					        }
					    });
					}
				}
			}
		}
	}


@Override
public ExecutorService getThreadPool() {
    return threadPool;
}

@SuppressWarnings("deprecation")
@Override
public Object onMessage(String arg0, Object arg1) {
    return null;
}
@Override
public void onBackPressed() 
{
	Log.i(tag, "onBackPressed");
		// Back is swallowed while a video is playing so the form is not left by accident.
		if(!isVideoPlaySelected)
			super.onBackPressed();
}


@Override
public Activity getActivity() {
	return this;
}

@Override
public void onLocationChanged(Location location) {
	
	// Fixes without accuracy are dropped, since the accuracy is stored with the form.
	if(location.hasAccuracy() && isBetterLocation(location, currentBestLocation))
	{
	
		currentBestLocation = location;
		theForm.setLatitud(location.getLatitude());
		theForm.setLongitud(location.getLongitude());
		theForm.setPrecision(location.getAccuracy());
		// Each accepted fix is appended as "lat,lon" followed directly by the accuracy and "#",
		// with no separator before the accuracy. For example 40.4,-3.7 with accuracy 12.0 appends
		// "40.4,-3.712.0#".
		trackGPS += currentBestLocation.getLatitude() + "," + currentBestLocation.getLongitude() + currentBestLocation.getAccuracy() + "#";
		
	}

}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {}
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		
	}
	
	public void locationChanged(Location location) {
		// Fixes without an accuracy value are dropped, since the comparison below needs one.
		if (location.hasAccuracy() && isBetterLocation(location, currentBestLocation)){
			currentBestLocation=location;
			theForm.setLatitud(location.getLatitude());
			theForm.setLongitud(location.getLongitude());
			theForm.setPrecision(location.getAccuracy());
			for (Campos_Encuesta ce : theForm.fields)
				if (ce.obj instanceof P_Gps)
					((P_Gps) ce.obj).setValue(theForm.getLongitud() + "|" + theForm.getLatitud());
        }
    }
	
	public float getGPSPrecision(){
		// Returns -2 when GPS is not active, -1 when active but no fix has been accepted yet,
		// otherwise the accuracy stored in the form.
		float precision=-2;//Siempre que se va a utilizar el GPS solo es necesario llamar a este metodo. 
		// Depends on the exact text set in onResume, so these strings must stay in step.
		if (gpsActivo.equalsIgnoreCase("GPS Activo")) {
			precision=-1;
			if (currentBestLocation!=null) 
				precision=theForm.getPrecision();
		}
		return precision;
	}
	
	public int getHayGPS(){
		return theForm.getHayGPS();
	}
	
	
    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetterLocation=false;
    	if (currentBestLocation == null) 
	        // A new location is always better than no location
	    	isBetterLocation = true;

	    else {
	    	// Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        
	        // Check whether the new location fix is more or less accurate
	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        // Only accuracy decides: the fix wins when its accuracy radius is smaller once
	        // truncated to int. Example: new 12.7 m against old 13.2 m gives (int)(-0.5) = 0, so
	        // the old fix is kept.
	        isBetterLocation = accuracyDelta < 0;

	        // Check if the old and new location are from the same provider
	        isSameProvider(location.getProvider(),currentBestLocation.getProvider());
	        
	        
	    }
	    return isBetterLocation;
	}
    
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
	
	//GPS-inicio
	public void onProviderDisabled(String provider) {
        Log.i(tag, "Disabled provider " + provider);
    }
 
    public void onProviderEnabled(String provider) {
        Log.i(tag, "Enabled new provider " + provider);
    }
 
	public void onStatusChanged(String provider, int status, Bundle extras) {
	    switch(status){
	        case LocationProvider.OUT_OF_SERVICE:
	            Log.v(tag, "Status Changed: Out of Service");
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	            Log.v(tag, "Status Changed: Temporarily Unavailable");
	            break;
	        case LocationProvider.AVAILABLE:
	            Log.v(tag, "Status Changed: Available");
	            break;
	    }
	}
	//GPS-fin
	
	@Override
	protected void onResume() {
		super.onResume();
		// The GPS status text is refreshed only when the form uses GPS and a manager exists;
		// otherwise it keeps its earlier value, which starts as not active.
		if (theForm.getHayGPS()==1) {
			if (locationManager!=null) {
				boolean gps=locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
				if (gps){ 
					this.gpsActivo="GPS Activo";
				}else{
					this.gpsActivo="GPS NO Activo";
				}
			}
		}
	}

	@Override
    protected void onStop() {
		Log.i(tag, "onStop " + Boolean.toString(isPhotoSelected)+" "+Boolean.toString(isGPSMenuSelected)+" "+Boolean.toString(isVideoPlaySelected)+" ");
        super.onStop();
        // If photo, map or video is in progress, location updates stay registered and no result is
        // set, so the flow can carry on when this activity comes back.
        if( (!isPhotoSelected) && (!isGPSMenuSelected) && (!isVideoPlaySelected)){
	        Log.i(tag, "onStop finish()");
	        if (locationManager!=null)
	    		locationManager.removeUpdates(Flujo.this);
	        // Tells the caller that an assessment was completed.
	        setResult(RESULT_OK);//Devuelve que hay valoracion completada
        }
    }
    
    @Override
    public void onDestroy() {
       super.onDestroy();
       // unregisterReceiver throws IllegalArgumentException if this receiver was not registered
       // beforehand.
       unregisterReceiver(mHandleLocationReceiver);
       wv.handleDestroy();
    }
    
    /**
     * Sube la valoracion en segundo plano mostrando un dialogo de progreso
     * y, al terminar, el mensaje final con el boton para finalizar.
     */
    public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void>{

    	private AlertDialog alert;
    	private TextView text;
    	private ProgressBar pb;
		private View v;

    	public SubirHistoricosAsync(){
    		alert = new AlertDialog.Builder(Flujo.this.getActivity()).create();	
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		LayoutInflater inflater =  Flujo.this.getActivity().getLayoutInflater();
    	    v = inflater.inflate(R.layout.popuptxtencuesta, null);
    	    alert.setView(v);
    	    alert.setInverseBackgroundForced(true);
    	    alert.setIcon(R.drawable.icon);
    	    alert.setTitle(R.string.app_name);
    	    // Not cancelable, so the dialog closes only through its button.
    	    alert.setCancelable(false);
    	    Button boton=(Button)v.findViewById(R.id.Button01);
    		boton.setText(Flujo.this.getText(R.string.btn_cancel));
    		boton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				alert.dismiss();
    				// While uploading, the button cancels by leaving the screen; it is replaced
    				// with the finish action once the upload ends.
    				Flujo.this.getActivity().onBackPressed();
    			}
    		});
    	    text=(TextView)v.findViewById(R.id.TextView01);
    	    text.setText(R.string.lab_subiendo_cuest);
    	    pb=(ProgressBar)v.findViewById(R.id.progressBar1);
    	    pb.setVisibility(View.VISIBLE);
    	    alert.show();
    	}
    	
		@Override
		protected Void doInBackground(Void... params){
			
			boolean res = false;
			// With no network the upload is not attempted and res stays false, which leads to the
			// stored message.
			if (isNetworkAvailable())
				res = SubirDatos(Integer.toString(Flujo.this.idseleccionada));
			
			//Para parar la barra de progreso 
			Flujo.this.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
				}
			});
			
			String msj;
			// A non-blank survey text is shown only after a successful upload; a failed upload
			// always shows the stored message, and a null or blank text falls back to the
			// transmitted message.
			if (theForm.getTxtfinal()!=null) {
	    	    if (theForm.getTxtfinal().trim().length()>0){
	    	    	if (res) 
	    	    		msj=theForm.getTxtfinal();//Un mensaje especifico de la encuesta
	    	    	else 
	    	    		msj=Flujo.this.getText(R.string.valoracion_almacenada).toString();
	    	    }else{ 
	    	    	if (res) 
	    	    		msj = Flujo.this.getText(R.string.valoracion_transmitida).toString();//"Valoración Transmitida";
	    	    	else
	    	    		msj = Flujo.this.getText(R.string.valoracion_almacenada).toString();//"Valoración NO Subida y Almacenada";
	    	    }
	    	} else{ 
    	    	if (res) 
    	    		msj = Flujo.this.getText(R.string.valoracion_transmitida).toString();//"Valoración Transmitida";
    	    	else
    	    		msj = Flujo.this.getText(R.string.valoracion_almacenada).toString();//"Valoración NO Subida y Almacenada";
			}
			// Copied to a final local so the Runnable below can use it.
			final String msjFinal = msj;
			
			Flujo.this.getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	text.setText(msjFinal);
			    	// The same layout button is reused and relabeled, so its earlier cancel
			    	// listener is replaced by finish.
			    	Button btn=(Button)v.findViewById(R.id.Button01);
 	    			btn.setText(Flujo.this.getText(R.string.btn_finalizar));
 	    			btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							alert.dismiss();
							// Finishing the activity runs onStop, which sets the OK result when no
							// photo, map or video flag is set.
							Flujo.this.finish();
						}
 	    			});					
				}
				
			});
		     
			return null;    		
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
		}
    }        

}
