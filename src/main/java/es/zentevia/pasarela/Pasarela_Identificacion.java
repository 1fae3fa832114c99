/*
 * Logs a user in against the server and stores the permissions the server sends back. login asks
 * login_usuario to send user, password, user type, app version and device info as XML through
 * Pasarela.envio to the address from setUrlLogin. It parses the reply with DOM, fills an
 * Encuestador from the root element's attributes, and writes the known child values of each conf
 * element into the "configuracion" shared preferences. The result is an active Encuestador on
 * success, one carrying only motivo on rejection, an empty one when no reply arrives, or null on
 * malformed replies or failures.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Encuestador;
import es.zentevia.utilidades.Utilidades;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Clase encargada de la identificación y permisos del algunas acciones de encuestador.
 *
 */
public class Pasarela_Identificacion implements Serializable {
	/**
	 * 
	 */
	private static final long serialVersionUID = 5000061646148996433L;
	
	/**
	 * Prefix for the logcat error tags in login.
	 */
	private static final String tag = Pasarela_Identificacion.class.getName();
	
	/**
	 * Used for shared preferences, package info and creating Pasarela instances.
	 */
	protected Context context;

	/**
	 * Appended after the host in the login URL, in the same place as in Pasarela.
	 */
	private static final String gzip="";
	
	/**
	 * 
	 * Constructor de la clase de identificación
	 * 
	 * @param context Contexto de la aplicación
	 */
	public Pasarela_Identificacion(Context context){
		this.context = context;
	}

	/**
	 * 
	 * login y obtención de configuración de la aplicación.
	 * 
	 * @param usuario login usuario
	 * @param password password usuario
	 * @param tipo_usuario tipo de usuario
	 * @param url dirección del servidor 
	 * @return Encuestador con la inforamción relativa al usuario y permisos
	 */
	public Encuestador login(String usuario, String password,String tipo_usuario, String url){
		// Returned unchanged, with default values, when no response arrives.
		Encuestador encuestador=new 	Encuestador();
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		InputStream llega;
		Document dom;
		Element root;
		Node nodo_atributo;
		NamedNodeMap attrbusqueda;
		NodeList atributos;
		NodeList be;
		String valida=null,motivo=null;
		
		Pasarela pasarela=null;	
		try {
			// The request itself goes through the Pasarela created inside login_usuario; this
			// instance is the one desconectar is called on below.
			pasarela= new Pasarela(context);
			//obtenemos una nueva instancia del DocumentBuilderFactory
			dbf=DocumentBuilderFactory.newInstance();
			//DocumentBuilder obtenemos una nueva instancia de BuilderFactory
			db=dbf.newDocumentBuilder();
			//obtenemos el InputStream con el xml
			llega=login_usuario(usuario,password,tipo_usuario,url);
			
			// A null response skips parsing and returns the empty Encuestador created above.
			if(llega!=null){
				//se obtiene en un Document el arbol DOM
				dom=db.parse(llega);
				// The DOM already holds the whole tree, so the stream can close right after
				// parsing.
				llega.close();
				//Elemento raiz
				root = dom.getDocumentElement();
				
				//se comprueba el login
				if(root!=null){
					// The login outcome is carried in the root attributes valida and motivo_id.
					attrbusqueda=root.getAttributes();
					if(attrbusqueda.getNamedItem("valida")!=null)
						valida=attrbusqueda.getNamedItem("valida").getNodeValue();
					if(attrbusqueda.getNamedItem("motivo_id")!=null)
						motivo=attrbusqueda.getNamedItem("motivo_id").getNodeValue();
					// Example: valida "1" and motivo_id "1" give an active user; valida "0" and
					// motivo_id "3" give an Encuestador with only motivo 3; anything else,
					// including a missing attribute, gives null. Non-numeric values throw
					// NumberFormatException, which the IllegalArgumentException catch turns into
					// null.
					if(valida!=null && motivo!=null && Integer.valueOf(valida)==1 && Integer.valueOf(motivo)==1){
						encuestador.setActivo(true);
						// In the success case buzon_id and p_id must be present; a missing one
						// throws, which the final catch turns into a null return.
						encuestador.setId_usuario(Integer.valueOf(attrbusqueda.getNamedItem("buzon_id").getNodeValue()));
						encuestador.setIdgfk(Integer.valueOf(attrbusqueda.getNamedItem("p_id").getNodeValue()));
						encuestador.setUser(usuario);
						encuestador.setPassword(password);
						encuestador.setUrl(url);
						encuestador.setMotivo(Integer.valueOf(motivo));
						// The stored timestamp is the device's clock at login, in milliseconds.
						encuestador.setTimestamp(String.valueOf(Calendar.getInstance().getTimeInMillis()));
						if(attrbusqueda.getNamedItem("tipo_usuario")!=null)
							encuestador.setTipousuario(attrbusqueda.getNamedItem("tipo_usuario").getNodeValue());
					} else if (valida!=null && motivo!=null && Integer.valueOf(valida)==0) {
						encuestador.setMotivo(Integer.valueOf(motivo));
					} else
						encuestador=null;
				}
				
				//parseamos los permisos del usuario
				be=root.getElementsByTagName("conf");
				// conf elements are applied whatever the login outcome, even when encuestador has
				// become null.
				for(int i=0;i<be.getLength();i++){
					//se obtiene el elemento
					atributos=be.item(i).getChildNodes();
					//configuramos los permisos de usuario en las shared
					SharedPreferences.Editor editor=(this.context.getSharedPreferences("configuracion", Context.MODE_PRIVATE)).edit();
					// Only these nine child names are copied, matched case-insensitively and
					// stored as their text content; other nodes are ignored. Each conf element
					// gets its own editor, so a later conf overwrites keys set by an earlier one.
					for(int j=0;j<atributos.getLength();j++){
						//obtenemos el nodo hijo
						nodo_atributo=atributos.item(j);
						if("historial".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("historial", nodo_atributo.getTextContent());
						else if("galeria".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("galeria", nodo_atributo.getTextContent());
						else if("desplegable".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("desplegable", nodo_atributo.getTextContent());						
						else if("foto".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("foto", nodo_atributo.getTextContent());	
						else if("matriz".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("matriz", nodo_atributo.getTextContent());	
						else if("notificaciones".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("notificaciones", nodo_atributo.getTextContent());	
						else if("lanzarcamara".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("lanzarcamara", nodo_atributo.getTextContent());	
						else if("lanzargaleria".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("lanzargaleria", nodo_atributo.getTextContent());	
						else if("buscar".equalsIgnoreCase(nodo_atributo.getNodeName()))
							editor.putString("buscar", nodo_atributo.getTextContent());	
					}	
					//se guarda en el telefono
  					editor.commit();
				}
			}
			// The normal exit releases the connection before returning.
			pasarela.desconectar();
			return encuestador;
		} catch (IllegalArgumentException e1) {
			// Also catches NumberFormatException from parsing valida, motivo_id, buzon_id or p_id.
			Log.i("parser_login:C1:",e1.toString());
			encuestador=null;
			try {
				pasarela.desconectar();
				return encuestador;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}catch(IOException e2){
			Log.i("parser_login:C2:",e2.toString());
			encuestador=null;
			try {
				pasarela.desconectar();
				return encuestador;
			} catch (IOException e) {
				Log.e(tag+"IOException", e.toString());
				e.printStackTrace();
				return null;
			}
		}catch (ParserConfigurationException e3) {
			// These three cases log only and fall through to the final null return without calling
			// desconectar.
			Log.e(tag+"ParserConfigurationException", e3.toString());
		} catch (SAXException e4) {
			Log.e(tag+"SAXException", e4.toString());
		}catch (Exception e5) {
			Log.e(tag+"Exception", e5.toString());
		}
		// Reached only after the last three catches.
		return null;
	}
	
	/*
	 * 
	 * Petición de login al contraservidor para la autenticación
	 * 
	 * Se compone del user y password, tipo de usuario, uri con la dirección del servidor y version de la aplicación. 
	 */
	public InputStream login_usuario(String usuario, String password, String tipousuario, String uri){
		//Preparamos la version
		PackageInfo pInfo;		
		String version;
		try {
			// The versionName from the package's own info; "Desc" is sent when it cannot be read.
			pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version="Desc";
			Log.e("Version", "No se puede obtener la version");
		}
		// Supplies the device description sent in the dispositivo element.
		Utilidades ut= new Utilidades();
		Pasarela pasarela= new Pasarela(this.context);
		// User and password are HTML-escaped (e.g. "a&b" becomes "a&amp;b") so they cannot break
		// the XML, and String.valueOf turns a null into "null"; tipousuario and version go in
		// unescaped.
		return pasarela.envio(setUrlLogin(uri), "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
				"<encuestador>"+
					"<user>"+TextUtils.htmlEncode(String.valueOf(usuario))+"</user>"+
					"<password>"+TextUtils.htmlEncode(String.valueOf(password))+"</password>"+
					"<tipo_usuario>"+tipousuario+"</tipo_usuario>"+					
					"<version>"+version+"</version>"+
					"<dispositivo>"+ut.getDeviceInfo()+"</dispositivo>"+
				"</encuestador>");
	}
	
	/*
	 * 
	 * Url a la que se dirige la pasarela para el login.
	 * 
	 */
	protected String setUrlLogin(String uri){
		// Login endpoint under the server's REST action path.
		return "http://"+uri +gzip+"/rest/action/usuario_SMF";
	}
}
