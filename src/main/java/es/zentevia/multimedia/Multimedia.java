/*
 * Plain holder for one media item's format, url, local url and the pasociada and rasociada values,
 * which accessors set and read with no checks; toString lists every field, null ones included, for
 * logging.
 */
package es.zentevia.multimedia;

public class Multimedia {
	private String formato;
	private String pasociada;
	private String rasociada;
	private String url;
	private String urlLocal;
	
	public String getFormato() {
		return formato;
	}
	public void setFormato(String formato) {
		this.formato = formato;
	}
	public String getPasociada() {
		return pasociada;
	}
	public void setPasociada(String pasociada) {
		this.pasociada = pasociada;
	}
	public String getRasociada() {
		return rasociada;
	}
	public void setRasociada(String rasociada) {
		this.rasociada = rasociada;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrlLocal() {
		return urlLocal;
	}
	public void setUrlLocal(String urlLocal) {
		this.urlLocal = urlLocal;
	}
	
	@Override
	public String toString() {
		return "Multimedia [formato=" + formato + ", pasociada=" + pasociada
				+ ", rasociada=" + rasociada + ", url=" + url + ", urlLocal="
				+ urlLocal + "]";
	}
	
	
}
