package es.zentevia.estructura;

/**
 * Un proyecto (tabla proyecto). Los nombres están cruzados con los de la tabla: idproy es el id
 * local (columna id) e idproyR el del servidor (columna idproy).
 */
public class Proyecto {
	protected int idproy,idproyR;
	protected String codigo,nombre,descripcion,timestamp;
	
	public int getIdproy() {
		return idproy;
	}
	public void setIdproy(int idproy) {
		this.idproy = idproy;
	}
	public int getIdproyR() {
		return idproyR;
	}
	public void setIdproyR(int idproyR) {
		this.idproyR = idproyR;
	}
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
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
}
