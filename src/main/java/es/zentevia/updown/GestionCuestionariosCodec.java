/*
 * Uploads the stored data of each saved publication one id at a time, reusing the
 * GestionCuestionarios constructor and its SubirDatos routine and reporting overall success as a
 * boolean.
 */
package es.zentevia.updown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.bd.PublicacionAccesoBD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GestionCuestionariosCodec extends GestionCuestionarios  
{

	public GestionCuestionariosCodec(Context mContext, ManejadorBd manejadorbd,
			SQLiteDatabase db, String uriServidor) 
	{
		super(mContext, manejadorbd, db, uriServidor);
	}

	/****************************************************************************************************************************/
	/*																															*/
	/*		Subir los datos de cada publicacion guardada																		*/
	/*																															*/
	/****************************************************************************************************************************/

	public boolean subida() 
	{
		boolean correcto = false;
		try
		{
			List<String> arrayList = new ArrayList<String>();
			// Se suben las publicaciones una a una, continuando con la siguiente solo si la anterior se sube correctamente
			db = manejadorbd.getReadableDatabase();
			PublicacionAccesoBD publicacionAccesoBD = new PublicacionAccesoBD();
			arrayList = publicacionAccesoBD.listIdDistinct(db);
			
			// The database is closed before the loop, so it is not held open while each SubirDatos
			// call runs.
			manejadorbd.cerrarBasedatos(db);
			Iterator<String> i = arrayList.iterator();
			while (i.hasNext())
			{
				String idpub = i.next();
				if (SubirDatos(idpub))
				{
					Log.i(tag, "Datos subidos:" + idpub);
				}
				else
				{
					// Stops at the first id that fails, so later ids are not uploaded in this run
					// and the method returns false.
					return correcto;
				}
			}
			// Reached only when every id succeeded; an empty id list also gives true.
			return true;
		}
		catch(Exception e)
		{
			// Any exception, whether from the id query or an upload, is logged and makes the
			// method return false.
			lw.writeExceptionLog(tag+"subida", e);
			e.printStackTrace();
		}
		return correcto;
	}
	
}
