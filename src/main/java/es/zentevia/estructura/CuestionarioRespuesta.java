package es.zentevia.estructura;

/**
 * Una respuesta guardada de un cuestionario (tabla cr, sin idc), con sus tiempos.
 */
public class CuestionarioRespuesta {
	protected int id,idcat,vecescargada;
	protected String valor,fecha_inicio,fecha_contestada;
	protected float tcontestacion,ttotal,tpromedio;
	
	public void setId(int id) {
		this.id = id;
	}
	public int getIdcat() {
		return idcat;
	}
	public void setIdcat(int idcat) {
		this.idcat = idcat;
	}
	public String getValor() {
		return valor;
	}
	public void setValor(String valor) {
		this.valor = valor;
	}
	public String getFecha_inicio() {
		return fecha_inicio;
	}
	public void setFecha_inicio(String fecha_inicio) {
		this.fecha_inicio = fecha_inicio;
	}
	public String getFecha_contestada() {
		return fecha_contestada;
	}
	public void setFecha_contestada(String fecha_contestada) {
		this.fecha_contestada = fecha_contestada;
	}
	public float getTcontestacion() {
		return tcontestacion;
	}
	public void setTcontestacion(float tcontestacion) {
		this.tcontestacion = tcontestacion;
	}
	public float getTtotal() {
		return ttotal;
	}
	public void setTtotal(float ttotal) {
		this.ttotal = ttotal;
	}
	public float getTpromedio() {
		return tpromedio;
	}
	public void setTpromedio(float tpromedio) {
		this.tpromedio = tpromedio;
	}
	public int getVecescargada() {
		return vecescargada;
	}
	public void setVecescargada(int vecescargada) {
		this.vecescargada = vecescargada;
	}
}
