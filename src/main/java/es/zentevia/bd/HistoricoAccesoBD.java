/*
 * Reads and updates rows of the historico table in a SQLite database that the caller passes in.
 * findHistorico maps the rows that match an idc into an EntradaHistorico. updateHistorico flags a
 * user's unsent entry as sent and stores a new timestamp.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.estructura.EntradaHistorico;

public class HistoricoAccesoBD {
	protected static final String tag = HistoricoAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	public EntradaHistorico findHistorico(SQLiteDatabase db, String idc){
		EntradaHistorico eh = null;
		String[] args = { idc };
		
	    String query = "select id, nombre, timestamp, estadoFoto, estadoES, estadoEnvio, estadoCompleto from historico where idc=?;";
	    Cursor c = db.rawQuery(query, args);
	    // Each matching row overwrites eh, so when several rows match, the last one read is
	    // returned; when none match, the result is null.
	    if (c.moveToFirst()) {
	       do {
	    	  eh = new EntradaHistorico();
	    	  eh.setId(c.getInt(0));
	    	  // idc must parse as an integer, or parseInt throws NumberFormatException once a row
	    	  // has been found.
	    	  eh.setIdc(Integer.parseInt(idc));
	    	  eh.setNombre(c.getString(1));
	    	  eh.setTimestamp(c.getString(2));
	    	  eh.setEstadoFoto(c.getString(3));
	    	  eh.setEstadoES(c.getString(4));
	    	  eh.setEstadoEnvio(c.getString(5));
	    	  eh.setEstadoCompleto(c.getString(6));
	       } while (c.moveToNext());
	    }
	    c.close();
		return eh;
	}
	
	public boolean updateHistorico(SQLiteDatabase db, int idc, int _idusuario, String timestamp) {		
		ContentValues values = new ContentValues();
		values.put("estadoEnvio", 1);
		values.put("timestamp", timestamp);
	    // Only rows still at estadoEnvio=0 are updated, so a second call with the same user and
	    // idc returns false.
	    return db.update("historico", values, "idusuario = " + _idusuario + " and idc = " + idc+ " and estadoEnvio=0", null) > 0;
	}
}
