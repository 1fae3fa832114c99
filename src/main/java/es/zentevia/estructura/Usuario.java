/*
 * Plain holder for one user: a local id, a server id (idr), idGfk, the idgcm text and the user
 * type, each with a getter and setter. There are no checks, and unset fields keep Java's defaults
 * of 0 and null.
 */
package es.zentevia.estructura;

/**
 * Parte de una fila de la tabla usuario: id local, id del servidor (idr), idgfk, id de GCM y tipo.
 */
public class Usuario {
	protected int id,idr,idGfk;
	protected String idgcm,tipoUsuario;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdr() {
		return idr;
	}
	public void setIdr(int idr) {
		this.idr = idr;
	}
	public int getIdGfk() {
		return idGfk;
	}
	public void setIdGfk(int idGfk) {
		this.idGfk = idGfk;
	}
	public String getIdgcm() {
		return idgcm;
	}
	public void setIdgcm(String idgcm) {
		this.idgcm = idgcm;
	}
	public String getTipoUsuario() {
		return tipoUsuario;
	}
	public void setTipoUsuario(String tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}
}
