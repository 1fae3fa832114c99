package es.zentevia.fragments;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.PreguntaPagComparable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

	protected String tag = Flujo.class.getName();

	protected int contestada,  idseleccionada;
	
	protected Encuesta theForm;

	protected Vector<Integer> camino = new Vector<Integer>();	
	
	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;
	protected LogWriting lw;

	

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

}
