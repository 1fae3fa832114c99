/*
 * Counts a user's mensaje rows with estado 0 and returns the count as whatever string
 * accesoBd.listarString yields for this single-column query.
 */
package es.zentevia.bd;

import android.database.sqlite.SQLiteDatabase;

public class MensajeAccesoBD {
	protected static final String tag = MensajeAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	public String countMensajesNoLeidos(SQLiteDatabase db, String idUsr)
	  {
	      String[] args = { idUsr };
	      String query = "select count(id) from mensaje where estado=0 and idusuario=?;";
	      return accesoBd.listarString(db, args, query);
	  }
}
