package es.zentevia.estructura;

/**
 * Un favorito (tabla bvaloraciones; su columna idbusqueda va en gfk_id).
 */
public class Favoritos {
	protected String alias,estado,gfk_id,timestamp;
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	public void setGfk_id(String gfk_id) {
		this.gfk_id = gfk_id;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
