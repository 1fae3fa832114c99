/*
 * Data holder for one day of a publication calendar: the day, its start and end hours, the
 * interval, a state code with its text, and the day's list of Hora slots. The state starts at -1
 * so that a day with no state set can be told apart from one with code 0.
 */
package es.zentevia.horario;

import java.util.ArrayList;

/**
 * Un día del calendario de una publicación (parámetro cal=dia,ini,fin,intervalo) con sus franjas.
 * estado -1: sin estado guardado (ningún parámetro val para el día).
 */
public class Dia {
	protected String dia,horaIni,horaFin,intervalo,estado_texto;
	protected int estado;
	/**
	 * Created empty and returned by reference from getHoras, so callers fill it in place; there is
	 * no setter.
	 */
	protected ArrayList<Hora> horas = new ArrayList<Hora>();
	
	public Dia() {
		super();
		estado = -1;
	}
	
	public String getDia() {
		return dia;
	}
	public void setDia(String dia) {
		this.dia = dia;
	}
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
	public String getIntervalo() {
		return intervalo;
	}
	public void setIntervalo(String intervalo) {
		this.intervalo = intervalo;
	}
	public String getEstado_texto() {
		return estado_texto;
	}
	public void setEstado_texto(String estado_texto) {
		this.estado_texto = estado_texto;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public ArrayList<Hora> getHoras() {
		return horas;
	}
}
