/*
 * Plain holder for a user message: its id, a read state, a title, a body and a date, each with a
 * getter and setter. The date is kept as text, and nothing here parses or checks it.
 */
package es.zentevia.mensajes;

/**
 * Un mensaje para el usuario (tabla mensaje; su columna timestamp es date). estado: 0 sin leer,
 * 1 leído.
 */
public class Mensaje {
	protected int id,estado;
	protected String title,body,date;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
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
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
