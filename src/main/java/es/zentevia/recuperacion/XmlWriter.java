/*
 * Appends text to one XML file per form, named after idformulario, in an xml folder inside the
 * app's external files directory. RecuperacionDatos lists that folder when it builds its backup.
 * Write failures go to the LogWriting file.
 */
package es.zentevia.recuperacion;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XmlWriter {

	private static final String tag = XmlWriter.class.getName();
	LogWriting lw;
	File xmlFile;
	
	public XmlWriter(Context context, String idformulario){
		lw = new LogWriting(context);
		File sd = lw.getExternalStorage(context);
		File xmlDir = new File(sd+"/xml");
		xmlDir.mkdir();
		xmlFile = new File(xmlDir, idformulario+".xml");
	}
	
	public boolean writeXml(String xmlline){
		try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(xmlFile, true)); 
            // Text is appended exactly as given, with no newline added.
            buf.write(xmlline);
            buf.close();
            return true;
        }
        catch (IOException e) {
            lw.writeExceptionLog(tag, e);
            e.printStackTrace();
            return false;
        }
	}
}
