/*
 * Shows the user's messages as an expandable list in which each group row holds the title, a
 * formatted date and a delete icon, and each child holds the HTML body. On every resume,
 * MensajesAsync shows a modal progress dialog and reads the active user from the local SQLite
 * database. If the network is available, it fetches messages newer than the stored "timestampMsj"
 * from the server, inserts them and advances that timestamp. It then reloads every stored message
 * into the shared mensajes list and saves the unread count under "badge"; back on the UI thread,
 * mostrarMensajes builds the adapter from that list. Expanding an unread message marks it read and
 * decrements the badge, and deleting one removes its row and rebuilds the adapter arrays.
 */
package es.zentevia.mensajes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.enquestaudit.R;
import es.zentevia.pasarela.Parser_Pasarela;
import es.zentevia.utilidades.Utilidades;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Clase que visualiza el panel de mensajes.
 */
public class Mensajes extends ActionBarActivity{
	
	/**
	 * Database name handed to ManejadorBd, always opened with version 1.
	 */
	private static final String nombreBD = "enquest";
	/**
	 * Shared by the worker thread and UI listeners; each database step reassigns it before opening
	 * and closes it through manejadorbd afterwards.
	 */
	private SQLiteDatabase db;
	private ManejadorBd manejadorbd;
	String tag =   Mensajes.class.getName();
    
    /**
     * Holds the newest message date as a string of epoch milliseconds; doInBackground overwrites
     * the intent value read in onCreate with the stored "timestampMsj".
     */
    private String timestamp;
    /**
     * Intent extras are only a fallback for these ids; doInBackground replaces them with the
     * active user row when one exists.
     */
    private int idusu;
    private int idgfk;
    private String uriServidor;
    /**
     * idr and tipousuario decide which id is sent to the server when fetching messages.
     */
    private int idr;
    private String tipousuario;
	
	/** The adapter. */
private ExpandableListAdapter mAdapter;
	
	/** The mensajes. */
private ArrayList<Mensaje> mensajes;
	
	/* (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only logged here; the value used for the server request is loaded again in
        // doInBackground.
        timestamp = this.getIntent().getStringExtra("timestamp");
		uriServidor = getApplicationContext().getString(R.string.Servidor);
		// finish() only schedules the close, so the action bar setup below still runs even when
		// the screen is dismissed during a sync.
		boolean fromNotification = this.getIntent().getBooleanExtra("fromNotification",false);
		if (fromNotification && EnquestSurvey.actualizando){ //si estamos en plena actualizacion sincronizando con el servidor, desactivar creacion de Mensajes
			this.finish();
		}
        Log.i(tag, "onCreate timestamp:"+timestamp);
        
        ActionBar ab =  getSupportActionBar();
        ab.setTitle(R.string.msj_title);
        ab.setDisplayShowHomeEnabled(true);
        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        ab.setDisplayHomeAsUpEnabled(true);//activas comoBtnSubir
	}
	
	/**
	 * Sets the manejador.
	 */
	protected void setManejador(){
		// Creates a new helper on every call, so callers must open and close their own database
		// from the returned manejadorbd.
		this.manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
	}
	
    /**
     * Metodo onResume publico.
     */
    @Override
    public void onResume(){
        super.onResume();
        // The layout is inflated on every resume, so the list is rebuilt from scratch each time
        // the screen returns to the front.
        setContentView(R.layout.mensajes);
        
        /*Hilo que realiza peticion a servidor para recoger mensajes*/
		MensajesAsync ma = new  MensajesAsync();
		// An AsyncTask can be executed only once, hence a new instance per resume.
		ma.execute();
	}

	/**
	 * Monta la lista de mensajes cuando termina la carga.
	 */
	private void mostrarMensajes(Integer resultado) {
			// Runs on the UI thread from onPostExecute, once doInBackground has filled mensajes.
			// If the load did not succeed, no adapter is set and the list stays empty.
			if(resultado==1){
				ExpandableListView epView = (ExpandableListView)findViewById(R.id.expandableListView);
		    	//establecemos el adaptador (Datos de mensaje:Fecha, Titulo...).
		    	mAdapter = new MyExpandableListAdapter();
		    	rellenarMyExpandableListAdapter();
		    	epView.setAdapter(mAdapter);
		    	// ocultar icono que indica si el grupo esta desplegado o contraido  
		    	epView.setGroupIndicator(null);
		    	epView.setScrollContainer(true);
		    	epView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		    	
		    	epView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
		    		public void onGroupExpand (int groupPosition){
		    			try {
		    				// groupPosition indexes mensajes directly, which works because the
		    				// groups array is built from mensajes in the same order.
		    				final Mensaje msj = mensajes.get(groupPosition);
		    				// Only unread messages (estado 0) are updated, so expanding the same
		    				// message again does not decrement the badge twice.
		    				if (msj.getEstado() == 0){
		    					setManejador();
		    					db =  manejadorbd.getWritableDatabase();
		    					
		    					manejadorbd.updateEstadoMsj(db, msj.getId()); //marcar mensaje como leido.
		    					msj.setEstado(1);
		    					manejadorbd.cerrarBasedatos(db);//cerrado de la base de datos.
		    					
		    					SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
		    					// The badge is stored as a string; it is lowered by one only when
		    					// non-zero, so it never goes negative, e.g. "3" becomes "2" and
		    					// "0" stays "0".
		    					String badge = mPreferences.getString("badge", "0");
		    					if (Integer.parseInt(badge)!=0){
		    						SharedPreferences.Editor editor = mPreferences.edit();
			    					editor.putString("badge", Integer.toString(Integer.parseInt(badge)-1));
		    						editor.commit();
		    					}
		    				}
		    		        
		    			}catch (SQLiteFullException sqlefe) {
		    				// Each SQLite failure is logged and the database closed; the last,
		    				// generic handler only logs.
		    				Log.i(tag, "Bd llena,"+sqlefe);
		    				manejadorbd.cerrarBasedatos(db);
		    			} catch (SQLiteDiskIOException sqledie) {
		    				Log.i(tag, "Error acceso I/O a bd,"+sqledie);
		    				manejadorbd.cerrarBasedatos(db);
		    			} catch (SQLiteConstraintException sqlece) {
		    				Log.i(tag, "Error constraint en bd,"+sqlece);
		    				manejadorbd.cerrarBasedatos(db);
		    			} catch (SQLiteDatabaseCorruptException sqldce) {
		    				Log.i(tag, "Bd corupta,"+sqldce);
		    				manejadorbd.cerrarBasedatos(db);
		    			} catch (SQLException sqle) {
		    				Log.i(tag, "Error bd generico,"+sqle);
		    				manejadorbd.cerrarBasedatos(db);
		    			} catch (Exception e) {
		    				Log.e("BACKGROUND_PROC", e.getMessage());
		    			}
		    		}
		    	});
	        }
	}
    
	/**
	 * Obtener el numero de mensajes no leidos.
	 *
	 * @return String numero de mensajes no leidos
	 */
	private String getMensajesNoLeidos(){
		// Returned unchanged when the query yields no row.
		String numMsj = "0";
		this.manejadorbd = new ManejadorBd(this, nombreBD, null, 1);
		db =  manejadorbd.getReadableDatabase();
    	// The count query yields a single row, so the loop keeps that one value.
    	String query = "select count(id) from mensaje where estado=0;";
    	Cursor c = db.rawQuery(query, null);
    	if (c.moveToFirst()) {
    		do{
       			numMsj = c.getString(0);
       		}while(c.moveToNext());
    		c.close();
       	}
    	manejadorbd.cerrarBasedatos(db);
    	return numMsj;
	}
	
	/**
     * Inicializar la lista de Mensajes cargados en la BD.
     */
    private void inicializarMensajes(){
    	// The list is replaced first, so a failed load leaves an empty list rather than the
    	// previous contents.
    	mensajes = new ArrayList<Mensaje>();
		try {
			setManejador();
			db =  manejadorbd.getReadableDatabase();
        	// Casting timestamp to INTEGER sorts numerically, newest first; as text, "999" would
        	// sort above "1000".
        	String query  = "select id,title,body,timestamp,estado from mensaje order by CAST(timestamp AS INTEGER) desc;";
        	String args[] = null;
        	Cursor c = db.rawQuery(query, args);
    		if (c.moveToFirst()) {
    			mensajes = new ArrayList<Mensaje>();
    			do{
    				Mensaje msj = new Mensaje();
    				msj.setId(c.getInt(0));
    				msj.setTitle(c.getString(1));
    				msj.setBody(c.getString(2));
    				msj.setDate(c.getString(3));
    				msj.setEstado(c.getInt(4));
    				mensajes.add(msj);
    			} while(c.moveToNext());
    		}
        	c.close();
        	manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteFullException sqlefe) {
			Log.i(tag, "Bd llena,"+sqlefe);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDiskIOException sqledie) {
			Log.i(tag, "Error acceso I/O a bd,"+sqledie);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteConstraintException sqlece) {
			Log.i(tag, "Error constraint en bd,"+sqlece);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLiteDatabaseCorruptException sqldce) {
			Log.i(tag, "Bd corupta,"+sqldce);
			manejadorbd.cerrarBasedatos(db);
		} catch (SQLException sqle) {
			Log.i(tag, "Error bd generico,"+sqle);
			manejadorbd.cerrarBasedatos(db);
		} catch (Exception e) {
			Log.e("BACKGROUND_PROC", e.getMessage());
		}
    }

    /**
     * Metodo que carga en el objeto para mensajes los mensajes cargados en la lista mensajes.
     */
	private void rellenarMyExpandableListAdapter() {
		// i advances in step with mensajes, keeping groups[i] and children[i] aligned with
		// mensajes.get(i).
		int i = 0;
		MyExpandableListAdapter mela = (MyExpandableListAdapter) mAdapter;
		String [] groups = new String[mensajes.size()];
		// Gives an n by 1 String array, one child (the body) per message; with no messages both
		// arrays are empty and the list shows nothing.
		int [] dimensions = new int[] {mensajes.size(), 1};
		String [][] children = (String [][]) Array.newInstance(String.class, dimensions);
		DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
		for (Mensaje msj : mensajes) {
			// The group text is HTML, the title paragraph followed by the date; the stored date is
			// parsed as epoch milliseconds and formatted in the device time zone.
			groups[i] = "<p align='left'>" + msj.getTitle() + "</p>" + formatter.format(new Date(Long.parseLong(msj.getDate())));
			children[i][0] = msj.getBody(); 
			i++;
		}
		mela.setGroups(groups);
		mela.setChildren(children);
		// Makes the list redraw after the arrays are swapped, which the delete path relies on.
		mela.notifyDataSetChanged();
	}
     
     /**
 	 * Adaptador de la lista desplegable de mensajes, extendido de BaseExpandableListAdapter.
 	 */
 	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
 		
 		/** The groups. */
 		private String[] groups;
 		
 		/** The children. */
 		private String[][] children;
 		
 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getChild(int, int)
 		 */
 		@Override
 		public Object getChild(int groupPosition, int childPosition) {
 			// Throws if either position is outside the arrays.
 			return this.children[groupPosition][childPosition];
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
 		 */
 		@Override
 		public long getChildId(int groupPosition, int childPosition) {
 			// Each group has a single child, so its position doubles as its id.
 			return childPosition;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
 		 */
 		@Override
 		public int getChildrenCount(int groupPosition) {
 			// Returns 0 when children is unset or the group index is out of range, because the
 			// exception is swallowed.
 			int i=0;
 			try {
 				i=this.children[groupPosition].length;
 			}catch (Exception e) {

 			}
 			return i;
 		}

 		/**
 		 * Gets the generic view.
 		 *
 		 * @return the generic view
 		 */
 		public TextView getGenericView() {
 	        TextView textView = new TextView(Mensajes.this);
 	        return textView;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
 		 */
 		@Override
 		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
 			View v = getGroupView(groupPosition, true, convertView, parent);
 	        v.setBackgroundColor(getResources().getColor(R.color.grey));
 			// A new TextView is built on every call and convertView is not reused; the body is
 			// rendered from HTML and LinkMovementMethod makes its links tappable.
 			TextView textView = new TextView(Mensajes.this);
 			textView.setTextColor(Color.BLACK);
 			textView.setTextSize(12);
 			textView.setText(Html.fromHtml(getChild(groupPosition, childPosition).toString()));
 			textView.setMovementMethod(LinkMovementMethod.getInstance());
 			textView.setPadding(5, 5, 5, 5);
 			
 			return textView;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getGroup(int)
 		 */
 		@Override
 		public Object getGroup(int groupPosition) {
 			return this.groups[groupPosition];
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getGroupCount()
 		 */
 		@Override
 		public int getGroupCount() {
 			// groups must be set before the adapter is attached to the list, which mostrarMensajes
 			// guarantees by filling it first.
 			return this.groups.length;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getGroupId(int)
 		 */
 		@Override
 		public long getGroupId(int groupPosition) {
 			return groupPosition;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
 		 */
 		@Override
 		public View getGroupView(final int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {

 			// Reads mensajes by the same position as groups, so both must keep the same length and
 			// order; the delete handler keeps them in sync.
 			final Mensaje msj = mensajes.get(groupPosition);
 			// Both widths are FILL_PARENT, so LinearLayout shares the negative leftover space by
 			// weight: the text ends up with about 90% of the row and the icon about 10%.
 			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,(float)0.1);
 			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,(float)0.9);
 			
 			LinearLayout llGroup = new LinearLayout(Mensajes.this);
 			// Unread rows get the soft grey background; once expansion sets estado to 1, the next
 			// redraw shows the row without it.
 			if (msj.getEstado() == 0){
 				llGroup.setBackgroundColor(getResources().getColor(R.color.grey_soft));
 			}
 			llGroup.setOrientation(LinearLayout.HORIZONTAL);
 			
	        TextView textView = new TextView(Mensajes.this);
 			textView.setTextColor(android.graphics.Color.parseColor("#f2741d"));
 			textView.setTextSize(12);
 			textView.setText(Html.fromHtml(getGroup(groupPosition).toString()));
	        textView.setPadding(5, 0, 5, 0);
	        
 			ImageView eliminar = new ImageView(Mensajes.this);  
 			eliminar.setBackgroundResource(R.drawable.ic_menu_delete);
 		    eliminar.setClickable(true);
 		    eliminar.setOnClickListener(new View.OnClickListener() {
 		          @SuppressWarnings("deprecation")
 				public void onClick(View v) {
 		        	// A confirmation dialog is built on each tap; only "Si" deletes.
 		        	final AlertDialog alert = new AlertDialog.Builder(Mensajes.this).create();
 					alert.setIcon(R.drawable.icon);
 					alert.setTitle(getText(R.string.app_name));
 					alert.setMessage("Al borrar el mensaje se perderá para siempre.\n¿Desea continuar?");
 					// setButton and setButton2 are deprecated, hence the warning suppression on
 					// onClick.
 					alert.setButton("Si",new DialogInterface.OnClickListener() {
 					      public void onClick(DialogInterface dialog, int id) {  
 					    	  setManejador();
 				  		      db =  manejadorbd.getWritableDatabase();
 				  		      Log.i(tag, "Borrar Mensaje:"+msj.getId() );
 				  		      // Deletes by id in the database, then removes the same captured
 				  		      // object from mensajes and rebuilds the arrays so positions stay
 				  		      // aligned.
 				  		      manejadorbd.borrarMensaje(db,msj.getId());
 				  		      manejadorbd.cerrarBasedatos(db);
 				  		      
 				  		      mensajes.remove(msj);
 				  		      rellenarMyExpandableListAdapter();
 					      }
 					 });
 					alert.setButton2("No",new DialogInterface.OnClickListener() {
 					      public void onClick(DialogInterface dialog, int id) {
 					    	  alert.cancel();
 					      }
 					 });
 				    alert.show(); 
 				   
 		          }
 		    });
 			textView.setLayoutParams(lp);
 			eliminar.setLayoutParams(lp1);
 		   
 	        llGroup.addView(textView);
 	        llGroup.addView(eliminar);
 	        
 	        return llGroup;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
 		 */
 		@Override
 		public boolean isChildSelectable(int groupPosition, int childPosition) {
 			return true;
 		}

 		/* (non-Javadoc)
 		 * @see android.widget.ExpandableListAdapter#hasStableIds()
 		 */
 		@Override
 		public boolean hasStableIds() {
 			return true;
 		}

 		/**
 		 * Gets the groups.
 		 *
 		 * @return the groups
 		 */
 		public String[] getGroups() {
 			return this.groups;
 		}

 		/**
 		 * Sets the groups.
 		 *
 		 * @param groups array
 		 */
 		public void setGroups(String[] groups) {
 			// Replaces the array wholesale; the caller must call notifyDataSetChanged afterwards.
 			this.groups = groups;
 		}
 		
 		/**
 		 * Gets the children.
 		 *
 		 * @return the children
 		 */
 		public String[][] getChildren() {
 			return this.children;
 		}
 		
 		/**
 		 * Sets the children.
 		 *
 		 * @param children array
 		 */
 		public void setChildren(String[][] children) {
 			this.children = children;
 		}
 	}
     
 	/**
 	 * Clase que crea el hilo para obtener los mensajes del servidor y cargarlos de la BD.
 	 */
 	public class MensajesAsync extends AsyncTask <Void, Void, Integer> {
 			
 			/** The AlertDialog. */
 			private AlertDialog alert;
 			  
 			  /** The ProgressBar. */
 			  private ProgressBar pb;
 			  
 			  /** The TextView. */
 			  private TextView text;
 			  
 			  /** The View. */
 			  private View v;

 			  /**
 			   * Instantiates a new mensajes async.
 			   */
 			  public MensajesAsync() {
 				  // The constructor runs on the UI thread in onResume, so the dialog is created
 				  // there.
 				  alert = new AlertDialog.Builder(Mensajes.this).create();
 			  }
 			  
 			  @Override
 			  protected void onPreExecute() {
 				  LayoutInflater inflater = getLayoutInflater();
 				  v = inflater.inflate(R.layout.popuptxtencuesta, null);
 				  alert.setView(v);
 				  alert.setInverseBackgroundForced(true);
 				  alert.setIcon(R.drawable.icon);
 				  alert.setTitle(R.string.app_name);
 				  // Not cancelable, so the user cannot dismiss it while loading; only
 				  // onPostExecute closes it.
 				  alert.setCancelable(false);
 					
 				  text = (TextView) v.findViewById(R.id.TextView01);
 				  text.setText("Cargando Mensajes...");
 				  pb = (ProgressBar) v.findViewById(R.id.progressBar1);
 				  pb.setVisibility(View.VISIBLE);
 				  	
 				  alert.show();
 			  }
 				
 			  @Override
 			  protected Integer doInBackground(Void...arg0) {
 				  // Runs on a worker thread and writes the activity fields timestamp, idusu,
 				  // idgfk, idr and tipousuario.
 				  SharedPreferences mPreferences = getSharedPreferences("configuracion", Context.MODE_PRIVATE);
 		    	  // With no stored value, "0" asks the server for every message since epoch zero.
 		    	  timestamp = mPreferences.getString("timestampMsj", "0");
 		    	  idusu = getIntent().getIntExtra("idusu",0);
 		          idgfk = getIntent().getIntExtra("idgfk", 0);
 		          uriServidor = getApplicationContext().getString(R.string.Servidor);
 				  
 		          Log.i(tag, "onResume timestamp:"+timestamp);
 		          
 		          // If several users are active, the loop leaves the last row's values.
 		          String query1 = "select id, idgfk, idr, tipousuario from usuario where activo=1";
 		    	  setManejador();
 		  		  db =  manejadorbd.getReadableDatabase();
 		    	  Cursor c = db.rawQuery(query1, null);
 		    	  if (c.moveToFirst()) {
 		      		do{
 		      			idusu = c.getInt(0);
 		      			idgfk = c.getInt(1);
 		      			idr = c.getInt(2);
 		      			tipousuario = c.getString(3);
 		      		}while(c.moveToNext());
 		      	  }
 		    	  
 		    	  c.close();
 		    	  manejadorbd.cerrarBasedatos(db);
 		          
 		          Utilidades ut = new Utilidades();
 				  // Without a network, the server fetch is skipped but stored messages are still
 				  // loaded below.
 				  if (ut.isNetworkAvailable(Mensajes.this)) {
 					  Parser_Pasarela pp = new Parser_Pasarela(getApplicationContext());
 					  String usuario;
 		    		  try {
 		    			  // tipousuario stays null when no active user row exists (or the login
 		    			  // reply had none): that user is not remote. Remote users are identified
 		    			  // to the server by idgfk, and all others by idr.
 		    			  if ("usuarioremoto".equalsIgnoreCase(tipousuario)){
 		    				usuario = Integer.toString(idgfk);
 		    			  }else{
 		    				usuario = Integer.toString(idr);
 		    			  }
 		    			  // A null result skips insertion, the timestamp update and the
 		    			  // notification cancel.
 		    			  List<Mensaje> msjs = pp.parser_mensajes(usuario, timestamp,uriServidor,tipousuario);
 		    			  if (msjs != null){
 		    				  SharedPreferences.Editor editor = mPreferences.edit();
 		    				  setManejador();
 		    				  db =  manejadorbd.getWritableDatabase();
 		    				  for(int i  = 0; i<msjs.size();i++){
 		    					  Log.i(tag, "Inserto msj de "+msjs.get(i).getDate());
 		    					  // Only successfully inserted messages can advance the timestamp;
 		    					  // e.g. starting at "1000" with messages dated "1500" then
 		    					  // "1200", it becomes "1500" and stays there.
 		    					  if (manejadorbd.insertarMensaje(db,msjs.get(i),idusu)){
 		    						  if (Long.parseLong(timestamp)< Long.parseLong(msjs.get(i).getDate())){
 		    							  timestamp =  msjs.get(i).getDate();
 		    							  editor.putString("timestampMsj", msjs.get(i).getDate());
 		    						  }
 		    					  }
 		    				  }
 		     			      
 		    				  manejadorbd.cerrarBasedatos(db);
 		    				  // Committed once after the loop; if no message was newer, the stored
 		    				  // value is unchanged.
 		    				  editor.commit();
 		    				  NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
 		    	    		  // Clears all of this app's notifications once the server reply has
 		    	    		  // been processed.
 		    	    		  nm.cancelAll();
 		    			  }
 		    		  }catch (ParserConfigurationException pe) {
 		                    Log.i("MensajesParserConfigurationException",pe.toString());
 		              } catch (SAXException e) {
 		    				Log.i("MensajesSAXException",e.toString());
 		              }
 				  }
 				  // Always reloads from the database, whether or not the fetch ran or succeeded.
 				  inicializarMensajes();
 				  SharedPreferences.Editor editor = mPreferences.edit();
 				  // Recomputes the badge from the unread count, overwriting any value decremented
 				  // earlier.
 				  editor.putString("badge", getMensajesNoLeidos());
 				  editor.commit();
 				  
 				  // Always 1, so mostrarMensajes builds the list whenever this method returns
 				  // normally.
 				  return 1;
 			  }
 			  
 			  @Override
 			  protected void onPostExecute(Integer result) {
 				  super.onPostExecute(result);
 				  // The dialog is closed before the list is built on the UI thread.
 				  alert.dismiss();
 				  mostrarMensajes(result);
 			  }
 		 }
    //////////////////////////////////////////////////////////////////Menu//////////////////////////////////////
     
     
     /* (non-Javadoc)
      * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
      */
     @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
     	
     	Log.i(tag, "onOptionsItemSelected:"+item.getItemId());
     	switch (item.getItemId())
 		{
 		case android.R.id.home:
 			// The screen is finished first; the branch below then decides what to show instead.
 			Mensajes.this.finish();
 			ActivityManager mngr = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );
 			// The top task's numActivities of 1 means this screen is alone in its task, so there
 			// is no screen to go back to and LoginPrincipal is started.
 			List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);
 			int iNumActivity = taskList.get(0).numActivities;
 			  if (iNumActivity==1){
 				  Log.i(tag, "menutab creado x mensajes");
 				  setBtnAtras();
 			}else{
 				Log.i(tag, "Mensajes.this.onBackPressed();");
 				Mensajes.this.onBackPressed();
 			}
 			break;
 		}
 		// Returns true for every item, so the menu event is always treated as handled.
 		return true;
     }
     
     /**
      * Sets the btn atras.
      * Mostrar Panel Inicio al apretar boton atras 
      */
     protected void setBtnAtras(){
     	
     	// Starts LoginPrincipal with a plain intent and no extra flags.
     	Intent newFormInfo = new Intent(this,LoginPrincipal.class);
     	this.startActivity(newFormInfo);
     }
}
