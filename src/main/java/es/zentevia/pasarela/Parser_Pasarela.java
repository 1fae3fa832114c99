/*
 * Turns Pasarela calls into simple results: a reachability flag for a URL, and a list of Mensaje
 * objects read from the server's message XML with a pull parser. Each call opens its own Pasarela
 * on the stored context and disconnects it when done.
 */
package es.zentevia.pasarela;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import es.zentevia.mensajes.Mensaje;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*Nota: Como el análisis de un documento XML puede ser un proceso que necesita mucho tiempo, siempre debes realizar todo el trabajo en un hilo separado, el cual notificará al hilo principal de la UI cuando haya terminado.*/

@SuppressLint("NewApi")
public class Parser_Pasarela {
	private static String tag= Parser_Pasarela.class.getName();
	protected Context context;
    
    public Parser_Pasarela(Context context) {
        this.context=context;
    }

    /**
     * True only when ping returns a non-null value; an IOException gives false.
     */
    public Boolean parser_ping(String url){
    	Boolean b=false;
    	try {
			Pasarela pasarela = new Pasarela(context);
			if (pasarela.ping(url)!= null){
				b=true;
			}
			pasarela.desconectar();
		} catch (IOException e) {
			b=false;
		}
    	return b;
    }
  
    public List<Mensaje> parser_mensajes(String idgfk,String timestamp,String uriServidor,String tipousuario) throws ParserConfigurationException, SAXException{
		List<Mensaje> mensajes= new ArrayList<Mensaje>();
		Pasarela pasarela = new Pasarela(context);
		try {
	        InputStream in = pasarela.downloadMensajes(idgfk,timestamp,uriServidor,tipousuario);
	        
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser p= factory.newPullParser();
	        Mensaje msj= null;
	        // A null encoding lets the parser take the encoding from the stream.
	        p.setInput(in, null);
	 
	        int eventType = p.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	
	            if(eventType == XmlPullParser.START_TAG) {
	                // Tag names match case-insensitively. Each mensaje start tag begins a new
	                // object, and the texto, timestamp and titulo children fill it, with nextText
	                // reading the text up to the closing tag.
	                if (p.getName().equalsIgnoreCase("mensaje")){
	                	msj= new Mensaje();
	                }
	                else if (p.getName().equalsIgnoreCase("texto")){
	                	msj.setBody(p.nextText());
	                }
	                else if (p.getName().equalsIgnoreCase("timestamp")){
	                	msj.setDate(p.nextText());
	                }
	                else if (p.getName().equalsIgnoreCase("titulo")){
	                	msj.setTitle(p.nextText());
	                }
	                
	            } 
	            else if(eventType == XmlPullParser.END_TAG) {
	                // A message is added only at its closing tag, with estado set to 0. A child
	                // tag that comes before any mensaje hits a null msj, and the RuntimeException
	                // catch makes the result null.
	                if (p.getName().equalsIgnoreCase("mensaje")){
	                	msj.setEstado(0);
	                	mensajes.add(msj);
	                }
	            }
	            eventType = p.next();
	        }
	        pasarela.desconectar();
	        in.close();
		} catch (XmlPullParserException e) {
			Log.i("Parser_Mensajes","XmlPullParserException "+e.toString());
			// Any failure yields null instead of a partial list, so callers can tell it apart from
			// an empty list, which means no messages.
			mensajes=null;
		} 
		catch (IllegalArgumentException e) {
			Log.i("Parser_Mensajes","IllegalArgumentException "+e.toString());
			mensajes=null;
		}
		catch (IOException e){
			Log.i("Parser_Mensajes","IOException "+e.toString());
			mensajes=null;
		} catch (RuntimeException e) {
			Log.i("Parser_Mensajes","RuntimeException "+e.toString());
			mensajes=null;
		}
		finally{
			try {
				// Disconnecting runs again here, so the connection is also closed on the error
				// paths.
				pasarela.desconectar();
			} catch (IOException e) {
				Log.i("Parser_Mensajes","IOException "+e.toString());
				// This return in finally wins over the normal one, so a failed disconnect gives
				// null even after a full parse.
				return null;
			}
		}
        return mensajes;
	}
}
