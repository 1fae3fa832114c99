/*
 * Runs a parameterized SQL query and reads only the first column of its result, either collecting
 * that column from every row into a list or keeping one String or int. The single-value readers
 * walk all rows and keep the last value, so they fit queries that return one row; every method
 * closes its cursor before returning.
 */
package es.zentevia.bd;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AccesoBD {
    //***************************************
    //***** Lista
    //***************************************

    public List<String> listarStrings(SQLiteDatabase db, String[] args, String query) {
        List<String> respuestas = new ArrayList<String>();
        Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                respuestas.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return respuestas;
    }

    /**
     * With no rows the result stays null; with several rows the last row's value wins.
     */
    public String listarString(SQLiteDatabase db, String[] args, String query) {
        String resp = null;
        Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                resp = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        return resp;
    }

    /**
     * Returns 0 when the query yields no rows, and callers treat that 0 as not found.
     */
    public int listarEntero(SQLiteDatabase db, String[] args, String query) {
        int resp = 0;
        Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                resp = c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        return resp;
    }

    public List<Integer> listarEnteros(SQLiteDatabase db, String[] args, String query) {
        List<Integer> respuestas = new ArrayList<Integer>();

        Cursor c = db.rawQuery(query, args);
        if (c.moveToFirst()) {
            do {
                respuestas.add(c.getInt(0));
            } while (c.moveToNext());
        }

        c.close();

        return respuestas;
    }

}
