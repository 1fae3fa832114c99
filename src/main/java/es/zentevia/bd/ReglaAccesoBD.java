/*
 * Loads the rules attached to a question or to an answer of one publication, then loads each
 * rule's conditions with one extra query per rule. The two list methods map the same four columns
 * into Regla objects. They differ only in the key column they filter on and the key they store on
 * each rule.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;

import java.util.ArrayList;
import java.util.List;

public class ReglaAccesoBD {
	
	protected final static String tag = ReglaAccesoBD.class.getName();
	
	protected AccesoBD accesoBd = new AccesoBD();
	
	//REGLAS DE PREGUNTAS	
	
    public List<Regla> listReglaPregunta(SQLiteDatabase db, String pubpr, String idpub)
    {
    	List<Regla> reglas = new ArrayList<Regla>();
		String[] cadenares={pubpr, idpub};
		String query="select idregla, tipo, codigo, texto from regla where pubpr=? and idenc=?";
    	Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Regla r = new Regla();
			r.setIdRegla(c.getInt(0));
			r.setPubpr(pubpr);
			r.setTipo(c.getString(1));
			r.setCodigo(c.getString(2));
			r.setTexto(c.getString(3));
			// Opens a second cursor while c is still open, running one condicion query per rule.
			r.setCondiciones(getCondiciones(db, r.getIdRegla()));
			reglas.add(r);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return reglas;
    }
	
	//REGLAS DE RESPUESTAS	

	public ArrayList<Regla> listReglaRespuesta(SQLiteDatabase db, String pubrr, String idpub)
	{
		ArrayList<Regla> reglas = new ArrayList<Regla>();
		String[] cadenares={pubrr ,idpub};
		String query="select idregla, tipo, codigo, texto from regla where pubrr=? and idenc=?";
    	Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Regla r = new Regla();
			r.setIdRegla(c.getInt(0));
			r.setPubrr(pubrr);
			r.setTipo(c.getString(1));
			r.setCodigo(c.getString(2));
			r.setTexto(c.getString(3));
			r.setCondiciones(getCondiciones(db, r.getIdRegla()));
			reglas.add(r);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return reglas;
	}

	//CONDICIONES

	private ArrayList<Condicion> getCondiciones(SQLiteDatabase db, int idRegla) {
		ArrayList<Condicion> conds = new ArrayList<Condicion>();
		String[] args_r = { Integer.toString(idRegla) };
		Cursor cr;
		cr = db.rawQuery("select expresion, return from condicion where idregla=?;", args_r);
		if (cr.moveToFirst()) {
    	  do{
    		Condicion cond = new Condicion();
    		cond.setIdregla(idRegla);
    		Log.i(tag, "Cargar condicion " + cr.getString(0) + " ;");
    		cond.setExpresion(cr.getString(0));
    		cond.setReturnVal(cr.getString(1));
    		conds.add(cond);
    	  } while	(cr.moveToNext());
		}
		cr.close();
		return conds;
	}
	
}
