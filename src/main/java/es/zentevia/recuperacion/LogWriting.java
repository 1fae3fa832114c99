/*
 * Sends each log message to three places: logcat, the Crashlytics log, and a text file chosen at
 * construction. With a Context that file is enquestsurvey.log in the app's external files
 * directory, which RecuperacionDatos adds to its backup archive. Every write opens, appends to and
 * closes the file, so no handle stays open between calls.
 */
package es.zentevia.recuperacion;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogWriting {

	private static final String tag = LogWriting.class.getName();
	Process process;
	File logFile;
	
	public LogWriting(){
		// Without a Context the target is enquestlog.file at a fixed path, not the
		// enquestsurvey.log that the other constructor uses.
		logFile = new File("sdcard/enquestlog.file");
	}
	
	public LogWriting(Context context){
			File sd = getExternalStorage(context);
			logFile = new File(sd, "enquestsurvey.log");
	}
	
	public File getExternalStorage(Context context){
		// getExternalFilesDir returns null when external storage is unavailable. The fallback
		// rebuilds the usual per-app path by hand but does not create it.
		File sd = context.getExternalFilesDir(null);
		if(sd==null){
			sd =  new File(Environment.getExternalStorageDirectory(), "/Android/data/"
					+ context.getPackageName() + "/files");
			Log.i(tag, "External storage"+sd.getAbsolutePath());
		}
		
		return sd;
	}
	
	public boolean writeStringLog(String tag, String info){
		Log.i(tag, info);
		Crashlytics.log(Log.INFO, tag, info);
		try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            // Each entry is one line of the form "tag: info". A false return means only the file
            // append failed; logcat and Crashlytics were already written.
            buf.append(tag+": "+info);
            buf.newLine();
            buf.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
	}
	
	public boolean writeExceptionLog(String tag, Exception e){
		e.printStackTrace();
		Log.i(tag, e.toString());
		Crashlytics.logException(e);
		// The stack trace is printed into a string so it can be appended as one entry, and only
		// its first line carries the tag prefix.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            buf.append(tag+": "+sw.toString());
            buf.newLine();
            buf.close();
            return true;
        }
        catch (IOException exc) {
            exc.printStackTrace();
            return false;
        }
	}
	
	/**
	 * Same steps as writeExceptionLog, but it accepts any Throwable, including Errors.
	 */
	public boolean writeThrowableLog(String tag, Throwable e){
		e.printStackTrace();
		Log.i(tag, e.toString());
		Crashlytics.logException(e);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		
		try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            buf.append(tag+": "+sw.toString());
            buf.newLine();
            buf.close();
            return true;
        }
        catch (IOException exc) {
            exc.printStackTrace();
            return false;
        }
	}
}
