/*
 * Holds a rule's identifiers, publication and type codes, text, a numcont count and its list of
 * Condicion objects, as a plain bean whose toString prints every field, including each condition.
 */
package es.zentevia.reglas;

import java.util.ArrayList;

public class Regla 
{
	private int idRegla;
	private int id;
	private String idenc;
	private String idpub;
	private String pubpr;
	private String pubrr;
	private String tipo;
	private String codigo;
	private String texto;
	private int numcont;
	/**
	 * Starts as an empty list, so getCondiciones returns null only after setCondiciones(null); the
	 * getter hands out this same list, so callers that add to it change the rule directly.
	 */
	private ArrayList<Condicion> condiciones = new ArrayList<Condicion>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getIdRegla() {
		return idRegla;
	}
	public void setIdRegla(int idRegla) {
		this.idRegla = idRegla;
	}
	public String getIdenc() {
		return idenc;
	}
	public void setIdenc(String idenc) {
		this.idenc = idenc;
	}
	public String getIdpub() {
		return idpub;
	}
	public void setIdpub(String idpub) {
		this.idpub = idpub;
	}
	public String getPubpr() {
		return pubpr;
	}
	public void setPubpr(String pubpr) {
		this.pubpr = pubpr;
	}
	public String getPubrr() {
		return pubrr;
	}
	public void setPubrr(String pubrr) {
		this.pubrr = pubrr;
	}
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public ArrayList<Condicion> getCondiciones() {
		return condiciones;
	}
	/**
	 * Stores the given reference without copying, so later changes to the caller's list show up in
	 * this rule.
	 */
	public void setCondiciones(ArrayList<Condicion> condiciones) {
		this.condiciones = condiciones;
	}
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public int getNumcont() {
		return numcont;
	}
	public void setNumcont(int numcont) {
		this.numcont = numcont;
	}

    @Override
    public String toString() {
        // The conditions part comes from ArrayList.toString, which calls Condicion.toString on
        // each entry, giving for example condiciones=[Condicion [...], Condicion [...]].
        return "Regla [idRegla=" + idRegla + ", id=" + id + ", idenc=" + idenc
                + ", idpub=" + idpub + ", pubpr=" + pubpr + ", pubrr=" + pubrr
                + ", tipo=" + tipo + ", codigo=" + codigo + ", texto="
                + texto + ", condiciones=" + condiciones + ", numcont="
                + numcont + "]";
    }
}
