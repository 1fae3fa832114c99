/*
 * Downloads system messages for a user and device and turns the XML reply into MensajeSistema
 * objects. parser_mensajesistema calls downloadMensajeSistema, which sends user, device, app
 * version and last-download timestamp through Pasarela.envio. It then walks the response with a
 * pull parser: each mensajesistema start tag begins a new message, its child elements fill the
 * fields, and the matching end tag adds it to the list. Any parse or I/O failure makes the whole
 * result null rather than a partial list.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.mensajes.sistema.MensajeSistema;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Clase pasarela encargada de descargar los mensajes del sistema
 *
 */
public class Pasarela_MensajeSistema implements Serializable {

	/**
	 * UID Clase 
	 */
	private static final long serialVersionUID = -7917116741869338903L;

	/**
	 * Tag for all logcat output of this class.
	 */
	private static final String tag = Pasarela_MensajeSistema.class.getName();

	/**
	 * Passed to each Pasarela so its logging is bound to the app.
	 */
	protected Context context;
	
	/**
	 * Constructor de la clase pasarela para mensaje sistema
	 * 
	 * @param context Contexto de la aplicación
	 */
	public Pasarela_MensajeSistema(Context context){
		this.context = context;
	}	
	
	/**
	 * 
	 * Descargar y parsear los mensajes del sistema
	 * 
	 * @param idrUsr id encuestador
	 * @param url url del servidor
	 * @param tipousuario tipo usuario
	 * @param idGfk id interno del encuestador en el servidor remoto
	 * @param version nombre de versión de la aplicación
	 * @param iddisp identificador unico del dispositivo
	 * @param disp informacion del dispositivo
	 * @param timestamp de ultima descarga
	 * @param mensajes listado de mensajes del sistema
	 * @return lista de mensajes del sistema, MensajeSistema
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public List<MensajeSistema> parser_mensajesistema(int idrUsr, String url, String tipousuario,int idGfk,String version, String iddisp, String disp, String timestamp, ArrayList<MensajeSistema> mensajes) throws ParserConfigurationException, SAXException {
		// Stays null if creating the list or anything after it fails.
		List<MensajeSistema> msjlist = null;
		// Used only for desconectar; the request runs on the separate instance inside
		// downloadMensajeSistema.
		Pasarela pasarela= new Pasarela(this.context);
		InputStream instream;
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		MensajeSistema msjsist = null;
		
		try {
			msjlist = new ArrayList<MensajeSistema>();
			
			//InputStream de la conexión HTTP
			instream=downloadMensajeSistema(idrUsr,url,tipousuario,idGfk,version,iddisp,disp,timestamp,mensajes);
			//Instanciamos XmlPullParserFactory y creamos un pull parser
			factory = XmlPullParserFactory.newInstance();
			// setInput below gets a null encoding, so the parser detects it from the document
			// itself.
			xpp = factory.newPullParser();

			//Se indica el inputstream obtenido a parsear
			xpp.setInput(instream, null);
			
			//Obtenemos el primer evento
			int eventType = xpp.getEventType();
			
			//Mientras no este el final del documento
			while (eventType != XmlPullParser.END_DOCUMENT){
				//Inicios de etiqueta
				 if(eventType == XmlPullParser.START_TAG){
					// Each mensajesistema starts a fresh object with estado 0; a child tag seen
					// before any mensajesistema finds msjsist null, and the resulting
					// NullPointerException is caught as a RuntimeException, giving a null list.
					if (xpp.getName().equalsIgnoreCase("mensajesistema")){
						msjsist = new MensajeSistema();
						msjsist.setEstado(0);
					} else if (xpp.getName().equalsIgnoreCase("idmensaje")){
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the next() call below moves past it.
						msjsist.setIdremoto(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("titulo")){
						msjsist.setTitle(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("cuerpo")){
						msjsist.setBody(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("tipo")){
						// tipo and mostrar must be integers; a bad value throws
						// NumberFormatException, caught as IllegalArgumentException, so the whole
						// list becomes null.
						msjsist.setTipo(Integer.parseInt(xpp.nextText()));
					} else if (xpp.getName().equalsIgnoreCase("mostrar")){
						msjsist.setMostrar(Integer.parseInt(xpp.nextText()));
					} else if (xpp.getName().equalsIgnoreCase("timestamp")){
						// Matches a timestamp element anywhere in the reply and sets it on the
						// current message.
						msjsist.setTimestamp(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("fechaini")){
						msjsist.setFechaini(xpp.nextText());
					} else if (xpp.getName().equalsIgnoreCase("fechafin")){
						msjsist.setFechafin(xpp.nextText());
					}
				} else if(eventType == XmlPullParser.END_TAG){
					//Fin etiqeta                         
					if (xpp.getName().equalsIgnoreCase("mensajesistema"))
						msjlist.add(msjsist);
				}
				//Seguimos avanzando en el XML
				eventType = xpp.next();
			}
			// Runs again in finally, so desconectar is called twice on success.
			pasarela.desconectar();
			instream.close();
		} catch (XmlPullParserException e) {
			Log.i(tag,"XmlPullParserException "+e.toString());
			// Messages collected before the failure are discarded.
			msjlist=null;
		} catch (IllegalArgumentException e) {
			Log.i(tag,"IllegalArgumentException "+e.toString());
			msjlist=null;
		} catch (IOException e) {
			Log.i(tag,"IOException "+e.toString());
			msjlist=null;
		} catch (RuntimeException e) {
			Log.i(tag,"RuntimeException "+e.toString());
			msjlist=null;
		} finally {		
			// Runs on every exit, including after the success path above.
			try {
				pasarela.desconectar();
			} catch (IOException e) {
				Log.i(tag,"IOException "+e.toString());
				msjlist=null;
			}
		}
		// A complete list, possibly empty, or null.
		return msjlist;
	}

	/**
	 * 
	 * Descarga de mensajes del sistema. Se envía la información del usuario y del dispositivo en xml
	 * 
	 * @param idrUsr id encuestador
	 * @param uri url del servidor
	 * @param tipousuario tipo usuario
	 * @param idGfk id interno del encuestador en el servidor remoto
	 * @param version nombre de versión de la aplicación
	 * @param iddisp identificador unico del dispositivo
	 * @param disp informacion del dispositivo
	 * @param timestamp de ultima descarga
	 * @param mensajes lista de mensajes en el dispositivo
	 * @return respuesta del servidor remoto, InputStream
	 * @throws IOException
	 */
	private InputStream downloadMensajeSistema(int idrUsr, String uri, String tipousuario,int idGfk,String version, String iddisp, String disp,String timestamp, List<MensajeSistema> mensajes)	throws IOException {
		Pasarela pasarela= new Pasarela(this.context);
		return pasarela.envio("http://"+uri+"/rest/action/mensajes_sistema_GZIP","<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
				"<mensajesistema>"+
				"<id_usuario>"+idrUsr+"</id_usuario>"+
				"<tipo_usuario>"+tipousuario+"</tipo_usuario>"+
				"<p_id>"+idGfk+"</p_id>"+
				"<version>"+version+"</version>"+
				"<iddisp>"+iddisp+"</iddisp>"+
				"<dispositivo>"+disp+"</dispositivo>"+
				"<timestamp>"+timestamp+"</timestamp>"+
				"</mensajesistema>");
	}	
}
