/*
 * Data holder for one time slot: its start and end hour, encuestaParams, a state code and the
 * number of answers. HorarioListViewAdapter reads the state code to choose the row's label, colour
 * and icon, and to decide whether the slot can be opened.
 */
package es.zentevia.horario;

/**
 * Una franja horaria de un día. encuestaParams: la clave de la franja de un momento, o el
 * motivo si está aplazada.
 */
public class Hora {
	protected String horaIni,horaFin,encuestaParams;
	/**
	 * estado defaults to 0, which the adapter shows as in progress and makes clickable.
	 */
	protected int estado,num_contestaciones;
	
	public String getHoraIni() {
		return horaIni;
	}
	public void setHoraIni(String horaIni) {
		this.horaIni = horaIni;
	}
	public String getHoraFin() {
		return horaFin;
	}
	public void setHoraFin(String horaFin) {
		this.horaFin = horaFin;
	}
	public String getEncuestaParams() {
		return encuestaParams;
	}
	public void setEncuestaParams(String encuestaParams) {
		this.encuestaParams = encuestaParams;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public int getNum_contestaciones() {
		return num_contestaciones;
	}
	public void setNum_contestaciones(int num_contestaciones) {
		this.num_contestaciones = num_contestaciones;
	}
}
