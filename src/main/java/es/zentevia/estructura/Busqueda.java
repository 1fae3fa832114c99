package es.zentevia.estructura;

/**
 * Una entrada de una lista de búsqueda (tabla busquedas, que añade idpub).
 */
public class Busqueda {
	protected int id,idbusq,nivel,dependencia,pubpr,pubrr,orden;
	protected String codigo,tipo,nombre,descripcion,timestamp;
	protected boolean activo;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdbusq() {
		return idbusq;
	}
	public void setIdbusq(int idbusq) {
		this.idbusq = idbusq;
	}
	public int getNivel() {
		return nivel;
	}
	public void setNivel(int nivel) {
		this.nivel = nivel;
	}
	public int getDependencia() {
		return dependencia;
	}
	public void setDependencia(int dependencia) {
		this.dependencia = dependencia;
	}
	public int getPubpr() {
		return pubpr;
	}
	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}
	public int getPubrr() {
		return pubrr;
	}
	public void setPubrr(int pubrr) {
		this.pubrr = pubrr;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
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
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public boolean isActivo() {
		return activo;
	}
	public void setActivo(boolean activo) {
		this.activo = activo;
	}
}
