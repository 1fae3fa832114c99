/*
 * Queries the cuestionario table through a shared AccesoBD. It counts questionnaires by
 * publication, state and user, lists those in a given state, finds a questionnaire's user and
 * finds the latest one whose params contain a given text. Integer results come from AccesoBD's
 * single-value reader, so 0 comes back when there are no rows.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.zentevia.estructura.Cuestionario;

import java.util.ArrayList;
import java.util.List;

public class CuestionarioAccesoBD {
    protected static final String tag=CuestionarioAccesoBD.class.getName();
    protected AccesoBD accesoBd=new AccesoBD();

    //********************************************
    //** Comprobaciones en la La BD
    //********************************************
    public int existenCuestionariosPorSubir(SQLiteDatabase db, String idpub, String idestado, String idusuario){

        String[] args={idpub,idestado,idusuario};
        // count() always returns one row, so the result is 0 when nothing matches, never a missing
        // row.
        String query="select count(id) from cuestionario where idpub=? and idestado=? and idusuario=?;";

        return accesoBd.listarEntero(db, args, query);
    }

    //********************************************
    //** Metodos de acceso a la BD
    //********************************************

    public List<Cuestionario> listCuestionarioEstado(SQLiteDatabase db, String idpub, String estado) {
        List<Cuestionario> cuestionarios=new ArrayList<Cuestionario>();
        String[] args={idpub,estado};
        // With no order by, rows arrive in whatever order SQLite scans them; every column is read
        // as text, coordinates and precision included.
        String query="select id, latitud, longitud, timestamp, params, timestampini, timestampfin, idunico, precision, track from cuestionario where idpub=? and idestado=?;";
        Cursor c=db.rawQuery(query, args);
        if(c.moveToFirst()){
            do{
                Cuestionario cuest=new Cuestionario();
                cuest.setId(c.getInt(0));
                cuest.setLatitud(c.getString(1));
                cuest.setLongitud(c.getString(2));
                cuest.setTimestamp(c.getString(3));
                cuest.setParams(c.getString(4));
                cuest.setTimestampini(c.getString(5));
                cuest.setTimestampfin(c.getString(6));
                cuest.setIdunico(c.getString(7));
                cuest.setPrecision(c.getString(8));
                cuest.setTrack(c.getString(9));
                cuestionarios.add(cuest);
            }while(c.moveToNext());
        }
        c.close();
        return cuestionarios;
    }

    public int DevuelveusuarioCuestionario(SQLiteDatabase db, final Integer _idcuestionario) {
        String[] args={String.valueOf(_idcuestionario)};
        // Gives 0 when no questionnaire has this id.
        String query="select idusuario from cuestionario where id=?;";
        return accesoBd.listarEntero(db, args, query);
    }

    public int existCuestionarioConParam(SQLiteDatabase db, String idpub, String idusuario, String param) {
        // El patrón del like se pasa como argumento para no concatenar el parámetro en la query
        String[] args={idpub,idusuario,"%"+param+"%"};
        // The % signs around param make the like a substring match, so param 42 matches params
        // holding 142 or 42;x. max(id) picks the highest matching id, which is the most recently
        // inserted row.
        String query="select max(id) from cuestionario where idpub=? and idusuario=? and params like ? " +
                "order by CAST(timestamp AS IINTEGER) desc;";
        // The logged query shows the ? placeholders, not the bound values.
        Log.i(tag, "existCuestionarioConParam " + query);
        return accesoBd.listarEntero(db, args, query);

    }
}
