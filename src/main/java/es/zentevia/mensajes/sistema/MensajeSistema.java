/*
 * Plain holder for a system notice. It has integer fields for the local id, type, state, a show
 * flag and the user id, and text fields for the remote id, title, body, timestamp and start and
 * end dates. All the dates stay as strings, and nothing here parses or compares them. The remote
 * id is text while the local id is an int, so the two cannot be compared directly.
 */
package es.zentevia.mensajes.sistema;

/**
 * Un aviso del sistema (tabla mensajesistema): idlocal es su id local e idremoto el idmensaje
 * del servidor.
 */
public class MensajeSistema {
	protected int idlocal,tipo,estado,mostrar,idusuario;
	protected String idremoto,title,body,timestamp,fechaini,fechafin;
	
	public int getIdlocal() {
		return idlocal;
	}
	public void setIdlocal(int idlocal) {
		this.idlocal = idlocal;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public int getMostrar() {
		return mostrar;
	}
	public void setMostrar(int mostrar) {
		this.mostrar = mostrar;
	}
	public int getIdusuario() {
		return idusuario;
	}
	public void setIdusuario(int idusuario) {
		this.idusuario = idusuario;
	}
	public String getIdremoto() {
		return idremoto;
	}
	public void setIdremoto(String idremoto) {
		this.idremoto = idremoto;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getFechaini() {
		return fechaini;
	}
	public void setFechaini(String fechaini) {
		this.fechaini = fechaini;
	}
	public String getFechafin() {
		return fechafin;
	}
	public void setFechafin(String fechafin) {
		this.fechafin = fechafin;
	}
}
