package es.zentevia.fragments;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.Collection;
import java.util.Iterator;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface,
		LocationListener {

	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();

	protected ManejadorBd manejadorbd;
	protected SQLiteDatabase db;

	protected Campos_Encuesta doMasking(Campos_Encuesta ce, boolean visible) {

		Log.i(tag, "doMasking:" + ce.getType() + " " + ce.getPubpr() + " " + visible);
		if (ce.getType().equalsIgnoreCase("grupo")) {
			for (int i = 0; i < ce.getPreguntasDelGrupo().size(); i++) {
				Campos_Encuesta campo = ce.getPreguntasDelGrupo().get(i);
				campo.setVisible(visible);

				for (int j = 0; j < theForm.getFields().size(); j++) {
					Campos_Encuesta campoe = theForm.getFields().get(j);
					if (campo.getPubpr() == campoe.getPubpr()) {
						campoe.setVisible(visible);
						doMasking(campoe, visible);
					}

				}

				doMasking(campo, visible);

			}
		} else {
			ce.setVisible(visible);

		}
		return ce;
	}

	protected void ejecutarReglaResp(Campos_Encuesta ce) {

		try {
			Log.i("ejecutarReglaResp", "Entra");
			Collection<Respuesta> c = ce.getRespuestas().values();
			Iterator<Respuesta> itr = c.iterator();
			Respuesta resp = null;
			while (itr.hasNext()) {
				resp = itr.next();
				resp.setVisible(true);
				resp.setLabel(resp.getLabelCopy());
			}
			for (int i = 0; i < ce.reglasResp.size(); i++) {
				String resMasking = "";
				String texto = "";
				Regla regla = ce.reglasResp.get(i);

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						resMasking = evalCondicionMasking(cond);
						if (resMasking.equalsIgnoreCase("1") || resMasking.equalsIgnoreCase("0")) {

							break;
						}
					}
					if (!resMasking.equalsIgnoreCase("1")) {
						resp = ce.getRespuestas().get(regla.getPubrr());
						if (resp != null) {
							resp.setVisible(false);
							resp.setContestada(false);
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
					
					resp = ce.getRespuestas().get(regla.getPubrr());
					Log.i(tag,"Label "+resp.getLabel()+" copy "+resp.getLabelCopy());	
					
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						 String valor = evalCondicionSust2(cond);
						 texto = evalCondicionSust(cond);
						 Log.i("Sust","valor:"+valor+" texto:"+texto);
						 
						 if(texto.contains("$node")){
							 texto =reemplazarCondiciones(texto) ;
								
						 }

						String sustituciones[] = resp.getLabelCopy().split(
								"$regla");
						if ((sustituciones.length - 1) > 1) {

							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									resp.setLabel(resp.getLabel().replace(
											"$regla." + regla.getCodigo(),
											texto));
									break;

								} else {
									if (j == regla.getCondiciones().size() - 1) {
										resp.setLabel(resp.getLabel().replace(
												"$regla." + regla.getCodigo(),
												texto));

										break;
									}
								}
							} else {
								
								resp.setLabel(resp.getLabel().replace(
										"$regla." + regla.getCodigo(),
										""));
							} 

						} else {
							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									resp.setLabel(resp.getLabel().replace(
											"$regla." + regla.getCodigo(),
											texto));
									break;

								} else {
									if (j == regla.getCondiciones().size() - 1) {
										resp.setLabel(resp.getLabel().replace(
												"$regla." + regla.getCodigo(),
												texto));

										break;
									}
								}
							} else {
								
								resp.setLabel(resp.getLabel().replace(
										"$regla." + regla.getCodigo(),
										""));
							}

						}

						
					}

				}
			}

		} catch (Exception e) {

			Log.i("ejecutarReglaResp", e.toString());
		}

	}

	protected String evalCondicionMasking(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				expr = c.getString(0);
				c.close();
				manejadorbd.cerrarBasedatos(db);

				if (expr.equalsIgnoreCase("1")) {

					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSalto(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicion(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionEval(String exp) {
		String val = "";
		try {
			Log.i("evalCondicionEval", exp);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			String expr = exp;
			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				val = c.getString(0);
				c.close();
				manejadorbd.cerrarBasedatos(db);

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicionEval", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionCierre(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());

			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "1";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "-1";

				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);
				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionValidacion(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("1");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}
			Log.i("evalCondicion", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicion", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);

					val = reemplazarCondiciones(condicion.getReturnVal());
				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);

					val = "-1";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSust(Condicion condicion) {
		String val = "";
		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}

			Log.i("evalCondicionSust", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicionSust", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());

				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = reemplazarCondiciones(condicion.getReturnVal());
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}
		return val;

	}

	protected String evalCondicionSust2(Condicion condicion) {
		String val = "";

		try {

			if (condicion.getExpresion().length() == 0) {
				condicion.setExpresion("0");
			}

			String expr = reemplazarCondiciones(condicion.getExpresion());
			if (condicion.getExpresion().contains("random")) {
				condicion.setExpresion(expr);
			}

			Log.i("evalCondicionSust2", expr);
			setManejador();
			db = manejadorbd.getReadableDatabase();

			if (expr.length() == 0 || expr == null) {
				expr = "0";
			}

			Cursor c = db.rawQuery("select " + expr + ";", null);

			if (c.moveToFirst()) {
				Log.i("evalCondicionSust2", c.getString(0));
				if (c.getInt(0) == 1) {

					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "1";

				} else {
					c.close();
					manejadorbd.cerrarBasedatos(db);
					val = "0";
				}

			} else {
				c.close();
				manejadorbd.cerrarBasedatos(db);

				val = "-1";
			}

		} catch (Exception e) {
			manejadorbd.cerrarBasedatos(db);

			Log.i("evalCondicion", e.toString());
			val = "-1";

		}

		return val;
	}

}
