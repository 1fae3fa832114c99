/*
 * Serializable description of a published survey: the survey and publication ids as Long, plus a
 * name, timestamp, date range, GPS flag and params. The public constructor sets hayGPS to 0, which
 * is also the int default. A package-private copy constructor copies only the two ids and the
 * name. In a copy, timestamp, dates and params stay null and hayGPS stays 0.
 */
package es.zentevia.estructura;

import java.io.Serializable;

public class InfoPub implements Serializable{

	/**
	 * The fixed serialVersionUID keeps serialized instances readable after changes to the class,
	 * as long as the field types stay compatible.
	 */
	private static final long serialVersionUID = 3046061944674106172L;
	private Long id_encuesta;
	private Long id_pubencuesta;
	private String nombre;
	private String timestamp;
	private String fecha_ini;
	private String fecha_fin;
	private int hayGPS;
	private String params;
	
	
	public InfoPub (){
		hayGPS = 0;
	}
	InfoPub(InfoPub aux){
		id_encuesta=aux.id_encuesta;
		id_pubencuesta=aux.id_pubencuesta;
		nombre=aux.nombre;
	}
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public Long getId_encuesta() {
		return id_encuesta;
	}

	public void setId_encuesta(Long id_encuesta) {
		this.id_encuesta = id_encuesta;
	}

	public Long getId_pubencuesta() {
		return id_pubencuesta;
	}

	public void setId_pubencuesta(Long id_pubencuesta) {
		this.id_pubencuesta = id_pubencuesta;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setFecha_ini(String fecha_ini) {
		this.fecha_ini = fecha_ini;
	}

	public String getFecha_ini() {
		return fecha_ini;
	}

	public void setFecha_fin(String fecha_fin) {
		this.fecha_fin = fecha_fin;
	}

	public String getFecha_fin() {
		return fecha_fin;
	}

	public int getHayGPS() {
		return hayGPS;
	}

	public void setHayGPS(int hayGPS) {
		this.hayGPS = hayGPS;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
	
}
