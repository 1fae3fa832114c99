/*
 * Mutable holder for one answer's settings and state, with no logic beyond default values and
 * toString. The constructor gives most strings "" instead of null and uses -1 for unset numbers,
 * so callers can compare without null checks. It also starts visible as true and contestada,
 * otros, clean and fija as false. patron and labelCopy are not set by the constructor and so stay
 * null until assigned.
 */
package es.zentevia.estructura;

import java.util.ArrayList;
import java.util.List;

public class Respuesta {
	protected int pubpr;
	protected String pubrr;
	protected boolean contestada,clean,visible,fija;
	protected String label,valor,min,max,minTxt,maxTxt,textoOtros,labelCopy;
	protected boolean otros;
	protected int orden;
	protected String patron;
	/**
	 * Starts as an empty list. setBusquedas replaces the reference, so the caller's list is shared
	 * rather than copied.
	 */
	protected List<Busqueda> busquedas = new ArrayList<Busqueda>();
	
	/**
	 * pubpr and orden start at -1, which is distinct from any index from 0 upward and so can be
	 * told apart from a real value.
	 */
	public Respuesta() {
		super();
		 pubpr = -1;
		 pubrr = "";
		 contestada = false;
		 label = "";
		 orden = -1;
		 valor = "";
		 min = "";
		 max = "";
		 minTxt = "";
		 maxTxt = "";
		 textoOtros = "";
		 otros = false;
		 clean = false;
		 visible = true;
		 fija = false;
	}
	
	/**
	 * The output leaves out fija, patron, labelCopy and busquedas.
	 */
	@Override
	public String toString() {
		return "Respuesta [pubpr=" + pubpr + ", pubrr=" + pubrr
				+ ", contestada=" + contestada + ", label=" + label
				+ ", orden=" + orden + ", valor=" + valor + ", min=" + min
				+ ", max=" + max + ", minTxt=" + minTxt + ", maxTxt=" + maxTxt
				+ ", textoOtros=" + textoOtros + ", otros=" + otros + ", clean="
				+ clean + ", visible=" + visible + "]";
	}
	
	public int getPubpr() {
		return pubpr;
	}
	public void setPubpr(int pubpr) {
		this.pubpr = pubpr;
	}
	public String getPubrr() {
		return pubrr;
	}
	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}
	public boolean isContestada() {
		return contestada;
	}
	public void setContestada(boolean contestada) {
		this.contestada = contestada;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getOrden() {
		return orden;
	}
	public void setOrden(int orden) {
		this.orden = orden;
	}
	public String getValor() {
		return valor;
	}
	public void setValor(String valor) {
		this.valor = valor;
	}
	public String getMin() {
		return min;
	}
	public void setMin(String min) {
		this.min = min;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	public String getMinTxt() {
		return minTxt;
	}
	public void setMinTxt(String minTxt) {
		this.minTxt = minTxt;
	}
	public String getMaxTxt() {
		return maxTxt;
	}
	public void setMaxTxt(String maxTxt) {
		this.maxTxt = maxTxt;
	}
	public String getTextoOtros() {
		return textoOtros;
	}
	public void setTextoOtros(String textoOtros) {
		this.textoOtros = textoOtros;
	}
	public boolean isOtros() {
		return otros;
	}
	public void setOtros(boolean otros) {
		this.otros = otros;
	}
	public boolean isClean() {
		return clean;
	}
	public void setClean(boolean clean) {
		this.clean = clean;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFija() {
		return fija;
	}

	public void setFija(boolean fija) {
		this.fija = fija;
	}

	public List<Busqueda> getBusquedas() {
		return busquedas;
	}

	public void setBusquedas(List<Busqueda> busquedas) {
		this.busquedas = busquedas;
	}

	public String getPatron() {
		return patron;
	}

	public void setPatron(String patron) {
		this.patron = patron;
	}

	public String getLabelCopy() {
		return labelCopy;
	}

	public void setLabelCopy(String labelCopy) {
		this.labelCopy = labelCopy;
	}
	
}
