/*
 * Sends XML requests to a REST server over plain HTTP and hands the raw response stream back to
 * the caller. Each request method builds url from the given host plus a fixed action path, puts an
 * XML body in the shared envio buffer and logs it through lw. It then calls conection_put to open
 * a PUT connection, enviar to write the body, and getReturn to pass on the connection's input
 * stream. url, envio and conn are shared by every call, so an instance holds the state of its
 * latest request. Because envio is only appended to, bodies from earlier calls on the same
 * instance stay in front of a new one; upload is the exception, since it replaces the buffer.
 */
package es.zentevia.pasarela;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import es.zentevia.recuperacion.LogWriting;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Clase encargada de comunicarse con el servidor
 *
 */
public class Pasarela implements  Serializable{

	/**
	 * 
	 */
	private static final long serialVersionUID = 4922959511430878461L;

	/**
	 * Label for every log line and prefix of exception logs; it is built from Pasarela.class, so
	 * subclasses log under the same name unless they change it.
	 */
	protected String tag = Pasarela.class.getName();
	
	/**
	 * Target of the current request, set by each request method before conection_put or
	 * conection_get, which open it.
	 */
	protected URL url=null;
	/**
	 * Request body; appended to by the request methods, replaced by upload, read by enviar and for
	 * the Content-Length value, and set to null by desconectar.
	 */
	protected StringBuilder envio= new StringBuilder();
	/**
	 * Connection of the latest request; left null when opening failed, which the request methods
	 * test before reading a response.
	 */
	protected HttpURLConnection conn=null;
	
    /**
     * Placeholder writer; the constructor replaces it with one bound to the context.
     */
    protected LogWriting lw= new LogWriting();
    
    /**
     * Inserted between the host and "/rest/action" in most request URLs; ping and callers of envio
     * build their URLs without it.
     */
    private static final String gzip="";

    /**
	 * 
	 * Constructor de la clase Pasarela
	 * 
	 * @param context Contexto
	 */
	public Pasarela(Context context){
		// All logging of this instance goes through this context-bound writer.
		lw=new LogWriting(context);
	}
	
	/**
	 * 
	 * Desconectar la comunicación con el servidor y destruir las estructuras de la clase
	 * 
	 * @throws IOException lanza excepción en caso de no conseguir la desconexión
	 */
	public void desconectar() throws IOException{
		// Because envio becomes null, any request method called afterwards on this instance fails
		// when it appends to or reads the body, so this must be the last call.
		url=null;
		envio=null;		
		// conn is still null if no request was made or if opening failed.
		if(conn!=null){
			conn.disconnect();
		}
	}
	
	/**
	 * 
	 * Registrar dispositivo de perteneciente al usuario en el servidor. Enviamos un xml con toda la información.
	 * Recibimos un InputStream. Le devolvemos el control a la clase que la invoca.
	 * 
	 * @param usuario login del encuestador
	 * @param usuarioremoto id remoto de la clase usuario
	 * @param identificador id del dispositivo. Telefono, tablet ...
	 * @param idNotificaciones Id referente a las notificiones
	 * @param tipoDispositivo tipo de dispositivo.
	 * @param uri dirección del servidor
	 * @param tipousuario tipo de usuario
	 * @return inputStream con la respuesta del servidor
	 */
	public InputStream registrarDispositivo(String usuario, String usuarioremoto, String identificador, String idNotificaciones, String tipoDispositivo, String uri,String tipousuario) {
		// Stays null when any step fails, so callers get null rather than an exception.
		InputStream rs=null;
		try {
			url=new URL("http://"+uri +gzip+"/rest/action/registrar_dispositivo");
			// Values are concatenated without XML escaping; the declared ISO-8859-1 encoding
			// matches enviar, which writes only the low byte of each char.
			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
					"<dispositivo>"+
					"<usuario>"+usuario+"</usuario>"+
					"<usuarioremoto>"+usuarioremoto+"</usuarioremoto>"+
					"<identificador>"+identificador+"</identificador>"+
					"<idNotificaciones>"+idNotificaciones+"</idNotificaciones>" +
					"<tipoDispositivo>"+tipoDispositivo+"</tipoDispositivo>" +
					"<tipo_usuario>"+tipousuario+"</tipo_usuario>" +
					"</dispositivo>");
			
			// The full body is logged before it is sent.
			lw.writeStringLog(tag, "registrarDispositivo "+url.toString()+" "+envio.toString()); //escribimos en el log
			// Content-Length is the body length in chars; enviar writes one byte per char, so the
			// header matches the bytes sent.
			conection_put(envio.length());
			enviar();
			// conn is null only when conection_put failed; if getInputStream throws an
			// IOException, the catch below logs it and rs stays null.
			if(conn!=null)
				rs=getReturn(conn.getInputStream());
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" registrarDispositivo ",e);
		} catch (Exception e) {
			// Catching Exception as well means runtime failures are also logged and turned into a
			// null return.
			lw.writeExceptionLog(tag+" registrarDispositivo ",e);
		}		
		return rs;
	}
	
	/**
	 * 
	 * Descargar mensajes del usuario en el servidor. Enviamos un xml con toda la información.
	 * Recibimos un InputStream. Le devolvemos el control a la clase que la invoca.
	 * 
	 * @param idgfk id de perteneciente al usuario en el servidor
	 * @param timestamp timestamp perteneciente al usuario en el servidor
	 * @param uri dirección del servidor
	 * @param tipousuario tipo de usuario
	 * @return inputStream con la respuesta del servidor
	 */
	public InputStream downloadMensajes(String idgfk, String timestamp, String uri,String tipousuario) {
		// Null unless the full request and response succeed.
		InputStream rs=null;
		try {
			// Message download; the body identifies the user by idgfk and the last known
			// timestamp.
			url=new URL("http://"+uri +gzip+"/rest/action/obtener_mensajes");
			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
					"<peticion>"+
					"<usuario>"+idgfk+"</usuario>"+
					"<timestamp>"+timestamp+"</timestamp>"+
					"<tipo_usuario>"+tipousuario+"</tipo_usuario>"+
					"</peticion>");
			
			lw.writeStringLog(tag, "downloadMensajes "+url.toString()+" "+envio.toString()); //escribimos en el log
			conection_put(envio.length());
			enviar();
			if(conn!=null)
				rs=getReturn(conn.getInputStream());
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" downloadMensajes ",e);
		} catch (Exception e) {
			lw.writeExceptionLog(tag+" downloadMensajes ",e);
		}		
		return rs;
	}
		
	/**
	 * 
	 * Descargar iteraciones de búsqueda del servidor. Enviamos un xml con toda la información.
	 * Recibimos un InputStream. Le devolvemos el control a la clase que la invoca.
	 * 
	 * @param idusuario id interno del usuario en el servidor
	 * @param idpubpr id interno del nodo en el servidor
	 * @param timestamp timestamp interno del usuario en el servidor perteneciente al cuestionrario
	 * @param iteracion iteración de la planificación
	 * @param uri dirección del servidor
	 * @return inputStream con la respuesta del servidor
	 * @throws IOException excepcion en caso de no poder controlar el error
	 */
	public InputStream downloadIteracionesBusqueda(Long idusuario, int idpubpr, String timestamp, String iteracion, String uri) throws IOException {
		// Only IOException is caught here, so runtime exceptions reach the caller, unlike in the
		// sibling methods.
		InputStream instream=null;	
			try {
				url = new URL("http://"+uri +gzip+"/rest/action/descarga_busqueda");
				// timestamp and iteracion are optional: a null omits the element entirely; e.g.
				// timestamp null and iteracion "2" give only <iteracion>2</iteracion> after
				// id_nodo.
				String time="",iter="";
				if(timestamp!=null)
					time="<timestamp>"+timestamp+"</timestamp>";
				if(iteracion!=null)
					iter="<iteracion>"+iteracion+"</iteracion>";
				envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>" +
						"<download_busqueda>" +
						"<id_usuario>"+idusuario+"</id_usuario>" +
						"<id_nodo>"+idpubpr+"</id_nodo>"+
						time+iter+
						"</download_busqueda>");
					
				// The body is logged before the connection is opened.
				lw.writeStringLog(tag, "downloadIteracionesBusqueda "+url.toString()+" "+envio.toString());
				conection_put(envio.length());
				enviar();
				// The response is read only when conection_put produced a connection.
				if(conn!=null)
					instream=getReturn(conn.getInputStream());
			} catch (IOException e) {
				lw.writeExceptionLog(tag+" downloadIteracionesBusqueda ",e);
			}		
		return instream;		
	}

	/**
	 * 
	 * Descargar los usuarios de la entrevista del servidor. Enviamos un xml con toda la información.
	 * Recibimos un InputStream. Le devolvemos el control a la clase que la invoca.
	 * 
	 * @param uri dirección del servidor
	 * @param id_usuario id del usuario
	 * @param tipo_usuario tipo de usuario
	 * @param id_encuesta id de la encuesta
	 * @param id_planificacion id de la planificación
	 * @return inputStream con la respuesta del servidor
	 */
	public InputStream downloadUsuariosComunidad(String uri,String id_usuario,String tipo_usuario,String id_encuesta,String id_planificacion){
		InputStream rs=null;
		try {
			// Same flow as the other request methods, aimed at the interview users action.
			url=new URL("http://"+uri +gzip+"/rest/action/descargas_Usuarios_Entrevista");
			envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
					"<infoentrevista>"+
					"<id_usuario>"+id_usuario+"</id_usuario>"+
					"<tipo_usuario>"+tipo_usuario+"</tipo_usuario>"+
					"<id_encuesta>"+id_encuesta+"</id_encuesta>"+
					"<id_planificacion>"+id_planificacion+"</id_planificacion>"+
					"</infoentrevista>");					
			lw.writeStringLog(tag, "downloadUsuarioComunidad "+url.toString()+" "+envio.toString()); //escribimos en el log
			// Also written to logcat, in addition to the lw log.
			Log.i(tag, "downloadUsuarioComunidad "+url.toString()+" "+envio.toString());
			conection_put(envio.length());
			enviar();
			if(conn!=null)
				rs=getReturn(conn.getInputStream());
		} catch (IOException e) {
			lw.writeExceptionLog(tag+" downloadUsuarioComunidad ",e);
		} catch (Exception e) {
			lw.writeExceptionLog(tag+" downloadUsuarioComunidad ",e);
		}		
		return rs;
	}

	
	/**
	 * 
	 * Subir entrevistas al servidor. Enviamos un xml con toda la información.
	 * Recibimos un InputStream. Le devolvemos el control a la clase que la invoca.
	 * 
	 * @param _envio string en xml con la información del envio
	 * @param uri dirección del servidor
	 * @return inputStream con la respuesta del servidor
	 * @throws IOException excepcion
	 */
	public InputStream upload(StringBuilder _envio,String uri) throws IOException {
		// No catch here: failures in building the URL, opening or reading the response reach the
		// caller.
		url=new URL("http://"+uri +gzip+"/rest/action/uploadphone_SMF");
		// Takes the caller's builder itself, so later appends on this instance change that same
		// object.
		this.envio=_envio;
		lw.writeStringLog(tag, "upload "+url.toString()+" "+envio.toString()); //escribimos en el log
		conection_put(envio.length());
		enviar();
		// Returns null only when conection_put failed.
		return (conn != null?getReturn(conn.getInputStream()):null);	
	}	
	
	
	
	/**
	 * 
	 * PING a la url 
	 * 
	 * @param uri dirección del servidor
	 * @return inputStream con la respuesta de servidor o nulo
	 */
	public InputStream ping(String uri) {
		// Null means the server could not be reached or answered with an error.
		InputStream rs=null;
		try {
			// Uses its own path under /seam/resource without gzip, and a GET with a 3 second
			// connect timeout; no body is written.
			url=new URL("http://"+uri +"/seam/resource/rest/action/ping");
			conection_get();
			if(conn!=null)
				rs=getReturn(conn.getInputStream());
		} catch (IOException e) {
			
		}		
		return rs;
	}
	
	/*
	 * Envía el xml indicado a la url indicada
	 */
	protected InputStream envio(String _url, String _xml){		
		// Shared by login and system-message requests; _url is used exactly as given.
		InputStream rs=null;
		try {
			url=new URL(_url);
			// The body is logged with every password element's content replaced by ***; the
			// pattern is non-greedy, so two password elements are masked separately, while the
			// body actually sent keeps the real value.
			this.envio.append(_xml);
			//escribimos en el log sin la contraseña
			lw.writeStringLog(tag, "envio "+url.toString()+" "+envio.toString().replaceAll("<password>.*?</password>", "<password>***</password>"));
			conection_put(envio.length());
			enviar();
			if(conn!=null)
				rs=getReturn(conn.getInputStream());
		} catch (IOException e) {
			// The failure goes both to the stack trace and to lw; rs stays null.
			e.printStackTrace();
			lw.writeExceptionLog(tag+" envio",e);
		}		
		return rs;
	}
	
	/*
	 * PARA GESTIONAR ENTRADA Y SALIDA
	 */
	protected InputStream getReturn(InputStream is) throws IOException {
		// Identity hook: every request path passes its response through here, so an override
		// changes how all responses are read.
		return is;
	}
	
	/**
	 * openConnection does not connect yet; these settings must be applied before enviar calls
	 * getOutputStream.
	 */
	protected void conection_put(int msg_length) throws IOException {
		try {
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setDoOutput(true);
			// 60 second connect timeout; no read timeout is set, so HttpURLConnection's default of
			// waiting indefinitely applies to a slow response.
			conn.setConnectTimeout(60000);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type","text/xml");
			// The header is set by hand from msg_length, which callers take from envio.
			conn.setRequestProperty("Content-Length",""+msg_length);
		} catch (IOException e) {			
			lw.writeExceptionLog(tag+" conection_put ",e);
			// A null conn tells the caller that opening failed.
			conn=null;
		}		
	}
	
	/**
	 * Opening errors are swallowed without logging; a null conn is the only signal, and ping
	 * returns null on it.
	 */
	protected void conection_get() {
		try {
			conn = (HttpURLConnection) url.openConnection(); 
			conn.setDoOutput(true);
			conn.setConnectTimeout(3000);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type","text/xml");
		} catch (IOException e) {
			conn=null;
		}		
	}
	
	@SuppressLint("NewApi") 
	protected void enviar() {
		try {
			// On SDK above 9, permitAll lets network I/O run on the calling thread, including the
			// main thread, without a StrictMode penalty.
			if (Build.VERSION.SDK_INT > 9) {
			    StrictMode.ThreadPolicy policy = 
			             new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
			  }
	        if(conn==null)
	        	Log.i(tag,"Conn == null");
	        // writeBytes writes the low 8 bits of each char; closing after flush finishes the body
	        // before the caller reads the response.
	        DataOutputStream  wr = new DataOutputStream (conn.getOutputStream ());
	        wr.writeBytes (  envio.toString());
	        wr.flush ();
	        wr.close ();                
		} catch (IOException e) {
			// Write failures are logged and not rethrown, so the caller still goes on to read the
			// response.
			lw.writeExceptionLog(tag+" enviar ",e);
			e.printStackTrace();
		}
	}	
}
