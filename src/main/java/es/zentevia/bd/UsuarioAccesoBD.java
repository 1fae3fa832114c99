/*
 * Reads and writes the local usuario table. Each row maps a local id to a remote id idr, a login
 * with password and server url, a user type and an active flag. Lookups by login, by active flag
 * or by local id build a Usuario from the cursor. The update methods change the remote id or the
 * push fields of one row, chosen by local id.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Usuario;

import java.util.ArrayList;
import java.util.List;

public class UsuarioAccesoBD {
	
	protected final static String tag = PublicacionAccesoBD.class.getName();
	
	protected AccesoBD accesoBd = new AccesoBD();
	
	/**
	 * Returns every remote id in the table through the shared helper.
	 */
	public List<Integer> listUsuarios(SQLiteDatabase db) {
		String query1 = "select idr from usuario";
		String[] args = null;
		return accesoBd.listarEnteros(db, args, query1);
	}

	/**
	 * Flattens each matching row into three strings in a fixed order: id, tipousuario, idgfk. Two
	 * rows with that idr give a list of six entries, and the list is empty when none match.
	 */
	public List<String> DevuelveUsuarioLocal(SQLiteDatabase db, String _idremoto)
	{
		List<String> res = new ArrayList<String>();
		String[] cadenares={_idremoto};
		String query = "select id, tipousuario, idgfk from usuario where idr=?;";
		Cursor c =db.rawQuery(query,cadenares);
		try {
			if (c.moveToFirst()){
				do {
					res.add(c.getString(0));
					res.add(c.getString(1));
					res.add(c.getString(2));
				} while (c.moveToNext());
			}	
		
	    	c.close();
		  }
		  catch (Exception e)
		  {
			Log.i(tag, e.toString());
			e.printStackTrace();
			// On an exception the same query runs again and its rows are appended to the same
			// list.
			c =db.rawQuery(query,cadenares);
			if (c.moveToFirst()){
				do {
					res.add(c.getString(0));
					res.add(c.getString(1));
					res.add(c.getString(2));
				} while (c.moveToNext());
			}	
		
	    	c.close();		  }
		
		return res;		
	}


	/**
	 * Looks up a row by local id. The id set on the Usuario comes from the argument, not the row,
	 * so it must be numeric or parseInt throws.
	 */
	public Usuario findUsuarioRemoto(SQLiteDatabase db, String id) {
		Usuario usuario = null;
		String[] cadenares={id};
    	String query = "select idr,idgfk,tipousuario from usuario where id=?;";
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
			usuario = new Usuario();
			do{
				usuario.setId(Integer.parseInt(id));
				usuario.setIdr(c.getInt(0));
				usuario.setIdGfk( c.getInt(1));
				usuario.setTipoUsuario(c.getString(2));
			}while	(c.moveToNext());
		}	
		c.close();		
		return usuario;
	}

	/**
	 * Matches all four fields exactly. Returns null when none match, and with several matches the
	 * last row wins.
	 */
	public Usuario findUsuario(SQLiteDatabase db, String login, String pass,
			String url, String tipousuario) {
		Usuario usuario=null;
		String[] cadenares={login,pass,url,tipousuario}; 
        String query = "select id, idr, idgfk, tipousuario "
				+ " from usuario "
				+ " where login = ? "
				+ " and pass = ? "
				+ " and url = ? "
				+ " and tipousuario = ?;";
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
			usuario= new Usuario();
			do{
				//recogemos resultado x linea
				usuario.setId(c.getInt(0));
				usuario.setIdr(c.getInt(1));
				usuario.setIdGfk( c.getInt(2));
				usuario.setTipoUsuario(c.getString(3));
			 }while	(c.moveToNext());
			}
		c.close();		
		return usuario;		
	}

	/**
	 * idgcm is preset to an empty string before reading, then replaced by the column value of the
	 * last matching row.
	 */
	public Usuario findUsuarioActivo(SQLiteDatabase db, String activo){
	   Usuario usuario = null;
	   String query1="select id, idr, idgfk, idgcm, tipousuario from usuario where activo=?";
	   String[] args={activo};
	   Cursor c =db.rawQuery(query1,args);
	   if(c.moveToFirst())
		{ 
		  usuario=new Usuario();
		  usuario.setIdgcm("");		   
		  do{
			   //recogemos resultado x linea
			   usuario.setId(c.getInt(0));
			   usuario.setIdr(c.getInt(1));
			   usuario.setIdGfk( c.getInt(2));
			   usuario.setIdgcm(c.getString(3));
			   usuario.setTipoUsuario(c.getString(4));
			}while	(c.moveToNext());
		}
		c.close();		
	   return usuario;
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertarUsuario(SQLiteDatabase db,int _idr,	String _login,String _pass,int _activo,String _url,int _idgfk,String _timestamp,String _tipoUsuario)
	  {
		  ContentValues values = new ContentValues();
	      values.put("idr",_idr);
	      values.put("login",_login);
	      values.put("pass",_pass);
	      values.put("activo",_activo);
	      values.put("url",_url);
	      values.put("idgfk",_idgfk);
	      values.put("timestamp",_timestamp);
	      values.put("tipousuario",_tipoUsuario);
	      // Insertamos el registro.
	      long id = db.insert("usuario", null, values);
	  	  return id;	    	  		  
	  }
	
   /**
    * Stores the push registration id and the device id for one local user; the where clause is
    * built from the int id.
    */
   public void updateIdGCM(SQLiteDatabase db, String idgcm, String iddisp, int _idusuario) {
		  ContentValues values = new ContentValues();
		  values.put("idgcm", idgcm);
		  values.put("iddisp", iddisp);
		  db.update("usuario", values, "id = " + _idusuario, null);	
	  }

   /**
    * Replaces the remote id of one local user, matched by local id.
    */
   public void updateIdr(SQLiteDatabase db, int idr, int _idusuario) {
		  ContentValues values = new ContentValues();
		  values.put("idr", idr);
		  db.update("usuario", values, "id = " + _idusuario, null);	
	  }
}
