package es.zentevia.fragments;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface,LocationListener {
	protected Encuesta theForm;
	protected int idseleccionada;
	protected SQLiteDatabase db; // Base de datos.
	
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
}
