/*
 * Shows the community users of one survey and planning, whose ids arrive through the launching
 * Intent, as a list coloured by whether each user's answer count has reached 48. When the network
 * is available, ObtenerUsuarios fetches the users from the server, inserts or updates them in the
 * local SQLite database, and then reloads them from there. Without a network, onCreate reads them
 * straight from the database. setDatos works out each user's answered count and installs
 * RowAdapter over the same list that onListItemClick indexes, so list positions and rows stay
 * aligned. Every database read first calls setManejador and then closes the database again.
 */
package es.zentevia.usuarios;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zentevia.bd.AccesoBD;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.UsuarioComunidadAccesoBD;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.UsuarioComunidad;
import es.zentevia.horario.HorarioActivity;
import es.zentevia.pasarela.Parser_Usuario_Comunidad;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ListadoUsuariosActivity extends ListActivity {
	/**
	 * Holds the activity itself; the ProgressDialog and the row colour lookups in the adapter use
	 * it.
	 */
	protected Context context = this;
	
	private static String tag = ListadoUsuariosActivity.class.getName();
	private UsuarioComunidadAccesoBD usuarioComBD = new UsuarioComunidadAccesoBD();
	private Utilidades ut = new Utilidades();
	/**
	 * Starts empty and is replaced by each reload from the database, so the first log in onCreate
	 * always prints 0.
	 */
	private List<UsuarioComunidad> usuarios = new ArrayList<UsuarioComunidad>();
	
	@SuppressWarnings("unused")
	protected String id_usuario_remoto, tipo_usuario, id_encuesta, id_planificacion, id_usuario, uriServidor;
	protected int opcion;//El valor 1 es evaluar terceros y 2 es autoevaluacion. (Por defecto evaluar terceros)
	
	protected static final String nombreBD = "enquest";
	/**
	 * Reassigned on every read; each use opens it through a fresh manejadorbd and closes it right
	 * after.
	 */
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;
	
	protected LogWriting lw;
	
	
	 /**
	  * Reads the ids from the Intent, with opcion defaulting to 1. The list is filled either later
	  * by the task's onPostExecute or right away from the database. An empty result installs no
	  * adapter.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_usuarios_com);
	        lw = new LogWriting(getApplicationContext());
	        
	        // Show the Up button in the action bar.
	        setupActionBar();
	        Intent i = this.getIntent();
	        id_usuario = i.getStringExtra("idusu");
	        id_usuario_remoto = i.getStringExtra("idusuremoto");
	        uriServidor = i.getStringExtra("uriServidor");
	        tipo_usuario = i.getStringExtra("tipousuario");
	        id_encuesta = i.getStringExtra("ider");
	        id_planificacion = i.getStringExtra("idpubr");
	        opcion = i.getIntExtra("opcion", 1);
	        Log.i(tag, "Usuarios BD: "+usuarios.size());
	        if(ut.isNetworkAvailable(getApplicationContext())) {
	        	ObtenerUsuarios ou = new ObtenerUsuarios();
	        	ou.execute();
	        }
	        else {
	        	setManejador();
	        	db = manejadorbd.getReadableDatabase();
	        	usuarios = usuarioComBD.getAllUsuariosComunidad(db,id_encuesta, id_planificacion);	
	        	manejadorbd.cerrarBasedatos(db);
	        	if(usuarios.size()>0) {
	        		setDatos(usuarios);
	        	}
	        }
	 }

	/**
	 * Skipped on the first resume, because onCreate has already started loading. On later resumes,
	 * such as returning from HorarioActivity, it reloads from the database so the counts reflect
	 * new answers. If the database has no users, it fetches from the server or shows a toast.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(tag, "onResume");
		if(!primera) {
        	setManejador();
        	db = manejadorbd.getReadableDatabase();
        	usuarios = usuarioComBD.getAllUsuariosComunidad(db,id_encuesta, id_planificacion);
        	manejadorbd.cerrarBasedatos(db);

			Log.i(tag, "Usuarios BD: "+usuarios.size());
			
			if(usuarios.size()>0)
				setDatos(usuarios);
			else {
				if(ut.isNetworkAvailable(getApplicationContext())) {
					ObtenerUsuarios ou = new ObtenerUsuarios();
					ou.execute();
				}
		        else
		        	Toast.makeText(getApplicationContext(), getResources().getText(R.string.popup_imposible_conexion), Toast.LENGTH_LONG).show();
			}
		}
		// Cleared after the check, so only the resume that follows onCreate is skipped.
		primera = false;
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(getString(R.string.menu_ctx_usuarios));
		}
	}
	
    @Override
	protected void onListItemClick(ListView l,View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    	// position indexes the same list that setDatos passed to the adapter, so it matches the
    	// tapped row.
    	UsuarioComunidad usu = usuarios.get(position);
    	// With opcion 1, the selected user's remote id goes out as idusuariosuplantado. Otherwise
    	// no remote id is sent and momentohumedo is set to 1. Both branches pass the user's
    	// params.
    	if(opcion == 1) {
	    	Intent newFormInfo = new Intent(this, HorarioActivity.class);
	    	newFormInfo.putExtra("idusu", id_usuario);
	    	newFormInfo.putExtra("uriServidor", uriServidor);
	    	newFormInfo.putExtra("idusuariosuplantado", Integer.toString(usu.getIdremoto()));
	    	newFormInfo.putExtra("paramsusu", usu.getParams());
			startActivity(newFormInfo);
    	}
    	else {
	    	Intent newFormInfo = new Intent(this, HorarioActivity.class);
	    	newFormInfo.putExtra("idusu", id_usuario);
	    	newFormInfo.putExtra("uriServidor", uriServidor);
	    	newFormInfo.putExtra("paramsusu", usu.getParams());
	    	newFormInfo.putExtra("momentohumedo", 1);
			startActivity(newFormInfo);
    	}
        Toast.makeText(this, usu.getNombre()+" seleccionado", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Starts true and is read by onResume to skip its first run.
     */
    private boolean primera = true;
    
    /**
     * Each user's contestadas is the number of ';'-separated params segments containing "res" plus
     * the number of cuestionario rows whose params contain usuariosuplantado=<idremoto>;. The user
     * is marked complete only when that total is exactly 48. For example, params "x;res1=3;res2=1"
     * give cont 2, and with 46 matching rows the total is 48, so completo becomes 1. A null list
     * does nothing.
     */
    public void setDatos(List<UsuarioComunidad> usuarios) {
    	if(usuarios != null) { 	
    		//Mostramos todos los usuarios y luego cambiamos el estado si se da el caso
    		for(int i = 0; i < usuarios.size(); i++){
    			int cont = 0;
    			UsuarioComunidad usu = usuarios.get(i);
    			Log.i(tag, "Usuarios "+usu.toString());
    			if(opcion == 1) {
    				// The backslashes escape ';' for the regex, so params are cut at each
    				// semicolon.
    				String params_enc [] = usu.getParams().split("\\;");
	    			for(int j=0; j<params_enc.length; j++){
						if(params_enc[j].contains("res")){
							cont++;
						}
					}
	    			
	    			//Obtenemos el número de contestada por parte de otros Usuarios
		        	setManejador();
		        	db = manejadorbd.getReadableDatabase();
		        	AccesoBD aBD = new AccesoBD();
		        	// The ';' after the id keeps id 5 from matching usuariosuplantado=55;, because
		        	// the pattern requires the semicolon right after the digits.
		        	int res = aBD.listarEntero(db, null, "select count(id) from cuestionario where params like '%usuariosuplantado="+usu.getIdremoto()+";%'");
		        	manejadorbd.cerrarBasedatos(db);
	    			// Any other total leaves completo at whatever value the user already had.
	    			if((cont+res)==48)
	    				usu.setCompleto(1);
	    			usu.setContestadas(cont+res);
    			}
    			else {
    				// The segment count here comes from the record returned by
    				// getUsuarioComunidadByNoId for the same remote id, encuesta and
    				// planificacion. If that returns null, this user's contestadas and completo
    				// are left unchanged.
    				setManejador();
    	        	db = manejadorbd.getReadableDatabase();
    	        	UsuarioComunidadAccesoBD ucaBD = new UsuarioComunidadAccesoBD();
    	        	UsuarioComunidad otro = ucaBD.getUsuarioComunidadByNoId(db, usu.getIdremoto(), usu.getIder(), usu.getIdpuber());
    	        	manejadorbd.cerrarBasedatos(db);
        			if(otro!=null){
        				String params_enc [] = otro.getParams().split("\\;");
        				for(int j=0; j<params_enc.length; j++){
    						if(params_enc[j].contains("res")){
    							cont++;
    						}
    					}
        				//Obtenemos el número de contestada por parte de otros Usuarios
        	        	setManejador();
        	        	db = manejadorbd.getReadableDatabase();
        	        	AccesoBD aBD = new AccesoBD();
        	        	int res = aBD.listarEntero(db, null, "select count(id) from cuestionario where params like '%usuariosuplantado="+usu.getIdremoto()+";%'");
        	        	manejadorbd.cerrarBasedatos(db);
        				if((cont+res)==48)
        					usu.setCompleto(1);
        				usu.setContestadas(cont+res);
        			}
    			}
			}
    		// Built over the list just annotated, so the counts and colours set above are what the
    		// rows show.
    		adapter = new RowAdapter(this, usuarios);
            setListAdapter(adapter);
    	}
    }
    
    private RowAdapter adapter;
    
    protected void setManejador () {
    	// A new helper for database "enquest", version 1, on each call; callers open and close the
    	// database through it.
    	manejadorbd= new ManejadorBd(this, nombreBD, null, 1);
    }
	//*********************** Menú *****************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menuactualizar, menu);
		return true;
	}
	
	/**
	 * Home finishes the activity. The refresh button reruns ObtenerUsuarios when the network is
	 * available, and otherwise shows the no-connection toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                handled = true;
                break;
			case R.id.actualizarmenuboton:
				try {
					if(ut.isNetworkAvailable(getApplicationContext())) {
			        	ObtenerUsuarios ou = new ObtenerUsuarios();
			        	ou.execute();
					}
			        else
			        	Toast.makeText(getApplicationContext(), getResources().getText(R.string.popup_imposible_conexion), Toast.LENGTH_LONG).show();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				handled = true;
				break;
			default:
                handled = super.onOptionsItemSelected(item);
		}
        return handled;
	}
	/**
	 * Adapts the user list to rows; getItemId is simply the position.
	 */
	public class RowAdapter extends BaseAdapter {
        private List<UsuarioComunidad> elements;

        public RowAdapter(Context mContext, List<UsuarioComunidad> elements) {
                this.elements = elements;
        }

        @Override
        public int getCount() { return elements.size(); }
 
        @Override
        public UsuarioComunidad getItem(int position) { return elements.get(position); }
 
        @Override
        public long getItemId(int position) { return position; }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	UsuarioComunidad item = elements.get(position);
        	View row = convertView;
            try {
	            // Sólo si el View no existe, procederemos a inflarlo con nuestro layout
	            if (row == null) {
	                    LayoutInflater inflater = getLayoutInflater();
	                    row = inflater.inflate(R.layout.fila_simple, parent, false);
	            }
	            if(item.getCompleto() == 1)
	    			row.setBackgroundColor(context.getResources().getColor(R.color.green_soft));
	    		else
	    			row.setBackgroundColor(context.getResources().getColor(R.color.red_soft));
	            TextView nombre = (TextView) row.findViewById(R.id.nombre);
	            nombre.setText(item.getNombre());
	            
	            TextView contador = (TextView) row.findViewById(R.id.contador);
	            contador.setText(item.getContestadas()+" de 48");

	        	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return row;
        }
	}
	
	/**
	 * Runs in AsyncTask order: onPreExecute shows a cancelable spinner on the UI thread,
	 * doInBackground syncs the server list into the database, and onPostExecute dismisses the
	 * spinner and reloads the list.
	 */
	private class ObtenerUsuarios extends AsyncTask<String, Void, Integer> {
    	ProgressDialog pDialog;
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(getResources().getString(R.string.obteniendo_datos));
                pDialog.setCancelable(true);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.show();		
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Uses its own local helper and database, so the activity's db and manejadorbd fields,
			// which the UI thread uses, are left alone here.
			ManejadorBd manejadorbd = new ManejadorBd(ListadoUsuariosActivity.this, nombreBD, null, 1);
        	SQLiteDatabase db = manejadorbd.getWritableDatabase();
			try {
				Parser_Usuario_Comunidad puc = new Parser_Usuario_Comunidad(getApplicationContext());
				// The server result is kept locally here. onPostExecute reloads usuarios from
				// the database.
				List<UsuarioComunidad> usuarios = puc.parser_usuarios_comunidad(uriServidor, id_usuario_remoto, tipo_usuario, id_encuesta, id_planificacion);
				if(usuarios != null) { 
		        	for(UsuarioComunidad usuC : usuarios) {
	        			// parseInt throws on a null or non-numeric extra; the general catch then
	        			// logs the exception and returns -1.
	        			usuC.setIder(Integer.parseInt(id_encuesta));
	        			usuC.setIdpuber(Integer.parseInt(id_planificacion));
	        			// Looked up by remote id, encuesta and planificacion: a missing user is
	        			// inserted, and an existing one keeps its local id and is updated in
	        			// place.
	        			UsuarioComunidad buscado = usuarioComBD.getUsuarioComunidadById(db, usuC.getIdremoto(), usuC.getIder(), usuC.getIdpuber());
		        		Log.i(tag,"UsuarioComunidad "+buscado);
		        		if(buscado == null) {
		        			long id = usuarioComBD.insertarUsuarioComunidad(db, usuC.getId(), usuC.getIdremoto(), usuC.getLogin(), usuC.getNombre(), usuC.getParams(), usuC.getIder(), usuC.getIdpuber());
			        		// Logs the insert only when the returned id is not -1.
			        		if((int)id != -1)
								Log.i(tag,"Usu: "+usuC.getId()+" insertado.");
		        		}
		        		else {
		        			usuC.setId(buscado.getId());
		        			long res = usuarioComBD.updateUsuarioComunidad(db, usuC.getId(), usuC.getIdremoto(), usuC.getLogin(), usuC.getNombre(), usuC.getParams(), usuC.getIder(), usuC.getIdpuber());
		        			if((int)res != 0)
								Log.i(tag,"Usu: "+usuC.getId()+" actualizado.");
		        		}
					}
		        }
	        } catch (ParserConfigurationException e) {
				// Each failure is written to the exception log and returns -1.
				lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
				e.printStackTrace();
				return -1;
			} catch (SAXException e) {
				lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
				e.printStackTrace();
				return -1;
			} catch (Exception e) {
				lw.writeExceptionLog(tag+":ObtenerUsuarios:", e);
				e.printStackTrace();
				return -1;
			}
			manejadorbd.cerrarBasedatos(db);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (pDialog != null){
                pDialog.dismiss();
                pDialog = null;
			}
        	setManejador();
        	db = manejadorbd.getReadableDatabase();
        	usuarios = usuarioComBD.getAllUsuariosComunidad(db,id_encuesta, id_planificacion);	
        	manejadorbd.cerrarBasedatos(db);
			if(usuarios.size()>0)
				setDatos(usuarios);
		}
		
	}
}
