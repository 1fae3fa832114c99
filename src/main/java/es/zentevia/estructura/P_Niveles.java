/*
 * Holds one record read from an XML file on device storage, together with that record's child
 * entries, and can be passed between Android components as a Parcelable. The usual flow is to
 * build it with the file's base name and then call parser_p_niveles_padres. That method opens the
 * file through getXML and picks the first matching "items" element. It copies that element's
 * attributes into this object, builds one child P_Niveles for each child element, and finally sets
 * parseado. The Parcel constructor and writeToParcel must handle the fields in the same order,
 * including the nested subniveles list.
 */
package es.zentevia.estructura;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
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

public class P_Niveles implements Parcelable {
	/**
	 * Log tag for the Log.i calls in parser_p_niveles_padres and getXML's callers.
	 */
	protected static final String tag = P_Niveles.class.getName();
	private String id,nom_xml,padre,nivel,vista,ubicacion,tipo,nombre,descripcion,nomxdefecto,descxdefecto;
	private String titulo,desc_titulo,url,timestamp,params,valor;
	/**
	 * Child entries. They are filled by parser_p_niveles_padres, which replaces the list instead
	 * of clearing it, and they are written to the parcel as a nested list of P_Niveles.
	 */
	List<P_Niveles> subniveles = new ArrayList<P_Niveles>();
	/**
	 * Set to true at the end of parser_p_niveles_padres whenever no IOException or
	 * IllegalArgumentException occurred. This includes the case where no items element matched.
	 */
	private boolean parseado = false;
	private int estado = 0;
	private int idc = 0;
	private String idunico;
	
	/**
	 * Android uses this to rebuild instances through the Parcel constructor, including each child
	 * in subniveles.
	 */
	public static final Parcelable.Creator<P_Niveles> CREATOR =
		    new Parcelable.Creator<P_Niveles>() {
		        public P_Niveles createFromParcel(Parcel in) {
		            return new P_Niveles(in);
		        }
		 
		        public P_Niveles[] newArray(int size) {
		            return new P_Niveles[size];
		        }
		    };

		    public P_Niveles() {
		        super();
		    }
		    
		    /**
		     * Reads fields in exactly the order writeToParcel writes them. A new field must be
		     * added at the same position in both methods, or every later value is read into the
		     * wrong field.
		     */
		    public P_Niveles(Parcel in) {
		    	this.id = in.readString();
		    	this.nom_xml = in.readString();
		    	this.padre = in.readString();
		    	this.nivel = in.readString();
		    	this.vista = in.readString();
		    	this.ubicacion = in.readString();
		    	this.tipo = in.readString();
		    	this.nombre = in.readString();
		    	this.descripcion = in.readString();
		    	this.nomxdefecto = in.readString();
		    	this.descxdefecto = in.readString();
		    	this.titulo = in.readString();
		    	this.desc_titulo = in.readString();
		    	this.url = in.readString();
		    	this.timestamp = in.readString();
		    	this.params = in.readString();
		    	this.valor = in.readString();
		    	// The boolean travels as a byte: 1 for true, 0 for false.
		    	this.parseado = in.readByte() != 0;
		        this.estado = in.readInt();
		        this.idc = in.readInt();
		        this.idunico = in.readString();
		        // readList appends into the already created empty subniveles list. It uses this
		        // class's loader so that nested children are rebuilt through CREATOR.
		        in.readList(subniveles,P_Niveles.class.getClassLoader());
		    }
		    
		    
	/**
	 * nom_xml is the file's base name without extension; getXML appends ".xml". For example,
	 * "niveles" opens ".../niveles.xml".
	 */
	public P_Niveles(String nom_xml){
		this.nom_xml = nom_xml;
		parseado = false;
		estado = 0;
		idc = 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(nom_xml);
		out.writeString(padre);
		out.writeString(nivel);
		out.writeString(vista);
		out.writeString(ubicacion);
		out.writeString(tipo);
		out.writeString(nombre);
		out.writeString(descripcion);
		out.writeString(nomxdefecto);
		out.writeString(descxdefecto);
		out.writeString(titulo);
		out.writeString(desc_titulo);
		out.writeString(url);
		out.writeString(timestamp);
		out.writeString(params);
		out.writeString(valor);
		out.writeByte((byte) (parseado ? 1 : 0));
		out.writeInt(estado);
		out.writeInt(idc);
		out.writeString(idunico);
		// Each child is written as a Parcelable, so its own subniveles are written recursively.
		out.writeList(subniveles);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNom_xml() {
		return nom_xml;
	}
	public void setNom_xml(String nom_xml) {
		this.nom_xml = nom_xml;
	}
	public String getPadre() {
		return padre;
	}
	public void setPadre(String padre) {
		this.padre = padre;
	}
	public String getNivel() {
		return nivel;
	}
	public void setNivel(String nivel) {
		this.nivel = nivel;
	}
	public String getVista() {
		return vista;
	}
	public void setVista(String vista) {
		this.vista = vista;
	}
	public String getUbicacion() {
		return ubicacion;
	}
	public void setUbicacion(String ubicacion) {
		this.ubicacion = ubicacion;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public String getNomxdefecto() {
		return nomxdefecto;
	}
	public void setNomxdefecto(String nomxdefecto) {
		this.nomxdefecto = nomxdefecto;
	}
	public String getDescxdefecto() {
		return descxdefecto;
	}
	public void setDescxdefecto(String descxdefecto) {
		this.descxdefecto = descxdefecto;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public String getDesc_titulo() {
		return desc_titulo;
	}
	public void setDesc_titulo(String desc_titulo) {
		this.desc_titulo = desc_titulo;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public List<P_Niveles> getSubniveles() {
		return subniveles;
	}
	public void setSubniveles(List<P_Niveles> subniveles) {
		this.subniveles = subniveles;
	}
	
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public boolean isParseado() {
		return parseado;
	}

	public void setParseado(boolean parseado) {
		this.parseado = parseado;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}
	
	public int getIdc() {
		return idc;
	}

	public void setIdc(int idc) {
		this.idc = idc;
	}
	
	
	public String getIdunico() {
		return idunico;
	}

	public void setIdunico(String idunico) {
		this.idunico = idunico;
	}

	/**
	 * Reports only the number of children, not their contents. It is used in the parser's first
	 * log line.
	 */
	public String toString(){
		return "P_Niveles [id=" + id + ", nom_xml=" + nom_xml
				+ ", padre=" + padre + ", nivel=" + nivel
				+ ", vista=" + vista + ", ubicacion=" + ubicacion
				+ ", tipo=" + tipo + ", nombre=" + nombre
				+ ", descripcion=" + descripcion + ", titulo=" + titulo
				+ ", desc_titulo=" + desc_titulo + ", url=" + url
				+ ", timestamp=" + timestamp + ", params=" + params
				+ ", valor=" + valor + ", parseado=" + parseado + ", subniveles="
				+ subniveles.size() + "]";
	}
	
	/**
	 * Picks the directory from the external storage state. Only when storage is mounted read-write
	 * is LogWriting's external directory used. Read-only or unmounted storage falls back to the
	 * app-private "media" directory. Both paths depend on EnquestSurvey.applicationContext, and a
	 * missing file throws FileNotFoundException, which is an IOException.
	 */
	private InputStream getXML() throws IOException,SocketException{
		String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // The chained assignment sets both flags to true at once.
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		}
		// Read-only media sets only the first flag, so it still takes the private-directory
		// branch.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			LogWriting lw = new LogWriting(EnquestSurvey.applicationContext);
			dir = lw.getExternalStorage(EnquestSurvey.applicationContext);
		}else{
			ContextWrapper cw = new ContextWrapper(EnquestSurvey.applicationContext);
			dir = cw.getDir("media", Context.MODE_PRIVATE);
		}
		
		// For example, a directory "/data/app_media" and nom_xml "menu" give
		// "/data/app_media/menu.xml".
		File file = new File(dir.getAbsolutePath()+"/"+nom_xml+".xml");
		InputStream is = new FileInputStream(file);
		return is;
	}

	/**
	 * The parent argument selects which items element to load, and null accepts the first one. The
	 * method returns false on IOException or IllegalArgumentException.
	 * ParserConfigurationException and SAXException propagate to the caller.
	 */
	public boolean parser_p_niveles_padres(Context context,String parent) throws ParserConfigurationException, SAXException{
		try {
			Log.i(tag, "parser_p_niveles_padres " + toString());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document dom = db.parse(this.getXML());
			Element root = dom.getDocumentElement();
						
			if (root != null) {
				NodeList items_list = root.getElementsByTagName("items");
				for(int i = 0; i < items_list.getLength(); i++) {
					Node items = items_list.item(i);
					NamedNodeMap attr = items.getAttributes();
					// this.id is overwritten before the match test, so after an element that does
					// not match, id keeps that element's value. If an element has no id attribute,
					// the test uses whatever id was left before.
					if (attr.getNamedItem("id") != null){
						this.id = attr.getNamedItem("id").getNodeValue();
					}
					Log.i(tag, "ID "+this.id+" parent "+parent);
					// An element matches if its id equals parent ignoring case, or contains parent
					// between pipes. With parent "7", the id "|3|7|9|" matches but "17" does not.
					// With a null parent, the third test accepts any element.
					if (!(this.id.equalsIgnoreCase(parent) || this.id.contains("|"+parent+"|") || parent==null)){
						Log.i(tag, "No encuentro id");
						continue;
					}
					if (attr.getNamedItem("padre") != null){
						this.padre = attr.getNamedItem("padre").getNodeValue();
					}
					// nivel is filled only when it is still empty, so a value set before parsing
					// wins over the attribute.
					if (this.nivel == null || this.nivel.length() == 0){
						if (attr.getNamedItem("nivel") != null){
							this.nivel = attr.getNamedItem("nivel").getNodeValue();
						}
					}
					if (attr.getNamedItem("vista") != null){
						this.vista = attr.getNamedItem("vista").getNodeValue();
					}
					if (attr.getNamedItem("ubicacion") != null){
						this.ubicacion = attr.getNamedItem("ubicacion").getNodeValue();
					}
					if (attr.getNamedItem("tipo") != null){
						this.tipo = attr.getNamedItem("tipo").getNodeValue();
					}
					// With a null parent, the name and description go to nombre and descripcion.
					// Otherwise they go to nomxdefecto and descxdefecto, leaving nombre and
					// descripcion as they were.
					if (parent==null){
						if (attr.getNamedItem("nombre") != null){
							this.nombre = attr.getNamedItem("nombre").getNodeValue();
						}					
						if (attr.getNamedItem("descripcion") != null){
							this.descripcion = attr.getNamedItem("descripcion").getNodeValue();
						}
					}else{
						if (attr.getNamedItem("nombre") != null){
							this.nomxdefecto = attr.getNamedItem("nombre").getNodeValue();
						}					
						if (attr.getNamedItem("descripcion") != null){
							this.descxdefecto = attr.getNamedItem("descripcion").getNodeValue();
						}
					}
					if (attr.getNamedItem("titulo") != null){
						this.titulo = attr.getNamedItem("titulo").getNodeValue();
					}
					if (attr.getNamedItem("desc_titulo") != null){
						this.desc_titulo = attr.getNamedItem("desc_titulo").getNodeValue();
					}
					if (attr.getNamedItem("timestamp") != null){
						this.timestamp = attr.getNamedItem("timestamp").getNodeValue();
					}
					if (attr.getNamedItem("params") != null){
						this.params = attr.getNamedItem("params").getNodeValue();
					}
					// This overwrites nom_xml, so a later getXML call on this object opens the
					// file named by the attribute.
					if (attr.getNamedItem("nom_xml") != null){
						this.nom_xml = attr.getNamedItem("nom_xml").getNodeValue();
					}
					// A fresh list is used so that parsing again does not add children twice. It
					// also discards any list given through setSubniveles.
					this.subniveles = new ArrayList<P_Niveles>();
					NodeList item_list = items.getChildNodes();
					for(int j = 0; j < item_list.getLength(); j++) {
						Node item = item_list.item(j);
						NamedNodeMap attr_item = item.getAttributes();
						// text nodes between elements carry no attributes
						if (attr_item == null){
							continue;
						}
						// Each child gets only the attributes read below, and its url comes from
						// "url_subitems". Children are not parsed themselves, so their parseado
						// stays false.
						P_Niveles p_niv1 = new P_Niveles();
						if (attr_item.getNamedItem("id") != null){
							p_niv1.setId(attr_item.getNamedItem("id").getNodeValue());
						}
						if (attr_item.getNamedItem("nombre") != null){
							p_niv1.setNombre(attr_item.getNamedItem("nombre").getNodeValue());
						}
						if (attr_item.getNamedItem("descripcion") != null){
							p_niv1.setDescripcion(attr_item.getNamedItem("descripcion").getNodeValue());
						}
						if (attr_item.getNamedItem("valor") != null){
							p_niv1.setValor(attr_item.getNamedItem("valor").getNodeValue());
						}
						if (attr_item.getNamedItem("url_subitems") != null){
							p_niv1.setUrl(attr_item.getNamedItem("url_subitems").getNodeValue());
						}
						if (attr_item.getNamedItem("nom_xml") != null){
							p_niv1.setNom_xml(attr_item.getNamedItem("nom_xml").getNodeValue());
						}
						if (attr_item.getNamedItem("timestamp") != null){
							p_niv1.setTimestamp(attr_item.getNamedItem("timestamp").getNodeValue());
						}
						if (attr_item.getNamedItem("params") != null){
							p_niv1.setParams(attr_item.getNamedItem("params").getNodeValue());
						}
						this.subniveles.add(p_niv1);
						
					}
					// Only the first matching items element is used, and later ones are ignored.
					break;
				}
			}
		} catch (IOException e) {
		    Log.i(tag,e.toString());
		    return false;
		}catch (IllegalArgumentException e_input_null) {
		    Log.i(tag,e_input_null.toString());
		    return false;
		}
		// This is also reached when root is null or no element matched, so true does not prove
		// that data was found.
		this.parseado = true;
		return true;
	}
	
}
