/*
 * Talks to the server through Pasarela, built from the stored context, and turns its XML reply
 * into UsuarioComunidad objects using a pull parser. It also offers a reachability check. Each
 * method opens its own connection and calls desconectar on it.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.estructura.UsuarioComunidad;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser_Usuario_Comunidad {
	private static String tag= Parser_Usuario_Comunidad.class.getName();
	protected Context context;
		
	public Parser_Usuario_Comunidad(Context code)
	{
		context=code;
	}
	
	public Boolean parser_ping(String web) {
		Boolean disponible;
		Pasarela conexion=new Pasarela(context);
		try {
			disponible = false;
			// The server counts as reachable only when ping returns a non-null reply. An
			// IOException reports it as unreachable.
			if(conexion.ping(web)!=null)
			{
				disponible=true;
			}
			conexion.desconectar();
		} catch (IOException e) {
			disponible = false;
		}
		return disponible;
	}
	
	public List<UsuarioComunidad> parser_usuarios_comunidad(String uri, String id_usuario, String tipo_usuario, String id_encuesta, String id_planificacion) throws ParserConfigurationException, SAXException {
		UsuarioComunidad usu = null;
		List<UsuarioComunidad> usuarios = new ArrayList<UsuarioComunidad>();
		InputStream input;
		int event;
		Pasarela conexion;
	    
	    conexion=new Pasarela(context);
		
		/////////////////////////
		// get XML from server //
		/////////////////////////
		try {
			input = conexion.downloadUsuariosComunidad(uri, id_usuario, tipo_usuario, id_encuesta, id_planificacion);		    
		
			// create parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();		
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(input, null);
			
			event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_TAG:
						// Each "usuario" start tag begins a new user, and the child tags fill that
						// current user. nextText reads a child's text and moves to its end tag. A
						// child tag placed before any "usuario" tag hits a null user, and the
						// RuntimeException handler turns that into a null result.
						if (parser.getName().equalsIgnoreCase("usuario"))
							usu = new UsuarioComunidad();				
						else if (parser.getName().equalsIgnoreCase("id"))
							usu.setIdremoto(Integer.valueOf(parser.nextText()));
						else if (parser.getName().equalsIgnoreCase("login"))
							usu.setLogin(parser.nextText());
						else if (parser.getName().equalsIgnoreCase("nombre"))
							usu.setNombre(parser.nextText());
						else if (parser.getName().equalsIgnoreCase("params"))
							usu.setParams(parser.nextText());
						break;
						
					case XmlPullParser.END_TAG:
						// A user is added only when its closing tag is reached, so an unclosed
						// last user is left out.
						if (parser.getName().equalsIgnoreCase("usuario"))
							usuarios.add(usu);
						break;
					}
					event = parser.next();
			}
			conexion.desconectar();
			input.close();
		} catch (XmlPullParserException e) {
			// Every failure returns null, not a partial list, so callers can tell a failure (null)
			// apart from an empty reply (empty list).
			Log.i("Parser_Usuarios_Comunidad","XmlPullParserException " + e.toString());
			usuarios=null;
		} catch (IllegalArgumentException e){
			Log.i("Parser_Usuarios_Comunidad","IllegalArgumentException " + e.toString());
			usuarios=null;
		} catch (IOException e){
			Log.i("Parser_Usuarios_Comunidad","IOException " + e.toString());
			usuarios=null;
		} catch (RuntimeException e) {
			Log.i("Parser_Usuarios_Comunidad","RuntimeException " + e.toString());
			usuarios=null;
		}finally{
			// Disconnecting runs on every path. If it fails, even a list that parsed correctly is
			// replaced by null.
			try {
				conexion.desconectar();
			} catch (IOException e) {
				Log.i("Parser_Usuarios_Comunidad","IOException " + e.toString());
				usuarios=null;
			}
		}		
		return usuarios;
	}
}
