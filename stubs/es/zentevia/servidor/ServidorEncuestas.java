/*
 * Stand-in para el servidor de encuestas (the survey server), que aquí no se puede tener.
 * Sirve las 13 acciones que la app llama en "http://" + R.string.Servidor + "/rest/action/<nombre>"
 * (PUT con un XML; el ping por GET en /seam/resource/rest/action/ping) tal como las leen sus parsers
 * (pasarela/*, updown/UpDown, updown/GestionCuestionarios), con los datos de encuestas.xml, junto a
 * este fichero. Guarda lo que recibe (cuestionarios con sus respuestas y fotos, dispositivos) para
 * leerlo desde las pruebas (getCuestionarios, getDispositivos) o en GET /rest/estado.
 * Solo: java stubs/es/zentevia/servidor/ServidorEncuestas.java [puerto] [fichero de datos]
 */
package es.zentevia.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServidorEncuestas implements HttpHandler {

	public static final int PUERTO = 8765;
	public static final String DATOS = "stubs/es/zentevia/servidor/encuestas.xml";
	// Elementos de búsqueda por iteración de descarga_busqueda
	private static final int POR_ITERACION = 4;
	private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>";

	/** Cuestionario recibido: atributos de upload y cuestionario (params ya decodificado) y respuestas. */
	public static class Cuestionario {
		public final Map<String, String> atributos = new LinkedHashMap<String, String>();
		public final List<Respuesta> respuestas = new ArrayList<Respuesta>();
		public String get(String nombre) { return atributos.get(nombre); }
	}

	/** Respuesta recibida: sus atributos (valor ya decodificado) y la foto decodificada, si la trae. */
	public static class Respuesta {
		public final Map<String, String> atributos = new LinkedHashMap<String, String>();
		public byte[] foto;
		public String get(String nombre) { return atributos.get(nombre); }
	}

	private final HttpServer http;
	private final Element datos;
	private final List<Cuestionario> cuestionarios = new ArrayList<Cuestionario>();
	// Dispositivos registrados: usuario, usuarioremoto, identificador, idNotificaciones, tipoDispositivo, tipo_usuario
	private final List<Map<String, String>> dispositivos = new ArrayList<Map<String, String>>();

	private ServidorEncuestas(int puerto, File fichero) throws Exception {
		datos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fichero).getDocumentElement();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		http.createContext("/", this);
		http.start();
	}

	public static ServidorEncuestas iniciar(int puerto) {
		return iniciar(puerto, new File(DATOS));
	}

	public static ServidorEncuestas iniciar(int puerto, File fichero) {
		try {
			return new ServidorEncuestas(puerto, fichero);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("No se pueden cargar los datos de " + fichero, e);
		}
	}

	public void parar() {
		http.stop(0);
	}

	public synchronized List<Cuestionario> getCuestionarios() {
		return new ArrayList<Cuestionario>(cuestionarios);
	}

	public synchronized List<Map<String, String>> getDispositivos() {
		return new ArrayList<Map<String, String>>(dispositivos);
	}

	/** Nuevo mensaje para el usuario (id = buzon_id), con la hora actual: lo trae el siguiente obtener_mensajes. */
	public synchronized void addMensaje(int idUsuario, String titulo, String texto) {
		Element m = datos.getOwnerDocument().createElement("mensaje");
		m.setAttribute("usuario", Integer.toString(idUsuario));
		m.setAttribute("timestamp", Long.toString(System.currentTimeMillis()));
		m.setAttribute("titulo", titulo);
		m.setTextContent(texto);
		datos.appendChild(m);
	}

	public static void main(String[] args) {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : PUERTO;
		iniciar(puerto, new File(args.length > 1 ? args[1] : DATOS));
		System.out.println("Servidor de encuestas en http://127.0.0.1:" + puerto + "/rest/estado");
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath();
		String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
		String host = ex.getRequestHeaders().getFirst("Host");
		byte[] cuerpo = leer(ex.getRequestBody());
		try {
			if (ruta.startsWith("/rest/media/")) {
				Element m = buscar("medio", "nombre", nombre);
				if (m == null) responder(ex, 404, "text/plain", "");
				else responder(ex, 200, m.getAttribute("tipo"), Base64.getMimeDecoder().decode(m.getTextContent()));
			} else if (ruta.startsWith("/rest/nivel/")) {
				Element n = buscar("nivel", "nom_xml", nombre.replaceAll("\\.xml$", ""));
				if (n == null) responder(ex, 404, "text/plain", "");
				else responder(ex, 200, "text/xml", XML + escribir(hijos(n, null).get(0)));
			} else if (ruta.startsWith("/rest/foto/")) {
				byte[] foto = null;
				for (Cuestionario c : cuestionarios)
					for (Respuesta r : c.respuestas)
						if (r.foto != null && nombre.equals(r.get("valor"))) foto = r.foto;
				if (foto == null) responder(ex, 404, "text/plain", "");
				else responder(ex, 200, "image/jpeg", foto);
			} else if (ruta.equals("/rest/estado")) {
				responder(ex, 200, "text/plain", estado());
			} else if (ruta.contains("/rest/action/")) {
				Element pet = cuerpo.length == 0 ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(cuerpo)).getDocumentElement();
				String respuesta = accion(nombre, pet, host);
				if (respuesta == null) responder(ex, 404, "text/plain", "");
				else responder(ex, 200, respuesta.startsWith("<") ? "text/xml" : "text/plain", respuesta);
			} else {
				responder(ex, 404, "text/plain", "");
			}
		} catch (Exception e) {
			responder(ex, 400, "text/plain", e.toString());
		}
	}

	/*
	 * Respuesta de cada acción, calculada con la petición y los datos; null = 404 (la app lo toma
	 * como fallo).
	 */
	private String accion(String nombre, Element pet, String host) throws Exception {
		if (nombre.equals("ping"))
			return "true";
		if (nombre.equals("usuario_SMF")) {
			// motivo_id: 1 válido, 2 contraseña incorrecta, 3 usuario desconocido
			Element u = buscar("usuario", "login", texto(pet, "user"));
			if (u == null || texto(pet, "user").isEmpty())
				return XML + "<login valida='0' motivo_id='3'/>";
			if (!u.getAttribute("password").equals(texto(pet, "password")))
				return XML + "<login valida='0' motivo_id='2'/>";
			Map<String, String> conf = atributos(hijos(datos, "conf").get(0));
			for (Element c : hijos(u, "conf"))
				conf.putAll(atributos(c));
			StringBuilder r = new StringBuilder(XML + "<login valida='1' motivo_id='1' buzon_id='" + u.getAttribute("id")
					+ "' p_id='" + u.getAttribute("p_id") + "' tipo_usuario='" + esc(u.getAttribute("tipo")) + "'><conf>");
			for (Map.Entry<String, String> e : conf.entrySet())
				r.append(elemento(e.getKey(), e.getValue()));
			return r.append("</conf></login>").toString();
		}
		if (nombre.equals("registrar_dispositivo")) {
			Element u = buscar("usuario", "id", texto(pet, "usuario"));
			if (u == null || !u.getAttribute("p_id").equals(texto(pet, "usuarioremoto")))
				return "false";
			Map<String, String> d = new LinkedHashMap<String, String>();
			for (Element e : hijos(pet, null))
				d.put(e.getTagName(), e.getTextContent());
			for (int i = dispositivos.size() - 1; i >= 0; i--)
				if (dispositivos.get(i).get("identificador").equals(d.get("identificador")))
					dispositivos.remove(i);
			dispositivos.add(d);
			return "true";
		}
		if (nombre.equals("obtener_mensajes")) {
			// usuario es el p_id para los usuarios remotos y el id para los demás
			boolean remoto = "usuarioremoto".equalsIgnoreCase(texto(pet, "tipo_usuario"));
			Element u = buscar("usuario", remoto ? "p_id" : "id", texto(pet, "usuario"));
			if (u == null)
				return null;
			StringBuilder r = new StringBuilder(XML + "<mensajes>");
			for (Element m : hijos(datos, "mensaje"))
				if (m.getAttribute("usuario").equals(u.getAttribute("id"))
						&& numero(m.getAttribute("timestamp")) > numero(texto(pet, "timestamp")))
					r.append("<mensaje>" + elemento("titulo", m.getAttribute("titulo")) + elemento("texto", m.getTextContent())
							+ elemento("timestamp", m.getAttribute("timestamp")) + "</mensaje>");
			return r.append("</mensajes>").toString();
		}
		if (nombre.equals("busqueda_niveles_estados_GZIP")) {
			// Estado de cada cuestionario recibido de la publicación: 1 CFIN, 2 DESCARTADO, 3 ADICIONAL
			StringBuilder r = new StringBuilder(XML + "<estados>");
			for (Cuestionario c : cuestionarios)
				if (texto(pet, "id_encuesta").equals(c.get("ider")) && texto(pet, "id_pubencuesta").equals(c.get("idpubr"))) {
					String val = parametro(c.get("params"), "nivel");
					r.append("<estadoitem estado='" + (Arrays.asList("CFIN", "DESCARTADO", "ADICIONAL").indexOf(c.get("estado")) + 1)
							+ "' time='" + c.get("marcatemporal") + "' val='" + esc(val != null ? val : c.get("idunico"))
							+ "' idunico='" + esc(c.get("idunico")) + "'/>");
				}
			return r.append("</estados>").toString();
		}
		if (nombre.equals("uploadphone_SMF"))
			return recibir(pet);

		// Las demás acciones son de un usuario conocido
		Element u = buscar("usuario", "id", texto(pet, "id_usuario"));
		if (u == null || (!texto(pet, "p_id").isEmpty() && !u.getAttribute("p_id").equals(texto(pet, "p_id"))))
			return null;
		String id = u.getAttribute("id");
		if (nombre.equals("proyectos_SMF")) {
			Set<String> suyos = new HashSet<String>();
			for (Element p : hijos(datos, "publicacion"))
				if (asignada(p, id))
					suyos.add(p.getAttribute("proyecto"));
			StringBuilder r = new StringBuilder(XML + "<proyectos>");
			for (Element p : hijos(datos, "proyecto"))
				if (suyos.contains(p.getAttribute("id")))
					r.append("<proyecto>" + elemento("id", p.getAttribute("id")) + elemento("codigo", p.getAttribute("codigo"))
							+ elemento("nombre", p.getAttribute("nombre")) + elemento("descripcion", p.getAttribute("descripcion"))
							+ elemento("timestamp", p.getAttribute("timestamp")) + "</proyecto>");
			return r.append("</proyectos>").toString();
		}
		if (nombre.equals("bandeja_entrada_SMF")) {
			StringBuilder r = new StringBuilder(XML + "<bandeja_entrada>");
			for (Element p : hijos(datos, "publicacion"))
				if (asignada(p, id) && p.getAttribute("proyecto").equals(texto(pet, "proyecto")))
					r.append("<lista_encuestas>" + elemento("id_encuesta", p.getAttribute("encuesta"))
							+ elemento("id_pubencuesta", p.getAttribute("id"))
							+ elemento("nombre", buscar("encuesta", "id", p.getAttribute("encuesta")).getAttribute("name"))
							+ elemento("fecha_ini", p.getAttribute("fecha_ini")) + elemento("fecha_fin", p.getAttribute("fecha_fin"))
							+ elemento("timestamp", p.getAttribute(p.hasAttribute("timestamp" + id) ? "timestamp" + id : "timestamp"))
							+ elemento("haygps", p.getAttribute("haygps"))
							+ elemento("params", fechas(p.getAttribute("params")) + p.getAttribute("res" + id)) + "</lista_encuestas>");
			return r.append("</bandeja_entrada>").toString();
		}
		if (nombre.equals("descarga_busqueda")) {
			List<Element> lista = new ArrayList<Element>();
			for (Element b : hijos(datos, "busqueda"))
				if (b.getAttribute("nodo").equals(texto(pet, "id_nodo")))
					lista.add(b);
			if (texto(pet, "iteracion").isEmpty())
				return XML + "<busquedas total_iteraciones='" + (lista.size() + POR_ITERACION - 1) / POR_ITERACION + "'/>";
			int desde = (Integer.parseInt(texto(pet, "iteracion")) - 1) * POR_ITERACION;
			StringBuilder r = new StringBuilder(XML + "<busquedas>");
			for (int i = desde; i < Math.min(desde + POR_ITERACION, lista.size()); i++) {
				Element b = lista.get(i);
				r.append("<busqueda>" + elemento("id", b.getAttribute("id")) + elemento("id_busqueda", b.getAttribute("id"))
						+ elemento("codigo", b.getAttribute("codigo")) + elemento("nombre", b.getAttribute("nombre"))
						+ elemento("descripcion", b.getAttribute("descripcion")) + elemento("nivel", b.getAttribute("nivel"))
						+ elemento("dependencia", b.getAttribute("dependencia")) + elemento("orden", Integer.toString(i + 1))
						+ elemento("respuesta", b.getAttribute("respuesta")) + elemento("tipo", b.getAttribute("tipo"))
						+ elemento("activo", b.hasAttribute("activo") ? b.getAttribute("activo") : "true")
						+ elemento("modificacion", b.getAttribute("modificacion")) + "</busqueda>");
			}
			return r.append("</busquedas>").toString();
		}
		if (nombre.equals("mensajes_sistema_GZIP")) {
			StringBuilder r = new StringBuilder(XML + "<mensajes>");
			for (Element m : hijos(datos, "mensajesistema"))
				if (numero(m.getAttribute("timestamp")) > numero(texto(pet, "timestamp")))
					r.append("<mensajesistema>" + elemento("idmensaje", m.getAttribute("id")) + elemento("titulo", m.getAttribute("titulo"))
							+ elemento("cuerpo", m.getTextContent()) + elemento("tipo", m.getAttribute("tipo"))
							+ elemento("mostrar", m.getAttribute("mostrar")) + elemento("timestamp", m.getAttribute("timestamp"))
							+ elemento("fechaini", m.getAttribute("fechaini")) + elemento("fechafin", m.getAttribute("fechafin"))
							+ "</mensajesistema>");
			return r.append("</mensajes>").toString();
		}

		// Acciones sobre una publicación del usuario
		String idEncuesta = texto(pet, "id_encuesta");
		Element pub = buscar("publicacion", "id", texto(pet, nombre.equals("descargas_Usuarios_Entrevista") ? "id_planificacion" : "id_pubencuesta"));
		boolean suya = pub != null && asignada(pub, id) && pub.getAttribute("encuesta").equals(idEncuesta);
		if (nombre.equals("descargas_Usuarios_Entrevista")) {
			StringBuilder r = new StringBuilder(XML + "<usuarios>");
			for (Element c : hijos(datos, "usuariocomunidad"))
				if (suya && c.getAttribute("publicacion").equals(pub.getAttribute("id")))
					r.append("<usuario>" + elemento("id", c.getAttribute("id")) + elemento("login", c.getAttribute("login"))
							+ elemento("nombre", c.getAttribute("nombre")) + elemento("params", fechas(c.getTextContent())) + "</usuario>");
			return r.append("</usuarios>").toString();
		}
		if (!suya)
			return null;
		if (nombre.equals("descargas_SMF"))
			return XML + "<formulario>" + escribir(formulario(pub, host)) + "</formulario>";
		if (nombre.equals("busqueda_niveles")) {
			StringBuilder r = new StringBuilder(XML + "<niveles>");
			for (Element n : hijos(datos, "nivel"))
				if (n.getAttribute("publicacion").equals(pub.getAttribute("id")))
					r.append("<nivel url='http://" + host + "/rest/nivel/" + esc(n.getAttribute("nom_xml")) + ".xml' nom_xml='"
							+ esc(n.getAttribute("nom_xml")) + "'/>");
			return r.append("</niveles>").toString();
		}
		return null;
	}

	/*
	 * El <form> de la publicación: los atributos y el contenido de su encuesta, con ider, idpuber,
	 * fechas, los atributos que falten en cada campo y las url de multimedia hacia este servidor.
	 */
	private Element formulario(Element pub, String host) {
		Element encuesta = buscar("encuesta", "id", pub.getAttribute("encuesta"));
		Element form = encuesta.getOwnerDocument().createElement("form");
		for (Map.Entry<String, String> a : atributos(encuesta).entrySet())
			form.setAttribute(a.getKey(), a.getValue());
		form.removeAttribute("id");
		form.setAttribute("ider", encuesta.getAttribute("id"));
		form.setAttribute("idpuber", pub.getAttribute("id"));
		form.setAttribute("fecha_ini", pub.getAttribute("fecha_ini"));
		form.setAttribute("fecha_fin", pub.getAttribute("fecha_fin"));
		for (Element hijo : hijos(encuesta, null)) {
			Element e = (Element) hijo.cloneNode(true);
			if (e.getTagName().equals("field")) {
				por_defecto(e, "name", "p" + e.getAttribute("pubpr"));
				por_defecto(e, "pubfr", encuesta.getAttribute("id"));
				por_defecto(e, "pubbr", pub.getAttribute("id"));
				if (!e.getAttribute("type").matches("salto|cierre"))
					por_defecto(e, "matriz", "N");
			} else if (e.getTagName().equals("multimedia") && !e.getAttribute("url").contains("://")) {
				e.setAttribute("url", "http://" + host + "/rest/media/" + e.getAttribute("url"));
			}
			form.appendChild(e);
		}
		return form;
	}

	/*
	 * uploadphone_SMF: guarda el cuestionario si el usuario y la publicación son suyos ("true|hora de
	 * recepción"); si no, "false". Un cuestionario reenviado (mismo idunico) sustituye al anterior.
	 */
	private String recibir(Element upload) throws Exception {
		Cuestionario c = new Cuestionario();
		c.atributos.putAll(atributos(upload));
		c.atributos.put("params", URLDecoder.decode(upload.getAttribute("params"), "UTF-8"));
		Element cuest = hijos(upload, "cuestionario").get(0);
		c.atributos.putAll(atributos(cuest));
		for (Element e : hijos(cuest, "respuesta")) {
			Respuesta r = new Respuesta();
			r.atributos.putAll(atributos(e));
			r.atributos.put("valor", URLDecoder.decode(e.getAttribute("valor"), "UTF-8"));
			if (!e.getAttribute("upload").trim().isEmpty())
				r.foto = Base64.getMimeDecoder().decode(e.getAttribute("upload"));
			c.respuestas.add(r);
		}
		Element u = buscar("usuario", "id", c.get("idur"));
		Element pub = buscar("publicacion", "id", c.get("idpubr"));
		if (u == null || !u.getAttribute("p_id").equals(c.get("p_id")) || pub == null
				|| !pub.getAttribute("encuesta").equals(c.get("ider")) || !asignada(pub, c.get("idur")))
			return "false";
		boolean yaCompleto = false;
		for (int i = cuestionarios.size() - 1; i >= 0; i--)
			if (cuestionarios.get(i).get("idunico").equals(c.get("idunico")))
				yaCompleto |= "CFIN".equals(cuestionarios.remove(i).get("estado"));
		cuestionarios.add(c);
		// Completo por primera vez para una hora del calendario del propio usuario: la hora queda hecha
		// (res=) en los params de la publicación que se sirven a ese usuario, con un timestamp nuevo para
		// que la app los tome. Lo hecho para un usuario de la comunidad ya lo cuenta la app en local.
		String hora = parametro(c.get("params"), "id"), suplantado = parametro(c.get("params"), "idusuariosuplantado");
		if ("CFIN".equals(c.get("estado")) && !yaCompleto && hora != null && suplantado == null
				&& pub.getAttribute("params").contains("cal=")) {
			pub.setAttribute("res" + c.get("idur"), pub.getAttribute("res" + c.get("idur")) + "res=" + hora + ";");
			pub.setAttribute("timestamp" + c.get("idur"), Long.toString(System.currentTimeMillis()));
		}
		return "true|" + System.currentTimeMillis();
	}

	private String estado() {
		StringBuilder r = new StringBuilder("Servidor de encuestas (stand-in)\n\nDispositivos: " + dispositivos.size() + "\n");
		for (Map<String, String> d : dispositivos)
			r.append("  " + d + "\n");
		r.append("\nCuestionarios: " + cuestionarios.size() + "\n");
		for (Cuestionario c : cuestionarios) {
			r.append("  " + c.atributos + "\n");
			for (Respuesta res : c.respuestas)
				r.append("    " + res.atributos.toString().replaceAll("upload=[^,}]+", "upload=...")
						+ (res.foto != null ? " foto: " + res.foto.length + " bytes en /rest/foto/" + res.get("valor") : "") + "\n");
		}
		return r.toString();
	}

	// ---- Datos y XML ----

	private Element buscar(String etiqueta, String atributo, String valor) {
		for (Element e : hijos(datos, etiqueta))
			if (e.getAttribute(atributo).equals(valor))
				return e;
		return null;
	}

	private static boolean asignada(Element pub, String idUsuario) {
		return Arrays.asList(pub.getAttribute("usuarios").split(" ")).contains(idUsuario);
	}

	/** Hijos directos con esa etiqueta (todos si es null). */
	private static List<Element> hijos(Element padre, String etiqueta) {
		List<Element> lista = new ArrayList<Element>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (etiqueta == null || ((Element) n).getTagName().equals(etiqueta)))
				lista.add((Element) n);
		return lista;
	}

	private static Map<String, String> atributos(Element e) {
		Map<String, String> mapa = new LinkedHashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			mapa.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return mapa;
	}

	private static void por_defecto(Element e, String atributo, String valor) {
		if (!e.hasAttribute(atributo))
			e.setAttribute(atributo, valor);
	}

	/** Texto del primer elemento con esa etiqueta en la petición, o "". */
	private static String texto(Element pet, String etiqueta) {
		NodeList l = pet == null ? null : pet.getElementsByTagName(etiqueta);
		return l == null || l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	/** Los días del calendario en los datos (HOY, HOY+n, HOY-n) como dd/MM/yyyy del día en que se sirven. */
	private static String fechas(String params) {
		Matcher m = Pattern.compile("HOY([+-]\\d+)?").matcher(params);
		StringBuffer r = new StringBuffer();
		while (m.find())
			m.appendReplacement(r, LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)))
					.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
		return m.appendTail(r).toString();
	}

	/** Valor de "nombre=valor;" en unos params, o null. */
	private static String parametro(String params, String nombre) {
		for (String p : params.split(";"))
			if (p.startsWith(nombre + "="))
				return p.substring(nombre.length() + 1);
		return null;
	}

	private static long numero(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String elemento(String etiqueta, String valor) {
		return "<" + etiqueta + ">" + esc(valor) + "</" + etiqueta + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	private static String escribir(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	private static byte[] leer(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	private static void responder(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
		responder(ex, estado, tipo + "; charset=UTF-8", cuerpo.getBytes(StandardCharsets.UTF_8));
	}

	private static void responder(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		OutputStream o = ex.getResponseBody();
		o.write(cuerpo);
		o.close();
	}
}
