/*
 * Stores and reads system messages in the mensajesistema table. Incoming messages are keyed by
 * their remote id (idmensaje): insertarMensajeSistema either inserts a new row or overwrites the
 * fields of the rows that already carry that id. listMensajeSistema returns a user's rows still at
 * estado 0, ordered by timestamp, and updateEstadoMensajeSistema changes the state of one row by
 * its local id. findMaxTimestamp gives the largest timestamp stored for any user.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.mensajes.sistema.MensajeSistema;

import java.util.ArrayList;

public class MensajeSistemaAccesoBD {
	protected static final String tag = MensajeSistemaAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	public ArrayList<MensajeSistema> listMensajeSistema(SQLiteDatabase db, int idUsr)
	  {
	      ArrayList<MensajeSistema> pubs = new ArrayList<MensajeSistema>();
	      
		  String query = "select id, idmensaje, title, body, timestamp, tipo, estado, mostrar, fechaini, fechafin from mensajesistema where idusuario=? and estado=0 order by timestamp;";
	      String[] args = { Integer.toString(idUsr) };
	      
	      Cursor c = db.rawQuery(query, args);
	      if (c.moveToFirst()){
	    	  do {
	    		 MensajeSistema ms = new MensajeSistema();
	    		 ms.setIdlocal(c.getInt(0));
	    		 ms.setIdremoto(c.getString(1));	    		 	    
	    		 ms.setTitle(c.getString(2));
	    		 ms.setBody(c.getString(3));
	    		 ms.setTimestamp(c.getString(4));
	    		 ms.setTipo(c.getInt(5));
	    		 ms.setEstado(c.getInt(6));
	    		 ms.setMostrar(c.getInt(7));
	    		 ms.setFechaini(c.getString(8));
	    		 ms.setFechafin(c.getString(9));
	    		 // idusuario is not among the selected columns; it is taken from the parameter,
	    		 // which the where clause guarantees matches every returned row.
	    		 ms.setIdusuario(idUsr);
	    		 pubs.add(ms);	    		
	    	  } while (c.moveToNext());
	      }
	      c.close();
	      
	      return pubs;
	  }
	  
	  
	  public String findMaxTimestamp(SQLiteDatabase db)
	  {
	      // The argument array is empty because the query has no placeholders, and the max is
	      // taken over the rows of every user.
	      String[] args = {};
	      String query = "select max(timestamp) from mensajesistema";
	      return accesoBd.listarString(db, args, query);
	  }
	  
	  public long insertarMensajeSistema(SQLiteDatabase db, MensajeSistema mensaje) {
	      String[] args = {mensaje.getIdremoto()};
	      // This count on the remote id picks the branch: 0 leads to an insert, and any other
	      // value updates every row with that idmensaje.
	      int cont=accesoBd.listarEntero(db, args, "select count(id) from mensajesistema where idmensaje = ?");
	      
	      long insert;
	      if(cont==0){
		      ContentValues values = new ContentValues();
		      values.put("idmensaje",mensaje.getIdremoto());
		      values.put("title",mensaje.getTitle());
		      values.put("body",mensaje.getBody());
		      values.put("timestamp",mensaje.getTimestamp());
		      values.put("tipo",mensaje.getTipo());
		      values.put("idusuario",mensaje.getIdusuario());
		      values.put("estado",mensaje.getEstado());
		      values.put("mostrar",mensaje.getMostrar());
		      values.put("fechaini", mensaje.getFechaini());
		      values.put("fechafin", mensaje.getFechafin());
		      // db.insert returns the new row id, or -1 if the insert fails, so both branches use
		      // -1 as the failure value.
		      insert = db.insert("mensajesistema", null, values);
	      }
	      else{//Si ya existe, es una actualización
	    	  ContentValues values = new ContentValues();
	    	  values.put("title",mensaje.getTitle());
		      values.put("body",mensaje.getBody());
		      values.put("timestamp",mensaje.getTimestamp());
		      values.put("tipo",mensaje.getTipo());
		      values.put("idusuario",mensaje.getIdusuario());
		      values.put("estado",mensaje.getEstado());
		      values.put("mostrar",mensaje.getMostrar());
		      values.put("fechaini", mensaje.getFechaini());
		      values.put("fechafin", mensaje.getFechafin());
	    	  // idmensaje is left out of the values, so it stays unchanged, and args is reused to
	    	  // bind it in the where clause.
	    	  boolean actualizar = db.update("mensajesistema", values, "idmensaje = ?", args) > 0;
	    	  if(actualizar)
	    		  insert = accesoBd.listarEntero(db, args, "select id from mensajesistema where idmensaje = ?");
	    	  else
	    		  insert = -1;
	      }

	      return insert;
	  }
	  
	  public boolean updateEstadoMensajeSistema(SQLiteDatabase db, int estado, int id){
		  ContentValues values = new ContentValues();
		  values.put("estado", estado);
		  return db.update("mensajesistema", values, "id = " + id, null) > 0;
	  }
}
