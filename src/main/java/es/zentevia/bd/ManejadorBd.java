/*
 * Owns the app's local SQLite store. It extends SQLiteOpenHelper to create the tables from the SQL
 * strings held as constants, or to migrate an older database to them. Helper methods take an
 * SQLiteDatabase that is already open and insert, update, query or delete rows. Creation builds
 * the base schema, runs a subclass hook, then seeds the two lookup tables with fixed ids; upgrades
 * apply cumulative blocks chosen by the old version, then run a second hook. Several writers count
 * matching rows first and then choose between insert and update. Deletion cascades by hand:
 * borrarUsuario walks the user's publications, and borrarPublicacion removes answers,
 * questionnaires, searches, catalogs, bvaloraciones, history, rules and media files, each delete
 * in its own short transaction.
 */
package es.zentevia.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.zentevia.estructura.Favoritos;
import es.zentevia.mensajes.Mensaje;
import es.zentevia.recuperacion.LogWriting;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ManejadorBd extends SQLiteOpenHelper
{
	/**
	 * Log tag for all Log calls in this class except the first line of onUpgrade, which logs under
	 * its own tag.
	 */
	protected static final String tag         = "bdenquest";
	protected static final String nombreBD    = "enquestsurveyandroid.db";
	/**
	 * Version handed to the helper and stamped by setVersion after create and upgrade; it is not
	 * final, so whatever value it holds when a helper is constructed is the one used.
	 */
	protected static int          lastVersion = 11;

	/**
	 * Table names used by the helper methods; the create strings below hardcode the same names, so
	 * a rename has to change both.
	 */
	public static final String tablaUsuario          = "usuario";
	public static final String tablaPublicacion      = "publicacion";
	public static final String tablaProyecto         = "proyecto";
	public static final String tablaCuestionario     = "cuestionario";
	public static final String tablaDdTipoEstado     = "ddtipoestado";
	public static final String tablaCatalogos        = "catalogos";
	public static final String tablaDdTipoE          = "ddtipoe";
	public static final String tablaCR               = "cr";
	public static final String tablaHistorico        = "historico";
	public static final String tablaBusquedas        = "busquedas";
	public static final String tablaBValoraciones    = "bvaloraciones";
	public static final String tablaReglas           = "regla";
	public static final String tablaCondicion        = "condicion";
	public static final String tablaMultimedia       = "multimedia";
	public static final String tablaMensajes         = "mensaje";
	public static final String tablaMensajesSistema  = "mensajesistema";
	public static final String tablaUsuariosCom      = "usuariocomunidad";
	public static final String tablaAplazado         = "aplazado";

	/**
	 * Each create string uses 'if not exists', so running it against a table that is already there
	 * does nothing; onUpgrade counts on this when it reruns the recuperacion, mensajesistema,
	 * usuariocomunidad and aplazado statements.
	 */
	protected static final String crearTablaUsuario         = "create table if not exists  usuario (id integer primary key autoincrement,  idr integer not null, login text not null, pass text not null, activo integer not null, url text not null, idgfk integer not null, timestamp text not null, tipousuario text, idgcm text, iddisp text);";
	protected static final String crearTablaMensaje         = "create table if not exists mensaje (id integer primary key autoincrement, title text not null, body text not null, timestamp text not null, idusuario integer not null, estado integer not null, FOREIGN KEY(idusuario) REFERENCES usuario(id));";
	protected static final String crearTablaRecuperacion    = "create table if not exists recuperacion (id integer primary key autoincrement, archivo text not null, timestamp text not null, idusuario integer not null, FOREIGN KEY(idusuario) REFERENCES usuario(id));";
	protected static final String crearTablaMensajeSistema  = "create table if not exists mensajesistema (id integer primary key autoincrement, idmensaje text not null, title text, body text not null, timestamp text not null, tipo integer not null, idusuario integer not null, estado integer not null, mostrar integer not null, fechaini text, fechafin text, FOREIGN KEY(idusuario) REFERENCES usuario(id));";
	protected static final String crearTablaUsuarioComunidad = "create table if not exists usuariocomunidad (id integer primary key autoincrement, idremoto integer integer not null,  login text not null, nombre text not null, params text not null, ider integer not null, idpuber integer not null);";
	protected static final String crearTablaAplazado        = "create table if not exists aplazado (id integer primary key autoincrement, ider integer not null, idpuber integer not null, idhora text not null, aplazado integer not null, razon text not null);";
	protected static final String crearTablaProyecto        = "create table if not exists  proyecto (id integer primary key autoincrement, idproy integer not null, codigo text not null, nombre text not null, descripcion text, timestamp text not null, idusuario integer not null, activo integer not null,  FOREIGN KEY(idusuario) REFERENCES usuario(id));";
	/**
	 * On an upgraded database, onUpgrade adds temacss through params with default '', while a
	 * freshly created one leaves them null, since insertarPublicacion does not set them.
	 */
	protected static final String crearTablaPublicacion     = "create table if not exists  publicacion (id integer primary key autoincrement,  ider integer not null, idpubr integer not null, fecha_ini text not null, fecha_fin text not null, paginas integer not null, name text not null,  txtinicial text, txtfinal text, idusu integer not null, timestamp text not null, idproy integer not null, tieneGPS integer not null, activa integer not null, ayuda text, tipo integer,  timestamp_datos text not null, temacss text, temacsslocal text, permitirmodif text, config text, mostrarpag text, params text, FOREIGN KEY(idusu) REFERENCES usuario(id), FOREIGN KEY(idproy) REFERENCES proyecto(id));";
	protected static final String crearTablaCuestionario    = "create table if not exists  cuestionario (id integer primary key autoincrement,  idpub integer not null, idestado integer not null, timestamp text not null, idusuario integer not null, latitud text, longitud text, params text, timestampini text, timestampfin text, idunico text, precision text,  track text,  FOREIGN KEY(idpub) REFERENCES publicacion(id), FOREIGN KEY(idestado) REFERENCES ddtipoestado(id));";
	protected static final String crearTablaDdTipoE         = "create table if not exists  ddtipoe (id integer primary key autoincrement,  cod text not null, valor text not null);";
	protected static final String crearTablaDdTipoEstado    = "create table if not exists  ddtipoestado (id integer primary key autoincrement,  cod text not null, valor text not null);";
	/**
	 * ddtipoe holds an id from the lookup seeded by rellenarDdTipoE; borrarBusquedas looks for the
	 * value 23 here to find search questions.
	 */
	protected static final String crearTablaCatalogos       = "create table if not exists  catalogos (id integer primary key autoincrement,  idp integer not null, ider integer not null, idpubr integer not null, pubfr integer, pubbr integer, pubpr integer,  pubrr integer, ddtipoe integer not null, texto text, textopreg text, tipospreg text, pagina integer, orden integer, salto text, obligatorio int, numstars integer, valorstars float, max text, min text, maxtxt text, mintxt text, filtro text, resultado text, dato text, otros text, clean text, pregsgrupo text, seleccion integer, tipo text, textodefecto text, ordenrespuestas text, respuestasfijas text, patron text, titulo text, mostrarmaxmin integer, ordenpreguntas text, preguntasfijas text, ayuda text, ayudares text, avisonocont text, permitiratras text, respdef text, plantillaresp text, plantillapreg text, minotros text, maxotros text, ordcopia text, tipolabelresp text, tipolabelsubpreg text, config text, nummaxelem integer, FOREIGN KEY(ddtipoe) REFERENCES ddtipoe(id), FOREIGN KEY(idp) REFERENCES publicacion(id));";
	/**
	 * insertarCR keeps each (idc, idcat) pair to a single row by updating instead of inserting,
	 * and borrarCR deletes by idc.
	 */
	protected static final String crearTablaCR              = "create table if not exists  cr (id integer primary key autoincrement,  idc integer not null, idcat integer not null, valor text,  fecha_inicio text, fecha_contestada text, tcontestacion real, ttotal real, tpromedio real, vecescargada integer,  FOREIGN KEY(idc) REFERENCES cuestionario(id), FOREIGN KEY(idcat) REFERENCES catalogos(id));";
	protected static final String crearTablaBusquedas       = "create table if not exists  busquedas (id integer primary key autoincrement,  idbusq integer not null, codigo text not null, nivel integer not null, dependecia integer,  tipo text not null, nombre text not null, descripcion text, activo text not null,  pubpr integer not null, pubrr integer not null, orden integer not null, timestamp text not null,  idpub integer not null, FOREIGN KEY(pubpr) REFERENCES catalogos(pubpr), FOREIGN KEY(idpub) REFERENCES catalogos(idp));";
	/**
	 * insertarBValoracion sets estado 1 and keeps the triple idbusqueda, idusuario, idpublicacion
	 * to one row through its count check; updateBValoracion sets estado 0.
	 */
	protected static final String crearTablaBValoraciones   = "create table if not exists  bvaloraciones (id integer primary key autoincrement,  idpublicacion integer not null, idbusqueda text, alias text, idusuario integer not null, estado int not null, timestamp text not null, FOREIGN KEY(idpublicacion) REFERENCES publicacion(id), FOREIGN KEY(idusuario) REFERENCES usuario(id));";
	protected static final String crearTablaRegla           = "create table if not exists regla(id integer primary key autoincrement, idregla integer not null, idenc integer not null, idpub integer, pubpr integer, pubrr integer, tipo text not null, codigo text, texto text, numcont integer);";
	/**
	 * condicion links to regla through idregla, not regla.id; borrarReglas reads regla.idregla to
	 * find the condiciones to delete.
	 */
	protected static final String crearTablaCondicion       = "create table if not exists condicion (id integer primary key autoincrement, idregla integer not null, expresion text, return text not null, idenc integer not null, FOREIGN KEY(idregla) REFERENCES regla(idregla));";
	/**
	 * borrarMultimedia treats url as a local file path and deletes that file; idpub lets every
	 * media row of a publication be removed at once.
	 */
	protected static final String crearTablaMultimedia      = "create table if not exists  multimedia (id integer primary key autoincrement, idpub integer not null, idcat integer not null, pregunta text, respuesta text, formato text not null, url text not null, urllocal text, FOREIGN KEY(idcat) REFERENCES catalogos(id));";
	/**
	 * In this class estadoEnvio takes 0 (the value the pending queries match), 1 (written by
	 * updateHistorico) or 2 (written by desactivarCuestionarioHistorico).
	 */
	protected static final String crearTablaHistorico       = "create table if not exists  historico (id integer primary key autoincrement, idc integer not null, idusuario integer not null, nombre text not null, timestamp text not null, estadoFoto text, estadoES text, estadoEnvio integer, estadoCompleto integer, FOREIGN KEY(idc) REFERENCES cuestionario(id), FOREIGN KEY(idusuario) REFERENCES usuario(id));";

	protected LogWriting lw;

	/**
	 * The nombre and version arguments are not used: the helper is always opened on nombreBD at
	 * lastVersion, so onCreate or onUpgrade is chosen against that number. The context is also
	 * passed to LogWriting.
	 */
	public ManejadorBd(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(contexto, nombreBD, factory, lastVersion);
		lw = new LogWriting(contexto);
	}

	/**
	 * Creates every base table, runs the subclass hook, stamps the version and seeds both lookup
	 * tables. The seeding deletes and then inserts rows, so it has to follow the create
	 * statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// historico is created first even though it refers to cuestionario and usuario; SQLite
			// does not check foreign-key targets when a table is created.
			db.execSQL(crearTablaHistorico);
			db.execSQL(crearTablaDdTipoEstado);
			db.execSQL(crearTablaUsuario);
			db.execSQL(crearTablaProyecto);
			db.execSQL(crearTablaPublicacion);
			db.execSQL(crearTablaCuestionario);
			db.execSQL(crearTablaDdTipoE);
			db.execSQL(crearTablaCatalogos);
			db.execSQL(crearTablaCR);
			db.execSQL(crearTablaBusquedas);
			db.execSQL(crearTablaBValoraciones);
			db.execSQL(crearTablaRegla);
			db.execSQL(crearTablaCondicion);
			db.execSQL(crearTablaMultimedia);
			db.execSQL(crearTablaMensaje);
			db.execSQL(crearTablaRecuperacion);
			db.execSQL(crearTablaMensajeSistema);
			db.execSQL(crearTablaUsuarioComunidad);
			db.execSQL(crearTablaAplazado);

			// Runs after every base table exists and before the version is stamped.
			setCrearOtrasTablas(db);

			db.setVersion(lastVersion);

			// Both fill methods empty their table first, so afterwards only the fixed ids they
			// insert are present.
			rellenarDdTipoE(db);
			rellenarDdTipoEstado(db);

			Log.i(tag, "Base de datos creada en: " + db.getPath() + ", version: " + db.getVersion());
		}
		catch (Exception e)
		{
			// The exception is only logged, so onCreate returns normally even when a statement
			// failed.
			Log.e(tag, "Error creando BBDD, " + e);
		}
	}

	/**
	 * Empty hook for subclasses. onCreate calls it inside its try block, so an exception thrown by
	 * an override is logged and not propagated.
	 */
	protected void setCrearOtrasTablas(SQLiteDatabase db)
	{
	};

	/**
	 * Each block is chosen by comparing versionAnterior with a threshold, so an older database
	 * passes through every later block in order. For example, starting from version 6 the blocks
	 * for below 7, 8, 9 and 10 run, and then the final block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva)
	{
		Log.i("onUpgrade", "anterior: " + versionAnterior + " nueva: " + versionNueva);
		try
		{
			// SQLite rejects adding a column that already exists; that error reaches the catch
			// below and aborts the whole upgrade.
			if (versionAnterior < 2)
			{
				db.execSQL("alter table cuestionario add timestampini text default '';");
				db.execSQL("alter table cuestionario add timestampfin text default '';");
				db.execSQL("alter table catalogos add mostrarmaxmin integer default 0;");
			}
			if (versionAnterior < 3)
			{
				db.execSQL(crearTablaRecuperacion);
				// insert or ignore leaves an existing row with id 29 untouched, so the statement
				// does not fail when rellenarDdTipoE already added it.
				db.execSQL("insert or ignore into ddtipoe values (29,'DUMMY','NODO TIPO DUMMY');");
			}
			if (versionAnterior < 5)
			{
				db.execSQL("alter table proyecto add activo integer default 1;");
				db.execSQL("alter table busquedas add idpub integer default 0;");
				db.execSQL("alter table cuestionario add idunico text default '';"); 
				// Backfills the new busquedas.idpub. For each pubpr present in busquedas, one
				// catalogos row with that pubpr supplies its idp; with group by and a bare idp,
				// SQLite takes idp from some row of the group. So if catalogos rows with pubpr 7
				// carry idp 3, every busquedas row with pubpr 7 gets idpub 3.
				String query = "select idp, pubpr from catalogos where pubpr in (select distinct(pubpr) from busquedas) group by pubpr;";
				Cursor c = db.rawQuery(query, null);
				if (c.moveToFirst())
				{
					do
					{
						ContentValues values = new ContentValues();
						values.put("idpub", c.getInt(0));
						db.update("busquedas", values, "pubpr = " + c.getInt(1), null);
					}
					while (c.moveToNext());
				}
				c.close();
			}
			if (versionAnterior < 6)
			{
				db.execSQL("alter table catalogos add ordenpreguntas text default 'ORDEN';");
				db.execSQL("alter table catalogos add preguntasfijas text default '';");
				db.execSQL("alter table cuestionario add precision text default '';");
				db.execSQL("alter table publicacion add temacss text default '';");
				db.execSQL("alter table publicacion add temacsslocal text default '';");
				db.execSQL("alter table publicacion add permitirmodif text default '';");
				db.execSQL("alter table publicacion add config text default '';");
				db.execSQL("alter table publicacion add mostrarpag text default '';");
            	db.execSQL("alter table catalogos add ayuda text default '';");
				db.execSQL("alter table catalogos add ayudares text default '';");
				db.execSQL("alter table catalogos add avisonocont text default '';");
				db.execSQL("alter table catalogos add permitiratras text default '';");
				db.execSQL("alter table catalogos add respdef text default '';");
				db.execSQL("alter table catalogos add plantillaresp text default '';");
				db.execSQL("alter table catalogos add plantillapreg text default '';");
				db.execSQL("alter table catalogos add minotros text default '';");
				db.execSQL("alter table catalogos add maxotros text default '';");
				db.execSQL("alter table catalogos add ordcopia text default '';");
				db.execSQL("alter table catalogos add tipolabelresp text default '';");
				db.execSQL("alter table catalogos add tipolabelsubpreg text default '';");
				db.execSQL("alter table catalogos add config text default '';");
				db.execSQL("alter table catalogos add nummaxelem integer default -1;");
				db.execSQL("alter table regla add numcont integer default -1;");
			}
			if (versionAnterior < 7)
			{
				db.execSQL("alter table publicacion add params text default '';");
			}
			if (versionAnterior < 8)
			{
				db.execSQL(crearTablaMensajeSistema);
			}
			if (versionAnterior < 9)
			{
				db.execSQL("insert or ignore into ddtipoe values (30,'BARCODE','PREGUNTA TIPO BARCODE');");
				db.execSQL("insert or ignore into ddtipoe values (31,'ORDENACION','PREGUNTA TIPO ORDENACION');");

			}
			if (versionAnterior < 10)
			{
				db.execSQL("insert or ignore into ddtipoe values (32,'AUTOCOMPLETE','PREGUNTA TIPO AUTOCOMPLETE');");
				db.execSQL("alter table condicion add idenc integer default -1;");
			}
			// This block is keyed to versionNueva instead of a fixed number. With lastVersion at
			// 11 it is the step from 10 to 11, and it also runs after all the earlier blocks for
			// older starting versions.
			if (versionAnterior < versionNueva)
			{
				db.execSQL("insert or ignore into ddtipoe values (33,'COUNTDOWN','PREGUNTA TIPO CUENTA ATRAS');");
				db.execSQL("alter table cuestionario add track text default '';");
				db.execSQL("alter table cr add fecha_inicio text default '';");
				db.execSQL("alter table cr add fecha_contestada text default '';");
				db.execSQL("alter table cr add tcontestacion real default 0;");
				db.execSQL("alter table cr add ttotal real default 0;");
				db.execSQL("alter table cr add tpromedio real default 0;");
				db.execSQL("alter table cr add vecescargada integer default 1;");
				db.execSQL(crearTablaUsuarioComunidad);
				db.execSQL(crearTablaAplazado);
			}

			// Subclass migrations run after all base changes, inside the same try block, so an
			// exception from an override also aborts the upgrade.
			setUpdateOtrasTablas(db, versionAnterior, versionNueva);

			// Any exception in the steps above is logged and rethrown, and control does not reach
			// this line. The helper then rolls back the steps that ran before the failure.
			db.setVersion(lastVersion);
		}
		catch (Exception e)
		{
			Log.e(tag, "Error updateando BBDD, " + e);
			// Wrapping the exception makes getWritableDatabase or getReadableDatabase fail for the
			// caller instead of handing back a database whose version was not stamped.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty hook for subclass migrations; it receives both version numbers so an override can pick
	 * its own steps the way onUpgrade does.
	 */
	protected void setUpdateOtrasTablas(SQLiteDatabase db, int versionAnterior, int versionNueva)
	{

	}

	/**
	 * Closes the given database handle; an exception is logged and not rethrown.
	 */
	public void cerrarBasedatos(SQLiteDatabase db)
	{
		try
		{
			db.close();
		}
		catch (Exception e)
		{
			Log.e(tag, "Error cerrando la base de datos " + e);
		}
	}

	/**
	 * Reports success as a positive rowid, because SQLiteDatabase.insert returns -1 on failure and
	 * autoincrement keys start at 1. tipousuario, idgcm and iddisp are left null.
	 */
	public boolean insertarUsuario(SQLiteDatabase db, int _idr, String _login, String _pass, int _activo, String _url, int _idgfk,
			String _timestamp)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("idr", _idr);
		values.put("login", _login);
		values.put("pass", _pass);
		values.put("activo", _activo);
		values.put("url", _url);
		values.put("idgfk", _idgfk);
		values.put("timestamp", _timestamp);

		resultado = db.insert(tablaUsuario, null, values) > 0;

		return resultado;
	}

	/**
	 * Sets the core columns only; ayuda, tipo and the theme, config and params columns stay unset.
	 * Returns whether the insert produced a positive rowid.
	 */
	public boolean insertarPublicacion(SQLiteDatabase db, int _ider, int _idpubr, String _fecha_ini, String _fecha_fin, int _paginas,
			String _name, String _txtini, String _txtfin, int _idusu, String _timestamp, int _idproy, int _tieneGPS, int _activa,
			String _timestamp_datos)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("ider", _ider);
		values.put("idpubr", _idpubr);
		values.put("fecha_ini", _fecha_ini);
		values.put("fecha_fin", _fecha_fin);
		values.put("paginas", _paginas);
		values.put("name", _name);
		values.put("txtinicial", _txtini);
		values.put("txtfinal", _txtfin);
		values.put("idusu", _idusu);
		values.put("timestamp", _timestamp);
		values.put("idproy", _idproy);
		values.put("tieneGPS", _tieneGPS);
		values.put("activa", _activa);
		values.put("timestamp_datos", _timestamp_datos);

		resultado = db.insert(tablaPublicacion, null, values) > 0;

		return resultado;
	}

	/**
	 * Only publication, estado, timestamp and user are written; location, idunico, track and the
	 * start and end times stay unset. idestado refers to ddtipoestado, which is seeded with ids 1
	 * and 2.
	 */
	public boolean insertarCuestionario(SQLiteDatabase db, int _idpub, int _idestado, String _timestamp, int _idusuario)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("idpub", _idpub);
		values.put("idestado", _idestado);
		values.put("timestamp", _timestamp);
		values.put("idusuario", _idusuario);

		resultado = db.insert(tablaCuestionario, null, values) > 0;

		return resultado;
	}

	/**
	 * Upserts the answer for one (idc, idcat) pair: a count query chooses insert or update, and
	 * the same values are written either way. For example, a second call for idc 5 and idcat 12
	 * replaces valor and the timing fields of the existing row instead of adding another. Returns
	 * true when the insert gives a rowid or the update touches a row.
	 */
	public boolean insertarCR(SQLiteDatabase db, int _idc, int _idcat, String _valor, String fechaInicio, String fechaContestada,
			float tcontestacion, float ttotal, float tpromedio, int vecescargada)
	{
		boolean resultado = false;

		String query = "select count(id) from " + tablaCR + " where idc=? and idcat=?;";
		String[] args = new String[] { Integer.toString(_idc), Integer.toString(_idcat) };

		int num = 0;

		Cursor c = db.rawQuery(query, args);
		// count(id) always yields exactly one row, so this loop just reads that single number.
		if (c.moveToFirst())
		{
			do
			{
				num = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("idc", _idc);
		values.put("idcat", _idcat);
		values.put("valor", _valor);
		values.put("fecha_inicio", fechaInicio);
		values.put("fecha_contestada", fechaContestada);
		values.put("tcontestacion", tcontestacion);
		values.put("ttotal", ttotal);
		values.put("tpromedio", tpromedio);
		values.put("vecescargada", vecescargada);

		if (num == 0)
		{
			resultado = db.insert(tablaCR, null, values) > 0;
		}
		else
		{
			resultado = db.update(tablaCR, values, "idc = " + _idc + " and idcat = " + _idcat, null) > 0;
		}

		return resultado;
	}

	/**
	 * Inserts one catalog node with its identifying ids and basic question fields; columns such as
	 * textopreg, otros, config and nummaxelem are not set. It does not check for an existing row;
	 * leerCatalogo looks one up by the same seven ids.
	 */
	public boolean insertarCatalogos(SQLiteDatabase db, int _idp, int _ider, int _idpubr, int _pubfr, int _pubbr, int _pubpr,
			int _pubrr, int _ddtipoe, String _texto, int _pagina, int _orden, String _salto, int _obligatorio, int _numstars,
			float _valorstars, String _max, String _min, String _maxtxt, String _mintxt, String _filtro, String _resultado, String _dato)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("idp", _idp);
		values.put("ider", _ider);
		values.put("idpubr", _idpubr);
		values.put("pubfr", _pubfr);
		values.put("pubbr", _pubbr);
		values.put("pubpr", _pubpr);
		values.put("pubrr", _pubrr);
		values.put("ddtipoe", _ddtipoe);
		values.put("texto", _texto);
		values.put("pagina", _pagina);
		values.put("orden", _orden);
		values.put("salto", _salto);
		values.put("obligatorio", _obligatorio);
		values.put("numstars", _numstars);
		values.put("valorstars", _valorstars);
		values.put("max", _max);
		values.put("min", _min);
		values.put("maxtxt", _maxtxt);
		values.put("mintxt", _mintxt);
		values.put("filtro", _filtro);
		values.put("resultado", _resultado);
		values.put("dato", _dato);

		resultado = db.insert(tablaCatalogos, null, values) > 0;

		return resultado;
	}

	/**
	 * SQLite assigns the id here, unlike rellenarDdTipoE, which inserts fixed ids; a row added
	 * this way gets the next autoincrement value.
	 */
	public boolean insertarDdTipoE(SQLiteDatabase db, String _cod, String _valor)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("cod", _cod);
		values.put("valor", _valor);

		resultado = db.insert(tablaDdTipoE, null, values) > 0;

		return resultado;
	}

	public boolean insertarDdTipoEstado(SQLiteDatabase db, String _cod, String _valor)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("cod", _cod);
		values.put("valor", _valor);

		resultado = db.insert(tablaDdTipoEstado, null, values) > 0;

		return resultado;
	}

	/**
	 * Resets the state lookup to exactly two rows, id 1 'NE' and id 2 'E'. Deleting first discards
	 * any other rows, and these fixed ids are what cuestionario.idestado points to.
	 */
	public void rellenarDdTipoEstado(SQLiteDatabase db)
	{
		db.execSQL("delete from " + tablaDdTipoEstado + ";");
		db.execSQL("insert or ignore into ddtipoestado values (1,'NE','NO ENVIADO');");
		db.execSQL("insert or ignore into ddtipoestado values (2,'E','ENVIADO');");
	}

	/**
	 * Rebuilds the element-type lookup with fixed ids so that existing catalogos.ddtipoe values
	 * keep their meaning; id 25 is not inserted and id 15 comes last. onUpgrade also inserts ids
	 * 29 to 33, so fresh and upgraded databases end up with the same rows for them.
	 */
	public void rellenarDdTipoE(SQLiteDatabase db)
	{
		db.execSQL("delete from " + tablaDdTipoE + ";");
		db.execSQL("insert or ignore into ddtipoe values (1,'E','ENCUESTA');");
		db.execSQL("insert or ignore into ddtipoe values (2,'F','FORMULARIO');");
		db.execSQL("insert or ignore into ddtipoe values (3,'B','BLOQUE');");
		db.execSQL("insert or ignore into ddtipoe values (4,'CHECKBOX','PREGUNTA TIPO CHECK');");
		db.execSQL("insert or ignore into ddtipoe values (5,'DATEPICKER','PREGUNTA TIPO DATE PICKER');");
		db.execSQL("insert or ignore into ddtipoe values (6,'TEXT','PREGUNTA TIPO EDIT BOX');");
		db.execSQL("insert or ignore into ddtipoe values (7,'NUMERIC','PREGUNTA TIPO NUMERICA');");
		db.execSQL("insert or ignore into ddtipoe values (8,'GPS','PREGUNTA TIPO GPS');");
		db.execSQL("insert or ignore into ddtipoe values (9,'GROUPBUTTON','PREGUNTA TIPO GROUP BUTTON');");
		db.execSQL("insert or ignore into ddtipoe values (10,'PHOTOGRAPHY','PREGUNTA TIPO PHOTOGRAPHY');");
		db.execSQL("insert or ignore into ddtipoe values (11,'CHOICE','PREGUNTA TIPO PICK ONE');");
		db.execSQL("insert or ignore into ddtipoe values (12,'RADIOBUTTON','PREGUNTA TIPO RADIO BUTTON');");
		db.execSQL("insert or ignore into ddtipoe values (13,'RATINGBAR','PREGUNTA TIPO RATING BAR');");
		db.execSQL("insert or ignore into ddtipoe values (14,'TIMEPICKER','PREGUNTA TIPO TIME PICKER');");
		db.execSQL("insert or ignore into ddtipoe values (16,'INFO','PREGUNTA TIPO INFO');");
		db.execSQL("insert or ignore into ddtipoe values (17,'MLTEXT','PREGUNTA TIPO MULTIPLE TEXTO');");
		db.execSQL("insert or ignore into ddtipoe values (18,'MLNUM','PREGUNTA TIPO MULTIPLE VALOR');");
		db.execSQL("insert or ignore into ddtipoe values (19,'GROUPOTHER','PREGUNTA TIPO GRUPO CON OTRO');");
		db.execSQL("insert or ignore into ddtipoe values (20,'CHECKBOXOTHER','PREGUNTA TIPO CHECK CON OTRO');");
		db.execSQL("insert or ignore into ddtipoe values (21,'CHECKBOXCLEAN','PREGUNTA TIPO CHECK CON CLEAN');");
		db.execSQL("insert or ignore into ddtipoe values (22,'LISTPICKER','PREGUNTA TIPO LISTADO ORDENABLE');");
		// borrarBusquedas relies on id 23 to find search-type catalog rows.
		db.execSQL("insert or ignore into ddtipoe values (23,'BUSQUEDA','PREGUNTA TIPO BUSQUEDA');");
		db.execSQL("insert or ignore into ddtipoe values (24,'MATRIZ','PREGUNTA TIPO MATRIZ');");
		db.execSQL("insert or ignore into ddtipoe values (26,'GRUPO','PREGUNTA TIPO GRUPO');");
		db.execSQL("insert or ignore into ddtipoe values (27,'SALTO','NODO TIPO SALTO');");
		db.execSQL("insert or ignore into ddtipoe values (28,'CIERRE','NODO TIPO CIERRE');");
		db.execSQL("insert or ignore into ddtipoe values (29,'DUMMY','NODO TIPO DUMMY');");
		db.execSQL("insert or ignore into ddtipoe values (30,'BARCODE','PREGUNTA TIPO BARCODE');");
		db.execSQL("insert or ignore into ddtipoe values (31,'ORDENACION','PREGUNTA TIPO ORDENACION');");
		db.execSQL("insert or ignore into ddtipoe values (32,'AUTOCOMPLETE','PREGUNTA TIPO AUTOCOMPLETE');");
		db.execSQL("insert or ignore into ddtipoe values (33,'COUNTDOWN','PREGUNTA TIPO CUENTA ATRAS');");
		db.execSQL("insert or ignore into ddtipoe values (15,'R','RESPUESTA');");
	}

	/**
	 * Always adds a new row without looking for a pending one; insertarORupdateHistorico is the
	 * variant that reuses a pending row.
	 */
	public boolean insertarHistorico(SQLiteDatabase db, int _idc, String _nombre, String _timestamp, Integer _idusuario,
			String _estadoFoto, String _estadoES, int _estadoEnvio, int _estadoCompleto)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("idc", _idc);
		values.put("nombre", _nombre);
		values.put("timestamp", _timestamp);
		values.put("idusuario", _idusuario);
		values.put("estadoFoto", _estadoFoto);
		values.put("estadoES", _estadoES);
		values.put("estadoEnvio", _estadoEnvio);
		values.put("estadoCompleto", _estadoCompleto);

		resultado = db.insert(tablaHistorico, null, values) > 0;

		return resultado;
	}

	/**
	 * Decides between insert and update from the pending rows (estadoEnvio 0) of this user and
	 * idc. The update matches those same pending rows.
	 */
	public boolean insertarORupdateHistorico(SQLiteDatabase db, int _idc, String _nombre, String _timestamp, Integer _idusuario,
			String _estadoFoto, String _estadoES, int _estadoEnvio, int _estadoCompleto)
	{
		// For example, with one pending row for user 4 and idc 9, a call with estadoEnvio 1
		// rewrites that row, so it is no longer pending and the next call inserts a new one. args
		// is reused for the update so that both statements select the same rows.
		boolean resultado = false;

		String query = "select count(id) from " + tablaHistorico + " where idusuario=? and idc=? and estadoEnvio=0;";
		String[] args = new String[] { Integer.toString(_idusuario), Integer.toString(_idc) };

		int num = 0;

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				num = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("idc", _idc);
		values.put("nombre", _nombre);
		values.put("timestamp", _timestamp);
		values.put("idusuario", _idusuario);
		values.put("estadoFoto", _estadoFoto);
		values.put("estadoES", _estadoES);
		values.put("estadoEnvio", _estadoEnvio);
		values.put("estadoCompleto", _estadoCompleto);

		if (num == 0)
		{
			resultado = db.insert(tablaHistorico, null, values) > 0;
		}
		else
		{
			resultado = db.update(tablaHistorico, values, "idusuario=? and idc=? and estadoEnvio=0", args) > 0;
		}

		return resultado;
	}

	/**
	 * Marks every pending row of the user as sent (estadoEnvio 1) with the given timestamp. The
	 * count guards the update, so with no pending rows it returns false without writing anything.
	 */
	public boolean updateHistorico(SQLiteDatabase db, Integer _idusuario, String timestamp)
	{
		boolean resultado = false;

		int num = -1;
		String query = "select count(id) from " + tablaHistorico + " where idusuario=? and estadoEnvio=0;";
		String[] args = new String[] { Integer.toString(_idusuario) };

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				num = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		if (num > 0)
		{
			ContentValues values = new ContentValues();
			values.put("estadoEnvio", 1);
			values.put("timestamp", timestamp);

			resultado = db.update(tablaHistorico, values, "idusuario = " + _idusuario + " and estadoEnvio=0", null) > 0;
		}

		return resultado;
	}

	/**
	 * Marks only this user's pending rows for one idc as sent, with no count query first; returns
	 * false when no row matched.
	 */
	public boolean updateHistorico(SQLiteDatabase db, int idc, int _idusuario, String timestamp)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("estadoEnvio", 1);
		values.put("timestamp", timestamp);

		resultado = db.update(tablaHistorico, values, "idusuario = " + _idusuario + " and idc = " + idc + " and estadoEnvio=0", null) > 0;

		return resultado;
	}

	/**
	 * Writes one row from the filtro1 to filtro5, tipo1 to tipo5, resultado, tiporesultado and
	 * dato values; the result of insert is discarded, so the caller gets no outcome.
	 */
	public void insertarBusquedas(SQLiteDatabase db, String _idcat, String _idpub, String _filtro1, String _tipo1, String _filtro2, String _tipo2,
			String _filtro3, String _tipo3, String _filtro4, String _tipo4, String _filtro5, String _tipo5, String _resultado, String _tiporesultado,
			String _dato)
	{

		ContentValues values = new ContentValues();
		values.put("idcat", _idcat);
		values.put("idpub", _idpub);
		values.put("filtro1", _filtro1);
		values.put("tipo1", _tipo1);
		values.put("filtro2", _filtro2);
		values.put("tipo2", _tipo2);
		values.put("filtro3", _filtro3);
		values.put("tipo3", _tipo3);
		values.put("filtro4", _filtro4);
		values.put("tipo4", _tipo4);
		values.put("filtro5", _filtro5);
		values.put("tipo5", _tipo5);
		values.put("resultado", _resultado);
		values.put("tiporesultado", _tiporesultado);
		values.put("dato", _dato);

		db.insert(tablaBusquedas, null, values);
	}

	/**
	 * Returns 0 when the row is written and -1 otherwise. The first call for a given idbusqueda,
	 * idusuario and idpub inserts a row with estado 1; later calls set estado back to 1 and
	 * refresh alias and timestamp, which reverses updateBValoracion. A null alias is stored as ''.
	 */
	public int insertarBValoracion(SQLiteDatabase db, int _idpub, String _idbusqueda, String _alias, String _idusuario)
	{
		int resultado = -1;
		int num = 0;

		String query = "select count(id) from " + tablaBValoraciones + " where idbusqueda=? and idusuario=? and idpublicacion=?;";
		String[] args = new String[] { _idbusqueda, _idusuario, Integer.toString(_idpub) };

		if (_alias == null)
		{
			_alias = "";
		}

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				num = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		if (num == 0)
		{
			ContentValues values = new ContentValues();
			values.put("idpublicacion", _idpub);
			values.put("idbusqueda", _idbusqueda);
			values.put("alias", _alias);
			values.put("idusuario", _idusuario);
			values.put("estado", 1);
			// The timestamp is stored as epoch milliseconds in text form.
			values.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));

			if (db.insert(tablaBValoraciones, null, values) != -1)
			{
				resultado = 0;
			}
		}
		else if (num != 0)
		{
			ContentValues values = new ContentValues();
			values.put("estado", 1);
			values.put("alias", _alias);
			values.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));

			if (db.update(tablaBValoraciones, values, "idbusqueda = ? and idusuario = ? and idpublicacion = ?", args) != -1)
			{
				resultado = 0;
			}
		}

		return resultado;
	}

	/**
	 * Runs a query supplied by the caller with its bind arguments and returns column 0 of every
	 * row as a string, in cursor order; no rows gives an empty list.
	 */
	public List<String> listaResultados(SQLiteDatabase db, String[] _args, String _query)
	{

		List<String> respuestas = new ArrayList<String>();

		Cursor c = db.rawQuery(_query, _args);
		if (c.moveToFirst())
		{
			do
			{
				respuestas.add(c.getString(0));
			}
			while (c.moveToNext());
		}
		c.close();

		return respuestas;
	}

	/**
	 * Returns the id of the catalog row that matches all seven ids, or -1 when none does. If
	 * several rows match, res is overwritten on each pass, so the last row the cursor returns
	 * wins.
	 */
	public int leerCatalogo(SQLiteDatabase db, int _idp, int _ider, int _idpubr, int _pubfr, int _pubbr, int _pubpr, int _pubrr)
	{
		int res = -1;

		String[] args;

		args = new String[] { Integer.toString(_idp), Integer.toString(_ider), Integer.toString(_idpubr), Integer.toString(_pubfr),
				Integer.toString(_pubbr), Integer.toString(_pubpr), Integer.toString(_pubrr) };
		String query = "select id from " + tablaCatalogos
						+ " where idp=? and ider=? and idpubr=? and pubfr=? and pubbr=? and pubpr=? and pubrr=?;";

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				res = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		return res;
	}

	/**
	 * Removes each of the user's publications through borrarPublicacion, with its dependent rows
	 * and files, and only then the usuario row. Every delete has its own transaction, so a failure
	 * part way through leaves the earlier deletes in place.
	 */
	public void borrarUsuario(SQLiteDatabase db, int idUsr)
	{
		String[] args = new String[] { Integer.toString(idUsr) };
		String query = "select id from " + tablaPublicacion + " where idusu=?;";

		Cursor c = db.rawQuery(query, args);

		if (c.moveToFirst())
		{
			do
			{
				borrarPublicacion(db, c.getInt(0), idUsr);
			}
			while (c.moveToNext());
		}
		c.close();

		// Every delete helper in this class follows this pattern: a SQLException is logged,
		// setTransactionSuccessful is skipped, and endTransaction then rolls the delete back
		// instead of throwing.
		db.beginTransaction();
		try
		{
			db.delete(tablaUsuario, "id=" + idUsr, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Order matters: the cr rows of each questionnaire go before the questionnaire itself, and
	 * borrarBusquedas runs before borrarCatalogos because it finds the searches through the
	 * publication's catalog rows. borrarHistoricos removes every historico row of the user, not
	 * only those of this publication.
	 */
	public void borrarPublicacion(SQLiteDatabase db, int _idpub, int _idusu)
	{
		String[] args = new String[] { Integer.toString(_idpub) };
		String query = "select id from " + tablaCuestionario + " where idpub=?;";
		int id;

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				id = c.getInt(0);
				if (id != -1)
				{
					borrarCR(db, id);
					borrarCuestionario(db, id);
				}
			}
			while (c.moveToNext());
		}
		c.close();

		borrarBusquedas(db, _idpub);
		borrarCatalogos(db, _idpub);
		borrarBValoracionAll(db, _idpub, _idusu);
		borrarPub(db, _idpub);
		borrarHistoricos(db, _idusu);
		borrarReglas(db, _idpub);
		borrarMultimedia(db, _idpub);
	}

	/**
	 * Condiciones are found through regla.idpub, and the regla rows are deleted through regla.idpub
	 * as well.
	 */
	protected void borrarReglas(SQLiteDatabase db, int _idpub)
	{
		// The condiciones are deleted before the reglas, because once the regla rows are gone
		// their idregla values can no longer be looked up.
		int id;

		String[] args = new String[] { Integer.toString(_idpub) };
		String query = "select idregla from " + tablaReglas + " where idpub=?;";

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				id = c.getInt(0);
				if (id != -1)
				{
					borrarCondiciones(db, id);
				}
			}
			while (c.moveToNext());
		}
		c.close();

		db.beginTransaction();
		try
		{
			db.delete(tablaReglas, "idpub=?", args);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes every condicion with this idregla in one transaction.
	 */
	protected void borrarCondiciones(SQLiteDatabase db, int idRegla)
	{

		db.beginTransaction();
		try
		{
			db.delete(tablaCondicion, "idregla = " + idRegla, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * The files are removed before the rows because their paths are read from those rows.
	 * File.delete returns false for a missing file and that result is ignored, so the rows are
	 * deleted even when no file was.
	 */
	protected void borrarMultimedia(SQLiteDatabase db, int _idpub)
	{
		String[] args = new String[] { Integer.toString(_idpub) };
		String query = "select url from multimedia where idpub=?;";
		String nombreArchivo;

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				nombreArchivo = c.getString(0);
				File file = new File(nombreArchivo);
				file.delete();

			}
			while (c.moveToNext());
		}
		c.close();

		db.beginTransaction();
		try
		{
			db.delete(tablaMultimedia, "idpub=" + _idpub, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes the rows of one publication for one user only; other users' rows for that
	 * publication stay.
	 */
	protected void borrarBValoracionAll(SQLiteDatabase db, int _idpub, int _idusuario)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaBValoraciones, "idpublicacion = " + _idpub + " and idusuario = " + _idusuario, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes all historico rows of the user, with no filter on questionnaire or publication.
	 */
	protected void borrarHistoricos(SQLiteDatabase db, int _idusuario)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaHistorico, "idusuario=" + _idusuario, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * For each catalog row of the publication with ddtipoe 23, deletes the busquedas rows that
	 * share its pubpr, one transaction per catalog row. It only finds them while those catalog
	 * rows still exist.
	 */
	protected void borrarBusquedas(SQLiteDatabase db, int _idpub)
	{
		String[] args = new String[] { Integer.toString(_idpub) };
		String query = "select pubpr from " + tablaCatalogos + " where idp=? and ddtipoe=23;";

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				db.beginTransaction();
				try
				{
					db.delete(tablaBusquedas, "pubpr=" + c.getString(0), null);
					db.setTransactionSuccessful();
				}
				catch (SQLException e)
				{
					Log.e(tag, e.toString());
				}
				finally
				{
					db.endTransaction();
				}
			}
			while (c.moveToNext());
		}
		c.close();

	}

	/**
	 * Deletes only the publicacion row; the rows that depend on it are handled by the other
	 * methods borrarPublicacion calls.
	 */
	protected void borrarPub(SQLiteDatabase db, int _idpub)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaPublicacion, "id=" + _idpub, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes every catalog node of the publication, matched by idp.
	 */
	protected void borrarCatalogos(SQLiteDatabase db, int _idpub)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaCatalogos, "idp=" + _idpub, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Each caller in this class runs borrarCR first, so the questionnaire's cr rows are already
	 * gone when its row is deleted.
	 */
	protected void borrarCuestionario(SQLiteDatabase db, int _idCuestionario)
	{
		Log.i(tag, "borrarCuestionario " + _idCuestionario);

		db.beginTransaction();
		try
		{
			db.delete(tablaCuestionario, "id=" + _idCuestionario, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * The argument is matched against cr.idc, so this removes all answer rows of one cuestionario,
	 * not a single cr row.
	 */
	protected void borrarCR(SQLiteDatabase db, int _idCR)
	{
		Log.i(tag, "borrarCR " + _idCR);

		db.beginTransaction();
		try
		{
			db.delete(tablaCR, "idc=" + _idCR, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Deletes every questionnaire of the publication together with its answers, as
	 * borrarPublicacion does, but keeps the publication, catalogs, rules and history.
	 */
	public void borrarCuestionariosAsociados(SQLiteDatabase db, int _idpub)
	{

		String[] args = new String[] { Integer.toString(_idpub) };
		String query = "select id from " + tablaCuestionario + " where idpub=?;";
		int id;

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				id = c.getInt(0);
				if (id != -1)
				{
					borrarCR(db, id);
					borrarCuestionario(db, id);
				}
			}
			while (c.moveToNext());
		}
		c.close();

	}

	/**
	 * Sets estado 0 and a fresh timestamp on the user's rows for this idbusqueda in any
	 * publication. idbusqueda is bound as a parameter while the user id is concatenated into the
	 * clause.
	 */
	public void updateBValoracion(SQLiteDatabase db, String _idbusqueda, int _idusuario)
	{
		ContentValues values = new ContentValues();
		values.put("estado", 0);
		values.put("timestamp", Long.toString(Calendar.getInstance().getTimeInMillis()));

		db.update(tablaBValoraciones, values, "idbusqueda = ? and idusuario = " + _idusuario,
				new String[] { String.valueOf(_idbusqueda) });
	}

	/**
	 * Deletes one questionnaire and its answers; the historico rows that point at it are left in
	 * place.
	 */
	public void borrarCuestionarioHistorico(SQLiteDatabase db, int _idc)
	{
		borrarCR(db, _idc);
		borrarCuestionario(db, _idc);
	}

	/**
	 * Unlike updateBValoracion, this is limited to a single publication, and it removes the row
	 * instead of changing estado.
	 */
	public void borrarBValoracion(SQLiteDatabase db, int _idbusqueda, int _idusuario, int _idpub)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaBValoraciones, "idbusqueda = " + _idbusqueda + " and idusuario = " + _idusuario + " and idpublicacion = " + _idpub,
					null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns the questionnaire's idusuario, or 0 when no row has that id.
	 */
	public Integer DevuelveusuarioCuestionario(SQLiteDatabase db, Integer _idcuestionario)
	{
		Integer resultado = 0;

		String[] args = new String[] { String.valueOf(_idcuestionario) };
		String query = "select idusuario from " + tablaCuestionario + " where id=?;";

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				resultado = c.getInt(0);
			}
			while (c.moveToNext());
		}
		c.close();

		return resultado;
	}

	/**
	 * Builds one Favoritos for each bvaloraciones row of the publication and user, ordered by id,
	 * so the list follows insertion order; rows with estado 0 are included. estado is read as an
	 * int and passed on as its string form, and idbusqueda goes to setGfk_id.
	 */
	public List<Favoritos> DevuelveListadoFavoritos(SQLiteDatabase db, String _idpublicacion, int _idusuario)
	{
		List<Favoritos> res = new ArrayList<Favoritos>();

		String[] args = new String[] { _idpublicacion, String.valueOf(_idusuario) };
		String query = "select alias, estado, idbusqueda, timestamp from " + tablaBValoraciones
						+ " where idpublicacion=? and idusuario=? order by id";

		Cursor c = db.rawQuery(query, args);
		if (c.moveToFirst())
		{
			do
			{
				Favoritos aux = new Favoritos();

				aux.setAlias(c.getString(0));
				aux.setEstado(String.valueOf(c.getInt(1)));
				aux.setGfk_id(c.getString(2));
				aux.setTimestamp(c.getString(3));

				res.add(aux);
			}
			while (c.moveToNext());
		}
		c.close();

		return res;
	}

	/**
	 * Copies title, body, date (into timestamp) and estado from the Mensaje, attaches the given
	 * user id, and reports success as a positive rowid.
	 */
	public boolean insertarMensaje(SQLiteDatabase db, Mensaje msj, int idusr)
	{
		boolean resultado = false;

		ContentValues values = new ContentValues();
		values.put("title", msj.getTitle());
		values.put("body", msj.getBody());
		values.put("timestamp", msj.getDate());
		values.put("idusuario", idusr);
		values.put("estado", msj.getEstado());

		resultado = db.insert(tablaMensajes, null, values) > 0;

		return resultado;
	}

	public void borrarMensaje(SQLiteDatabase db, int idMsj)
	{
		db.beginTransaction();
		try
		{
			db.delete(tablaMensajes, "id=" + idMsj, null);
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(tag, e.toString());
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Sets estado 1 on the message with this id; insertarMensaje stores whatever estado the
	 * Mensaje carries.
	 */
	public void updateEstadoMsj(SQLiteDatabase db, int idmsj)
	{
		ContentValues values = new ContentValues();
		values.put("estado", 1);

		db.update(tablaMensajes, values, "id = " + idmsj, null);
	}

	/**
	 * Matches on publicacion.ider, so every publication row with that ider gets the new
	 * timestamp_datos.
	 */
	public void updateTimestampDatos(SQLiteDatabase db, int ider, String timestamp)
	{
		ContentValues values = new ContentValues();
		values.put("timestamp_datos", timestamp);

		db.update(tablaPublicacion, values, "ider = " + ider, null);
	}

	/**
	 * Sets estadoEnvio 2 on every historico row of the questionnaire, for any user; the pending
	 * queries only match 0, so these rows no longer count as pending.
	 */
	public void desactivarCuestionarioHistorico(SQLiteDatabase db, int contestada)
	{
		ContentValues values = new ContentValues();
		values.put("estadoEnvio", 2);

		db.update(tablaHistorico, values, "idc = " + contestada, null);
	}

	/**
	 * Sets estadoEnvio back to 0 on every historico row of the questionnaire, making them pending
	 * again, including rows already marked 1.
	 */
	public void activarCuestionarioHistorico(SQLiteDatabase db, int contestada)
	{
		ContentValues values = new ContentValues();
		values.put("estadoEnvio", 0);

		db.update(tablaHistorico, values, "idc = " + contestada, null);
	}
}
