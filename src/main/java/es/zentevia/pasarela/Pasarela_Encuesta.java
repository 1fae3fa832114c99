/*
 * Fetches survey data from a REST server and turns the XML replies into domain objects: the user's
 * projects, the inbox of published surveys, one complete survey definition, and the lookup lists
 * that survey needs. Each request method builds an XML body from its arguments and posts it
 * through a new Pasarela built on the shared Context, which returns the reply as an InputStream.
 * Projects and lookup lists are read with a pull parser; the inbox and the survey use a DOM
 * parser. Each parser calls desconectar both in its body and in its finally block. A failure
 * becomes a null or zero result, so callers must check for that. parser_download reads lookup
 * lists for its "busqueda" fields, and it passes each regular field through setAddFuncionesField,
 * which a subclass can override.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.InfoPub;
import es.zentevia.estructura.Proyecto;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serializable holder of the Context. All request and parse logic is in instance methods, so a
 * subclass can change how each field ends up by overriding setAddFuncionesField.
 */
public class Pasarela_Encuesta implements Serializable {

	private static final long serialVersionUID = -7917116741869338903L;
	private static final String gzip = "";
	/**
	 * Log tag for several methods below. It is the fully qualified name of
	 * Pasarela_Identificacion, so those entries appear under that class's name.
	 */
	private static final String tag = Pasarela_Identificacion.class.getName();
	/**
	 * Passed to every Pasarela the methods create. It is protected, so subclasses can use it too.
	 */
	protected Context context;	
	

	public  Pasarela_Encuesta(Context context){

		this.context = context;
		
	}
	
	/**
	 * Posts the project request and walks the reply with a pull parser. Each proyecto element
	 * becomes one Proyecto. Returns an empty list when the reply holds no proyecto elements.
	 * Returns null when parsing, I/O, a number conversion or any runtime error fails, or when the
	 * final desconectar throws.
	 */
	public  List<Proyecto> parser_proyectos (Long idusuario, String url, String tipo, String pid, String version, String iddisp, String disp) throws ParserConfigurationException, SAXException {

		// One Proyecto is reused across loop passes. A child tag met before the first proyecto
		// start tag finds it null, and the NullPointerException goes to the RuntimeException
		// handler, so the method returns null.
		Proyecto proy = null;
		Pasarela p = new Pasarela(context);
		List<Proyecto> lproy = null;

		try{

			lproy = new ArrayList<Proyecto>();
			// This stream comes from a separate Pasarela inside downloadProyectos. The instance p
			// here is only used for its desconectar calls.
			InputStream microInStream=downloadProyectos(idusuario, url, tipo, pid, version, iddisp, disp);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			// With a null encoding, the pull parser works out the encoding from the stream and its
			// XML declaration.
			xpp.setInput(microInStream, null);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) { 

				if(eventType == XmlPullParser.START_TAG) { 

					// Tag names are matched ignoring case, so "Proyecto" and "PROYECTO" both start
					// a new record.
					if(xpp.getName().equalsIgnoreCase("proyecto")){

						proy = new Proyecto();

					} else if(xpp.getName().equalsIgnoreCase("codigo")){

						// nextText returns the element's text and leaves the parser on that
						// element's END_TAG. The following next() then moves past it, so the
						// END_TAG branch only ever sees container tags such as proyecto.
						proy.setCodigo(xpp.nextText());

					} else if(xpp.getName().equalsIgnoreCase("descripcion")){
						proy.setDescripcion(xpp.nextText());
					} else if(xpp.getName().equalsIgnoreCase("id")){
						// A non-numeric id throws NumberFormatException. That is a subclass of
						// IllegalArgumentException, so it goes to that handler and the whole list
						// becomes null.
						proy.setIdproyR(Integer.parseInt(xpp.nextText()));
					} else if(xpp.getName().equalsIgnoreCase("nombre")){

						proy.setNombre(xpp.nextText());

					} else if(xpp.getName().equalsIgnoreCase("timestamp")){

						proy.setTimestamp(xpp.nextText());
					}

				} else if(eventType==XmlPullParser.END_TAG) {   

					// The record is only added when its closing tag arrives. A truncated reply
					// that ends inside a proyecto drops that last record.
					if(xpp.getName().equalsIgnoreCase("proyecto")){
						lproy.add(proy);
					} 
				}

				eventType = xpp.next();

			}

			// desconectar runs here and again in the finally block, so a successful parse calls it
			// twice.
			p.desconectar();
			microInStream.close();


		}catch (XmlPullParserException e) {
			Log.i("parser_proyectos", "XmlPullParserException "+e.toString() );
			lproy = null;
		}catch (IllegalArgumentException e) {

			Log.i("parser_proyectos", "IllegalArgumentException "+e.toString() );
			lproy = null;
		}catch (IOException e) {

			Log.i("parser_proyectos", "IOException "+e.toString());
			lproy = null;
		} catch (RuntimeException e) {
			Log.i("parser_proyectos", "RuntimeException "+e.toString());
			lproy = null;
		}finally{
			// Runs on every path. If desconectar throws here, the return below replaces any list
			// already built with null.
			try {
				p.desconectar();
			} catch (IOException e) {
				Log.i("parser_proyectos", "IOException "+e.toString());
				lproy = null;
				return lproy;
			}

		}


		return lproy;

	}

	/**
	 * Builds the project request and returns the server's reply stream. The host comes from uri
	 * and is prefixed with plain http.
	 */
	private InputStream downloadProyectos(Long idusuario, String uri, String tipo, String pid, String version, String iddisp, String disp) throws IOException {


		Pasarela p = new Pasarela(context);
		String c = "http://"+uri+"/rest/action/proyectos_SMF";

		// Argument values are joined into the body as they are. A null String or Long shows up as
		// the text "null", and markup characters in a value are not escaped.
		String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
		"<encuestador><id_usuario>"+idusuario+"</id_usuario><tipo_usuario>"+tipo+"</tipo_usuario><p_id>"+pid+"</p_id>"+
		"<version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+disp+"</dispositivo></encuestador>";


		InputStream in = p.envio(c,xml);
		return in;


	}

	/**
	 * Downloads the inbox for one project and builds one InfoPub per lista_encuestas element. An
	 * empty root element gives an empty list. An I/O error, a bad number or a failing final
	 * desconectar gives null. SAXException is not caught, so malformed XML reaches the caller.
	 */
	public  List<InfoPub> parser_bandeja_entrada (Long idusuario, String url, int proyecto, String tipo, String pid, String version, String iddisp, String disp) throws ParserConfigurationException, SAXException {


		Document dom;
		InfoPub info = null; 
		Element docEle;
		Pasarela p = new Pasarela(context);
		List<InfoPub> be = null;

		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The DOM parser reads the whole reply stream before any element is looked at.
			dom = db.parse(bandeja_entrada(idusuario, url, proyecto, tipo, pid, version, iddisp, disp));
			docEle = dom.getDocumentElement();

			if (docEle != null) { 


				be = new ArrayList<InfoPub>();
				// getElementsByTagName matches at any depth and in document order, so nested
				// lista_encuestas elements are collected as well.
				NodeList nl = docEle.getElementsByTagName("lista_encuestas");
				for(int i = 0 ; i < nl.getLength(); i++) {
					Node nodo_lencuestas = nl.item(i);
					NodeList atributos_encuesta = nodo_lencuestas.getChildNodes();
					// A new InfoPub is made for every entry. Children missing from an entry leave
					// that InfoPub's fields at whatever defaults InfoPub gives them.
					info = new InfoPub();
					for(int j = 0;j < atributos_encuesta.getLength();j++){
						Node nodo_atributo = atributos_encuesta.item(j);

						// Whitespace text nodes have the node name "#text" and match no branch, so
						// only element children set values.
						if ("fecha_ini".equalsIgnoreCase(nodo_atributo.getNodeName())) {

							info.setFecha_ini(nodo_atributo.getTextContent());

						} else if ("fecha_fin".equalsIgnoreCase(nodo_atributo.getNodeName())) {

							info.setFecha_fin(nodo_atributo.getTextContent());

						} else if ("id_encuesta".equalsIgnoreCase(nodo_atributo.getNodeName())) {


							// Long.valueOf throws NumberFormatException on empty or non-numeric
							// text. The IllegalArgumentException handler turns that into a null
							// result for the whole inbox.
							info.setId_encuesta(Long.valueOf(nodo_atributo.getTextContent()));

						} else if ("id_pubencuesta".equalsIgnoreCase(nodo_atributo.getNodeName())) {


							info.setId_pubencuesta(Long.valueOf(nodo_atributo.getTextContent()));

						} else if ("nombre".equalsIgnoreCase(nodo_atributo.getNodeName())) {


							info.setNombre(nodo_atributo.getTextContent());

						}  else if ("timestamp".equalsIgnoreCase(nodo_atributo.getNodeName())) {

							info.setTimestamp(nodo_atributo.getTextContent());

						} else if ("haygps".equalsIgnoreCase(nodo_atributo.getNodeName())) {

							// haygps must be an integer. For example "1" is stored as 1, and "si"
							// makes the whole call return null.
							info.setHayGPS(Integer.parseInt(nodo_atributo.getTextContent()));

						} else if ("params".equalsIgnoreCase(nodo_atributo.getNodeName())) {
							info.setParams(nodo_atributo.getTextContent());

							Log.i(tag, "Params "+nodo_atributo.getTextContent());

						}
					}

					Log.i(tag, "INFO "+info.getNombre()+" "+info.getId_encuesta()+" "+info.getId_pubencuesta()+" "
							+info.getFecha_ini()+" "+info.getFecha_fin()+info.getParams());
					be.add(info);

				}

			}

			p.desconectar();


		} catch(IllegalArgumentException ex) {
			be = null;
		}
		catch(IOException ex1) {
			be = null;
		}finally{
			try {
				p.desconectar();
			} catch (IOException e1) {

				be = null;
				return be;
			}

		}

		return be;

	}

	/**
	 * Builds the inbox request for one project and returns the raw reply stream. Unlike the other
	 * request builders it is public, so callers can parse the stream themselves.
	 */
	public InputStream bandeja_entrada (Long idusuario, String uri, int proyecto, String tipo, String pid, String version, String iddisp, String disp) throws IOException {

		Pasarela p = new Pasarela(context);
		String c = "http://"+uri+"/rest/action/bandeja_entrada_SMF";

		String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
		"<encuestador><id_usuario>"+idusuario+"</id_usuario><proyecto>"+proyecto+"</proyecto><tipo_usuario>"+tipo+"</tipo_usuario><p_id>"+pid+"</p_id>"+
		"<version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+disp+"</dispositivo></encuestador>";


		InputStream inSt = p.envio(c,xml);
		return inSt;
	}

	/**
	 * Builds the download request for one published survey. The ids are passed as strings and put
	 * into a publicacion element rather than encuestador.
	 */
	private InputStream download(String idenc, String idpub, String uri, Long idusuario, String tipo, String pid, String version, String iddisp, String disp) throws IOException, SocketException{

		Pasarela p = new Pasarela(context);
		String c = "http://"+uri+"/rest/action/descargas_SMF";

		String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>"+
		"<publicacion><id_encuesta>"+idenc+"</id_encuesta><id_pubencuesta>"+idpub+"</id_pubencuesta><id_usuario>"+idusuario+"</id_usuario><tipo_usuario>"+tipo+"</tipo_usuario>"+
		"<p_id>"+pid+"</p_id>"+
		"<version>"+version+"</version><iddisp>"+iddisp+"</iddisp><dispositivo>"+disp+"</dispositivo></publicacion>";


		InputStream inSt = p.envio(c,xml);
		return inSt;


	}

	/**
	 * Opens <idenc>.xml in the root of external storage. The path is built from idenc alone, and
	 * the call throws FileNotFoundException if that file does not exist.
	 */
	private InputStream downloadXML(String idenc, String idpub, String uri) throws IOException, SocketException{


		File sdcard = Environment.getExternalStorageDirectory();
		File archivo = new File(sdcard.getAbsolutePath()+"/"+idenc+".xml");
		InputStream is = new FileInputStream(archivo);

		return is;

	}

	/**
	 * Downloads one published survey and builds an Encuesta. It reads, in this order, the form
	 * attributes, the rules, the multimedia and the fields. Multimedia has to come before fields
	 * because each field looks up its media by pubpr. For "busqueda" fields it also downloads
	 * every page of lookup entries. Returns null when the hook returns -1, on
	 * IllegalArgumentException or IOException, or when the final desconectar fails.
	 */
	public  Encuesta parser_download (String idencuesta, String idpubencuesta, Long usuario, String url, String timestamp_datos, String tipo, String pid, String version, String iddisp, String disp) throws ParserConfigurationException, SAXException{

		Encuesta theForm = new Encuesta();
		Pasarela p = new Pasarela(context);
		// Maps a pasociada value to every multimedia element that names it. It is filled in the
		// multimedia pass and only read in the field pass.
		HashMap<String, ArrayList<Multimedia>> hm = new HashMap<String, ArrayList<Multimedia>>();

		try{

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(download(idencuesta,idpubencuesta,url,usuario, tipo, pid, version, iddisp, disp));
			//Root Element
			Element docEle = dom.getDocumentElement();

			if (docEle == null) 
			{
				Log.i("FORM", "NO COGE EL XML" );
				theForm = null;

			}
			else
			{

				//FORM
				//Get list of form nodes.
				NodeList formList = docEle.getElementsByTagName("form");
				// Only the first form element is read. Any further form elements are ignored.
				Node formNode = formList.item(0);

				if (formNode == null) {

					Log.e("ERROR", "FORM ES NULO");

				} else {

					Log.i("parser_download", "FORM NOOOO ES NULO");

				}

					theForm = new Encuesta();

					NamedNodeMap attributes = formNode.getAttributes();
					// ider, idpuber, fecha_ini, fecha_fin, name and pages are read without a null
					// check. A form element missing any of them throws before a field is parsed.
					theForm.setIder(Integer.valueOf(attributes.getNamedItem("ider").getNodeValue()));
					theForm.setIdpuber(Integer.valueOf(attributes.getNamedItem("idpuber").getNodeValue()));
					theForm.setFecha_ini(attributes.getNamedItem("fecha_ini").getNodeValue());
					theForm.setFecha_fin(attributes.getNamedItem("fecha_fin").getNodeValue());
					theForm.setFormName(attributes.getNamedItem("name").getNodeValue());
					Log.i(tag, "FORM "+theForm.getFormName()+" "+theForm.getIder()+" "+theForm.getIdpuber());
					theForm.setPages(Integer.parseInt(attributes.getNamedItem("pages").getNodeValue()));
					if (attributes.getNamedItem("txtinicial")!=null) theForm.setTxtinicial(attributes.getNamedItem("txtinicial").getNodeValue());
					if (attributes.getNamedItem("txtfinal")!=null) theForm.setTxtfinal(attributes.getNamedItem("txtfinal").getNodeValue());
					// Every downloaded survey starts on page 1, whatever the XML holds.
					theForm.setPagina_actual(1);
					// When submitTo is absent, the form gets the value "loopback".
					if (attributes.getNamedItem("submitTo")!=null) theForm.setSubmitTo(attributes.getNamedItem("submitTo").getNodeValue());
					else theForm.setSubmitTo("loopback");
					if (attributes.getNamedItem("ayuda")!=null) theForm.setTextoAyuda(attributes.getNamedItem("ayuda").getNodeValue());
					if (attributes.getNamedItem("tipoFormulario")!=null) theForm.setTipo(Integer.parseInt(attributes.getNamedItem("tipoFormulario").getNodeValue()));
					// Only "N" (any case) turns modification off. For example "y" gives true, "n"
					// gives false, "X" gives true, and a missing attribute gives true.
					if (attributes.getNamedItem("permitirmodif")!=null) { 	
						if (attributes.getNamedItem("permitirmodif").getNodeValue().equalsIgnoreCase("Y")) theForm.setPermitirmodif(true);
						else{
							if (attributes.getNamedItem("permitirmodif").getNodeValue().equalsIgnoreCase("N")) theForm.setPermitirmodif(false);
							else theForm.setPermitirmodif(true);
						}
				} else theForm.setPermitirmodif(true);

				if (attributes.getNamedItem("config")!=null) theForm.setConfig(attributes.getNamedItem("config").getNodeValue());
				if (attributes.getNamedItem("temacss")!=null) theForm.setTemacss(attributes.getNamedItem("temacss").getNodeValue());
				// Same rule as permitirmodif: only "N" gives false.
				if (attributes.getNamedItem("mostrarpag")!=null) { 	
					if (attributes.getNamedItem("mostrarpag").getNodeValue().equalsIgnoreCase("Y")) theForm.setMostrarpag(true);
					else{
						if (attributes.getNamedItem("mostrarpag").getNodeValue().equalsIgnoreCase("N")) theForm.setMostrarpag(false);
						else theForm.setMostrarpag(true);
					}
				} else theForm.setMostrarpag(true);
				// This value comes from the caller, not from the XML.
				theForm.setTimestamp_datos(timestamp_datos);

				//Reglas
				NodeList reglaList = docEle.getElementsByTagName("regla");

				Node reglaNode, condNode;
				Regla tempRegla;

				// Each regla element gives at least one Regla. A "|" in resp or preg gives extra
				// copies, one per listed value.
				for (int i=0;i<reglaList.getLength();i++){
					reglaNode = reglaList.item(i);
					attributes = reglaNode.getAttributes();
					tempRegla = new Regla();

					tempRegla.setIdRegla(Integer.parseInt(attributes.getNamedItem("id").getNodeValue()));
					tempRegla.setTipo(attributes.getNamedItem("tipo").getNodeValue());
					tempRegla.setCodigo(attributes.getNamedItem("codigo").getNodeValue());
					if (attributes.getNamedItem("preg")!=null) tempRegla.setPubpr(attributes.getNamedItem("preg").getNodeValue());
					if (attributes.getNamedItem("resp")!=null) tempRegla.setPubrr(attributes.getNamedItem("resp").getNodeValue());
					if (attributes.getNamedItem("texto")!=null) tempRegla.setTexto(attributes.getNamedItem("texto").getNodeValue());
					// A missing numcont is stored as -1.
					if (attributes.getNamedItem("numcont")!=null) tempRegla.setNumcont(Integer.parseInt(attributes.getNamedItem("numcont").getNodeValue()));
					else tempRegla.setNumcont(-1);
					NodeList nodeCondList = reglaNode.getChildNodes();
					// Empties whatever conditions list a new Regla begins with before the child
					// conditions are added.
					tempRegla.getCondiciones().clear();

					for (int j=0; j<nodeCondList.getLength(); j++){
						// Only element children become conditions. Any element is accepted,
						// whatever its name, and it must carry a return attribute.
						if(nodeCondList.item(j).getNodeType() == Element.ELEMENT_NODE){
							condNode = nodeCondList.item(j);
							attributes = condNode.getAttributes();
							Condicion tempCond = new Condicion();
							tempCond.setIdregla(tempRegla.getIdRegla());
							tempCond.setReturnVal(attributes.getNamedItem("return").getNodeValue());
							if (attributes.getNamedItem("expresion")!=null)
								tempCond.setExpresion(attributes.getNamedItem("expresion").getNodeValue());
							tempRegla.getCondiciones().add(tempCond);
						}
					}
					String rparts[];
					// Example: resp="4|7" adds two copies with pubrr "4" and "7". Neither copy
					// gets pubpr or numcont. After that, the original rule is still added with
					// pubrr "4|7", unless the preg step below clears it.
					if (tempRegla.getPubrr()!=null){
						if (tempRegla.getPubrr().contains("|")) {
							// split takes a regular expression, so the pipe has to be escaped.
							// Trailing empty pieces are dropped, so "4|" gives only one copy.
							rparts = tempRegla.getPubrr().split("\\|");
							for(int k=0; k<rparts.length; k++){
								Regla tmpr = new Regla();
								tmpr.setCodigo(tempRegla.getCodigo());
								// Each copy is handed the list object returned by
								// getCondiciones(), not a rebuilt list.
								tmpr.setCondiciones(tempRegla.getCondiciones());
								tmpr.setIdenc(tempRegla.getIdenc());
								tmpr.setIdpub(tempRegla.getIdpub());
								tmpr.setIdRegla(tempRegla.getIdRegla());
								tmpr.setTexto(tempRegla.getTexto());
								tmpr.setTipo(tempRegla.getTipo());

								tmpr.setPubrr(rparts[k]);
								theForm.reglas.add(tmpr);
							}
						}
					}

					// Example: preg="10|11|12" keeps the original rule with pubpr "10" and sets
					// its pubrr to null. It then adds copies with pubpr "11" and "12". With
					// preg="10|11" and resp="4|7" the form ends up with four rules in total.
					if (tempRegla.getPubpr()!=null){
						if (tempRegla.getPubpr().contains("|")) {
							rparts = tempRegla.getPubpr().split("\\|");
							tempRegla.setPubpr(rparts[0]);
							tempRegla.setPubrr(null);

							for(int k=1; k<rparts.length; k++){
								Regla tmpr = new Regla();
								tmpr.setCodigo(tempRegla.getCodigo());
								tmpr.setCondiciones(tempRegla.getCondiciones());
								tmpr.setIdenc(tempRegla.getIdenc());
								tmpr.setIdpub(tempRegla.getIdpub());
								tmpr.setIdRegla(tempRegla.getIdRegla());
								tmpr.setTexto(tempRegla.getTexto());
								tmpr.setTipo(tempRegla.getTipo());

								tmpr.setPubpr(rparts[k]);
								theForm.reglas.add(tmpr);
							}
						}
					}

					// The original rule is always added, and always after its copies.
					theForm.reglas.add(tempRegla);
				}

				//Multimedia
				NodeList multiList = docEle.getElementsByTagName("multimedia");
				Node multiNode;
				Multimedia tempMulti;

				// Groups multimedia by pasociada. formato and url are read without a null check,
				// so every multimedia element must carry both.
				for (int m=0; m<multiList.getLength(); m++){
					multiNode = multiList.item(m);
					attributes = multiNode.getAttributes();
					tempMulti = new Multimedia();

					tempMulti.setFormato(attributes.getNamedItem("formato").getNodeValue());
					if (attributes.getNamedItem("pasociada")!=null) 
						tempMulti.setPasociada(attributes.getNamedItem("pasociada").getNodeValue());
					if (attributes.getNamedItem("rasociada")!=null)
						tempMulti.setRasociada(attributes.getNamedItem("rasociada").getNodeValue());
					else tempMulti.setRasociada("");
					tempMulti.setUrl(attributes.getNamedItem("url").getNodeValue());

					// hm.get returns the stored list itself, so adding to aux already updates the
					// map. The put after it stores that same list again.
					if (hm.containsKey(tempMulti.getPasociada())) {
						ArrayList<Multimedia> aux = hm.get(tempMulti.getPasociada());
						aux.add(tempMulti);
						hm.put(tempMulti.getPasociada(), aux);
					} else {
						ArrayList<Multimedia> aux = new ArrayList<Multimedia>();
						aux.add(tempMulti);
						hm.put(tempMulti.getPasociada(), aux);
					} 		    	   
				}


				//Campos
				NodeList fieldList = docEle.getElementsByTagName("field");

				Node field;
				Campos_Encuesta tempField;

				// Every field element becomes one Campos_Encuesta, added in document order.
				for(int i = 0 ; i < fieldList.getLength(); i++) {
					field = fieldList.item(i);
					attributes = field.getAttributes();
					tempField = new Campos_Encuesta();

					tempField.setType(attributes.getNamedItem("type").getNodeValue());

					// For salto and cierre fields only position attributes and options are read,
					// and they never reach setAddFuncionesField.
					if (tempField.getType().equalsIgnoreCase("salto") || tempField.getType().equalsIgnoreCase("cierre")){
						if (attributes.getNamedItem("name")!= null) tempField.setName(attributes.getNamedItem("name").getNodeValue());
						if (attributes.getNamedItem("pubpr")!= null) tempField.setPubpr(Integer.parseInt(attributes.getNamedItem("pubpr").getNodeValue()));
						if (attributes.getNamedItem("page")!= null) tempField.setPage(Integer.parseInt(attributes.getNamedItem("page").getNodeValue()));
						if (attributes.getNamedItem("orden")!= null) tempField.setOrden(Integer.parseInt(attributes.getNamedItem("orden").getNodeValue()));
						if (attributes.getNamedItem("options")!= null) tempField.setDato(attributes.getNamedItem("options").getNodeValue());
						// Un salto o un cierre nunca es pregunta de matriz (Flujo lo pregunta de cada campo)
						tempField.setPreguntaDeMatriz("N");
						// "0" is the same value a regular field gets when its pubrr attribute is
						// missing.
						tempField.setPubrr("0");
					}
					else{
						if (attributes.getNamedItem("name")!= null) tempField.setName(attributes.getNamedItem("name").getNodeValue());
						if (attributes.getNamedItem("label")!= null) tempField.setLabel(attributes.getNamedItem("label").getNodeValue());
						// Only an exact, case-sensitive "Y" makes a field required. For example
						// "y" gives false.
						if (attributes.getNamedItem("required")!= null) {
							if (attributes.getNamedItem("required").getNodeValue().equals("Y")) tempField.setRequired(true);
							else tempField.setRequired(false);} else tempField.setRequired(false);

						if (attributes.getNamedItem("matriz")!= null) tempField.setPreguntaDeMatriz(attributes.getNamedItem("matriz").getNodeValue());

						if (attributes.getNamedItem("page")!= null) tempField.setPage(Integer.parseInt(attributes.getNamedItem("page").getNodeValue()));
						if (attributes.getNamedItem("pubfr")!= null) tempField.setPubfr(Integer.parseInt(attributes.getNamedItem("pubfr").getNodeValue()));
						if (attributes.getNamedItem("pubbr")!= null) tempField.setPubbr(Integer.parseInt(attributes.getNamedItem("pubbr").getNodeValue()));
						if (attributes.getNamedItem("pubpr")!= null) tempField.setPubpr(Integer.parseInt(attributes.getNamedItem("pubpr").getNodeValue()));
						// Example: pubrr="12" is kept as "12". pubrr="5" or "" becomes "-1", and a
						// missing pubrr becomes "0". The value "-1" later blocks answer-linked
						// media and is copied into the options of datepicker and busqueda fields.
						if (attributes.getNamedItem("pubrr")!= null) {
							if (attributes.getNamedItem("pubrr").getNodeValue().length()>1) tempField.setPubrr(attributes.getNamedItem("pubrr").getNodeValue());
							else tempField.setPubrr("-1");
						} else tempField.setPubrr("0");
						if (attributes.getNamedItem("ordenrespuestas")!= null) tempField.setOrdenrespuestas(attributes.getNamedItem("ordenrespuestas").getNodeValue());
						if (attributes.getNamedItem("respuestasfijas")!= null) tempField.setRespuestasfijas(attributes.getNamedItem("respuestasfijas").getNodeValue());
						if (attributes.getNamedItem("patron")!= null) tempField.setPatron(attributes.getNamedItem("patron").getNodeValue());
						if (attributes.getNamedItem("titulo")!= null) tempField.setTitulo(attributes.getNamedItem("titulo").getNodeValue());
						// mostrarmaxmin must be an integer, and only 1 turns it on. A non-numeric
						// value throws NumberFormatException, which makes the whole download
						// return null.
						if (attributes.getNamedItem("mostrarmaxmin")!= null){ if (Integer.parseInt(attributes.getNamedItem("mostrarmaxmin").getNodeValue())==1) tempField.setMostrarMaxMin(true); 
						else tempField.setMostrarMaxMin(false);}
						else tempField.setMostrarMaxMin(false);
						if (attributes.getNamedItem("ayuda")!= null) tempField.setAyuda(attributes.getNamedItem("ayuda").getNodeValue());
						if (attributes.getNamedItem("ayudares")!= null) tempField.setAyudares(attributes.getNamedItem("ayudares").getNodeValue());
						if (attributes.getNamedItem("avisonocont")!= null) tempField.setAvisonocont(attributes.getNamedItem("avisonocont").getNodeValue());
						// Only "N" (any case) disables going back, the same rule as the form-level
						// flags.
						if (attributes.getNamedItem("permitiratras")!=null) { 	
							if (attributes.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("Y")) tempField.setPermitiratras(true);
							else{
								if (attributes.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("N")) tempField.setPermitiratras(false);
								else tempField.setPermitiratras(true);
							}
						} 
						else tempField.setPermitiratras(true);
						if (attributes.getNamedItem("minotros")!= null) tempField.setMinotros(attributes.getNamedItem("minotros").getNodeValue());
						if (attributes.getNamedItem("maxotros")!= null) tempField.setMaxotros(attributes.getNamedItem("maxotros").getNodeValue());
						if (attributes.getNamedItem("respdef")!= null) tempField.setRespdef(attributes.getNamedItem("respdef").getNodeValue());
						if (attributes.getNamedItem("plantillarespuesta")!= null) tempField.setPlantillaresp(attributes.getNamedItem("plantillarespuesta").getNodeValue());
						if (attributes.getNamedItem("plantillapregunta")!= null) tempField.setPlantillapreg(attributes.getNamedItem("plantillapregunta").getNodeValue());
						if (attributes.getNamedItem("ordcopia")!= null) tempField.setOrdcopia(attributes.getNamedItem("ordcopia").getNodeValue());
						if (attributes.getNamedItem("tipolabelresp")!= null) tempField.setTipolabelresp(attributes.getNamedItem("tipolabelresp").getNodeValue());
						if (attributes.getNamedItem("tipolabelsubpreg")!= null) tempField.setTipolabelsubpreg(attributes.getNamedItem("tipolabelsubpreg").getNodeValue());

						if (attributes.getNamedItem("config")!= null) {
							Log.i(tag, "config "+attributes.getNamedItem("config"));
							tempField.setConfig(attributes.getNamedItem("config").getNodeValue());} else 	Log.i(tag, "config NULL");
							// A missing nummaxelem is stored as -1.
							if (attributes.getNamedItem("nummaxelem")!= null) tempField.setNummaxelem(Integer.parseInt(attributes.getNamedItem("nummaxelem").getNodeValue())); 
							else tempField.setNummaxelem(-1);
							//Multimedia
							if (hm.containsKey(Integer.toString(tempField.getPubpr()))) {
								//Metemos las multimedias que hacen referencia al campo
								ArrayList<Multimedia> aux = hm.get(Integer.toString(tempField.getPubpr()));
								// Media with an empty rasociada goes into the question list. Other
								// media is keyed by rasociada, but only when pubrr is not "-1".
								for (int k=0; k < aux.size(); k++){
									//Multimedia P
									if (aux.get(k).getRasociada().length()==0) {
										tempField.getMultimediaP().add(aux.get(k));
									} else if (!tempField.getPubrr().equalsIgnoreCase("-1")) {
										//Multimedia R
										tempField.getMultimediaR().put(aux.get(k).getRasociada(), aux.get(k));
									}
								}
							}
							// orden is read without a null check, so every non-salto, non-cierre
							// field must carry it.
							tempField.setOrden(Integer.parseInt(attributes.getNamedItem("orden").getNodeValue()));

							// For these list-based types the options attribute is required. It is
							// read without a null check.
							if (tempField.getType().equalsIgnoreCase("checkbox") || tempField.getType().equalsIgnoreCase("groupbutton")
									|| tempField.getType().equalsIgnoreCase("choice") || tempField.getType().equalsIgnoreCase("mltext")
									|| tempField.getType().equalsIgnoreCase("mlnum") || tempField.getType().equalsIgnoreCase("matriz") 
									|| tempField.getType().equalsIgnoreCase("ordenacion")){
								tempField.setOptions(attributes.getNamedItem("options").getNodeValue());
								if ((tempField.getType().equalsIgnoreCase("checkbox") || tempField.getType().equalsIgnoreCase("groupbutton")
										|| tempField.getType().equalsIgnoreCase("choice"))
										&& attributes.getNamedItem("otros")!=null) tempField.setOtros(attributes.getNamedItem("otros").getNodeValue());
								// For checkbox fields the unico attribute is stored through
								// setClean.
								if (tempField.getType().equalsIgnoreCase("checkbox") && attributes.getNamedItem("unico")!=null) tempField.setClean(attributes.getNamedItem("unico").getNodeValue());
								if (tempField.getType().equalsIgnoreCase("choice") && attributes.getNamedItem("textodefectos")!=null) tempField.setTextodefecto(attributes.getNamedItem("textodefectos").getNodeValue());
							}

							if (tempField.getType().equalsIgnoreCase("ratingbar")){
								// numStars and rating must both be present on a ratingbar. When
								// present but empty, the defaults are 5 stars and a rating of 2.5.
								if (!attributes.getNamedItem("numStars").getNodeValue().equals("")) tempField.setNumStars(Integer.parseInt(attributes.getNamedItem("numStars").getNodeValue()));
								else tempField.setNumStars(Integer.parseInt("5"));
								if (!attributes.getNamedItem("rating").getNodeValue().equals("")) tempField.setRating(Float.parseFloat(attributes.getNamedItem("rating").getNodeValue()));
								else tempField.setRating(Float.parseFloat("2.5"));
							}

							if (tempField.getType().equalsIgnoreCase("timepicker")){
								// fulltime must be present. Only an exact "false" turns off the
								// full-time mode; any other value turns it on.
								if (attributes.getNamedItem("fulltime").getNodeValue().equals("false")) tempField.setTimepicker(false);
								else if (attributes.getNamedItem("fulltime").getNodeValue().equals("true")) tempField.setTimepicker(true);
								else tempField.setTimepicker(true);
							}

							if (tempField.getType().equalsIgnoreCase("datepicker")){
								if (attributes.getNamedItem("dato")!= null) tempField.setDato(attributes.getNamedItem("dato").getNodeValue());
								// A datepicker's options are set to its pubrr string, for example
								// "0" when pubrr was missing.
								tempField.setOptions(tempField.getPubrr());
							}

							if (attributes.getNamedItem("salto")!= null) {
								tempField.setSalto(attributes.getNamedItem("salto").getNodeValue());
							}


							// min and max are stored only when both are present. If only one is
							// given, neither is stored.
							if ( (tempField.getType().equalsIgnoreCase("checkbox") || tempField.getType().equalsIgnoreCase("datepicker")
									|| tempField.getType().equalsIgnoreCase("timepicker"))
									&& attributes.getNamedItem("min")!= null && attributes.getNamedItem("max")!= null) {
								tempField.setMin(attributes.getNamedItem("min").getNodeValue());
								tempField.setMax(attributes.getNamedItem("max").getNodeValue());
							}

							// Like min and max, mintxt and maxtxt are stored only as a pair.
							if ( (tempField.getType().equalsIgnoreCase("numeric") || tempField.getType().equalsIgnoreCase("mltext") || tempField.getType().equalsIgnoreCase("mlnum"))
									&& attributes.getNamedItem("mintxt")!= null && attributes.getNamedItem("maxtxt")!= null) {
								tempField.setMintxt(attributes.getNamedItem("mintxt").getNodeValue());
								tempField.setMaxtxt(attributes.getNamedItem("maxtxt").getNodeValue());
							}

							if (tempField.getType().equalsIgnoreCase("matriz") ) {

								if (attributes.getNamedItem("preguntas")!= null) tempField.setTiposPreg(attributes.getNamedItem("preguntas").getNodeValue());
								if (attributes.getNamedItem("ordenpreguntas")!= null) tempField.setOrdenpreguntas(attributes.getNamedItem("ordenpreguntas").getNodeValue());
								if (attributes.getNamedItem("preguntasfijas")!= null) tempField.setPreguntasfijas(attributes.getNamedItem("preguntasfijas").getNodeValue());

							}

							// An empty or missing seleccion gives 0.
							if (tempField.getType().equalsIgnoreCase("grupo")) {
								if (attributes.getNamedItem("seleccion")!= null) {
									if (attributes.getNamedItem("seleccion").getNodeValue().length()>0)
										tempField.setSeleccion(Integer.parseInt(attributes.getNamedItem("seleccion").getNodeValue()));
									else tempField.setSeleccion(0);
								} else tempField.setSeleccion(0);
								if (attributes.getNamedItem("tipo")!= null) tempField.setTipo(attributes.getNamedItem("tipo").getNodeValue());
								if (attributes.getNamedItem("dato")!= null) tempField.setPregsGrupo(attributes.getNamedItem("dato").getNodeValue());
								// For groups, ordenpreguntas and preguntasfijas are stored in the
								// answer-order and fixed-answer properties. The matriz branch
								// stores them in their own properties instead.
								if (attributes.getNamedItem("ordenpreguntas")!= null) tempField.setOrdenrespuestas(attributes.getNamedItem("ordenpreguntas").getNodeValue());
								if (attributes.getNamedItem("preguntasfijas")!= null) tempField.setRespuestasfijas(attributes.getNamedItem("preguntasfijas").getNodeValue());
							}
							// The lookup entries are downloaded while the survey is parsed, so
							// this field costs one count request plus one request per page.
							if (tempField.getType().equalsIgnoreCase("busqueda")) {
								Log.i(tag+" parser_download", theForm.getIder()+" "+theForm.getIdpuber());
								long startTime = System.currentTimeMillis();
								// Returns 0 on any failure, and then the loop below makes no
								// requests.
								int numIt = parser_iteraciones_busqueda(usuario, tempField.getPubpr(), null, url);	
								Log.i(tag, ("Iteraciones "+numIt));
								List<Busqueda> lb,busquedas = new ArrayList<Busqueda>();
								// Pages are numbered from 1. For example numIt=3 requests pages 1,
								// 2 and 3 and joins them in that order.
								for (int j=0;j<numIt;j++){
									lb = parser_busqueda(usuario, tempField.getPubpr(), j+1, null, url);	
									if (lb!=null){
										busquedas.addAll(lb);
										Log.i(tag, ("Busquedas "+j+" numBusq="+busquedas.size()));
									}
									else {
										// A page that comes back null is requested once more. The
										// second result is added as returned.
										lb = parser_busqueda(usuario, tempField.getPubpr(), j+1, null, url);	
										busquedas.addAll(lb);
										Log.i(tag, ("Busquedas "+j+" numBusq="+busquedas.size()));
									}
								}
								if (attributes.getNamedItem("textodefectob")!= null) tempField.setTextodefecto(attributes.getNamedItem("textodefectob").getNodeValue());	
								// The options are then set to the pubrr string, the same as for
								// datepicker.
								tempField.setBusquedas(busquedas);
								tempField.setOptions(tempField.getPubrr());
								long estimatedTime = System.currentTimeMillis() - startTime;
								Log.i(tag, ("Descarga&Parseo Busqueda:"+(estimatedTime/1000f)));	 
							}
							
							// A -1 from the hook stops parsing and returns null. The finally block
							// still calls desconectar.
							if (setAddFuncionesField(theForm, tempField, attributes, field)==-1) return null;

					}

					// Salto and cierre fields also reach this line, so the field list keeps the
					// document order.
					theForm.getFields().add(tempField);

				}


			}
			// The finally block calls desconectar again, so a successful download calls it twice.
			p.desconectar();
		}
		catch (IllegalArgumentException e) {
			theForm = null;
		}catch (IOException e) {
			theForm = null;
		} finally {
			try {
				p.desconectar();
			} catch (IOException e1) {
				theForm = null;
				return theForm;
			}
		}

		return theForm;

	}



	/**
	 * Asks the server how many pages of lookup entries a question has. Returns the last
	 * total_iteraciones value found on a busquedas start tag, or 0 when the attribute is missing
	 * or anything fails.
	 */
	public int parser_iteraciones_busqueda (Long idusuario, int idpubpr, String timestamp, String url) throws ParserConfigurationException, SAXException{

		Pasarela p = new Pasarela(context);
		int iteraciones = 0;

		try{
			Log.i(tag, "timestamp "+timestamp);

			// A null iteration argument asks for the count; parser_busqueda passes a page number
			// here instead.
			InputStream in = p.downloadIteracionesBusqueda(idusuario, idpubpr, timestamp, null, url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) { 

				if(eventType == XmlPullParser.START_TAG) { 
					// If several busquedas tags carry the attribute, later ones overwrite earlier
					// ones. A non-numeric value falls to the RuntimeException handler and gives 0.
					if(xpp.getName().equalsIgnoreCase("busquedas")){
						if(xpp.getAttributeValue(null,"total_iteraciones")!=null) iteraciones = Integer.parseInt(xpp.getAttributeValue(null,"total_iteraciones"));
					}
				}
				eventType = xpp.next();
			}

			p.desconectar();

			in.close();

		}catch (XmlPullParserException e) {
			Log.i("parser_iteraciones_busqueda", "XmlPullParserException "+e.toString() );
			iteraciones = 0;
		}catch (IllegalArgumentException e) {

			Log.i("parser_iteraciones_busqueda", "IllegalArgumentException "+e.toString() );
			iteraciones = 0;
		}catch (IOException e) {

			Log.i("parser_iteraciones_busqueda", "IOException "+e.toString());
			iteraciones = 0;
		} catch (RuntimeException e) {
			Log.i("parser_iteraciones_busqueda", "RuntimeException "+e.toString());
			iteraciones = 0;
		}finally{
			try {
				p.desconectar();
			} catch (IOException e) {

				Log.i("parser_iteraciones_busqueda", "IOException "+e.toString());
				iteraciones = 0;
				return iteraciones;
			}

		}


		return iteraciones;
	}

	/**
	 * Downloads one page of lookup entries for question idpubpr. Returns an empty list when the
	 * page has no busqueda elements, and null on any parse, I/O or runtime error.
	 */
	public List<Busqueda> parser_busqueda (Long idusuario, int idpubpr, int iteracion, String timestamp, String url) throws ParserConfigurationException, SAXException{

		Busqueda busq = null;
		Pasarela p = new Pasarela(context);
		// The list starts out empty, not null, so null always means failure.
		List<Busqueda> listaBusquedas = new ArrayList<Busqueda>();

		try{
			Log.i(tag, "timestamp "+timestamp);
			// The page number goes to the request as text, for example 2 becomes "2".
			InputStream in = p.downloadIteracionesBusqueda(idusuario, idpubpr, timestamp, Integer.toString(iteracion), url);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in, null);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) { 

				if(eventType == XmlPullParser.START_TAG) { 
					// Every entry is tagged with the question id given by the caller, whatever the
					// XML holds.
					if(xpp.getName().equalsIgnoreCase("busqueda")){
						busq = new Busqueda();
						busq.setPubpr(idpubpr);
					}
					else{if(xpp.getName().equalsIgnoreCase("activo")){						 
						// activo is compared ignoring case: "TRUE" gives true, and any other text
						// gives false.
						if (xpp.nextText().equalsIgnoreCase("true")) busq.setActivo(true);
						else busq.setActivo(false);
					}
					else if(xpp.getName().equalsIgnoreCase("codigo")) busq.setCodigo(xpp.nextText());
					else if(xpp.getName().equalsIgnoreCase("dependencia")){
						String dependecia = xpp.nextText();
						// An empty dependencia leaves the dependency unset rather than failing.
						if (dependecia.length()>0) busq.setDependencia(Integer.parseInt(dependecia));
					}
					else if(xpp.getName().equalsIgnoreCase("descripcion")) busq.setDescripcion(xpp.nextText());
					else if(xpp.getName().equalsIgnoreCase("id")) busq.setId(Integer.parseInt(xpp.nextText()));
					else if(xpp.getName().equalsIgnoreCase("id_busqueda")) busq.setIdbusq(Integer.parseInt(xpp.nextText()));
					else if(xpp.getName().equalsIgnoreCase("modificacion")) busq.setTimestamp(xpp.nextText());
					else if(xpp.getName().equalsIgnoreCase("nivel")) busq.setNivel(Integer.parseInt(xpp.nextText()));
					else if(xpp.getName().equalsIgnoreCase("nombre")) busq.setNombre(xpp.nextText());
					else if(xpp.getName().equalsIgnoreCase("orden")) busq.setOrden(Integer.parseInt(xpp.nextText()));
					else if(xpp.getName().equalsIgnoreCase("respuesta")) busq.setPubrr(Integer.parseInt(xpp.nextText()));
					else if(xpp.getName().equalsIgnoreCase("tipo")) busq.setTipo(xpp.nextText());
					}
				} else if(eventType == XmlPullParser.END_TAG) { 

					// An entry is added only on its closing tag.
					if(xpp.getName().equalsIgnoreCase("busqueda")){
						listaBusquedas.add(busq);
					}
				}

				eventType = xpp.next();
			}



			p.desconectar();
			in.close();

		}catch (XmlPullParserException e) {
			Log.i("parser_busqueda", "XmlPullParserException "+e.toString() );
			listaBusquedas = null;
		}catch (IllegalArgumentException e) {

			Log.i("parser_busqueda", "IllegalArgumentException "+e.toString() );
			listaBusquedas = null;
		}catch (IOException e) {

			Log.i("parser_busqueda", "IOException "+e.toString());
			listaBusquedas = null;
		} catch (RuntimeException e) {
			Log.i("parser_busqueda", "RuntimeException "+e.toString());
			listaBusquedas = null;
		}finally{
			try {
				p.desconectar();
			} catch (IOException e) {

				Log.i("parser_busqueda", "IOException "+e.toString());
				listaBusquedas = null;
				return listaBusquedas;
			}

		}

		return listaBusquedas;

	}
	
	/**
	 * Called for every field except salto and cierre, after all of its attributes are read.
	 * Returning -1 makes parser_download return null. This version does nothing and returns 0, so
	 * subclasses override it to add their own processing.
	 */
	protected int setAddFuncionesField(Encuesta theForm, Campos_Encuesta tempField, NamedNodeMap attributes, Node field){
		return 0;
	}
}
