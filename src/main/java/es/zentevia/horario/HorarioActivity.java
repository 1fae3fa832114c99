package es.zentevia.horario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.LinePageIndicator;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.AplazadoAccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity que muestra los horarios correspondientes a una encuesta publicada, permitiendo realizarla desde los horarios
 * correspondientes, y permitiendo deshabilitar horas con la opción de aplazar.
 * 
 */
public class HorarioActivity extends ActionBarActivity {
    // Etiqueta para el registro de mensajes en consola
    private static final String tag = HorarioActivity.class.getName();

    // Nombre de la base de datos interna
    protected static final String nombreBD = "enquest";

    // Manejador de la base de datos
    protected ManejadorBd manejadorbd;

    // Acceso a la base de datos
    protected SQLiteDatabase db;

    // Uri donde se encuentra el servidor
    private static String uri;

    // ID del usuario firmado
    private static String idusu;

    // ID del usuario si alguien esta suplantando a otro
    private static String idusuariosuplantado;

    // Cadena que contiene los parametros del usuario
    private static String paramsusu;

    /* Definición de momentos a atender de una publicación */
    private static int momentohumedo;
    /* Fin definicion de momentos atender*/

    // Publicación de la encuesta
    private static Encuesta enc;

    // Lista de días
    static ArrayList<Dia> dias;

    // Lista de horas
    private static ArrayList<Hora> horas = new ArrayList<Hora>();

    // Marcas de selección de cada hora, una lista por día (página)
    static List<List<Boolean>> seleccionados = new ArrayList<List<Boolean>>();

    // Lista de horarios
    private static ListView lv;

    // Día actual
    static Dia diaActual;

    // Dia concreto al que se posiciona desde otra vista
    private static int pos;

    LinePageIndicator titleIndicator;

    private ProgressBar pb;

    private TextView tv;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of
     * the sections. We use a {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * Variable que indica si es la primera vez que se carga la acticidad o no.
     */
    private boolean primera = true;

    static Menu menuActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horario);
        // Recuperacion de la URI del servidor, ID del usuario firmado y cadena con los parametros
        uri = this.getIntent().getStringExtra("uriServidor");
        idusu = this.getIntent().getStringExtra("idusu");
        idusuariosuplantado = this.getIntent().getStringExtra("idusuariosuplantado");
        paramsusu = this.getIntent().getStringExtra("paramsusu");
        momentohumedo = this.getIntent().getIntExtra("momentohumedo", 0);
        pos = this.getIntent().getIntExtra("pos", 0);
        // Las marcas son estáticas: no quedan las de una visita anterior
        seleccionados.clear();
        // Activación del botón de Actionbar para volver a atrás
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Creación de FragmentAdapter para los distintos días
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Inicializacion del indicador de los días
        titleIndicator = (LinePageIndicator)findViewById(R.id.indicator);

        new Sinc_Enc_Dias_Async().execute();
    }

    /**
     * Obtiene los valores para la clase Dia, almacenando los valores en un array de
     * tipo Dia, recuperando la información almacenada para obtener los detalles de las publicaciones
     * a realizar
     */
    public void getDiaHoras(){
        // Los días se preparan aquí y se publican al final: sin días (sin encuesta o sin
        // parámetros) queda la lista vacía, no la de la carga anterior
        ArrayList<Dia> dias = new ArrayList<Dia>();
        // Variable para almacenar las publicaciones
        ArrayList<Encuesta> encs = new ArrayList<Encuesta>();
        setManejador();
        db = manejadorbd.getReadableDatabase();
        // Selección de encuesta o publicación
        if (idusuariosuplantado == null){
        	if (momentohumedo == 1) {
        		PublicacionAccesoBD paBD = new PublicacionAccesoBD();
        		Log.i(tag, "listPublicacionTipo "+idusu);
        		encs = paBD.listPublicacionTipo(db, idusu, "14"); 		
        	}
        	else {
        		PublicacionAccesoBD paBD = new PublicacionAccesoBD();
                encs = paBD.listPublicacion(db, idusu);		
        	}
        } else {
            PublicacionAccesoBD paBD = new PublicacionAccesoBD();
            Log.i(tag, "listPublicacionTipo "+idusu);
            encs = paBD.listPublicacionTipo(db, idusu, "15");
        }

        manejadorbd.cerrarBasedatos(db);
        // Creación de una variable String para los parametros de la encuesta
        String params;

        if(encs.size()>0){
            // Selección de parametros de la cadena
            enc = encs.get(0);
            // Si es oyente suplantado o no
            if (idusuariosuplantado == null){
            	if (momentohumedo == 1){
                    params = paramsusu;
                }
            	else{
                    params = enc.getParams();
                }
            } else {
                params = paramsusu;
            }
            
            if (params != null) {
                if (params.length() > 0) {
                    /* Crear array de dias */
                    dias = new ArrayList<Dia>();

                    // Division de los campos de la cadena del usuario por ;
                    String[] params_enc = params.split("\\;");
                    
                    String[] id_params_enc = null;
                    
                    //Array de respuestas
                    List<String> params_res = new ArrayList<String>();
                    
                    // Array de activación del horario
                    List<String> params_val = new ArrayList<String>();

                    // Recorrido de la cadena del usuario
                    for (int i = 0; i < params_enc.length; i++) {
                        // Si contiene una "," realizar los siguientes cambios
                        if (params_enc[i].contains(",")) {
                            Dia h = new Dia();

                            // Dividir variable por =
                            String[] var_values = params_enc[i].split("\\=");
                            if (var_values.length > 1) {
                                String var = var_values[0];

                                // Si contiene cal, crear un día con los valores obtenidos
                                if (var.contains("cal")) {
                                    String values = var_values[1];
                                    String[] value = values.split("\\,");
                                    // A "cal" entry needs day, start, end and interval, in that
                                    // order. Entries with fewer than four comma fields are
                                    // ignored.
                                    if (value.length > 3) {
                                        h.setDia(value[0]);
                                        h.setHoraIni(value[1]);
                                        h.setHoraFin(value[2]);
                                        h.setIntervalo(value[3]);
                                        dias.add(h);
                                    }
                                }

                                // Si contiene res. meter las variables obtenidadas en la cadena String en params_res
                                else if (var.contains("res")) {
                                	params_res.add(var_values[1]);
                                }
                                
                                // Si contiene val. meter las variables obtenidadas en la cadena String en params_val
                                else if (var.contains("val")) {
                                	params_val.add(var_values[1]);
                                }
                            }
                        }
                    }
                    // Definición de momentos a atender de una publicación
                    if (momentohumedo == 1){
                    	// The "franjas" value is expected to be wrapped as franjas="...". The last
                    	// two characters are cut off, presumably the closing quote and separator.
                    	// The rest is split on "|" into one entry per slot.
                    	String[] params_franja = params.split("franjas\\=\"");
                        if (params_franja.length > 1){
                        	String franja = params_franja[1];
                        	// A "franjas" value shorter than two characters makes substring throw
                        	// StringIndexOutOfBoundsException.
                        	franja = franja.substring(0, franja.length()-2);
                        	id_params_enc = franja.split("\\|");
                        }
                    }
                    // Fin de definición de momentos a atender de una publicación

                    if (dias.size() > 0) {
                        for (int i = 0; i < dias.size(); i++) {
                            // Para cada dia guardar en esa posicion del array de días un dia
                            Dia dia = dias.get(i);

                            // Obtención de horas de los días de la cadena recuperada
                            DateFormat dfhora = new SimpleDateFormat("HH:mm");
                            Date horaini;
                            Date horafin;
                            try {
                                horaini = dfhora.parse(dia.getHoraIni());
                                horafin = dfhora.parse(dia.getHoraFin());

                                Calendar calendarhoraini = Calendar.getInstance();
                                calendarhoraini.setTime(horaini);
                                Calendar calendarhorafin = Calendar.getInstance();
                                calendarhorafin.setTime(horafin);
                                long milisec2 = calendarhorafin.getTimeInMillis();
                                long milisec1 = calendarhoraini.getTimeInMillis();

                                // Diferencia en minutos
                                long secdif = (milisec2 - milisec1) / (60 * 1000);

                                for (int x = 0; x < params_val.size(); x++) {
                                    String param_val = params_val.get(x);
                                    // The day is matched by substring inside the whole "val"
                                    // entry. vals[1] must be an integer and vals[2] must exist,
                                    // otherwise parseInt or the array index throws.
                                    if (param_val.contains(dia.getDia())) {
                                        String[] vals = param_val.split("\\,");
                                        dia.setEstado(Integer.parseInt(vals[1]));
                                        dia.setEstado_texto(vals[2]);
                                    }
                                }

                                // A non-numeric interval throws NumberFormatException, which the
                                // ParseException catch does not handle. An interval of 0 makes the
                                // loop below never advance j.
                                int intervalo = Integer.parseInt(dia.getIntervalo());
                                String lastHour = dfhora.format(calendarhoraini.getTime());

                                // Slots are generated while a whole interval still fits before the
                                // end time. Example: 09:00-10:00 every 20 minutes gives secdif 60,
                                // so j takes 20, 40 and 60 and yields 09:00-09:20, 09:20-09:40 and
                                // 09:40-10:00. With 09:00-10:00 every 25 minutes only 09:00-09:25
                                // and 09:25-09:50 are made, and the remaining 10 minutes are
                                // dropped.
                                for (int j = intervalo; j <= secdif; j = j + (intervalo)) {
                                	// Se crea un objeto de tipo Hora
                                    Hora h = new Hora();
                                    // Se añaden los intervalos
                                    calendarhoraini.add(Calendar.MINUTE, intervalo);
                                    h.setHoraIni(lastHour);
                                    h.setHoraFin(dfhora.format(calendarhoraini.getTime()));
                                    lastHour = dfhora.format(calendarhoraini.getTime());

                                    // This key has the form "=day,start,end,interval;" and must
                                    // match, character for character, the text stored in
                                    // cuestionario params and the key written by the postpone
                                    // action in onOptionsItemSelected. Changing the format breaks
                                    // both lookups.
                                    String idhorasinid = "="+dia.getDia()+","+h.getHoraIni()+","+h.getHoraFin()+","+dia.getIntervalo()+";";
                                    // Same key without the leading "=" or trailing ";", compared
                                    // against the values collected from "res" entries.
                                    String idhorasini =  dia.getDia()+","+h.getHoraIni()+","+h.getHoraFin()+","+dia.getIntervalo();
                                    String idhora =  "id"+idhorasinid;

                                    /* Definición de momentos a atender de una publicación */
                                    if (momentohumedo == 1){
                                    	setManejador();
                                        db = manejadorbd.getReadableDatabase();
                                        // Cuenta los cuestionarios completos de esta hora
                                        AccesoBD aBD = new AccesoBD();
                                        int res = aBD.listarEntero(db, null, "select count(c.id) from cuestionario c, historico h, publicacion p  where c.params like " + DatabaseUtils.sqlEscapeString("%" + idhora + "%") + " " +
                                                "and c.idpub = p.id and p.tipo = 14 and p.activa = 1 and c.id = h.idc and h.estadoCompleto = 1");
                                        manejadorbd.cerrarBasedatos(db);
                                        // Si la respuesta no contiene ningún cuestionario
                                        if (res == 0){
                                            h.setNum_contestaciones(0);
                                            // Si la encuesta contiene los ID de encuesta específicos para los momentos
                                            if (id_params_enc != null){
                                            	// Recorremos esos id's de las encuestas
                                            	for (int l = 0; l < id_params_enc.length; l++){
                                            		// Si coinciden realiza las siguientes acciones
                                            		if (id_params_enc[l].contains(idhora)){
                                                        h.setEncuestaParams(id_params_enc[l]);
                                            			h.setEstado(5);
                                            		}
                                            	}
                                            	if (h.getEstado() != 5){
                                            		h.setEstado(6);
                                            	}
                                            	Log.i(tag, "id_params_enc != null   estado="+h.getEstado());
                                            } else {
                                            	h.setEstado(6);
                                            }
                                    	// Si contiene algún cuestionario realiza las siguientes acciones
                                    	} else {
                                			h.setNum_contestaciones(res);
                                			// State 7 means at least one completed questionnaire
                                			// of type 14 exists for this slot.
                                			h.setEstado(7);
                                    	}
                                    /* Fin definición de momentos a atender de una publicación */

                            		// Si no se trata de un momento realiza las siguientes acciones
                          		} else {
                                    // Resp contiene entidades completas
                                    if (params_res.size() > 0){
          			  	            	int cont = 0;
          			  	            	// Recorre las respuestas
          			  	            	for (int k =0; k < params_res.size(); k++){
          			  	            		String param_res = params_res.get(k);
          			  	            		// Si coinciden datos realiza las siguientes acciones
          			  	            		if (param_res.equalsIgnoreCase(idhorasini)){
          			  	            			cont++;
          			  	            		}
          			  	            	}
          			            		if (cont>0){
          			  	            		h.setEstado(1);
        			  	            		h.setNum_contestaciones(cont);
     			  	            		} else {
    			  	            			h.setNum_contestaciones(0);
    			  	            		}
          			  	            }
                                    setManejador();
                                    db = manejadorbd.getReadableDatabase();
                                    AccesoBD aBD = new AccesoBD();
                                    // Consulta para recuperar el número de contestaciones de la encuesta del horario y,
                                    // en el de un usuario de la comunidad, las de ese usuario
                                    String suplantado = idusuariosuplantado == null ? "%" : "%idusuariosuplantado=" + idusuariosuplantado + ";%";
                                    int res = aBD.listarEntero(db, new String[] {Integer.toString(enc.getId()), suplantado}, "select count(c.id) from cuestionario c, historico h, publicacion p  where c.params like " + DatabaseUtils.sqlEscapeString("%" + idhora + "%") + " " +
                                                "and c.idpub = p.id and p.id = ? and c.params like ? and p.tipo = 15 and p.activa = 1 and c.id = h.idc and h.estadoCompleto = 1");
                                    manejadorbd.cerrarBasedatos(db);
                                    // Si hay alguna contestación completa
                                    if (res>0){
                                        h.setEstado(1);
                                        // The displayed count keeps the larger of the
                                        // parameter-based count and the database count. The two
                                        // counts are not added together.
                                        if (h.getNum_contestaciones()<res){
                                            h.setNum_contestaciones(res);
                                        }
                                    } else if (h.getNum_contestaciones() == 0){
                                        h.setNum_contestaciones(0);
					                    // A slot whose "=day,...;" key appears anywhere in the
					                    // parameter string is treated as answered.
					                    if (params.contains(idhorasinid)){
                                            h.setEstado(1);
					                     } else {
                                            setManejador();
                                            db = manejadorbd.getReadableDatabase();
                                            AplazadoAccesoBD aaBD = new AplazadoAccesoBD();
				                            int isAplazado = aaBD.existAplazadoAplazado(db, enc.getIder(), enc.getIdpuber(), idhora);
                                            manejadorbd.cerrarBasedatos(db);
	                                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
											Date now = new Date();
											String nowDia = df.format(now);
											String nowHora = dfhora.format(now);
											// Round-tripping the current time through "HH:mm"
											// drops the date. This lets it be compared with the
											// slot times, which were parsed the same way. Minutes
											// at the end of the slot still count as inside it.
											Date nowHoraDate = dfhora.parse(nowHora);
											Calendar calendarnowhora = Calendar.getInstance();
											calendarnowhora.setTime(nowHoraDate);
											long milisecNowHora = calendarnowhora.getTimeInMillis();
											Date horaIniDate = dfhora.parse(h.getHoraIni());
											Calendar calendarinihora = Calendar.getInstance();
											calendarinihora.setTime(horaIniDate);
											long milisecHoraIni = calendarinihora.getTimeInMillis();
											Date horaFinDate = dfhora.parse(h.getHoraFin());
											Calendar calendarfinhora = Calendar.getInstance();
											calendarfinhora.setTime(horaFinDate);
											long milisecHoraFin = calendarfinhora.getTimeInMillis();
											Date diaDate = df.parse(dia.getDia());
											Calendar calendardia = Calendar.getInstance();
											calendardia.setTime(diaDate);
											long milisecdia = calendardia.getTimeInMillis();
											// Round-tripping today through "dd/MM/yyyy" drops the
											// time of day, so the day comparison below works on
											// midnight values.
											Date nowDiaDate = df.parse(nowDia);
											Calendar calendarNowDia = Calendar.getInstance();
											calendarNowDia.setTime(nowDiaDate);
											long milisecNowDia = calendarNowDia.getTimeInMillis();
				                            if (isAplazado > 0) {
				                                setManejador();
				                                db = manejadorbd.getReadableDatabase();
				                                String razon = aaBD.getRazon(db, Integer.toString(enc.getIder()), Integer.toString(enc.getIdpuber()), idhora);
				                                manejadorbd.cerrarBasedatos(db);
				                                h.setEncuestaParams("aplazada="+razon+";");
				                                // For a postponed slot: state 8 means it is still in
				                                // the future, and state 3 means it is in progress or
				                                // past. On another day, whichever is earlier decides
				                                // between 8 and 3.
				                                if (nowDia.equalsIgnoreCase(dia.getDia())){
					                        			if (milisecNowHora < milisecHoraIni){
		                                                    h.setEstado(8);
				                        			} else if ((milisecHoraIni <= milisecNowHora) && (milisecHoraFin >= milisecNowHora) ){
					                        				h.setEstado(3);
					                        		} else {
				                        				h.setEstado(3);
					                        		}
				                                } else {
				                                	if (milisecNowDia < milisecdia){
				                        				h.setEstado(8);
				                        			}
				                        			else if (milisecNowDia > milisecdia){
				                        				h.setEstado(3);
				                        			}
				                                }
		                                    }
		                                    else {
		                                    	// For a slot that is not postponed: 4 means future
		                                    	// and selectable for postponing, 0 means in
		                                    	// progress, and 2 means already past. The same
		                                    	// day-versus-time split applies as above.
		                                    	if (nowDia.equalsIgnoreCase(dia.getDia())){
				                        			if (milisecNowHora < milisecHoraIni){
				                        				h.setEstado(4);
				                        			} else if ((milisecHoraIni <= milisecNowHora) && (milisecHoraFin >= milisecNowHora) ){
					                        				h.setEstado(0);
					                        		} else {
					                        				h.setEstado(2);
					                        		}
				                        		} 
				                                else {
				                                	if (milisecNowDia < milisecdia){
					                        			h.setEstado(4);
					                        		}
					                        		else if (milisecNowDia > milisecdia){
					                        			h.setEstado(2);
					                        		}
				                                }
		                                    }
					                    }
                                    }
                            	}

				                // The slot is added even when no state was assigned. This happens
				                // when the day string equals today's date text but the date fields
				                // still compare as equal.
				                dia.getHoras().add(h);
                                } /* Fin del for j del intervalo */
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } /* Fin del for i de los días */
                    }
                } else {
                    Log.i(tag, "No tiene parametros!!");
                }
            } else {
                Log.i(tag, "No tiene parametros!!");
            }
        } else {
            Log.i(tag, "No encuesta!!");
        }
        HorarioActivity.dias = dias;
    }
    
    /**
     * Días del usuario calculados por getDiaHoras, en el orden de las páginas del horario, para
     * la lista de días del panel de inicio (que abre el horario en la posición del día)
     */
    public static ArrayList<Dia> getDias(Context context, String idusuario){
        HorarioActivity h = new HorarioActivity();
        h.attachBaseContext(context);
        idusu = idusuario;
        idusuariosuplantado = null;
        momentohumedo = 0;
        h.getDiaHoras();
        return dias;
    }

    protected void onResume(){
        super.onResume();
        Log.i(tag, "onResume");
        // The first onResume comes right after onCreate, which has already started a load. The
        // flag prevents a second concurrent load.
        if (!primera){
	        // Al volver se recarga en el día que se estaba viendo
	        pos = mViewPager.getCurrentItem();
	        new Sinc_Enc_Dias_Resume_Async().execute();
        }
        primera = false;
    }

    /**
     * Only a successful result triggers a reload. Cancelled or failed returns leave the schedule
     * as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(tag, "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
        	new Sinc_Enc_Dias_Async().execute();
        }
    }

    /**
     * Must run on the UI thread after "dias" is filled. The adapter is reattached so the pager is
     * rebuilt for the new number of days, and it jumps to the requested page "pos".
     */
    public void redrawHorario(){
        Log.i(tag, "redrawHorario");
        pb.setVisibility(View.GONE);
        if ((dias != null)&&(dias.size()>0)){
            Log.i(tag, "redrawHorario dias != null && dias.size() > 0");
            tv.setVisibility(View.GONE);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(pos);
	        titleIndicator.setViewPager(mViewPager);
	        titleIndicator.setCurrentItem(pos);
        } else {
            Log.i(tag, "redrawHorario else");
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void redrawHorarioResume(){
        Log.i(tag, "redrawHorarioResume");
        lv.invalidateViews();
    }
    
	/**
	 * A new handler is created on each call. Every query in getDiaHoras therefore opens its own
	 * connection.
	 */
	protected void setManejador() {
		manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.horario, menu);
        menuActionBar = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_aplazar) {
            AlertDialog.Builder alert = new AlertDialog.Builder(HorarioActivity.this);
            alert.setTitle(getString(R.string.alert_txt_mssg));

            // Set an EditText view to get user input
            final EditText input = new EditText(HorarioActivity.this);
            input.setLines(4);

            alert.setView(input);

            alert.setPositiveButton(getString(R.string.aplazar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    Log.i(tag, "Texto introducido: "+value+" dia "+diaActual.getDia());
                    // Each selected slot is marked postponed (state 3) and saved with the same
                    // "id=day,start,end,interval;" key that getDiaHoras later looks up. The
                    // marks of each day in "seleccionados" line up with that day's hours.
                    for (int d = 0; d < seleccionados.size() ; d++){
                    for (int i = 0; i < seleccionados.get(d).size() ; i++){
                    	if (seleccionados.get(d).get(i)){
                    		Dia dia = dias.get(d);
                    		dia.getHoras().get(i).setEstado(3);
                            setManejador();
                            db = manejadorbd.getWritableDatabase();
                            AplazadoAccesoBD aaBD = new AplazadoAccesoBD();
                            String idhora = "id="+dia.getDia()+","+dia.getHoras().get(i).getHoraIni()+","+dia.getHoras().get(i).getHoraFin()+","+dia.getIntervalo()+";";
                            aaBD.insertarAplazado(db, enc.getIder(), enc.getIdpuber(), idhora, 1, value);
                            db.close();
                    	}
                    }
                    }
                    // The selection is cleared, the days are drawn again and the postpone action
                    // hidden, so the next postponement starts with nothing chosen.
                    seleccionados.clear();
                    pos = mViewPager.getCurrentItem();
                    redrawHorario();
                    MenuItem item = menuActionBar.findItem(R.id.action_aplazar);
                    item.setVisible(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.alert_txt_aplazadas_ok), Toast.LENGTH_LONG).show();
                }
            });

            alert.setNegativeButton(getString(R.string.alert_txt_cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_horario, container, false);
            TextView textView = (TextView) v.findViewById(R.id.section_label);
            // Sections are numbered from 1 in newInstance, so 1 is subtracted to get the index
            // into "dias".
            final int section = getArguments().getInt(ARG_SECTION_NUMBER) - 1;
            if ((dias != null)&&(dias.size()>0)){
                if (dias.get(section) != null){
                    if ((dias.get(section).getHoras() != null)&&(dias.get(section).getHoras().size()>0)){
                        textView.setText(getString(R.string.consumo_dia) + " " +dias.get(section).getDia());
                        // Lista y horas de esta página
                        ListView lv = (ListView) v.findViewById(R.id.lv_horario);
                        // Vincular el listView con el horario
                        ArrayList<Hora> horas = dias.get(section).getHoras();

                        // Una lista de marcas por día, con una marca por hora de ese día
                        while (seleccionados.size() <= section){
                        	seleccionados.add(new ArrayList<Boolean>());
                        }
                        final List<Boolean> marcas = seleccionados.get(section);
                        while (marcas.size() < horas.size()){
                        	marcas.add(false);
                        }

                        /* Definición de momentos a atender de una publicación */
                        if (momentohumedo == 0){
                        /* Fin definición de momentos a atender de una publicación */
	                        if (idusuariosuplantado == null)
	                            lv.setAdapter(new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "", marcas));
	                        else
	                            lv.setAdapter(new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "idusuariosuplantado="+idusuariosuplantado+";", marcas));

	                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                            @Override
	                            public void onItemClick(AdapterView<?> parent, View view,
	                                                    int position, long id) {
	                                // Only future slots (state 4) may be selected and postponed. The
	                                // postpone action is shown only while at least one slot is selected.
	                                if (dias.get(section).getHoras().get(position).getEstado() == 4){
		                               // Seleccionar
		                        		marcas.set(position, !marcas.get(position));
		                        		int tam = 0;
			                        	for (List<Boolean> l : seleccionados)
			                        	for (Boolean b : l)
			                                if(b)
			                                   tam++;
			                                MenuItem item = menuActionBar.findItem(R.id.action_aplazar);
			                                if (tam == 0)
			                                    item.setVisible(false);
			                                else
			                                    item.setVisible(true);

		                        		if (marcas.get(position)){
		                        			view.setBackgroundColor(Color.LTGRAY);
		                        		} else {
		                        			view.setBackgroundColor(Color.WHITE);
		                        		}
		                                diaActual = dias.get(section);
	                                }
	                            }
	                        });
                            /* Definición de momentos a atender de una publicación */
                        } else if (momentohumedo == 1) {
                    		lv.setAdapter(new HorarioListViewAdapter(getActivity(), R.layout.fragment_horario, dias.get(section).getHoras(), dias.get(section), enc, idusu, uri, "", marcas));
                        }
                        /* Fin definición de momentos a atender de una publicación */
                    }
                }
            }
            return v;
        }

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            Log.i(tag, "getItem "+position);
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Una página por cada día
            return dias.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Only the first three pages have titles, and later pages get null.
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Tarea asincrona que carga los días y horas de la encuesta desde la base de datos interna
     */
    public class Sinc_Enc_Dias_Async extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            pb = (ProgressBar)findViewById(R.id.pb_horario);
            pb.setVisibility(View.VISIBLE);
            // The days and slots are loaded off the UI thread because the database is queried for
            // every slot.
            pb.showContextMenu();
            tv = (TextView) findViewById(R.id.tv_no_horario);
            tv.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (idusu != null){
                getDiaHoras();
            } else {
                Log.i(tag, "IDUSU == null");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSectionsPagerAdapter.notifyDataSetChanged();
            redrawHorario();
        }
    }
    
    /**
     * Tarea asincrona que recarga los días y horas de la encuesta al volver a la actividad
     */
    public class Sinc_Enc_Dias_Resume_Async extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (idusu != null){
                getDiaHoras();
            } else {
                Log.i(tag, "IDUSU == null");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mSectionsPagerAdapter.notifyDataSetChanged();
            redrawHorario();
        }
    }
    
}
