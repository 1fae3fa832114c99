/*
 * Reads and deletes rows of the busquedas table through one shared AccesoBD. Listings filter by
 * idpub, pubpr and pubrr and come back ordered by nivel, then dependecia, lowest level first.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Busqueda;

import java.util.ArrayList;
import java.util.List;

public class BusquedaAccesoBD {
    protected static final String tag=PreguntaAccesoBD.class.getName();
    protected AccesoBD accesoBd=new AccesoBD();

    //********************************************
    //** Metodos de acceso a busquedas
    //********************************************
    public String findMaxTimestamp(SQLiteDatabase db, String idpub, String pubpr){
        String[] args={idpub,pubpr};
        // max() always yields exactly one row, so when no search matches, the value read is that
        // row's NULL rather than the no-rows default.
        String query="select max(timestamp) from busquedas where idpub=? and pubpr=?";
        return accesoBd.listarString(db, args, query);
    }

    /**
     * Borra todas las busquedas de las tablas busquedas según los argumentos pasados
     * @param db la BD
     * @param busq Argumentos para el where de la query
     */
    public void borrarBusquedas(SQLiteDatabase db, String busq){
        db.beginTransaction();
        try {
            // The caller's string is used verbatim as the where clause, with no bound arguments; a
            // null clause makes delete remove every row of the table.
            String whereClause=busq;
            db.delete("busquedas", whereClause, null);
            db.setTransactionSuccessful();
        }
        catch(SQLException anyDbError){
            Log.e(tag, anyDbError.toString());
        }
        finally{
            db.endTransaction();
        }
    }

    public List<Busqueda> listBusqueda(SQLiteDatabase db, String idpub, String pubpr, String pubrr) {
        List<Busqueda> busquedas= new ArrayList<Busqueda>();
        String[] args = {idpub,pubpr,pubrr};
        String query="select id, idbusq, codigo, nivel, dependecia, tipo, nombre, descripcion, activo, pubpr, pubrr, orden, timestamp from busquedas " +
                "where idpub=? and pubpr=? and pubrr=? order by nivel,dependecia;";

        Cursor c=db.rawQuery(query, args);

        if(c.moveToFirst()) {
            do {
                Busqueda b = new Busqueda();
                b.setId(c.getInt(0));
                b.setIdbusq(c.getInt(1));
                b.setCodigo(c.getString(2));
                b.setNivel(c.getInt(3));
                b.setDependencia(c.getInt(4));
                b.setTipo(c.getString(5));
                b.setNombre(c.getString(6));
                b.setDescripcion(c.getString(7));
                // activo is stored as text: only "true", in any case, becomes true, while "1",
                // "false" or null all become false.
                b.setActivo(Boolean.parseBoolean(c.getString(8)));
                b.setPubpr(c.getInt(9));
                b.setPubrr(c.getInt(10));
                b.setOrden(c.getInt(11));
                b.setTimestamp(c.getString(12));
                busquedas.add(b);
            } while(c.moveToNext());
        }
        c.close();
        return busquedas;
    }

}
