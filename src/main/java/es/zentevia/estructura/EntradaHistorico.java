/*
 * Plain mutable record for one history entry: a name, a timestamp, three integer ids and four
 * status values, each status stored as free text. Setters accept any value, including null, and
 * getters return it unchanged; no status values are defined or checked here.
 */
package es.zentevia.estructura;

public class EntradaHistorico {

  protected String nombre;
  protected String timestamp;
  /**
   * The four estado fields are independent strings; nothing here ties one state to another or
   * limits them to known values.
   */
  protected String estadoEnvio;
  protected String estadoCompleto;
  protected int idpub;
  protected int idc; // id del cuestionario
  protected int id;  // id del histórico ( item del histórico )
  protected String estadoFoto;
  protected String estadoES;
  
  
  public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getEstadoEnvio() {
		return estadoEnvio;
	}
	public void setEstadoEnvio(String estadoEnvio) {
		this.estadoEnvio = estadoEnvio;
	}
	public String getEstadoCompleto() {
		return estadoCompleto;
	}
	public void setEstadoCompleto(String estadoCompleto) {
		this.estadoCompleto = estadoCompleto;
	}
	public int getIdpub() {
		return idpub;
	}
	public void setIdpub(int idpub) {
		this.idpub = idpub;
	}
	public int getIdc() {
		return idc;
	}
	public void setIdc(int idc) {
		this.idc = idc;
	}
	public String getEstadoFoto() {
		return estadoFoto;
	}
	public void setEstadoFoto(String estadoFoto) {
		this.estadoFoto = estadoFoto;
	}
	public String getEstadoES() {
		return estadoES;
	}
	public void setEstadoES(String estadoES) {
		this.estadoES = estadoES;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
  
  
}
