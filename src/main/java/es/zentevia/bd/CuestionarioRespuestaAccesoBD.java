/*
 * Reads and deletes rows of the cr table that are linked to one questionnaire by idc. The listing
 * returns all of them ordered by idcat, with the timing fields read as floats. Deletion first
 * resolves the row ids through AccesoBD and then removes them one by one.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.CuestionarioRespuesta;

import java.util.ArrayList;
import java.util.List;

public class CuestionarioRespuestaAccesoBD {
    protected static final String tag = CuestionarioRespuestaAccesoBD.class.getName();
    protected AccesoBD accesoBd = new AccesoBD();

    //**************
    //** Metodos de acceso a la BD
    //**************

    public List<CuestionarioRespuesta> listCuestionarioRespuesta(SQLiteDatabase db, final String idc) {

        List<CuestionarioRespuesta> cuestResps = new ArrayList<CuestionarioRespuesta>();
        String[] args = {idc};
        String query = "select id,idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;";

        Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                CuestionarioRespuesta cr = new CuestionarioRespuesta();
                cr.setId(c.getInt(0));
                cr.setIdcat(c.getInt(1));
                cr.setValor(c.getString(2));
                cr.setFecha_inicio(c.getString(3));
                cr.setFecha_contestada(c.getString(4));
                cr.setTcontestacion(c.getFloat(5));
                cr.setTtotal(c.getFloat(6));
                cr.setTpromedio(c.getFloat(7));
                cr.setVecescargada(c.getInt(8));
                cuestResps.add(cr);
            } while (c.moveToNext());
        }
        c.close();
        return cuestResps;
    }

    public void borrarCRfromPubpr(SQLiteDatabase db, final int pubpr, final int idc) {
        List<Integer> res;
        String[] args = {Integer.toString(idc), Integer.toString(pubpr)};
        // The join keeps only cr rows of questionnaire idc whose idcat points at a catalogos row
        // with the given pubpr; for example, idc 7 and pubpr 3 select questionnaire 7's rows whose
        // catalogs have pubpr 3.
        String query = "select c.id from cr c, catalogos ca where c.idc = ? and c.idcat = ca.id and ca.pubpr = ?;";
        Log.i(tag, "select c.id from cr c, catalogos ca where c.idc = " + idc + " and c.idcat = ca.id and ca.pubpr = " + pubpr);
        res = accesoBd.listarEnteros(db, args, query);

        try {
            // The ids are read before the transaction opens and the deletes run inside it, so a
            // SQLException rolls all of them back; it is only logged, and the caller gets no
            // signal.
            db.beginTransaction();
            for (int i = 0; i < res.size(); i++) {
                int id = res.get(i);
                Log.i(tag, "Borrar CR " + id);
                db.delete("cr", "id=" + id, null);
            }
            // An empty id list still commits an empty transaction and leaves the table unchanged.
            db.setTransactionSuccessful();
        } catch (SQLException anyDbError) {
            Log.e(tag, anyDbError.toString());
        } finally {
            db.endTransaction();
        }
    }
}
