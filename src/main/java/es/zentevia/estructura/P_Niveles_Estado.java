package es.zentevia.estructura;

/**
 * El estado de un elemento de niveles (un <estadoitem> del XML de estados): estado, hora, valor
 * e idunico del cuestionario.
 */
public class P_Niveles_Estado {
	protected int estado;
	protected String time,val,idunico;
	
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}
	public void setIdunico(String idunico) {
		this.idunico = idunico;
	}
}
