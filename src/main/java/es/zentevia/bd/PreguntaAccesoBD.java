/*
 * Reads survey structure from the catalogos table and the ddtipoe code table. In catalogos,
 * ddtipoe decides what a row is: type 15 rows are answer options and all other types are
 * questions, so listPregunta excludes 15 and listRespuesta selects only 15. The pubfr, pubbr and
 * pubpr values that listPregunta returns for a question are the same keys listRespuesta filters on
 * to fetch that question's answers. findDdtipoe maps a type code to its id, and findCodDdtipoe
 * maps an id back to its code.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.Campos_Encuesta;

import java.util.ArrayList;
import java.util.List;

public class PreguntaAccesoBD {
	protected static final String tag = PreguntaAccesoBD.class.getName();

	protected AccesoBD accesoBd = new AccesoBD();

	 /**
	  * Looks up the numeric id of a type by its code; the result is whatever accesoBd.listarEntero
	  * returns for the single id column.
	  */
	 public int findDdtipoe(SQLiteDatabase db, String cod){
		    String[] args = { cod };
		    String query = "select id from ddtipoe where cod=?;";	      
		    return accesoBd.listarEntero(db, args, query);		      
	 }
	 
	 /**
	   * Función que devuelve el código ddtipo de un tipo de ddtipoe.
	   * @param db
	   * @param id
	   * @return String con el código de ddtipoe
	   */
	  public String findCodDdtipoe(SQLiteDatabase db, String id){
		      String[] args = { id };
		      String query = "select cod from ddtipoe where id=?;";  
		      return accesoBd.listarString(db, args, query);		      
	  }
	 
	  public List<String> listDdtipoeRespuestas(SQLiteDatabase db, String pubpr){
		  String[] args = { pubpr };	      
		  // Only rows with pubrr = -1 are taken here, while findPregunta uses the opposite filter,
		  // pubrr<>-1.
		  String query = "select ddtipoe from catalogos where pubpr=? and pubrr=-1;";	      
		  return accesoBd.listarStrings(db, args, query);
	  }
	  
	  public List<String> listPubprBusqueda(SQLiteDatabase db, String idpub){
		  String[] args = { idpub };	      
		  // Returns the pubpr values as strings, one per matching row of publication idpub.
		  String query = "select pubpr from catalogos where idp=? and ddtipoe = 23"; //23 = Buscar Respuesta	      
		  return accesoBd.listarStrings(db, args, query);
	  }	
	  
	  public Campos_Encuesta findPregunta(SQLiteDatabase db, String idcat){
		  Campos_Encuesta ce = null;
		  String[] args = { idcat };
		  String query = "select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe from catalogos where id=? and pubrr<>-1;";
	    	  
	      Cursor c = db.rawQuery(query, args);
	      // If several rows share the id, the last one read is returned; with no match, the result
	      // stays null.
	      if(c.moveToFirst()){
	          do{
		    	  
				  ce = new Campos_Encuesta();
				  ce.setPubfr(c.getInt(0));
				  ce.setPubbr(c.getInt(1));
				  ce.setPubpr(c.getInt(2));
				  // pubrr is kept as a string, unlike the integer keys around it.
				  ce.setPubrr(c.getString(3));
				  ce.setOrden(c.getInt(4));	
				  ce.setDdtipoe(c.getInt(5));	
			  } while(c.moveToNext());
		  }
		  c.close();
		  
		  return ce;
	  }
	
	  
	public List<Campos_Encuesta> listPregunta(SQLiteDatabase db, String idpub, String ider, String idpubr, String pubpr) {
		List<Campos_Encuesta> campos = new ArrayList<Campos_Encuesta>();
		String[] args;
		String query;
		 // A null pubpr lists every non-answer row for the given idp, ider and idpubr, and a
		 // non-null pubpr narrows the same query to that one pubpr. Both queries sort by pagina
		 // and then orden, so the list follows page order and then in-page order.
		 if(pubpr==null){
			 args = new String[]{ idpub, ider, idpubr };
			 query = "select pubfr,pubbr,pubpr,pubrr,ddtipoe,texto,pagina,orden,salto,obligatorio,numstars,valorstars,max,min,maxtxt,mintxt,filtro,resultado,dato,id,otros,clean,textopreg,tipospreg,textodefecto,ordenrespuestas,respuestasfijas,patron,titulo,mostrarmaxmin  from catalogos where idp=? and ider=? and idpubr=? and ddtipoe<>15 order by pagina,orden;";
		 }
		 else{
			 args = new String[]{idpub,ider,idpubr,pubpr};
		 	 query = "select pubfr,pubbr,pubpr,pubrr,ddtipoe,texto,pagina,orden,salto,obligatorio,numstars,valorstars,max,min,maxtxt,mintxt,filtro,resultado,dato,id,otros,clean,textopreg,tipospreg,textodefecto,ordenrespuestas,respuestasfijas,patron,titulo,mostrarmaxmin  from catalogos where idp=? and ider=? and idpubr=? and ddtipoe<>15 and pubpr=? order by pagina,orden;";		
		 }
	      
	      Cursor c = db.rawQuery(query, args);
	      if (c.moveToFirst()){
	    	  do {
	    		  Campos_Encuesta ce = new Campos_Encuesta();
	    		  ce.setPubfr(c.getInt(0));
	    		  ce.setPubbr(c.getInt(1));
	    		  ce.setPubpr(c.getInt(2));
	    		  ce.setPubrr(c.getString(3));
				  ce.setDdtipoe(c.getInt(4));
				  // The name appends idpub to the question text, so the same text in two
				  // publications yields different names; for example, texto "Edad" with idpub "7"
				  // gives "Edad7".
				  ce.setName(c.getString(5)+idpub);
				  ce.setLabel(c.getString(5));
				  ce.setPage(c.getInt(6));
				  ce.setOrden(c.getInt(7));
				  // Any non-zero obligatorio counts as required, whereas mostrarmaxmin below is
				  // true only when it is exactly 1.
				  if(c.getInt(9)==0){
					  ce.setRequired(false);
				  }
				  else{
					  ce.setRequired(true);
				  }				  
				  ce.setNumStars(c.getInt(10));
				  // Timepicker and, further down, ordenado are set to fixed values rather than
				  // read from the row.
				  ce.setTimepicker(true);
				  ce.setRating(c.getFloat(11));
				  ce.setMax(c.getString(12));
				  ce.setMin(c.getString(13));
				  ce.setMaxtxt(c.getString(14));
				  ce.setMintxt(c.getString(15));
				  ce.setFiltros(c.getString(16));
				  ce.setResultado(c.getString(17));
				  ce.setDato(c.getString(18));
				  ce.setIdcat(c.getString(19));			
				  ce.setOtros(c.getString(20));
				  ce.setClean(c.getString(21));
				  ce.setPreguntaDeMatriz(c.getString(22));
				  ce.setTiposPreg(c.getString(23));
				  ce.setTextodefecto(c.getString(24));
				  ce.setOrdenrespuestas(c.getString(25));
				  ce.setRespuestasfijas(c.getString(26));
				  ce.setOrdenado(false);
				  ce.setPatron(c.getString(27));
				  ce.setTitulo(c.getString(28));
				  if(c.getInt(29) ==1)
					  ce.setMostrarMaxMin(true);
				  else
					  ce.setMostrarMaxMin(false);
		    	  campos.add(ce);
		    	  
		      } while (c.moveToNext());
	      }
	      c.close();
	      
	      return campos;
	}
	/*
	 * Función para obtener las preguntas de un grupo.
	 * En la tabla, las preguntas del grupo tienen pubfr del CRI y pubpr = pubpr extraido de la pregunta de grupo
	 * y como ddtipoe cogen el id(de la tabla de ddtipoe) de la pregunta de tipo grupo.
	 * */
	public Campos_Encuesta findPreguntaGrupo(SQLiteDatabase db, String idpub, String ider, String idpubr, String ddtipoe, String pubpr) {
		Campos_Encuesta ce = null;
		String[] args = new String[]{ idpub, ider, idpubr, ddtipoe, pubpr }; 
		String query = "select pubfr,pubbr,ddtipoe,pagina,orden,obligatorio,pregsgrupo,id,seleccion,tipo,ordenrespuestas,respuestasfijas from catalogos where idp=? and ider=? and idpubr=? and ddtipoe=? and pubpr=? order by pagina,orden;";
		Cursor c = db.rawQuery(query, args);
		// As in findPregunta, several matches leave the last row in ce, and no match returns null.
		if(c.moveToFirst()){
			do{
				ce = new Campos_Encuesta();
		    	ce.setPubfr(c.getInt(0));
		    	ce.setPubbr(c.getInt(1));
		    	ce.setDdtipoe(c.getInt(2));
		    	// pubpr comes from the argument, which the where clause guarantees equals the
		    	// row's value; it must parse as an integer or parseInt throws.
		    	ce.setPubpr(Integer.parseInt(pubpr));
		    	
		    	// Column 4 is orden and column 3 is pagina, following the order of the select
		    	// list.
		    	ce.setOrden(c.getInt(4));
		    	ce.setPage(c.getInt(3));
		    	ce.setTimepicker(true);
		    	if(c.getInt(5)==0){
		    		ce.setRequired(false);
		    	}
		    	else{
		    		ce.setRequired(true);
		    	}
		    	ce.setPregsGrupo(c.getString(6));
		    	ce.setIdcat(c.getString(7));
		    	ce.setSeleccion(c.getInt(8));
		    	ce.setTipo(c.getString(9));
		    	ce.setOrdenrespuestas(c.getString(10));
		    	ce.setRespuestasfijas(c.getString(11));
		    	  
			}while(c.moveToNext());
		}
		c.close();
		return ce;
	}

	  
	public List<Campos_Encuesta> listRespuesta(SQLiteDatabase db, String idpub, String ider, String idpubr, String pubfr, String pubbr, String pubpr) {
		List<Campos_Encuesta> campos = new ArrayList<Campos_Encuesta>();
		
		String[] args = { idpub, ider, idpubr, pubfr, pubbr, pubpr };
		String query = "select pubrr,texto,id from catalogos where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and ddtipoe=15;"; //Sólo seleccionamos aquellas respuestas. De esta forma podremos mostrar las respuestas por separado de las preguntas 
	      
	
	      Cursor c = db.rawQuery(query, args);
	      if (c.moveToFirst()){
	    	  do {
	    		  // Answer entries carry only pubrr, the label text and the catalog id; their
	    		  // other fields keep Campos_Encuesta's defaults.
	    		  Campos_Encuesta ce = new Campos_Encuesta();
	    		  ce.setPubrr(c.getString(0));
	    		  ce.setLabel(c.getString(1));
	    		  ce.setIdcat(c.getString(2));
		    	  campos.add(ce);	    		 
		    	  
		      } while (c.moveToNext());
	      }
	      c.close();
	      
	      return campos;
	}
}
