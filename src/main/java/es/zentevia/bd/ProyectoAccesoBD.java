/*
 * Manages a user's rows in the local proyecto table. Projects are inserted with their remote id,
 * and listProyecto and countProyectos only see them while activo is 1. A project is deleted or
 * deactivated only when publicacion holds no active publication for that user and project id.
 * borrarProyectos and desactivarProyectos apply the single-project operations to every project row
 * of a local user.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Proyecto;

import java.util.ArrayList;

public class ProyectoAccesoBD {
	protected static final String tag = ProyectoAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	/**
	 * Returns how many rows match this remote project id and user; zero means no such row is
	 * stored yet.
	 */
	public int checkProyecto(SQLiteDatabase db, int idproy, String idusu){
		String[] args = { Integer.toString(idproy), idusu };
	      
	    String query = "select count(id) from proyecto where idproy=? and idusuario=?;";	      
	    return accesoBd.listarEntero(db, args, query);
	}
	
	public long insertarProyecto(SQLiteDatabase db, int idproyR, String codigo, String nombre, String descripcion, String timestamp, int _idusu, int _activo) {		
		ContentValues values = new ContentValues();
		values.put("idproy", idproyR);
		values.put("codigo", codigo);
		values.put("nombre", nombre);
		values.put("descripcion", descripcion);
		values.put("timestamp", timestamp);
		values.put("idusuario", _idusu);
		values.put("activo", _activo);
		// insertarProyecto does no existence check of its own; checkProyecto is the separate count
		// for that. The result is the new local row id, or -1 on failure.
		return db.insert("proyecto", null, values);
	}
	
	public int findIdFromRemoteId(SQLiteDatabase db, int idRemoteProyecto){
		String[] args = { Integer.toString(idRemoteProyecto) };		
	    String query = "select id from proyecto where idproy = ?";
	    return accesoBd.listarEntero(db, args, query);
	}
	
	/**
	 * Si no hay publicaciones sobre el proyecto, lo podemos eliminar
	 * @param idproy
	 * @param idusu
	 * @return número de publicaciones activas del proyecto; 0 si se ha eliminado
	 */
	public int borrarProyecto(SQLiteDatabase db, int idproy, String idusu){
		//Comprobamos las publicaciones que tiene el proyecto
		Log.i(tag, "borrarProyecto "+idproy+" usu "+idusu);
		String[] args = { idusu, Integer.toString(idproy) };
		String query = "select count(id) from publicacion where idusu=? and idproy = ? and activa = 1;";
		// The same idproy value is used for this count on publicacion.idproy and for the delete on
		// proyecto.id; borrarProyectos passes the local proyecto.id.
		int res = accesoBd.listarEntero(db, args, query);
		Log.i(tag, "publicaciones "+res+" en proy "+idproy);
		
		if(res == 0){
			// On an SQLException the error is logged and swallowed; because
			// setTransactionSuccessful was not reached, endTransaction rolls back, and the method
			// still returns 0.
			db.beginTransaction();
			try{
				// Se elimina el proyecto si no tiene publicaciones
				String whereClause = "id=" + idproy;
				db.delete("proyecto", whereClause, null);
				
				db.setTransactionSuccessful();
			}catch (SQLException anyDbError) {
	            Log.e(tag, anyDbError.toString());			
			} finally {
		        db.endTransaction();
			}
		}
		
		// A positive result means the project was kept; for example, two active publications
		// return 2 and nothing is deleted.
		return res;	
	}
	
	public int desactivarProyecto(SQLiteDatabase db, int idproy, String idusu){
		// Runs the same publication count as borrarProyecto, but sets activo to 0 instead of
		// deleting, so the row stays in the table while listProyecto and countProyectos stop
		// returning it.
		Log.i(tag, "borrarProyecto "+idproy+" usu "+idusu);
		String[] args = { idusu, Integer.toString(idproy) };
		String query = "select count(id) from publicacion where idusu=? and idproy = ? and activa = 1;";
		int res = accesoBd.listarEntero(db, args, query);
		Log.i(tag, "publicaciones "+res+" en proy "+idproy);
		
		if(res == 0){
			ContentValues values = new ContentValues();
			values.put("activo", 0);
			db.update("proyecto", values, "id=" + idproy, null);
		}
		
		return res;
	}
	
	/**
	 * Reactivates the project without checking its publications; idusu appears only in the log
	 * line.
	 */
	public void activarProyecto(SQLiteDatabase db, int idproy, String idusu){
		Log.i(tag, "activarProyecto "+idproy+" usu "+idusu);
		ContentValues values = new ContentValues();
		values.put("activo", 1);
		db.update("proyecto", values, "id=" + idproy, null);
	}
	
	public void borrarProyectos(SQLiteDatabase db, Long usuariolocal){
		String[] args = { Long.toString(usuariolocal) };
		String query = "select id from proyecto where idusuario=?;";
	    Cursor c = db.rawQuery(query, args);
	    if (c.moveToFirst()){
	    	do {
	    		// Each call checks active publications separately, so only the user's projects
	    		// without any are deleted; the others remain.
	    		borrarProyecto(db, c.getInt(0), Long.toString(usuariolocal));
			} while (c.moveToNext());
		}
	    c.close();
	}
	
	public void desactivarProyectos(SQLiteDatabase db, Long usuariolocal){
		String[] args = { Long.toString(usuariolocal) };
		String query = "select id from proyecto where idusuario=?;";
	    Cursor c = db.rawQuery(query, args);
	    if (c.moveToFirst()){
	    	do {
	    		desactivarProyecto(db, c.getInt(0), Long.toString(usuariolocal));
			} while (c.moveToNext());
		}
	    c.close();
	}
	
	public ArrayList<Proyecto> listProyecto(SQLiteDatabase db, String idUsr){
		ArrayList<Proyecto> proyectos = new ArrayList<Proyecto>();
		
	    // The local id goes into Proyecto's idproy and the remote id into idproyR, following the
	    // column order.
	    String query = "select id, idproy, codigo, nombre, descripcion, timestamp from proyecto where idusuario=? and activo=1 order by nombre;";
	    String[] args = { idUsr };
	    
	    Cursor c = db.rawQuery(query, args);
	    if (c.moveToFirst()){
		    	do {
		    	  Proyecto p = new Proyecto();
		    	  p.setIdproy(c.getInt(0));
		    	  p.setIdproyR(c.getInt(1));
		    	  p.setCodigo(c.getString(2));
		    	  p.setNombre(c.getString(3));
		    	  p.setDescripcion(c.getString(4));
		    	  p.setTimestamp(c.getString(5));
		    	  proyectos.add(p);	    		
		      } while (c.moveToNext());
	    }
	    c.close();
	    
	    return proyectos;
	}
	
	public int countProyectos(SQLiteDatabase db, String idUsr){
		String[] args = { idUsr };
		String query = "select count(id) from proyecto where idusuario=? and activo=1";
		return accesoBd.listarEntero(db, args, query);
	}

	public int findIdUnicoProyecto(SQLiteDatabase db, String idUsr){
		String[] args = { idUsr };
		// The query can match every active project of the user in no set order; the id returned is
		// whatever listarEntero takes from that result, which is unambiguous only when
		// countProyectos gives 1.
		String query = "select id from proyecto where idusuario=? and activo=1";
		return accesoBd.listarEntero(db, args, query);
	}
}
