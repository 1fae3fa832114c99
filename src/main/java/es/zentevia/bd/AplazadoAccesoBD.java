/*
 * Stores and reads rows of the aplazado table, keyed by the triple ider, idpuber and idhora, each
 * row carrying a flag and a reason text. Lookups go through AccesoBD, whose 0 result stands for a
 * missing row, and insertarAplazado uses that lookup to choose between insert and update, so each
 * triple keeps one row.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.UsuarioComunidad;

import java.util.ArrayList;
import java.util.List;

public class AplazadoAccesoBD {
	protected static final String tag = AplazadoAccesoBD.class.getName();

	//**************
	//** Insercciones/actualizaciones
	//**************
	
	public long insertarAplazado(SQLiteDatabase db, int _ider, int _idpuber, String idhora, int aplazado, String razon) {
    	long insert;
		// A non-zero id means a row for this triple already exists; autoincrement ids start at 1,
		// so 0 never matches a real row.
		int id = existAplazado(db, _ider, _idpuber, idhora);
    	if (id == 0) {
     	   ContentValues values = new ContentValues();
     	   values.put("ider", _ider);
     	   values.put("idpuber", _idpuber);
     	   values.put("idhora", idhora);
     	   values.put("aplazado", aplazado);
     	   values.put("razon", razon);
     	   insert = db.insert("aplazado", null, values);
    	}
    	else {
    		// The return value depends on the branch: insert gives the new row id, or -1 on
    		// failure, while update gives the number of rows changed, normally 1.
    		insert = updateAplazado(db,id,_ider, _idpuber, idhora,aplazado,razon);
    	}
        return insert;
	}
	
	public long updateAplazado(SQLiteDatabase db, int _id, int _ider, int _idpuber, String idhora, int aplazado, String razon) {
		ContentValues values = new ContentValues();
		values.put("ider", _ider);
		values.put("idpuber", _idpuber);
		values.put("idhora", idhora);
		values.put("aplazado", aplazado);
		values.put("razon", razon);
		return db.update("aplazado", values, "id = " + _id, null);
	}
	
	public int existAplazado(SQLiteDatabase db, int ider, int puber, String idhora) {
    	AccesoBD aBD = new AccesoBD();
		String[] args = {Integer.toString(ider),Integer.toString(puber),idhora};
        String query = "select id from aplazado where ider = ? and idpuber = ? and idhora = ?;";
        return aBD.listarEntero(db, args, query);
	}
	
	public int existAplazadoAplazado(SQLiteDatabase db, int ider, int puber, String idhora) {
    	AccesoBD aBD = new AccesoBD();
		String[] args = {Integer.toString(ider),Integer.toString(puber),idhora};
        // Same lookup as existAplazado, but only rows whose aplazado flag is 1 match, so a row
        // stored with 0 gives 0 here.
        String query = "select id from aplazado where ider = ? and idpuber = ? and idhora = ? and aplazado = 1;";
        return aBD.listarEntero(db, args, query);		
	}
	
	//***************************************
    //* METODOS DE ACCESO
    //***************************************
	
	public void deleteAplazado(SQLiteDatabase db, int _id) {
		db.delete("aplazado", "id = ?", new String[] {String.valueOf(_id)});
	}
	
    public void deleteTablaAsignaturas(SQLiteDatabase db) {
        // Drops the table with all its rows and recreates it empty; every column except id is not
        // null, so inserts need non-null idhora and razon.
        db.execSQL("DROP TABLE IF EXISTS aplazado");
        db.execSQL("create table if not exists aplazado " +
                "(id integer primary key autoincrement, ider integer not null, idpuber integer not null, idhora text not null, aplazado integer not null, razon text not null);");
    }
	
    //**************
    //** Listas
    //**************
    
    public List<UsuarioComunidad> getAllUsuariosComunidad(SQLiteDatabase db, String ider, String idpuber) {
    	
        List<UsuarioComunidad> usuarios = new ArrayList<UsuarioComunidad>();

        // Rows for the pair come back ordered by id, which for autoincrement keys is insertion
        // order.
        Cursor cursor = db.query("aplazado", new String[] {"id","ider","idpuber","idhora","aplazado","razon"}, "ider = ? and idpuber = ?", new String[] { ider, idpuber }, null, null, "id");

        // On an empty result isAfterLast is already true, so the loop adds nothing and an empty
        // list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	UsuarioComunidad usuario = cursorToUsuarioComunidad(cursor);
        	usuarios.add(usuario);
          cursor.moveToNext();
        }

        cursor.close();
        return usuarios;
    }
    
    public String getRazon(SQLiteDatabase db, String ider, String idpuber, String idhora) {
    	AccesoBD aBD = new AccesoBD();
		String[] args={ider,idpuber,idhora};
        String query="select razon from aplazado where ider=? and idpuber=? and idhora=?";

        return aBD.listarString(db, args, query);
    }

    //**************
    //** Cursores a Estructuras
    //**************
    
    private UsuarioComunidad cursorToUsuarioComunidad(Cursor cursor) {
    	UsuarioComunidad usuario = new UsuarioComunidad();
    	// Only the first four columns are mapped: id to id, ider to login, idpuber to nombre and
    	// idhora to params; aplazado and razon are not read.
    	usuario.setId(cursor.getInt(0));
    	usuario.setLogin(cursor.getString(1));
    	usuario.setNombre(cursor.getString(2));
    	usuario.setParams(cursor.getString(3));
    	return usuario;
	}
}
