package es.zentevia.fragments;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Regla;
import es.zentevia.utilidades.PreguntaComparable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener{
	
	//bd
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;
	
	//encuesta
	protected Encuesta theForm;
	
	protected String tag=Flujo.class.getName();
	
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
}
