/*
 * Plain mutable record for one filled-in questionnaire. It holds integer ids, a text idunico,
 * start and end times, location, track and free-form params. Every value, including coordinates
 * and precision, is stored as a String and handed back exactly as set, with no parsing or checks.
 * Fields are protected, so subclasses and classes in the same package can read and write them
 * without going through the accessors.
 */
package es.zentevia.estructura;

// Grupo de información genérico para un cuestionario
public class Cuestionario {
	protected int id; 
	protected int idpub;
	protected int idestado;
	protected String timestamp; // timestamp de fin
	protected String timestampini; // fecha ini del entorno móvil
	protected String timestampfin; // fecha fin del entorno móvil
	protected int idusuario;
	protected String idunico;
	/**
	 * Unset coordinates are null here, unlike Encuesta, whose latitud and longitud start at -999
	 * as doubles; moving values between the two classes needs parsing or formatting.
	 */
	protected String latitud;
	protected String longitud;
	protected String precision;
	protected String track;
	protected String params;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdpub() {
		return idpub;
	}
	public void setIdpub(int idpub) {
		this.idpub = idpub;
	}
	public int getIdestado() {
		return idestado;
	}
	public void setIdestado(int idestado) {
		this.idestado = idestado;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public int getIdusuario() {
		return idusuario;
	}
	public void setIdusuario(int idusuario) {
		this.idusuario = idusuario;
	}
	public String getLatitud() {
		return latitud;
	}
	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}
	public String getLongitud() {
		return longitud;
	}
	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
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
	public String getIdunico() {
		return idunico;
	}
	public void setIdunico(String idunico) {
		this.idunico = idunico;
	}
	public String getPrecision() {
		return precision;
	}
	public void setPrecision(String precision) {
		this.precision = precision;
	}
	public String getTrack() {
		return track;
	}
	public void setTrack(String track) {
		this.track = track;
	}
	
	
	
}
