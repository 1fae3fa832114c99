/*
 * Handles the level files of a survey publication. It asks the server for a structure XML that
 * lists levels, saves it, then downloads each listed level XML; a matching method later reads the
 * saved structure and deletes those files and the structure file itself. Another pair of methods
 * fetches a states XML and reads its estadoitem entries into a map. Requests go through Pasarela
 * as XML bodies posted to REST paths under uri, and Utilidades stores and removes the files.
 * Failures are logged and turned into null, empty-string or empty-map results instead of being
 * thrown, except parser configuration and SAX errors.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.P_Niveles_Estado;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.Utilidades;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Parser_P_Niveles_Estructura {
	protected static final String tag= Parser_P_Niveles_Estructura.class.getName();
	
	public String parser_p_niveles_estructura(Context context,int idenc, int idpub,String uri,Long idusuario,String tipousuario,String pid,String version, String iddisp, String disp) throws ParserConfigurationException, SAXException{
		String nomxml=null;
		try {
				Log.i(tag,"parser_p_niveles_estructura");
				int p_niv_estructura= R.raw.p_niv_estructura;
				
				Utilidades ut= new Utilidades();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = factory.newDocumentBuilder();
			    // The response stream is saved as an xml file named from the ids, e.g. idenc 7 and
			    // idpub 3 give 7_3niv_estructura, and the returned path is parsed below.
			    InputStream is=download(context,idenc, idpub,uri,idusuario,tipousuario,pid,version,iddisp,disp);
			    //Baja el xml
			    String path=ut.DownloadFromInputStream(context,is , String.valueOf(idenc)+"_"+String.valueOf(idpub)+"niv_estructura", "xml");
			    
			 // Parseo del xml para obtener las urls
				Element root= db.parse(new File(path)).getDocumentElement();
				if (root!=null)
				{
					 NodeList niveles=root.getElementsByTagName("nivel");
					 // A nivel element is used only when it carries both url and nom_xml; the
					 // others are skipped silently.
					 for (int i1=0;i1<niveles.getLength();i1++){
						 NamedNodeMap attr_item=niveles.item(i1).getAttributes();
						 String url=null;
						 String nom=null;
						 if (attr_item.getNamedItem("url")!=null){
							 url=attr_item.getNamedItem("url").getNodeValue();
						 }
						 if (attr_item.getNamedItem("nom_xml")!=null){
							 nom=attr_item.getNamedItem("nom_xml").getNodeValue();
						 }
						 if (nom!=null && url!=null){
							 // Only the first nivel can supply the return value, so if it lacks
							 // either attribute the method returns null even when later levels
							 // download.
							 if (i1==0){
								 nomxml=nom;
							 }
							 // Each level file is saved under its nom_xml name, which the deletion
							 // method later reads back to remove it.
							 ut.DownloadFromUrl(context,url, nom,"xml");
						 }
						 
					 }
					 return nomxml;
				}
				else{
						Log.i("FORM","NO COGE EL XML");
				}
		}
		catch (IllegalArgumentException e_input_null)
		{
			// On a failure the method returns whatever nomxml held: null, or the first level's
			// name if the error came after it was set.
			Log.i(tag,e_input_null.toString());
		}
		catch (IOException e){
			Log.i(tag,e.toString());
		}
		return nomxml;
	}
	
	/**
	 * Looks for name.xml in the external storage that LogWriting gives when the medium is mounted
	 * writable, and otherwise in the app's private media directory. A missing file makes parse
	 * throw an IOException, and only a log line remains.
	 */
	public void parser_p_niveles_estructura_borrado(Context context,String name) throws ParserConfigurationException, SAXException{
		try {
			Log.i(tag,"parser_p_niveles_estructura");
			//Busca el path de almacenamiento
			String path;
			File f;
			String state = Environment.getExternalStorageState();
			 boolean mExternalStorageAvailable = false;
			 boolean mExternalStorageWriteable = false;
		    
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	// We can read and write the media
		    	mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } 
		    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	// We can only read the media
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    }
		    // A read-only mount fails this test too, since both flags must be true, so it falls
		    // back to the private directory.
		    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    	LogWriting lw = new LogWriting(context);
			    	f = lw.getExternalStorage(context);
			    }
	    	else{
	    		ContextWrapper cw = new ContextWrapper(context);
	    		f= cw.getDir("media", Context.MODE_PRIVATE);
	    	}
		    path=f.getAbsolutePath()+"/"+name+".xml";
		    
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = factory.newDocumentBuilder();
		    
			// Parseo del xml para obtener los ficheros a borrar
				Element root= db.parse(new File(path)).getDocumentElement();
				if (root!=null)
				{
					Utilidades ut= new Utilidades();
					 NodeList niveles=root.getElementsByTagName("nivel");
					 for (int i1=0;i1<niveles.getLength();i1++){
						 NamedNodeMap attr_item=niveles.item(i1).getAttributes();
						 String url=null;
						 String nom=null;
						 if (attr_item.getNamedItem("url")!=null){
							 url=attr_item.getNamedItem("url").getNodeValue();
						 }
						 if (attr_item.getNamedItem("nom_xml")!=null){
							 nom=attr_item.getNamedItem("nom_xml").getNodeValue();
						 }
						 // Deletion needs only nom_xml, so a nivel without url is still removed.
						 if (nom!=null){
							 ut.removeFile(context, nom, "xml");
						 }
						 
					 }
					 // The structure file is removed last, after its list of levels has been read.
					 ut.removeFile(context, name, "xml");
				}
				else{
						Log.i("FORM","NO COGE EL XML");
				}
		}
		catch (IllegalArgumentException e_input_null)
		{
			Log.i(tag,e_input_null.toString());
		}
		catch (IOException e){
			Log.i(tag,e.toString());
		}
	}
	
	private InputStream download(Context context,int idenc,int idpub,String uri,Long idusuario,String tipousuario,String pid,String version, String iddisp, String disp) throws IOException, SocketException{
		Pasarela pasarela = new Pasarela(context);
		InputStream is=pasarela.envio("http://"+uri+"/rest/action/busqueda_niveles", "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><publicacion><id_encuesta>"+idenc+"</id_encuesta><id_pubencuesta>"+idpub+"</id_pubencuesta><id_usuario>"+idusuario+"</id_usuario><tipo_usuario>"+tipousuario+"</tipo_usuario><p_id>"+pid+"</p_id><version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+disp+"</dispositivo></publicacion>");
		return is;
			
	}
	/**
	 * Reads name.xml under the same location rules as the deletion method and maps each estadoitem
	 * by its val attribute.
	 */
	public HashMap<String, P_Niveles_Estado> parser_p_niveles_estados(Context context,String name) throws ParserConfigurationException, SAXException{
		HashMap<String, P_Niveles_Estado > hm= new HashMap<String, P_Niveles_Estado>();
		try {
			Log.i(tag,"parser_p_niveles_estructura");
			//Busca el path de almacenamiento
			String path;
			File f;
			String state = Environment.getExternalStorageState();
			 boolean mExternalStorageAvailable = false;
			 boolean mExternalStorageWriteable = false;
		    
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	// We can read and write the media
		    	mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } 
		    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    	// We can only read the media
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    }
		    if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    	LogWriting lw = new LogWriting(context);
			    	f = lw.getExternalStorage(context);
			    }
	    	else{
	    		ContextWrapper cw = new ContextWrapper(context);
	    		f= cw.getDir("media", Context.MODE_PRIVATE);
	    	}
		    path=f.getAbsolutePath()+"/"+name+".xml";
		    
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder db = factory.newDocumentBuilder();
		    
			// Parseo del xml para obtener los estados
				Element root= db.parse(new File(path)).getDocumentElement();
				if (root!=null)
				{
					Utilidades ut= new Utilidades();
					 NodeList niveles=root.getElementsByTagName("estadoitem");
					 for (int i1=0;i1<niveles.getLength();i1++){
						 P_Niveles_Estado pne = new P_Niveles_Estado();
						 NamedNodeMap attr_item=niveles.item(i1).getAttributes();
						 
						 if (attr_item.getNamedItem("estado")!=null){
							 // A non-numeric estado throws NumberFormatException, which is an
							 // IllegalArgumentException, so the catch below replaces the whole
							 // result with an empty map.
							 pne.setEstado(Integer.parseInt(attr_item.getNamedItem("estado").getNodeValue()));
						 }
						 if (attr_item.getNamedItem("time")!=null){
							 pne.setTime(attr_item.getNamedItem("time").getNodeValue());
						 }
						 if (attr_item.getNamedItem("val")!=null){
							 pne.setVal(attr_item.getNamedItem("val").getNodeValue());
						 }
						 if (attr_item.getNamedItem("idunico")!=null){
							 pne.setIdunico(attr_item.getNamedItem("idunico").getNodeValue());
						 }
						 
						 // With duplicate val values only the last item is kept; an item without
						 // val is stored under the null key, which HashMap allows.
						 hm.put(pne.getVal(),pne);
					 }
					 return hm;
				}
				else{
						Log.i("FORM","NO COGE EL XML");
				}
		}
		catch (IllegalArgumentException e_input_null)
		{
			Log.i(tag,e_input_null.toString());
			hm= new HashMap<String, P_Niveles_Estado>();
		}
		catch (IOException e){
			Log.i(tag,e.toString());
			hm= new HashMap<String, P_Niveles_Estado>();
		}
		return hm;
	}
	
	/**
	 * Returns the saved file's path, or an empty string when the server gave no stream or the
	 * download failed.
	 */
	public String download_p_niveles_estados(Context context,String idenc,String idpub,String uri) {
		String path="";
		try {
				Log.i(tag,"download_p_niveles_estados");
				Utilidades ut= new Utilidades();
				InputStream is=download_estados(context,idenc, idpub,uri);
				if (is!=null){
					//Baja el xml
				    path=ut.DownloadFromInputStream(context,is , String.valueOf(idenc)+"_"+String.valueOf(idpub)+"niv_estados", "xml");
			    }
		}
		catch (IllegalArgumentException e_input_null)
		{
			Log.i(tag,e_input_null.toString());
			path="";
		}
		catch (IOException e){
			Log.i(tag,e.toString());
			path="";
		}
		return path;
	}
	
	
	public String borrado_p_niveles_estados(Context context,String name) {
		Utilidades ut= new Utilidades();
		// Passes on whatever removeFile reports.
		return ut.removeFile(context, name, "xml");
	}
	private InputStream download_estados(Context context,String idenc,String idpub,String uri) throws IOException, SocketException{
		Pasarela pasarela = new Pasarela(context);
		
		// Only the survey and publication ids are sent here, unlike the structure request, which
		// also carries user and device fields.
		InputStream is=pasarela.envio("http://"+uri+"/rest/action/busqueda_niveles_estados_GZIP", "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?><publicacion><id_encuesta>"+idenc+"</id_encuesta><id_pubencuesta>"+idpub+"</id_pubencuesta></publicacion>");
		return is;
			
	}
}
