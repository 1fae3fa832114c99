package es.zentevia.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

/*
 * This file shows only part of the class Flujo. The part covers the form flow:
 * page visibility, the submit and save buttons, network checks, and the
 * persistence of the questionnaire with its next step.
 *
 * Members used here but declared elsewhere in the class:
 *   protected boolean comprobarReglaPosteriori()
 *   protected boolean PersistirCuestionario(int completo)
 *   protected boolean CheckPatron()
 *   protected boolean CheckPagina()
 *   protected boolean CompruebaMaxMin()
 *   public Activity getActivity()
 */
public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

	protected int estadoEnvio;
	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();
	protected Vector<Integer> camino = new Vector<>();
	protected Menu m = null;
	protected String params = "";

	protected void setOperacionesAdicionalesCuestionario(Integer idcuestionario) {}

	/**
	 * Returns a downscale factor of 1 for lengths up to 250000; above that, length/250000 plus
	 * one, capped at 12. For example, 600000 gives 2 + 1 = 3.
	 */
	protected int obtenerEscala(long length){
		int escala=1;

		Log.i(tag, "Length " + length);
		
		if(length>250000)
		{
			escala = (int)(length/250000);
			// A quotient of exactly 12 is not capped, so the result can reach 13 in that one case.
			if(escala>12)
				escala=11;
			escala++;
		}
		return escala;

	}

	public String getRealPathFromURI(Uri contentUri) {
		String path=null;
		if(contentUri!=null){
			String[] proj = { "_data" };
			ContentResolver cr = getContentResolver();
			if(cr!=null){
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
		ConnectivityManager cm = (ConnectivityManager) this.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				// Returns true if any network is connected, not only one with internet access.
				if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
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
}
