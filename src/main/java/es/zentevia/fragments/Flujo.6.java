package es.zentevia.fragments;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.preguntas.P_AutocompleteHTML;
import es.zentevia.preguntas.P_BarcodeHTML;
import es.zentevia.preguntas.P_BusquedaHTML;
import es.zentevia.preguntas.P_CheckBoxHTML;
import es.zentevia.preguntas.P_CountDownHTML;
import es.zentevia.preguntas.P_DatePickerHTML;
import es.zentevia.preguntas.P_EditBoxHTML;
import es.zentevia.preguntas.P_EditBoxMLTextHTML;
import es.zentevia.preguntas.P_Gps;
import es.zentevia.preguntas.P_GpsHTML;
import es.zentevia.preguntas.P_GroupButtonHTML;
import es.zentevia.preguntas.P_InfoHTML;
import es.zentevia.preguntas.P_MatrizHTML;
import es.zentevia.preguntas.P_OrdenacionHTML;
import es.zentevia.preguntas.P_PhotographyHTML;
import es.zentevia.preguntas.P_PickOneHTML;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.PreguntaOrden;
import es.zentevia.utilidades.PreguntaPagComparable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener{
	
	protected String tag = Flujo.class.getName();
	protected LogWriting lw;
	protected SQLiteDatabase db;
	protected int idseleccionada;
	protected int contestada;
	protected ArrayList<Campos_Encuesta> preguntasPagActual; //Almacena las preguntas que se deben incluir en el formulario
	protected int posCampo;//Almacena el número de registro que es un campo
	protected String html = "";
	protected ManejadorBd manejadorbd;
	protected int calendar = 0;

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
				ce = (Campos_Encuesta) theForm.fields.elementAt(indice);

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
									   Campos_Encuesta campo = (Campos_Encuesta) ce.getPreguntasMatriz().get(j);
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
								   Respuesta resp = (Respuesta) itr.next();
		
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
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", 0);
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
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", 0);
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
				   }else{
				   //MLTEXT---------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")){
					   ce.obj = new P_EditBoxMLTextHTML(ce.getLabel(), ce, valor);
				   }else{
			  	   //MATRIZ---------------------------------------------------------
				   if (ce.getType().equalsIgnoreCase("matriz")){
					   SharedPreferences mPreferences = getSharedPreferences("configuracion", 0);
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
					SharedPreferences mPreferences = getSharedPreferences("configuracion", 0);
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

}
