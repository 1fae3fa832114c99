package es.zentevia.estructura;

import es.zentevia.multimedia.Multimedia;
import es.zentevia.reglas.Regla;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Una pregunta del formulario: una fila de catalogos (texto->label, pagina->page,
 * obligatorio->required, filtro->filtros, id->idcat, textopreg->preguntaDeMatriz...), con sus
 * respuestas, reglas, multimedia y, mientras se muestra, el control P_* que la pinta en obj.
 * Los tiempos (fechaInicio ... vecescargada) son los de la tabla cr.
 */
public class Campos_Encuesta {
	protected String avisonocont,ayuda,ayudares,clean,config,dato,filtros,idcat,label,labelCopy;
	protected String max,maxotros,maxtxt,min,minotros,mintxt,options,ordcopia,ordenpreguntas,ordenrespuestas;
	protected String otros,patron,plantillapreg,plantillaresp,pregsGrupo,preguntaDeMatriz,preguntasfijas,pubrr,respdef,respuestasfijas;
	protected String resultado,salto,textodefecto,tipo,tipolabelresp,tipolabelsubpreg,tiposPreg,titulo,type;
	protected int ddtipoe,nummaxelem,numStars,orden,page,pubbr,pubfr,pubpr,seleccion;
	protected float rating;
	protected boolean contestada,contestadaIndice,fija,mostrarMaxMin,ordenado,permitiratras,required,timepicker,trigger;
	protected boolean visible = true;
	public String name;
	
	// Control P_* de la pregunta (P_EditBoxHTML, P_Gps...): no tienen un tipo común
	public Object obj;
	
	public ArrayList<Multimedia> multimediaP = new ArrayList<Multimedia>();
	public HashMap<String,Multimedia> multimediaR = new HashMap<String,Multimedia>();
	public List<Campos_Encuesta> preguntasDelGrupo = new ArrayList<Campos_Encuesta>();
	public ArrayList<Regla> reglasPreg = new ArrayList<Regla>();
	public ArrayList<Regla> reglasResp = new ArrayList<Regla>();
	protected HashMap<String,Respuesta> respuestas = new HashMap<String,Respuesta>();
	protected List<Respuesta> respsOrdenadas = new ArrayList<Respuesta>();
	protected List<Campos_Encuesta> preguntasMatriz = new ArrayList<Campos_Encuesta>();
	protected List<Busqueda> busquedas = new ArrayList<Busqueda>();
	
	// Tiempos: fechas en milisegundos; tcontestacion (última vez) y ttotal (acumulado) en segundos
	protected String fechaInicio = "",fechaContestada = "";
	protected float tcontestacion,ttotal,tpromedio;
	protected int vecescargada;
	// Momento en que se mostró la pregunta y aún no se ha contestado (0: ninguno)
	private long inicio = 0;
	
	public String getAvisonocont() {
		return avisonocont;
	}
	public void setAvisonocont(String avisonocont) {
		this.avisonocont = avisonocont;
	}
	public String getAyuda() {
		return ayuda;
	}
	public void setAyuda(String ayuda) {
		this.ayuda = ayuda;
	}
	public String getAyudares() {
		return ayudares;
	}
	public void setAyudares(String ayudares) {
		this.ayudares = ayudares;
	}
	public String getClean() {
		return clean;
	}
	public void setClean(String clean) {
		this.clean = clean;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}
	public String getDato() {
		return dato;
	}
	public void setDato(String dato) {
		this.dato = dato;
	}
	public String getFiltros() {
		return filtros;
	}
	public void setFiltros(String filtros) {
		this.filtros = filtros;
	}
	public String getIdcat() {
		return idcat;
	}
	public void setIdcat(String idcat) {
		this.idcat = idcat;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabelCopy() {
		return labelCopy;
	}
	public void setLabelCopy(String labelCopy) {
		this.labelCopy = labelCopy;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getMaxotros() {
		return maxotros;
	}
	public void setMaxotros(String maxotros) {
		this.maxotros = maxotros;
	}
	public String getMaxtxt() {
		return maxtxt;
	}
	public void setMaxtxt(String maxtxt) {
		this.maxtxt = maxtxt;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	public String getMinotros() {
		return minotros;
	}
	public void setMinotros(String minotros) {
		this.minotros = minotros;
	}
	public String getMintxt() {
		return mintxt;
	}
	public void setMintxt(String mintxt) {
		this.mintxt = mintxt;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getOptions() {
		return options;
	}
	public void setOptions(String options) {
		this.options = options;
	}
	public String getOrdcopia() {
		return ordcopia;
	}
	public void setOrdcopia(String ordcopia) {
		this.ordcopia = ordcopia;
	}
	public String getOrdenpreguntas() {
		return ordenpreguntas;
	}
	public void setOrdenpreguntas(String ordenpreguntas) {
		this.ordenpreguntas = ordenpreguntas;
	}
	public String getOrdenrespuestas() {
		return ordenrespuestas;
	}
	public void setOrdenrespuestas(String ordenrespuestas) {
		this.ordenrespuestas = ordenrespuestas;
	}
	public String getOtros() {
		return otros;
	}
	public void setOtros(String otros) {
		this.otros = otros;
	}
	public String getPatron() {
		return patron;
	}
	public void setPatron(String patron) {
		this.patron = patron;
	}
	public String getPlantillapreg() {
		return plantillapreg;
	}
	public void setPlantillapreg(String plantillapreg) {
		this.plantillapreg = plantillapreg;
	}
	public String getPlantillaresp() {
		return plantillaresp;
	}
	public void setPlantillaresp(String plantillaresp) {
		this.plantillaresp = plantillaresp;
	}
	public String getPregsGrupo() {
		return pregsGrupo;
	}
	public void setPregsGrupo(String pregsGrupo) {
		this.pregsGrupo = pregsGrupo;
	}
	public String getPreguntaDeMatriz() {
		return preguntaDeMatriz;
	}
	public void setPreguntaDeMatriz(String preguntaDeMatriz) {
		this.preguntaDeMatriz = preguntaDeMatriz;
	}
	public String getPreguntasfijas() {
		return preguntasfijas;
	}
	public void setPreguntasfijas(String preguntasfijas) {
		this.preguntasfijas = preguntasfijas;
	}
	public String getPubrr() {
		return pubrr;
	}
	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}
	public String getRespdef() {
		return respdef;
	}
	public void setRespdef(String respdef) {
		this.respdef = respdef;
	}
	public String getRespuestasfijas() {
		return respuestasfijas;
	}
	public void setRespuestasfijas(String respuestasfijas) {
		this.respuestasfijas = respuestasfijas;
	}
	public String getResultado() {
		return resultado;
	}
	public void setResultado(String resultado) {
		this.resultado = resultado;
	}
	public String getSalto() {
		return salto;
	}
	public void setSalto(String salto) {
		this.salto = salto;
	}
	public String getTextodefecto() {
		return textodefecto;
	}
	public void setTextodefecto(String textodefecto) {
		this.textodefecto = textodefecto;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getTipolabelresp() {
		return tipolabelresp;
	}
	public void setTipolabelresp(String tipolabelresp) {
		this.tipolabelresp = tipolabelresp;
	}
	public String getTipolabelsubpreg() {
		return tipolabelsubpreg;
	}
	public void setTipolabelsubpreg(String tipolabelsubpreg) {
		this.tipolabelsubpreg = tipolabelsubpreg;
	}
	public String getTiposPreg() {
		return tiposPreg;
	}
	public void setTiposPreg(String tiposPreg) {
		this.tiposPreg = tiposPreg;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getDdtipoe() {
		return ddtipoe;
	}
	public void setDdtipoe(int ddtipoe) {
		this.ddtipoe = ddtipoe;
	}
	public int getNummaxelem() {
		return nummaxelem;
	}
	public void setNummaxelem(int nummaxelem) {
		this.nummaxelem = nummaxelem;
	}
	public int getNumStars() {
		return numStars;
	}
	public void setNumStars(int numStars) {
		this.numStars = numStars;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getPubbr() {
		return pubbr;
	}
	public void setPubbr(int pubbr) {
		this.pubbr = pubbr;
	}
	public int getPubfr() {
		return pubfr;
	}
	public void setPubfr(int pubfr) {
		this.pubfr = pubfr;
	}
	public int getPubpr() {
		return pubpr;
	}
	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}
	public int getSeleccion() {
		return seleccion;
	}
	public void setSeleccion(int seleccion) {
		this.seleccion = seleccion;
	}
	public int getVecescargada() {
		return vecescargada;
	}
	public void setVecescargada(int vecescargada) {
		this.vecescargada = vecescargada;
	}
	public float getRating() {
		return rating;
	}
	public void setRating(float rating) {
		this.rating = rating;
	}
	public float getTtotal() {
		return ttotal;
	}
	public void setTtotal(float ttotal) {
		this.ttotal = ttotal;
	}
	public boolean isContestada() {
		return contestada;
	}
	public void setContestada(boolean contestada) {
		this.contestada = contestada;
	}
	public boolean isFija() {
		return fija;
	}
	public void setFija(boolean fija) {
		this.fija = fija;
	}
	public boolean isMostrarMaxMin() {
		return mostrarMaxMin;
	}
	public void setMostrarMaxMin(boolean mostrarMaxMin) {
		this.mostrarMaxMin = mostrarMaxMin;
	}
	public boolean isOrdenado() {
		return ordenado;
	}
	public void setOrdenado(boolean ordenado) {
		this.ordenado = ordenado;
	}
	public boolean isPermitiratras() {
		return permitiratras;
	}
	public void setPermitiratras(boolean permitiratras) {
		this.permitiratras = permitiratras;
	}
	public boolean isRequired() {
		return required;
	}
	public void setRequired(boolean required) {
		this.required = required;
	}
	public boolean isTrigger() {
		return trigger;
	}
	public void setTrigger(boolean trigger) {
		this.trigger = trigger;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setTimepicker(boolean timepicker) {
		this.timepicker = timepicker;
	}
	public void setContestadaIndice(boolean contestadaIndice) {
		this.contestadaIndice = contestadaIndice;
	}
	public List<Busqueda> getBusquedas() {
		return busquedas;
	}
	public void setBusquedas(List<Busqueda> busquedas) {
		this.busquedas = busquedas;
	}
	public List<Respuesta> getRespsOrdenadas() {
		return respsOrdenadas;
	}
	public void setRespsOrdenadas(List<Respuesta> respsOrdenadas) {
		this.respsOrdenadas = respsOrdenadas;
	}
	public ArrayList<Regla> getReglasPreg() {
		return reglasPreg;
	}
	public void setReglasPreg(ArrayList<Regla> reglasPreg) {
		this.reglasPreg = reglasPreg;
	}
	public ArrayList<Regla> getReglasResp() {
		return reglasResp;
	}
	public ArrayList<Multimedia> getMultimediaP() {
		return multimediaP;
	}
	public HashMap<String,Multimedia> getMultimediaR() {
		return multimediaR;
	}
	public HashMap<String,Respuesta> getRespuestas() {
		return respuestas;
	}
	public List<Campos_Encuesta> getPreguntasMatriz() {
		return preguntasMatriz;
	}
	public List<Campos_Encuesta> getPreguntasDelGrupo() {
		return preguntasDelGrupo;
	}
	public String getFechaInicio() {
		return fechaInicio;
	}
	public String getFechaContestada() {
		return fechaContestada;
	}
	public float getTcontestacion() {
		return tcontestacion;
	}
	public float getTpromedio() {
		return tpromedio;
	}
	
	/**
	 * El HTML del control, y anota cuándo se muestra la pregunta (la primera vez desde la última
	 * contestación).
	 */
	public String getHtml() {
		if (inicio == 0) {
			inicio = System.currentTimeMillis();
			fechaInicio = Long.toString(inicio);
		}
		Object html = invocar("getHtml");
		return html == null ? "" : (String) html;
	}
	
	/**
	 * El valor del control (getValue), o null si la pregunta no tiene control.
	 */
	public Object getData() {
		return invocar("getValue");
	}
	
	/**
	 * El valor del control como texto; "" si no tiene.
	 */
	public String getFormattedResult() {
		Object data = getData();
		return data == null ? "" : data.toString();
	}
	
	/**
	 * El valor de una subpregunta de matriz, en el formato de P_MatrizHTML: "pubrr|valor;" por
	 * cada respuesta contestada con valor.
	 */
	public String getSubpreguntaValue() {
		String res = "";
		for (Respuesta resp : respuestas.values()) {
			if (resp.isContestada() && resp.getValor().length() > 0)
				res += resp.getPubrr() + "|" + resp.getValor() + ";";
		}
		return res;
	}
	
	/**
	 * Se contesta la pregunta (se pasa de página): tiempo desde que se mostró, acumulado, veces y
	 * promedio. La próxima vez que se muestre vuelve a contar.
	 */
	public void setTimes() {
		long ahora = System.currentTimeMillis();
		// una pregunta sin HTML (gps) no ha anotado cuándo se mostró
		if (inicio == 0) {
			inicio = ahora;
			fechaInicio = Long.toString(ahora);
		}
		fechaContestada = Long.toString(ahora);
		tcontestacion = (ahora - inicio) / 1000f;
		ttotal += tcontestacion;
		vecescargada++;
		tpromedio = ttotal / vecescargada;
		inicio = 0;
	}
	
	public String formarHTML(String titulo, String clase, String label, String ayuda, String respuesta, String multimedia) {
		return formarHTML(titulo, clase, label, ayuda, respuesta, multimedia, "");
	}
	
	/**
	 * Envoltorio de una pregunta en la página: un div con id = pubpr y la clase de obligatoriedad
	 * (wellOb / wellNoOb), con el título si lo hay, el enunciado, lo que se pase en ayuda, la
	 * multimedia de la pregunta, las respuestas y lo que se pase en pie.
	 */
	public String formarHTML(String titulo, String clase, String label, String ayuda, String respuesta, String multimedia, String pie) {
		String html = "<div id=\"" + pubpr + "\" class=\"" + clase + "\">";
		if (titulo != null && titulo.length() > 0)
			html += "<h4 class=\"titulo\">" + titulo + "</h4>";
		html += "<div class=\"enunciado\">" + label + "</div>" + ayuda + multimedia + respuesta + pie + "</div>";
		return html;
	}
	
	// Llama a un método sin argumentos del control; null si no hay control o no tiene ese método
	private Object invocar(String metodo) {
		if (obj == null)
			return null;
		try {
			return obj.getClass().getMethod(metodo).invoke(obj);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
