/*
 * Manages a local copy of community users, each tied to a remote id and a remote pair (ider,
 * idpuber). Rows are inserted, updated and deleted one at a time, and the whole table can be
 * dropped and rebuilt empty. Every read goes through cursorToUsuarioComunidad, which depends on
 * the column order of the arrays passed to db.query.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.UsuarioComunidad;

import java.util.ArrayList;
import java.util.List;

public class UsuarioComunidadAccesoBD 
{
	protected final static String tag = UsuarioComunidadAccesoBD.class.getName();
	
	/**
	 * _id is not written; the table's autoincrement key assigns the local id, which insert
	 * returns, or -1 on failure.
	 */
	public long insertarUsuarioComunidad(SQLiteDatabase db, int _id, int _idremoto, String _login, String _nombre, String _params, int _ider, int _idpuber){
		  ContentValues values = new ContentValues();
		  values.put("idremoto", _idremoto);
		  values.put("login", _login);
		  values.put("nombre", _nombre);
		  values.put("params", _params);
		  values.put("ider", _ider);
		  values.put("idpuber", _idpuber);
		  // Insercion del registro.
		  long id = db.insert("usuariocomunidad", null, values);
    	  return id;
	  }
	
	/**
	 * Despite the local variable's name, the value returned is the number of rows updated, which
	 * is 0 when no row has id _id.
	 */
	public long updateUsuarioComunidad(SQLiteDatabase db, int _id, int _idremoto, String _login, String _nombre, String _params, int _ider, int _idpuber){
		  ContentValues values = new ContentValues();
		  values.put("idremoto", _idremoto);
		  values.put("login", _login);
		  values.put("nombre", _nombre);
		  values.put("params", _params);
		  values.put("ider", _ider);
		  values.put("idpuber", _idpuber);
		  // Actualizacion del registro.
		  long id = db.update("usuariocomunidad", values, "id = " + _id, null);
    	  return id;
	  }
	
	public void deleteUsuarioComunidad(SQLiteDatabase db, int _id){
		db.delete("usuariocomunidad", "id = ?", new String[] { String.valueOf(_id) });
	}
	
    /**
     * Drops usuariocomunidad and recreates it empty, so all stored community users are lost.
     */
    public void deleteTablaAsignaturas(SQLiteDatabase db) 
    {
    	db.execSQL("DROP TABLE IF EXISTS usuariocomunidad");
    	db.execSQL("create table if not exists usuariocomunidad (id integer primary key autoincrement, idremoto integer integer not null,  login text not null, nombre text not null, params text not null, ider integer not null, idpuber integer not null);");
    }
    
	/**
	 * Rows come ordered by id and each pass overwrites usu, so with duplicates the highest local
	 * id wins. Returns null when none match.
	 */
	public UsuarioComunidad getUsuarioComunidadById(SQLiteDatabase db, int _idremoto, int _ider, int _idpuber) 
	{
		UsuarioComunidad usu = null;
		String[] columns=new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"};
		Cursor cursor = db.query("usuariocomunidad", columns,"idremoto = ? and ider = ? and idpuber = ?", new String[] { String.valueOf(_idremoto), String.valueOf(_ider), String.valueOf(_idpuber) }, null, null, "id");
	    // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
	    // skipped and usu stays null.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	usu = cursorToUsuarioComunidad(cursor);
	        cursor.moveToNext();
	    }
	    cursor.close();
		return usu;
	}
	
	public UsuarioComunidad getUsuarioComunidadByNoId(SQLiteDatabase db, int _idremoto, int _ider, int _idpuber) 
	{
		Log.i(tag, "idremoto = "+_idremoto+" and ider != "+_ider+" and idpuber != "+_idpuber);
		UsuarioComunidad usu = null;
		String[] columns=new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"};
		// Both inequalities must hold. With _ider 5 and _idpuber 7, a row with ider 6 and idpuber
		// 8 is returned, but one with ider 5 and idpuber 8 is not.
		Cursor cursor = db.query("usuariocomunidad", columns,"idremoto = ? and ider != ? and idpuber != ?", new String[] { String.valueOf(_idremoto), String.valueOf(_ider), String.valueOf(_idpuber) }, null, null, "id");
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	usu = cursorToUsuarioComunidad(cursor);
	        cursor.moveToNext();
	    }
	    cursor.close();
		return usu;
	}
	
	/**
	 * Returns all community users of the remote pair in id order, or an empty list when there are
	 * none.
	 */
	public List<UsuarioComunidad> getAllUsuariosComunidad(SQLiteDatabase db, String ider, String idpuber)
	{
		  List<UsuarioComunidad> usuarios = new ArrayList<UsuarioComunidad>();
		  String[] columns=new String[] {"id", "idremoto", "login", "nombre", "params", "ider", "idpuber"};
		  Cursor cursor = db.query("usuariocomunidad", columns,"ider = ? and idpuber = ?", new String[] { ider, idpuber }, null, null, "id");
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast()) {
			UsuarioComunidad usuario = cursorToUsuarioComunidad(cursor);
			usuarios.add(usuario);
		    cursor.moveToNext();
		  }
		  cursor.close();
	      return usuarios;
	}
	
	/**
	 * Reads columns by position, so the indices must follow the columns array order: id, idremoto,
	 * login, nombre, params, ider, idpuber.
	 */
	private UsuarioComunidad cursorToUsuarioComunidad(Cursor cursor) 
	{
		UsuarioComunidad usuario = new UsuarioComunidad();
		usuario.setId(cursor.getInt(0)); 
		usuario.setIdremoto(cursor.getInt(1)); 
		usuario.setLogin(cursor.getString(2));
		usuario.setNombre(cursor.getString(3));
		usuario.setParams(cursor.getString(4));
		usuario.setIder(cursor.getInt(5));
		usuario.setIdpuber(cursor.getInt(6));
		return usuario;
	}
}
