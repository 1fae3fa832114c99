/*
 * Holds one survey: server identifiers, dates, intro and closing texts, flags, location and theme
 * settings, plus the ordered Vector of Campos_Encuesta fields and the list of Regla rules. Most
 * members are plain accessors with no checks. Three methods walk the fields in Vector order:
 * toString gives a debug dump, getFormattedResults a readable results summary, and
 * getFormEncodedData an application/x-www-form-urlencoded body built from each field's name and
 * data. Getters and setters pass the collections by reference, so changes made through them alter
 * this object's state.
 */
package es.zentevia.estructura;

import es.zentevia.reglas.Regla;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

public class Encuesta {

	 protected int ider; // identificador en el servidor
	 protected int idpuber;
	 /**
	  * pages and pagina_actual are stored values only; nothing here checks pagina_actual against
	  * pages.
	  */
	 protected int pages;
	 protected int pagina_actual;
	 protected String fecha_ini;
	 protected String fecha_fin;
	 protected String formName; // nombre para indicar en la lista
	 protected String submitTo; // redirección externa
	 protected int id; // identificador luego de guardada
	 protected String txtinicial;
	 protected String txtfinal;
	 protected int hayGPS; // 0 si no, 1 si si
	 protected int activa; // 0-1 esta activa o no
	 protected int idproyecto;
	 protected int tipo; // Tipo de la encuesta
	 protected String textoAyuda; // texto de ayuda
	 protected int idusu; // id del usuario en el servidor
	 protected String timestamp_datos; // timestamp con la versión de estos datos
	 protected String timestampini; // fecha ini ENTORNO MOVIL
	 protected String timestampfin; // fecha fin ENTORNO MOVIL
	 protected boolean cierre;
	 protected String config; // configuración para la aplicación
	 protected boolean permitirmodif; // permitir modificaciones
	 protected String temacss, temacssLocal;
	 protected boolean mostrarpag; // mostrar las etiquetas de página
	 /**
	  * Public as well as behind getParams/setParams, so other code may read or assign it directly.
	  */
	 public String params; // parametros desde el servidor
	 
	 // Vector con los campos de la encuesta
	 public Vector <Campos_Encuesta> fields = new Vector <Campos_Encuesta> ();
	 /**
	  * Rules are only stored and exposed here; no method of this class reads them, and getReglas
	  * hands back this same list rather than a copy.
	  */
	 public ArrayList <Regla> reglas = new ArrayList <Regla> ();
	 
	 
	 // Cargar lat y lon con valores imposibles para que no falseen el resultado
	 
	 protected double latitud = -999;
	 protected double longitud = -999;
	 protected float precision = 0;
	 
	
 

	   
	 //----------- <MODELO> -------
	 
	 @Override
	 public String toString(){
		 // Concatenates labelled header values and then each field's toString in order. Labels
		 // carry a newline before the value but none after, so formName "A" and ider 5 give
		 // "Encuesta:\nAider:\n5...", with each value running into the next label.
		 StringBuilder sb = new StringBuilder();
		 ListIterator<Campos_Encuesta> li; 
		 String thisField;
		 sb.append("Encuesta:\n"+ formName);
		 sb.append("ider:\n"+ ider);
		 sb.append("idpuber:\n"+ idpuber);
		 sb.append("f ini:\n"+ fecha_ini);
		 sb.append("f fin:\n"+ fecha_fin);
		 sb.append("paginas:\n"+ pages);
		 // A null fields Vector, possible through setFields(null), yields only the header values;
		 // both branches return the same builder contents.
		 if (fields != null){
			   li = fields.listIterator();
			    while ( li.hasNext() ) {
			    	sb.append(li.next().toString());
			    } // while
			  
			   thisField = sb.toString();
			  
		   } // if fields != null
		 else thisField = sb.toString();
		
	    
		 return (thisField);
	 }
	 
	 
	 public int getIder() {
			return ider;
		}
		public void setIder(int ider) {
			this.ider = ider;
		}
		public int getIdpuber() {
			return idpuber;
		}
		public void setIdpuber(int idpuber) {
			this.idpuber = idpuber;
		}
		public String getFecha_ini() {
			return fecha_ini;
		}
		public void setFecha_ini(String fecha_ini) {
			this.fecha_ini = fecha_ini;
		}
		public String getFecha_fin() {
			return fecha_fin;
		}
		public void setFecha_fin(String fecha_fin) {
			this.fecha_fin = fecha_fin;
		}
		public String getFormName() {
			return formName;
		}
		public void setFormName(String formName) {
			this.formName = formName;
		}
		public int getPages() {
			return pages;
		}
		public void setPages(int pages) {
			this.pages = pages;
		}
		public int getPagina_actual() {
			return pagina_actual;
		}
		public void setPagina_actual(int pagina_actual) {
			this.pagina_actual = pagina_actual;
		}
		/**
		 * Returns the live Vector, so adding or removing through it changes what the three output
		 * methods iterate.
		 */
		public Vector <Campos_Encuesta> getFields() {
			return fields;
		}
		public void setFields(Vector <Campos_Encuesta> fields) {
			this.fields = fields;
		}
		public String getSubmitTo() {
			return submitTo;
		}
		public void setSubmitTo(String submitTo) {
			this.submitTo = submitTo;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getTxtinicial() {
			return txtinicial;
		}

		public void setTxtinicial(String txtinicial) {
			this.txtinicial = txtinicial;
		}

		public String getTxtfinal() {
			return txtfinal;
		}

		public void setTxtfinal(String txtfinal) {
			this.txtfinal = txtfinal;
		}

		public ArrayList <Regla> getReglas() {
			return reglas;
		}

		public void setReglas(ArrayList <Regla> reglas) {
			this.reglas = reglas;
		}

		public int getIdproyecto() {
			return idproyecto;
		}

		public void setIdproyecto(int idproyecto) {
			this.idproyecto = idproyecto;
		}

		public int getHayGPS() {
			return hayGPS;
		}

		public void setHayGPS(int hayGPS) {
			this.hayGPS = hayGPS;
		}

		
		public double getLatitud() {
			return latitud;
		}

		public void setLatitud(double latitud) {
			this.latitud = latitud;
		}

		public double getLongitud() {
			return longitud;
		}

		public void setLongitud(double longitud) {
			this.longitud = longitud;
		}

		public int getActiva() {
			return activa;
		}

		public void setActiva(int activa) {
			this.activa = activa;
		}

		public int getTipo() {
			return tipo;
		}

		public void setTipo(int tipo) {
			this.tipo = tipo;
		}

		public String getTextoAyuda() {
			return textoAyuda;
		}

		public void setTextoAyuda(String textoAyuda) {
			this.textoAyuda = textoAyuda;
		}

		public String getTimestamp_datos() {
			return timestamp_datos;
		}

		public void setTimestamp_datos(String timestamp_datos) {
			this.timestamp_datos = timestamp_datos;
		}

		public String getTimestampini() {
			return timestampini;
		}

		public void setTimestampini(String timestampini) {
			this.timestampini = timestampini;
		}

		public String getTimestampfin() {
			return timestampfin;
		}

		public void setTimestampfin(String timestampfin) {
			this.timestampfin = timestampfin;
		}

		public int getIdusu() {
			return idusu;
		}

		public void setIdusu(int idusu) {
			this.idusu = idusu;
		}

		public boolean isCierre() {
			return cierre;
		}

		public void setCierre(boolean cierre) {
			this.cierre = cierre;
		}

		public float getPrecision() {
			return precision;
		}

		public void setPrecision(float precision) {
			this.precision = precision;
		}

		

		public String getTemacss() {
			return temacss;
		}

		public void setTemacss(String temacss) {
			this.temacss = temacss;
		}

		public String getTemacssLocal() {
			return temacssLocal;
		}

		public void setTemacssLocal(String temacssLocal) {
			this.temacssLocal = temacssLocal;
		}

		public boolean isPermitirmodif() {
			return permitirmodif;
		}

		public void setPermitirmodif(boolean permitirmodif) {
			this.permitirmodif = permitirmodif;
		}
		

		public String getConfig() {
			return config;
		}

		public void setConfig(String config) {
			this.config = config;
		}

		
		public boolean isMostrarpag() {
			return mostrarpag;
		}

		public void setMostrarpag(boolean mostrarpag) {
			this.mostrarpag = mostrarpag;
		}

		public String getParams() {
			return params;
		}

		public void setParams(String params) {
			this.params = params;
		}

		
		//----------- </MODELO> -------
	 
	 
	    // Recupera los resultados de todos los campos y los escribe en un  string legible
	    // si existe el valor
	    public String getFormattedResults(){
	    	 
	   	  	 // Starts with a "Resultados:" header line and adds one line per field from its
	   	  	 // getFormattedResult, keeping Vector order; with null or empty fields only the header
	   	  	 // line is returned.
	   	  	 String thisField;
	   	 		 
	   		  StringBuilder sb = new StringBuilder();
	   		 
	   		   ListIterator<Campos_Encuesta> li; 
	   		   
	   		   sb.append("Resultados:\n");
	   		   
	   		   if (fields != null){
	   			   li = fields.listIterator();
	   			    while ( li.hasNext() ) {
	   			    	// Two fields yielding "R1" and "R2" give "Resultados:\nR1\nR2\n", so the
	   			    	// text always ends with a newline.
	   			    	sb.append(li.next().getFormattedResult() + "\n");
	   			    } // while
	   			  
	   		   thisField = sb.toString();
	   			  
	   		   } // if fields != null
	   		   else thisField = sb.toString();
	   		 
	   		return thisField;    
	   	   } // getFormattedResults
	     
	    
	    // devuelve los datos del formaulario en formato x-www-form/encoded
	    // <input name="squid_age" value="121" size="5" maxlength="2" type="text">
	    public String getFormEncodedData(){
	    // Stays ErrorEncoding when anything in the try block throws, for example when a field's
	    // getData() does not return a String. The catch block is empty and the built text is only
	    // assigned after the loop finishes.
	    String thisField = "ErrorEncoding";
	    	 
	   	try {	 
	   		  StringBuilder sb = new StringBuilder();
	   		   ListIterator<Campos_Encuesta> li; 
	   		   // first is false only until the first pair is written; from then on each pair is
	   		   // preceded by "&", so no leading or trailing separator appears.
	   		   boolean first = false;
	   		   
	   		   if (fields != null){
	   			   li = fields.listIterator();
	   			    while ( li.hasNext() ) {
	   			    	if (first)sb.append("&");
	   			    	else first = true;
	   			    	Campos_Encuesta thisField2 = li.next();
	   			    	sb.append(thisField2.name + "=");
	   			    	// Only the value is URL-encoded, as UTF-8; the name is appended as is.
	   			    	// Fields a and b holding "x y" and "1" give "a=x+y&b=1".
	   			    	String encstring = URLEncoder.encode((String)thisField2.getData(), "UTF-8");
	   			    	sb.append(encstring);
	   			    } // while
	   			  
	   		       // With fields present but empty, the loop does not run and the result is the
	   		       // empty string rather than ErrorEncoding.
	   		       thisField = sb.toString();
	   			  
	   		    } // if fields != null
	   		   else thisField = sb.toString();
           
   	
	        } // try
	   	 catch (Exception E){ }; 
	   	
	   	return thisField;
	   	
	   } // 	getFormEncodedData

	    


}
