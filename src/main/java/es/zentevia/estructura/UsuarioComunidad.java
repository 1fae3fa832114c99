/*
 * Plain holder for one user row. It keeps local and remote ids, login, name, params and two
 * progress counters, with no logic beyond accessors and toString. String fields start as null
 * unless they are passed in.
 */
package es.zentevia.estructura;

public class UsuarioComunidad {
	protected int id,idremoto,ider,idpuber,completo,contestadas;
	protected String login,nombre,params;
	
	
	/**
	 * Numeric fields are 0 by Java default; completo and contestadas are also set to 0 explicitly.
	 */
	public UsuarioComunidad() {
		super();
		completo = 0;
		contestadas = 0;
	}
	
	/**
	 * The parameter order differs from the field declaration, with login, nombre and params coming
	 * before ider. contestadas is not a parameter and stays 0.
	 */
	public UsuarioComunidad(int id, int idremoto, String login, String nombre,
			String params, int ider, int idpuber,int completo) {
		super();
		this.id = id;
		this.idremoto = idremoto;
		this.login = login;
		this.nombre = nombre;
		this.params = params;
		this.ider = ider;
		this.idpuber = idpuber;
		this.completo = completo;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdremoto() {
		return idremoto;
	}
	public void setIdremoto(int idremoto) {
		this.idremoto = idremoto;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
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

	public int getCompleto() {
		return completo;
	}

	public void setCompleto(int completo) {
		this.completo = completo;
	}

	public int getContestadas() {
		return contestadas;
	}

	public void setContestadas(int contestadas) {
		this.contestadas = contestadas;
	}

	/**
	 * Includes every field, so it shows the full state when logged.
	 */
	@Override
	public String toString() {
		return "UsuarioComunidad [id=" + id + ", idremoto=" + idremoto
				+ ", login=" + login + ", nombre=" + nombre + ", params="
				+ params + ", ider=" + ider + ", idpuber=" + idpuber
				+ ", completo=" + completo + ", contestadas=" + contestadas
				+ "]";
	}
	
}
