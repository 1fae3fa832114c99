package es.zentevia.estructura;

/**
 * Resultado del login (Pasarela_Identificacion): si es válido, los datos del usuario que se
 * guardan en la tabla usuario; si no, solo el motivo del rechazo.
 */
public class Encuestador {
	protected boolean activo;
	protected Integer id_usuario,idgfk,motivo;
	protected String user,password,url,timestamp,tipousuario;
	
	public boolean isActivo() {
		return activo;
	}
	public void setActivo(boolean activo) {
		this.activo = activo;
	}
	public Integer getId_usuario() {
		return id_usuario;
	}
	public void setId_usuario(Integer id_usuario) {
		this.id_usuario = id_usuario;
	}
	public Integer getIdgfk() {
		return idgfk;
	}
	public void setIdgfk(Integer idgfk) {
		this.idgfk = idgfk;
	}
	public Integer getMotivo() {
		return motivo;
	}
	public void setMotivo(Integer motivo) {
		this.motivo = motivo;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getTipousuario() {
		return tipousuario;
	}
	public void setTipousuario(String tipousuario) {
		this.tipousuario = tipousuario;
	}
}
