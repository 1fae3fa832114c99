/*
 * Builds recovery archives of the app's SQLite database plus related files, and can also wipe
 * local data. Each backup first copies the database file into the app's external files directory,
 * gathers extra paths (photo paths read from the database, or files under xml), and hands them to
 * Compress under a name made from the active user's remote id and the current time. The archive
 * name and timestamp are then stored in the recuperacion table, updating the active user's row if
 * one exists or inserting it. actualizarRecuperacion reads that timestamp to run the photo backup
 * at most once per 24 hours, while ZipearBDYXmls also uploads its archives over FTP.
 */
package es.zentevia.recuperacion;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.utilidades.Compress;
import es.zentevia.utilidades.Utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jibble.simpleftp.SimpleFTP;

public class RecuperacionDatos {
	private static final String tag = RecuperacionDatos.class.getName();
	protected static final String nombreBD = "enquest";
	protected Context context;
	protected ManejadorBd manejadorbd;
	/**
	 * Reassigned by every query helper, each of which closes it before returning, so it only holds
	 * the handle from the most recent call.
	 */
	protected SQLiteDatabase db;
	protected LogWriting lw;
	
	public RecuperacionDatos(Context context) {
		this.context=context;
		lw = new LogWriting(context);
	}
	
	/**
	 * When getExternalFilesDir returns null, the fallback builds the usual
	 * Android/data/<package>/files path by hand; that path is returned even if it does not exist
	 * on disk.
	 */
	public File getExternalStorage(){
		File sd = context.getExternalFilesDir(null);
		if(sd==null){
			sd =  new File(Environment.getExternalStorageDirectory(), "/Android/data/"
					+ context.getPackageName() + "/files");
			Log.i(tag, "External storage"+sd.getAbsolutePath());
		}
		
		return sd;
	}
	
	/**
	 * Each file is stored in array order and a failed stor is only logged, so the loop carries on
	 * with the next file. An IOException goes to the log file and skips the disconnect calls; the
	 * array must not be null because it is iterated directly.
	 */
	public void subirArchivosFtp(File [] recups){
		try {
			Log.i(tag, "subirArchivosFtp");
			SimpleFTP ftp = new SimpleFTP();
			ftp.connect("ftp.backup.example", 21, "FTP_USER", "FTP_PASSWORD");
			// Binary mode keeps archive bytes from being altered by ASCII line-ending conversion
			// during transfer.
			if (ftp.bin()) { // Set binary mode.
                Log.i(tag, "Set binary mode");
                // Change to a new working directory on the FTP server.
                if (ftp.cwd("recuperacion")) {
                	Log.i(tag, "Change to a new working directory");
					for(File file : recups){
						if(ftp.stor(file)){
							Log.i(tag, "Upload "+file.getAbsolutePath());
						}
						else
							Log.i(tag, "No se puede Upload "+file.getAbsolutePath());
					}
					ftp.disconnect();
                }
                else{
                	Log.i(tag, "No se puede Change to a new working directory");
                	ftp.disconnect();
                }
			}
			else{
				Log.i(tag, "No se puede Set binary mode");
				ftp.disconnect();
			}
		} catch (IOException e) {
			lw.writeExceptionLog(tag, e);
			e.printStackTrace();
		}
		
		
	}
	
	public void EnviarBDporEmail(){
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String[] to = {"backup@mail.example"};
		sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Recuperacion BD");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Recuperacion BD");
		
		// If the copy fails this is null, and the intent is sent with a null attachment.
		Uri uri = copiarBDaSD();		
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType("application/octet-stream");
		
		context.startActivity(Intent.createChooser(sendIntent, "Email:"));
	}
	
	/**
	 * The database copy is put at index 0 so it is the first entry handed to Compress. The return
	 * value of zipConVolumenes is not checked, so success becomes true once the copy exists and
	 * only turns false if recording the backup in recuperacion fails.
	 */
	public boolean ZipearBDYFotos(){
		boolean success = false;
		Uri uri = copiarBDaSD();		
		if(uri!=null){
			List<String> urls = recuperarUrlsFotos();
			Log.i(tag,"BD: "+(uri.getPath()).toString());
			urls.add(0, uri.getPath().toString());
			// One Date feeds both the archive name and the stored timestamp, so the recorded row
			// always matches the file name.
			Date utilDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy", Locale.getDefault());
			File sd = getExternalStorage();
			String ider = recuperarIDRemoto();
			Compress compress = new Compress(urls, sd.getAbsolutePath(), "/Enquest_Survey_"+
			ider +"_"+ sdf.format(utilDate));
			compress.zipConVolumenes();
			success = true;
			// A nonzero row count for the active user selects an update of that row; otherwise a
			// new row is inserted.
			boolean aux = comrpobarCopiaDeSeguridad();
			if(aux){
				setManejador();
				db = manejadorbd.getWritableDatabase();
				String _query = "select id from usuario where activo = 1;";
				List<String> lista = manejadorbd.listaResultados(db, null, _query);
				// Takes the first active user's id; with no active user the list is empty and
				// get(0) throws.
				int idusu = Integer.valueOf(lista.get(0));
				ContentValues values = new ContentValues();
				values.put("timestamp", Long.toString(utilDate.getTime()));
				values.put("archivo", "/Enquest_Survey_"+
						ider +"_"+
						sdf.format(utilDate));
				// update returns the number of rows changed, so 0 means no row matched this user.
				if(db.update("recuperacion", values, "idusuario = "+idusu, null) == 0)
					success = false;
			}
			else{
				setManejador();
				db = manejadorbd.getWritableDatabase();
				String _query = "select id from usuario where activo = 1;";
				List<String> lista = manejadorbd.listaResultados(db, null, _query);
				int idusu = Integer.valueOf(lista.get(0));
				ContentValues values = new ContentValues();
				values.put("timestamp", Long.toString(utilDate.getTime()));
				values.put("archivo", "/Enquest_Survey_"+
						ider +"_"+
						sdf.format(utilDate));
				values.put("idusuario", idusu);
				
				// insert returns -1 when the row could not be written.
				int aux2 = (int) db.insert("recuperacion", null, values);
				if(aux2 == -1)
					success = false;
				
			}
			manejadorbd.cerrarBasedatos(db);

		}
		return success;
	}
	
	/**
	 * Unlike the photo backup, this one aborts on a failed zip before touching the table, and
	 * afterwards uploads the archives over FTP. The log file, when present, goes in at index 1,
	 * right after the database copy.
	 */
	public boolean ZipearBDYXmls(){
		boolean success = false;
		Uri uri = copiarBDaSD();		//Copia la base de datos al directorio de almacenamiento externo
		if(uri!=null){
			Date utilDate = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss_dd-MM-yyyy", Locale.getDefault());
			Utilidades ut = new Utilidades();
			// Five random characters keep two archives made in the same second from sharing a
			// name.
			final String idunico = ut.randomAlphaNumeric(5);//campo para crear un id unico en los archivos de recuperacion
			File sd = getExternalStorage();
			File recuperacion = new File(sd.getAbsolutePath()+"/recuperacion");
			// The result of mkdir is ignored; it is false when the directory already exists.
			recuperacion.mkdir();
			List<String> urls = recuperarUrlsXmls(sd.getAbsolutePath());
			urls.add(0, uri.getPath().toString());
			File log = new File(sd.getAbsolutePath()+"/enquestsurvey.log");
			if(log.exists())
				urls.add(1, sd.getAbsolutePath()+"/enquestsurvey.log");
			final String ider = recuperarIDRemoto();
			Compress compress = new Compress(urls, recuperacion.getAbsolutePath(), "/Enquest_Survey_"+
			ider +"_"+ sdf.format(utilDate)+"_"+idunico);
			// A failed archive is neither recorded nor uploaded
			if(!compress.zip())
				return success;
			
			success = true;
			boolean aux = comrpobarCopiaDeSeguridad();
			//guardar timestamp de la copia de seguridad
			if(aux){
				setManejador();
				db = manejadorbd.getWritableDatabase();
				String _query = "select id from usuario where activo = 1;";
				List<String> lista = manejadorbd.listaResultados(db, null, _query);
				int idusu = Integer.valueOf(lista.get(0));
				ContentValues values = new ContentValues();
				values.put("timestamp", Long.toString(utilDate.getTime()));
				values.put("archivo", "/Enquest_Survey_"+
						ider +"_"+
						sdf.format(utilDate)+"_"+idunico);
				if(db.update("recuperacion", values, "idusuario = "+idusu, null) == 0)
					success = false;
			}
			else{
				setManejador();
				db = manejadorbd.getWritableDatabase();
				String _query = "select id from usuario where activo = 1;";
				List<String> lista = manejadorbd.listaResultados(db, null, _query);
				int idusu = Integer.valueOf(lista.get(0));
				ContentValues values = new ContentValues();
				values.put("timestamp", Long.toString(utilDate.getTime()));
				values.put("archivo", "/Enquest_Survey_"+
						ider +"_"+
						sdf.format(utilDate)+"_"+idunico);
				values.put("idusuario", idusu);
				
				int aux2 = (int) db.insert("recuperacion", null, values);
				if(aux2 == -1)
					success = false;
				
			}
			manejadorbd.cerrarBasedatos(db);
			// The prefix has no leading slash because listed names carry no separator. Every file
			// whose name starts with this archive's base is uploaded, while older archives left in
			// the directory are skipped.
			File[] recups = recuperacion.listFiles(new FilenameFilter() {

			    public boolean accept(File dir, String filename)
			     {
			         return filename.startsWith("Enquest_Survey_"+
			     		ider +"_"+
			     		sdf.format(utilDate)+"_"+idunico);
			     }

			    });
			Log.i(tag, "archivos de recuperacion " + recups.length);
			subirArchivosFtp(recups);
		}
		return success;
	}
	
	/**
	 * Each file becomes a file Uri so several attachments go in one ACTION_SEND_MULTIPLE intent.
	 */
	private void sendEmail(File [] recups, String info){
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		String[] to = {"backup@mail.example"};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Recuperacion BD "+info);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Recuperacion BD "+info);
		ArrayList<Uri> uris = new ArrayList<Uri>();
		//convert from paths to Android friendly Parcelable Uri's
		for (File file : recups)
		{
		    Uri u = Uri.fromFile(file);
		    uris.add(u);
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Overwrites any earlier copy in the external directory. The Uri is set only after
	 * transferFrom returns, so any open or transfer exception leaves the result null.
	 */
	public Uri copiarBDaSD(){
		Uri uri = null;
		File db = context.getDatabasePath("enquestsurveyandroid.db");
		File sd = getExternalStorage();
		File copy = new File(sd, "enquestsurveyandroid.db");
		
		FileInputStream fisDB;
		try {
			fisDB = new FileInputStream(db);
			FileChannel src = fisDB.getChannel();
			
			FileOutputStream fosCopy = new FileOutputStream(copy);
			FileChannel dst = fosCopy.getChannel();
			
			dst.transferFrom(src, 0, src.size());
			src.close();
			uri = Uri.fromFile(copy);
			dst.close();
			fisDB.close();
			fosCopy.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return uri;
	}
	
	/**
	 * Lists only direct children of path/xml, subdirectories included; a missing directory makes
	 * listFiles return null and yields an empty list.
	 */
	protected List<String> recuperarUrlsXmls(String path){
		List<String> urls = new ArrayList<String>();
		
		File xmlDir = new File(path+"/xml");
		
		File[] list = xmlDir.listFiles();
		if(list!=null){
			for(int i =0; i<list.length;i++){
				urls.add(list[i].getAbsolutePath());
				list[i]=null;
			}
			return urls;
		}
		return urls;
	}
	
	/**
	 * Returns a mutable list of distinct valor entries from cr rows whose catalog has ddtipoe=10,
	 * so callers can insert the database path at the front.
	 */
	protected List<String> recuperarUrlsFotos(){
		List<String> urls = new ArrayList<String>();
		
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c;
		String query = "select distinct(valor) from cr where idcat in (select id from catalogos where ddtipoe=10) order by id;";
		String[] args = null;
		c = db.rawQuery(query, args);
		
		//START UN LISTADO
		if (c.moveToFirst()) {
			do {
				String id = c.getString(0);
				urls.add(id);
				
			} while(c.moveToNext());
		}
		c.close();
		manejadorbd.cerrarBasedatos(db);
		
		return urls;
	}
	
	/**
	 * The count query yields one row, so the loop reads it once; true means the active user
	 * already has at least one recuperacion row.
	 */
	protected boolean comrpobarCopiaDeSeguridad(){
		boolean aux = false;
		int tmstp = 0;
		
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c;
		String query = "select count(id) from recuperacion where idusuario in (select id from usuario where activo = 1) order by id;";
		String[] args = null;
		c = db.rawQuery(query, args);
		
		//START UN LISTADO
		if (c.moveToFirst()) {
			do {				
				tmstp = c.getInt(0);
				
			} while(c.moveToNext());
		}
		c.close();
		manejadorbd.cerrarBasedatos(db);
		
		if(tmstp!=0)
			aux = true;
		
		return aux;
	}
	
	/**
	 * Comprime la bd y las fotos si ha pasado un dia desde la ultima copia
	 * @return 2: no necesito hacer nada, no ha pasado un dia desde la ultima copia
	 * 0: no he servido ni la bd ni las fotos, no ha ido bien
	 * 1: copia hecha
	 */
	public int actualizarRecuperacion(){
		// Starts at 0, which is also the result when a needed backup fails.
		int aux = 0;
		String tmstp = "";
		
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c;
		String query = "select timestamp from recuperacion where idusuario in (select id from usuario where activo = 1) order by id;";
		String[] args = null;
		c = db.rawQuery(query, args);
		
		//START UN LISTADO
		if (c.moveToFirst()) {
			do {				
				// With several rows, the one with the highest id wins because the loop keeps the
				// last value.
				tmstp = c.getString(0);
				
			} while(c.moveToNext());
		}
		c.close();
		manejadorbd.cerrarBasedatos(db);
		
		// 86400000 ms is 24 hours; the logged value is the cutoff the stored timestamp is compared
		// against.
		lw.writeStringLog(tag, "Timestamp sistema: "+(System.currentTimeMillis()-86400000)+" ultimo timestamp "+tmstp);
		
		// An empty string means no backup row exists for the active user yet.
		if(tmstp.length()==0){
			//no hay copia previa, hacer una copia
			if(ZipearBDYFotos())
				aux = 1;
		}
		else{
			// A backup runs once now minus 24 hours reaches the stored time; for a stored 1000000,
			// that is from 87400000 on. A non-numeric value makes parseLong throw.
			if((System.currentTimeMillis()-86400000) >= Long.parseLong(tmstp)){
				//hacer una copia
				if(ZipearBDYFotos())
					aux = 1;
			}
			else{
				aux = 2;//no necesito hacer nada
			}
		}
		
		return aux;
	}
	
	/**
	 * Returns the active user's idr, the last row if several match, or an empty string if none,
	 * which leaves an empty segment in archive names.
	 */
	protected String recuperarIDRemoto(){
		String aux="";
		
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c;
		String query = "select idr from usuario where activo=1;";
		String[] args = null;
		c = db.rawQuery(query, args);
				
		if (c.moveToFirst()) {
			do {
				aux = c.getString(0);
				
			} while(c.moveToNext());
		}
		
		c.close();
		manejadorbd.cerrarBasedatos(db);
		
		return aux;
	}
	
	/**
	 * Children of the external directory are emptied one level deep before deletion because
	 * File.delete only removes empty directories. Both branches of the final check do the same
	 * thing: the result is 0 when the database is deleted and 2 otherwise, whether or not the
	 * directory itself went away.
	 */
	public int deleteAllData(){
		int aux=0;
		File dir = getExternalStorage();
		if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	        		//aquí tendríamos la referencia al hijo
	        		File f =new File(dir, children[i]);;
	        		//antes de borrar, comprobar si es una carpeta y si es así, borrar lo de
	        		//dentro primero
	        		Log.i(tag, "Es directorio?? "+f.getName());
	        		if(f.isDirectory()){
	        			Log.i(tag, "Borrando directorio "+f.getName());
	        			String [] c2 = f.list();
	        			for (int j = 0; j < c2.length; j++) {
	        				File f1 =new File(f, c2[j]);
	        				f1.delete();
	        			}
	        		}
	        		f.delete();
	        }
	    }
		if(dir.delete()){   
			if(borrarDatabase())
				aux=0;
			else
				aux=2;
		}else{
			if(borrarDatabase())
				aux=0;
			else
				aux=2;
		}
		return aux;
	}
	
	/**
	 * deleteDatabase returns false when the file could not be deleted, including when it does not
	 * exist.
	 */
	public boolean borrarDatabase(){
		return context.deleteDatabase("enquestsurveyandroid.db");
	}
	
	protected void setManejador(){
		// A fresh ManejadorBd is built on every call, always with version 1 and no cursor factory.
		manejadorbd = new ManejadorBd(context, nombreBD, null, 1);
	}
}
