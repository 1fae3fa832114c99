/*
 * Holds one condition of a rule: the rule id it belongs to, an expression string and a value to
 * return, with plain getters and setters and a toString that prints all three.
 */
package es.zentevia.reglas;

public class Condicion 
{

	private int idregla;
	private String expresion;
	private String returnVal;
	
	public int getIdregla() {
		return idregla;
	}
	public void setIdregla(int idregla) {
		this.idregla = idregla;
	}
	public String getExpresion() {
		return expresion;
	}
	public void setExpresion(String expresion) {
		this.expresion = expresion;
	}
	public String getReturnVal() {
		return returnVal;
	}
	public void setReturnVal(String returnVal) {
		this.returnVal = returnVal;
	}
	
	@Override
	public String toString() {
		return "Condicion [idregla="
				+ idregla + ", expresion=" + expresion + ", returnVal="
				+ returnVal + "]";
	}
	
}
