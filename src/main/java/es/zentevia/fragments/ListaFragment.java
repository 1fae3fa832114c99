/*
 * Shows the forms (Encuesta) of one user and project as a list read from the local SQLite
 * database, and reports the tapped form to the host activity. The caller must set the user id,
 * project id and show-inactive flag through the setters before the fragment is created, because
 * onCreate loads the list once using them. Loading fills two parallel lists, the Encuesta objects
 * and their display names in the adapter, so a list position indexes both. On a tap, the history
 * flag decides between opening the form directly or checking that it has stored visits and
 * confirming before opening an inactive one.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.util.ArrayList;

public class ListaFragment extends ListFragment
{	
    
	protected String tag = ListaFragment.class.getName();
	
    /**
     * Host activity, cast in onAttach; every selection is reported through it.
     */
    protected OnListaSelectedListener mCallback;

	/**
	 * Same order as encs: entry i here is the form whose name is at list position i.
	 */
	private ArrayList<Encuesta> encuestas = null;
	
	private ArrayList<String> encs = new ArrayList<String>();
	private ArrayAdapter<String> adapter = null;
	
	private PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
	
	//Para base de datos
    //--------------------------------------------------------------------------------
    private ManejadorBd manejadorbd;
    private SQLiteDatabase db;    
    private static final String nombreBD = "enquest";
    
    //------------------------------        
	
	public String getIdusu() {
		return idusu;
	}

	public void setIdusu(String idusu) {
		this.idusu = idusu;
	}

	public int getIdproy() {
		return idproy;
	}

	public void setIdproy(int idproy) {
		this.idproy = idproy;
	}

	private String idusu;
	private int idrUsr;
	private int idproy;
	private int idGfk;
	
	//Contendra la informacion de:
	//Si es el flujo de historial=1
	//Si es el flujo de encruestas pendientes=0
	private int historial;
	
	/**
	 * A value of 1 loads every form, including inactive ones; 0 or any other value loads only the
	 * default list.
	 */
	private int mostrarInactivas;
	

	public int getMostrarInactivas() {
		return mostrarInactivas;
	}

	public void setMostrarInactivas(int mostrarInactivas) {
		this.mostrarInactivas = mostrarInactivas;
	}

	public int getHistorial() {
		return historial;
	}

	public void setHistorial(int historial) {
		this.historial = historial;
	}


	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The adapter is bound to this list instance, so later encs.add calls appear once
        // notifyDataSetChanged runs.
        encs = new ArrayList<String>();
    	adapter = new ArrayAdapter<String>(getActivity(), R.layout.itemlistview, encs);
    	setListAdapter(adapter);
    	// Loading happens here, once per fragment instance; values set through the setters after
    	// onCreate do not reload the list.
    	if (mostrarInactivas == 0)
    		inicializarEncuestas();
    	else if (mostrarInactivas == 1)
    		inicializarEncuestasAll();
    	else
    		inicializarEncuestas();
		
    }

	/**
	 * Creates a new ManejadorBd on every call, for the database named by nombreBD with version 1;
	 * each load and count method calls this before opening the database.
	 */
	protected void setManejador(){
		//Instancia al listner de acessos bd
		manejadorbd= new ManejadorBd(getActivity(), nombreBD, null, 1);
		
	}
    @Override
    public void onResume() 
    {
    	super.onResume();
    }
    
    
    //Inicializa el listado de encuestas pendientes
    private void inicializarEncuestas(){
    	try {
    		setManejador();    //Instancia al listner de acessos bd
    		db=manejadorbd.getReadableDatabase();
    		
    		encuestas = publicacionAccesoBD.listPublicacionProyecto(db, idusu, Integer.toString(idproy));
    		
    		
    		for (Encuesta enc : encuestas) {
    			encs.add(enc.getFormName());
    		}
    		
    		// The database is closed on success and in each SQLite catch, while the generic
    		// Exception branch only logs. The finally block refreshes the adapter in every case,
    		// so whatever names were added are shown.
    		manejadorbd.cerrarBasedatos(db);
		}
		catch(SQLiteFullException e){
		   Log.i(tag,"Bd llena,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteDiskIOException e){
		   Log.i(tag,"Error acceso I/O a bd,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteConstraintException e){
		   Log.i(tag,"Error constraint en bd,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteDatabaseCorruptException e){
		   Log.i(tag,"Bd corupta,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLException e){
		   Log.i(tag,"Error bd generico,"+e);
		   manejadorbd.cerrarBasedatos(db);
		}	
		catch(Exception e){
			Log.e("BACKGROUND_PROC", e.toString());
		} finally {
            adapter.notifyDataSetChanged();
        }
    	
    }
    
  //Inicializa el listado de todas las encuestas incluidas las inactivas
    private void inicializarEncuestasAll(){
    	try {
    		setManejador();    //Instancia al listner de acessos bd
    		db=manejadorbd.getReadableDatabase();
    		
    		encuestas = publicacionAccesoBD.listPublicacionAllProyecto(db, idusu, Integer.toString(idproy));
    		    		
    		for (Encuesta enc : encuestas) {
    			// Inactive forms (getActiva not 1) get the historial_inactiva string appended to
    			// their displayed name; the Encuesta list itself is unchanged.
    			if (enc.getActiva() == 1)
    				encs.add(enc.getFormName());
    			else
    				encs.add(enc.getFormName()+" "+getActivity().getString(R.string.historial_inactiva));
    		}
    		
    		manejadorbd.cerrarBasedatos(db);
		}
		catch(SQLiteFullException e){
		   Log.i(tag,"Bd llena,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteDiskIOException e){
		   Log.i(tag,"Error acceso I/O a bd,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteConstraintException e){
		   Log.i(tag,"Error constraint en bd,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLiteDatabaseCorruptException e){
		   Log.i(tag,"Bd corupta,"+e);
		   manejadorbd.cerrarBasedatos(db);
		} 
		catch(SQLException e){
		   Log.i(tag,"Error bd generico,"+e);
		   manejadorbd.cerrarBasedatos(db);
		}	
		catch(Exception e){
			Log.e("BACKGROUND_PROC", e.toString());
		} finally {
            adapter.notifyDataSetChanged();
        }
    	
    }
    
    //Comprobamos que una encuesta tenga visitas en el historial
    private int checkHistorial(int idenc){
		// Returns the number of cuestionario rows for the current user and the given publication
		// id. It returns 0 when the query yields no row or when any exception is caught. For
		// example, three stored visits give 3, which onListItemClick treats as having history.
		int res=0;

		try{
			setManejador();			//Instancia al listner de acessos bd
			db = manejadorbd.getReadableDatabase();

			String query2 = "select count(id) from cuestionario where idusuario=? and idpub=?;";
			String[] args2=new String[2];
						
			// Sustituimos el parametro idusuario
			args2[0] = idusu;

			args2[1] = String.valueOf(idenc);
			// Both values are bound as ? arguments rather than concatenated into the SQL text.
			Cursor cursor = db.rawQuery(query2,args2);

			// Nos aseguramos de que existe al menos un registro
			if (cursor.moveToFirst()){
				res = cursor.getInt(0);
			}

			manejadorbd.cerrarBasedatos(db);
			cursor.close();
		}


			catch(SQLiteFullException e){
				Log.i(tag,"checkHistorial:Bd llena,"+e);
				manejadorbd.cerrarBasedatos(db);
			} 
			catch(SQLiteDiskIOException e){
				Log.i(tag,"checkHistorial:Error acceso I/O a bd,"+e);
				manejadorbd.cerrarBasedatos(db);
			} 
			catch(SQLiteConstraintException e){
				Log.i(tag,"checkHistorial:Error constraint en bd,"+e);
				manejadorbd.cerrarBasedatos(db);
			} 
			catch(SQLiteDatabaseCorruptException e){
				Log.i(tag,"checkHistorial:Bd corupta,"+e);
				manejadorbd.cerrarBasedatos(db);
			} 
			catch(SQLException e){
				Log.i(tag,"checkHistorial:Error bd generico,"+e);
				manejadorbd.cerrarBasedatos(db);
			}	
			catch(Exception e){
				Log.e("checkHistorial:BACKGROUND_PROC", e.toString());
			}
			return res;
	}
    
    //--------------------------------------------------------------------------------
    
    @Override
    public void onStart()
    {
    	Log.i(tag, "onStart");
    	super.onStart();
    }
        
    
    /**
     * A host without OnListaSelectedListener fails here, at attach time, instead of on the first
     * click.
     */
    public void onAttach(Activity activity) 
    {
		super.onAttach(activity);
		
		try
		{
			mCallback = (OnListaSelectedListener) activity;
	    } catch (ClassCastException e) 
	    {
	    	throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
	    }
    }
    
    /**
     * Implemented by the host activity: onItemSelected serves the pending-forms flow and
     * onEncHistorialSelected serves the history flow.
     */
    public interface OnListaSelectedListener 
    {
    	public void onItemSelected(Encuesta encuesta);
    	public void onEncHistorialSelected(Encuesta encuesta);
	}
    
    public void onListItemClick(ListView l, View v, final int position, long id) 
    {  
		// historial 0 opens the form directly and 1 goes through the history checks; any other
		// value only marks the row.
		if(historial == 0){
			mCallback.onItemSelected(encuestas.get(position));
		}else if(historial == 1){

			// Without at least one stored visit, a long toast is shown instead. Active forms open
			// at once; inactive ones need confirmation.
			if (checkHistorial(encuestas.get(position).getId())>0){
				if (encuestas.get(position).getActiva() == 1){
					mCallback.onEncHistorialSelected(encuestas.get(position));
				}else{
					//cuadro de dialogo
					
					final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
					
					LayoutInflater inflater = getActivity().getLayoutInflater();
					final View popupView = inflater.inflate(R.layout.popuptxtencuesta, null);
					alert.setView(popupView);

					alert.setInverseBackgroundForced(true);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);
					// The dialog is not cancelable, so only its two buttons dismiss it, and only
					// the yes button reports the selection.
					alert.setCancelable(false);
					
					TextView text = (TextView) popupView.findViewById(R.id.TextView01);
					text.setText(R.string.historial_abrir_inactiva);
					
					final Button boton = (Button) popupView.findViewById(R.id.Button01);
					final Button boton2 = (Button) popupView.findViewById(R.id.Button02);
					
					boton.setText(getText(R.string.btn_si));
					boton.setOnClickListener( new Button.OnClickListener(){
						public void onClick(View v) {
							// position is final, so this listener can still use it after
							// onListItemClick has returned.
							mCallback.onEncHistorialSelected(encuestas.get(position));
							alert.cancel();
							}
						});
					
					boton2.setText(getText(R.string.btn_no));
					boton2.setVisibility(View.VISIBLE);
					boton2.setOnClickListener( new Button.OnClickListener(){
						public void onClick(View v) {
							alert.cancel();
							}
						});
					
					alert.show();
				}
			}else{
				Toast.makeText(getActivity(), getText(R.string.popup_no_datos), Toast.LENGTH_LONG).show();
			}
		}
		//Mantenemos el item seleccionado
		getListView().setItemChecked(position, true);
        
    }
    
   
}
