/*
 * Reads and updates the publicacion table. Each row links a remote pair (ider, idpubr) to a local
 * user (idusu) and carries an active flag, a date window, a type and params. Count and string
 * lookups go through the shared AccesoBD helper. Methods that build Encuesta objects read a Cursor
 * directly and close it before returning. Dates are kept as millisecond strings:
 * updateCaducidadPublicacion writes them, and the list methods cast them back to integers so that
 * only rows whose window contains the current time are kept.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Encuesta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PublicacionAccesoBD 
{
	protected final static String tag = PublicacionAccesoBD.class.getName();
	
	/**
	 * Shared helper that runs the count, single-string and string-list queries; the Cursor-based
	 * methods below query the database directly instead.
	 */
	protected AccesoBD accesoBd = new AccesoBD();
	
	/**
	 * Counts the rows for the ider, idpubr and user triple, so a result above zero means that
	 * publication is already stored locally for that user.
	 */
	public int checkPublicacion(SQLiteDatabase db, int ider, int idpubr, String idusu)
	{
		int retorno;
		String[] cadenares={java.lang.Integer.toString(ider), java.lang.Integer.toString(idpubr), idusu};
		String query="select count(id) from publicacion where ider=? and idpubr=? and idusu=?;";
		retorno=accesoBd.listarEntero(db,cadenares,query);
		return retorno;
	}
	/**
	 * Counts the user's rows flagged tieneGPS=1; zero means none of the user's publications has
	 * GPS turned on.
	 */
	public int checkPublicacionGPS(SQLiteDatabase db, String idusu)
	{
		int retorno;
		String[] cadenares={idusu};
		String query="select count(id) from publicacion where idusu=? and tieneGPS=1;";
		retorno=accesoBd.listarEntero(db,cadenares,query);
		return retorno;
	}
	/**
	 * Reads the timestamp of the newest row (highest id) for the triple. When the lookup gives
	 * null, as when no row matches, it answers "0", so callers always get a string.
	 */
	public String DevuelveTmp(SQLiteDatabase db, String _ider, String _idpubr, String _usulocal)
	{
		String tmp=null;
		String[] cadenares={_ider, _idpubr, _usulocal};
		String query = "select timestamp from publicacion where id in (select max(id) from publicacion where ider=? and idpubr=? and idusu=?);";
		tmp=accesoBd.listarString(db,cadenares,query);
		if (tmp==null)
			tmp="0";
		return tmp;		
	}
	public List<String> DevuelveIdPublicacionLocal(SQLiteDatabase db, String _ider, String _idpubr, String _usulocal)
	{ 
		List<String> publocal=null;
		String[] cadenares={_ider, _idpubr, _usulocal};
		// When no row matches, max(id) is NULL and id in (NULL) matches nothing, so the list comes
		// back empty.
		String query = "select id from publicacion where id in (select max(id) from publicacion where ider=? and idpubr=? and idusu=?)";
		publocal=accesoBd.listarStrings(db,cadenares,query);
		return publocal;		
	}
	/**
	 * Sets activa, params and the date window of one row, but only if the row also belongs to the
	 * given local user. Returns true when at least one row changed.
	 */
	public boolean updateCaducidadPublicacion(SQLiteDatabase db, String idpub, int _idusuario, String timestamp, int activa, String params, String fechaIni, String fechaFin){
		Log.i(tag, "updateCaducidadPublicacion " + idpub + " activa " + activa);
		ContentValues values = new ContentValues();
		values.put("activa", activa);
		// A null params is stored as an empty string.
		values.put("params", params == null ? "" : params);
		// A null or empty timestamp leaves the stored timestamp unchanged.
		if (timestamp != null && timestamp.length() > 0 )
			values.put("timestamp", timestamp);
		// Dates arrive as day-month-year text and are stored as epoch milliseconds in the device
		// time zone, the same scale listPublicacion compares against System.currentTimeMillis().
		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy"); 
		Long tsTimefin = (long) 0;
		Long tsTimeini = (long) 0;
		// Both parses share one try. If fechaIni fails, both values stay 0; if only fechaFin
		// fails, the start is kept and the end stays 0. An end of 0 means the row never passes the
		// date filter in listPublicacion, listPublicacionTipo or listPublicacionProyecto.
		try
		{
			Date dateObj = curFormater.parse(fechaIni);
			tsTimeini = dateObj.getTime();
			dateObj = curFormater.parse(fechaFin);
			tsTimefin = dateObj.getTime(); 
		}
		catch (ParseException  e1) {
	        Log.e(tag, "Parse fecha fin:" + e1.toString());
	   
		}
		values.put("fecha_ini", Long.toString(tsTimeini));
		values.put("fecha_fin", Long.toString(tsTimefin));
		int ret = db.update("publicacion", values, "id=? and idusu = ?", new String[] { String.valueOf(idpub), Integer.toString(_idusuario) });
		return (ret > 0);
	}
	/**
	 * Runs the caller's complete SQL text with no bind arguments and returns the first-column
	 * strings the helper collects.
	 */
	public List<String> findPublicacionDespublicada ( SQLiteDatabase db, String cadenaIder )
	{
		String[] cadenares=null;
		String query=cadenaIder;
		Log.i(tag, "Query " + cadenaIder);
		return accesoBd.listarStrings(db,cadenares,query);
	}
	
	/**
	 * Builds a full Encuesta for one local id, or returns null when no row matches. Each loop pass
	 * writes to the same object, so with several rows the last one wins.
	 */
	public Encuesta findPublicacion(SQLiteDatabase db, String idenc)
	{
		Encuesta enc = null;
		String[] cadenares={idenc};
		String query="select ider,idpubr,fecha_ini,fecha_fin,paginas,name,txtinicial,txtfinal,tieneGPS,id,tipo,params"
					+" from publicacion where id =?;";
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
			enc = new Encuesta();			
			do{	
				//recogemos resultado x linea
				enc.setIder(c.getInt(0));
				enc.setIdpuber(c.getInt(1));
				enc.setFecha_ini(c.getString(2));
				enc.setFecha_fin(c.getString(3));
				enc.setPages(c.getInt(4));
				enc.setFormName(c.getString(5));
				// These values are not stored in the table: every Encuesta loaded here starts on
				// page 1 and submits to "loopback".
				enc.setPagina_actual(1);	
				enc.setSubmitTo("loopback");	
				enc.setTxtinicial(c.getString(6));
				enc.setTxtfinal(c.getString(7));
				enc.setHayGPS(c.getInt(8));
				enc.setId(c.getInt(9));
				enc.setTipo(c.getInt(10));
				enc.setParams(c.getString(11));
			}
			while	(c.moveToNext());
		}	
		c.close();		
		return enc;
	}
	
	/**
	 * Looks up the local id of the active row for the remote pair through listarString; no user
	 * filter is applied.
	 */
	public String findPublicacionId(SQLiteDatabase db, int idenc, int puber)
	{
		String ret;
		String[] cadenares={java.lang.Integer.toString(idenc),java.lang.Integer.toString(puber)};
		String query="select id from publicacion where ider=? and idpubr=? and activa=1";
		ret=accesoBd.listarString(db,cadenares,query);
		return ret;
	}
	
	/**
	 * Returns only the remote keys, the user and the GPS flag of a local row, or null if there is
	 * none.
	 */
	public Encuesta findIdRemotoPublicacion(SQLiteDatabase db, String idenc)
	{
		Encuesta enc = null;
		String[] cadenares={idenc};
		String query="select ider, idpubr, idusu, tieneGPS from publicacion where id=?";
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
			enc = new Encuesta();			
			do{	
				//recogemos resultado x linea
				enc.setId(Integer.parseInt(idenc));
				enc.setIder(c.getInt(0));
				enc.setIdpuber(c.getInt(1));
				enc.setIdusu(c.getInt(2));
				enc.setHayGPS(c.getInt(3));
			}
			while	(c.moveToNext());
		}	
		c.close();		
		return enc;
	}
	
	/**
	 * There is no ORDER BY, so the Encuesta keeps the ider and idpubr of whichever active row of
	 * that type SQLite returns last.
	 */
	public Encuesta findPublicacionTipo(SQLiteDatabase db, String tipo)
	{
		Encuesta enc = null;
		String[] cadenares={tipo};
		String query="select ider, idpubr from publicacion where activa = 1 and tipo = ?";
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
			enc = new Encuesta();			
			do{	
				//recogemos resultado x linea
				enc.setIder(c.getInt(0));
				enc.setIdpuber(c.getInt(1));
			}
			while	(c.moveToNext());
		}	
		c.close();		
		return enc;
	}
	

	/**
	 * Lists the user's active publications whose date window is open now, sorted by name.
	 */
	public ArrayList<Encuesta> listPublicacion(SQLiteDatabase db, String idUsr)
	{
		ArrayList<Encuesta> pubs = new ArrayList<Encuesta>();
		Long currentTime = System.currentTimeMillis();
		String query="select id, name, ider, idpubr, params, activa from publicacion where idusu=? and activa=1 "
				+ " and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER)"
				+ " and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER)"
				+ " order by name;";
		String[] cadenares={ idUsr, Long.toString(currentTime), Long.toString(currentTime)};
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Encuesta enc = new Encuesta();
			enc.setId(c.getInt(0));
			enc.setFormName(c.getString(1));
			enc.setIder(c.getInt(2));
			enc.setIdpuber(c.getInt(3));
			enc.setParams(c.getString(4));
			enc.setActiva(c.getInt(5));
			pubs.add(enc);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return pubs;
	}
	
	/**
	 * Same mapping as listPublicacion but with no activa or date filter, so expired and inactive
	 * rows are included.
	 */
	public ArrayList<Encuesta> listPublicacionAll(SQLiteDatabase db, String idUsr)
	{
		ArrayList<Encuesta> pubs = new ArrayList<Encuesta>();
		String query="select id, name, ider, idpubr, params, activa from publicacion where idusu=? order by name;";
		String[] cadenares={ idUsr };
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Encuesta enc = new Encuesta();
			enc.setId(c.getInt(0));
			enc.setFormName(c.getString(1));
			enc.setIder(c.getInt(2));
			enc.setIdpuber(c.getInt(3));
			enc.setParams(c.getString(4));
			enc.setActiva(c.getInt(5));
			pubs.add(enc);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return pubs;
	}
	
	/**
	 * Returns active rows of one type whose window is open now. activa is not selected, so it is
	 * left unset on each Encuesta.
	 */
	public ArrayList<Encuesta> listPublicacionTipo(SQLiteDatabase db, String idUsr, String tipo)
	{
		ArrayList<Encuesta> pubs = new ArrayList<Encuesta>();
		Long currentTime = System.currentTimeMillis();
		String query="select id, name, ider, idpubr, params from publicacion where idusu=? and activa=1 and tipo=?"
				+ " and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER)"
				+ " and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER)"
				+ " order by name;";
		String[] cadenares={ idUsr, tipo, Long.toString(currentTime), Long.toString(currentTime)};
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Encuesta enc = new Encuesta();
			enc.setId(c.getInt(0));
			enc.setFormName(c.getString(1));
			enc.setIder(c.getInt(2));
			enc.setIdpuber(c.getInt(3));
			enc.setParams(c.getString(4));
			pubs.add(enc);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return pubs;
	}	
	
	/**
	 * Returns active rows of one project whose window is open now; each Encuesta also carries
	 * tipo.
	 */
	public ArrayList<Encuesta> listPublicacionProyecto(SQLiteDatabase db, String idUsr, String idproy)
	{
		ArrayList<Encuesta> pubs = new ArrayList<Encuesta>();
		Long currentTime = System.currentTimeMillis();
		String query="select id, name, ider, idpubr, tipo, params, activa from publicacion where idusu=? and idproy=? and activa=1"
				+ " and CAST(fecha_ini AS INTEGER) < CAST(? AS INTEGER)"
				+ " and CAST(fecha_fin AS INTEGER) > CAST(? AS INTEGER)"
				+ " order by name;";
		String[] cadenares={ idUsr, idproy, Long.toString(currentTime), Long.toString(currentTime)};
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Encuesta enc = new Encuesta();
			enc.setId(c.getInt(0));
			enc.setFormName(c.getString(1));
			enc.setIder(c.getInt(2));
			enc.setIdpuber(c.getInt(3));
			enc.setTipo(c.getInt(4));
			enc.setParams(c.getString(5));
			enc.setActiva(c.getInt(6));
			pubs.add(enc);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return pubs;
	}	
	
	public ArrayList<Encuesta> listPublicacionAllProyecto(SQLiteDatabase db, String idUsr, String idproy)
	{
		ArrayList<Encuesta> pubs = new ArrayList<Encuesta>();
		// Among rows with the same name, the one with the highest numeric timestamp_datos comes
		// first; no activa or date filter applies.
		String query="select id, name, ider, idpubr, tipo, params, activa from publicacion where idusu=? and idproy=? order by name ASC, CAST(timestamp_datos AS INTEGER) DESC;";
		String[] cadenares={ idUsr, idproy };
		Cursor c =db.rawQuery(query,cadenares);
		if(c.moveToFirst())
		{ 
		  do{ 
			Encuesta enc = new Encuesta();
			enc.setId(c.getInt(0));
			enc.setFormName(c.getString(1));
			enc.setIder(c.getInt(2));
			enc.setIdpuber(c.getInt(3));
			enc.setTipo(c.getInt(4));
			enc.setParams(c.getString(5));
			enc.setActiva(c.getInt(6));
			pubs.add(enc);
		  }
		  while	(c.moveToNext());
		}	
		c.close();		
		return pubs;
	}
	
	/**
	 * Every distinct local publication id, read through the helper.
	 */
	public List<String> listIdDistinct(SQLiteDatabase db)
	{
		List<String> ret;
		String[] cadenares= null;
		String query = "select distinct id from publicacion;";
		ret = accesoBd.listarStrings(db, cadenares, query);
		return ret;
	}
}
