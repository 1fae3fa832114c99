/*
 * Lists the multimedia rows attached to one catalog entry (idcat). Both methods run the same query
 * and mapping except for the first column. listMultimedia stores the pregunta column in the
 * associated field, and listMultimediaRespuesta stores the respuesta column there.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;

public class MultimediaAccesoBD {
	protected static final String tag = MultimediaAccesoBD.class.getName();
	protected AccesoBD accesoBd = new AccesoBD();
	
	public ArrayList<Multimedia> listMultimedia(SQLiteDatabase db, String idcat){
		ArrayList<Multimedia> multis = new ArrayList<Multimedia>();
		String[] args = { idcat };
	      
	    String query = "select pregunta, formato, url, urllocal from multimedia where idcat=?;";
	    Cursor c = db.rawQuery(query, args);
	    // moveToFirst returns false on an empty result, so the loop is skipped and an empty list
	    // is returned, never null.
	    if (c.moveToFirst()) {
		      do {
		    	  Multimedia multi = new Multimedia();
		    	  multi.setRasociada(c.getString(0));    	  
		    	  multi.setFormato(c.getString(1));
		    	  multi.setUrl(c.getString(2));
		    	  multi.setUrlLocal(c.getString(3));
		    	  multis.add(multi);
		    } while (c.moveToNext());
	    }
	    c.close();
		return multis;
	}
	
	public ArrayList<Multimedia> listMultimediaRespuesta(SQLiteDatabase db, String idcat){
		ArrayList<Multimedia> multis = new ArrayList<Multimedia>();
		String[] args = { idcat };
	      
	    String query = "select respuesta, formato, url, urllocal from multimedia where idcat=?;";
	    Cursor c = db.rawQuery(query, args);
	    if (c.moveToFirst()) {
		      do {
		    	  Multimedia multi = new Multimedia();
		    	  // The same setter is used as for pregunta, so the returned objects do not record
		    	  // whether the value came from the question or the answer column; only the method
		    	  // that was called tells them apart.
		    	  multi.setRasociada(c.getString(0));    	  
		    	  multi.setFormato(c.getString(1));
		    	  multi.setUrl(c.getString(2));
		    	  multi.setUrlLocal(c.getString(3));
		    	  multis.add(multi);
		    } while (c.moveToNext());
	    }
	    c.close();
		return multis;
	}
}
