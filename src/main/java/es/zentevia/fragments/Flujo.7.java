package es.zentevia.fragments;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.reglas.Condicion;
import es.zentevia.reglas.Regla;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements
		CordovaInterface, LocationListener {

	protected ArrayList<Campos_Encuesta> preguntasPagActual;
	protected Encuesta theForm;
	protected int posCampo;
	protected int idseleccionada;
	protected SQLiteDatabase db;
	protected ManejadorBd manejadorbd;

	protected String tag = Flujo.class.getName();

	// Para que solo aparezca el mensaje una vez
	protected boolean mostrarMensaje = true;
	protected boolean lastIsCierre = false;

	/**
	 * Pre-display rule pass for the field at posCampo: response rules first, then question rules.
	 * A plain "salto" or "cierre" field without question rules jumps directly. Matrix
	 * sub-questions get the same treatment.
	 */
	protected void comprobarReglaPriori() {
		Campos_Encuesta ce = theForm.fields.get(posCampo);
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori", "ce.reglasResp.size() > 0");
			// Each response keeps an untouched copy of its label the first time rules run, so
			// later substitutions can restart from the original text.
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaPreg(ce);
		} else if (ce.getType().equalsIgnoreCase("salto")) {
			Log.i(tag, "salto " + ce.getPubpr() + " " + ce.getDato());
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// The jump goes to the lowest page of the question whose pubpr equals this field's
			// dato. With no match, the page does not change and nothing is redrawn.
			String query = "select pagina from catalogos where pubpr=? order by pagina;";
			String[] args = new String[] { ce.getDato() };
			Cursor cursor = db.rawQuery(query, args);
			// Nos aseguramos de que existe al menos un registro
			if (cursor.moveToFirst()) {
				theForm.setPagina_actual(cursor.getInt(0));
				Log.i(tag, "DisplayForm:comprobarReglaPriori:salto");
				DisplayForm();
			}
			cursor.close();
			manejadorbd.cerrarBasedatos(db);
		} else if (ce.getType().equalsIgnoreCase("cierre")) {
			// Closing means moving to the last page, whose number equals the page count.
			theForm.setPagina_actual(theForm.getPages());
			Log.i(tag, "DisplayForm:comprobarReglaPriori:cierre");
			DisplayForm();
		}

		// This check runs even after a jump or close above, so matrix rows are still evaluated
		// against the new state.
		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				// Matrix rows may contain null entries, which are skipped.
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaPreg(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Same pass as the no-argument version, but for an explicitly given field instead of the one
	 * at posCampo.
	 */
	protected void comprobarReglaPriori(Campos_Encuesta ce) {
		Log.i("comprobarReglaPriori ce", "comprobarReglaPriori ce:" + ce.getType() + "->" + ce.getPubpr());
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasResp.size() > 0");
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaPreg(ce);
		} else if (ce.getType().equalsIgnoreCase("salto")) {
			Log.i(tag, "salto " + ce.getPubpr() + " " + ce.getDato());
			setManejador();
			db = manejadorbd.getReadableDatabase();
			String query = "select pagina from catalogos where pubpr=? order by pagina;";
			String[] args = new String[] { ce.getDato() };
			Cursor cursor = db.rawQuery(query, args);
			// Nos aseguramos de que existe al menos un registro
			if (cursor.moveToFirst()) {
				theForm.setPagina_actual(cursor.getInt(0));
				Log.i(tag, "DisplayForm:comprobarReglaPriori:salto");
				DisplayForm();
			}
			cursor.close();
			manejadorbd.cerrarBasedatos(db);
		} else if (ce.getType().equalsIgnoreCase("cierre")) {
			theForm.setPagina_actual(theForm.getPages());
			Log.i(tag, "DisplayForm:comprobarReglaPriori:cierre");
			DisplayForm();
		}

		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaPreg(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Masking-only variant: question rules are applied through ejecutarReglaMasking, so jumps,
	 * closes, substitutions and messages are not triggered.
	 */
	protected void comprobarMasking(Campos_Encuesta ce) {
		Log.i("comprobarReglaPriori ce", "comprobarReglaPriori ce:" + ce.getType() + "->" + ce.getPubpr());
		if (ce.getReglasResp().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasResp.size() > 0");
			Collection<Respuesta> c = ce.getRespuestas().values();

			Iterator<Respuesta> itr = c.iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.getLabelCopy() == null) {
					resp.setLabelCopy(resp.getLabel());
				}
			}
			ejecutarReglaResp(ce);
		}
		if (ce.getReglasPreg().size() > 0) {
			Log.i("comprobarReglaPriori ce", "ce.reglasPreg.size() > 0");
			if (ce.getLabelCopy() == null) {
				ce.setLabelCopy(ce.getLabel());
			}

			ejecutarReglaMasking(ce);
		}

		if (ce.getType().equalsIgnoreCase("matriz")) {
			for (Campos_Encuesta campo : ce.getPreguntasMatriz()) {
				if (campo != null) {
					if (campo.getReglasPreg().size() > 0) {
						if (campo.getLabelCopy() == null) {
							campo.setLabelCopy(campo.getLabel());
						}

						ejecutarReglaMasking(campo);
					}

					if (campo.getReglasResp().size() > 0) {
						Collection<Respuesta> c = campo.getRespuestas().values();

						Iterator<Respuesta> itr = c.iterator();
						while (itr.hasNext()) {
							Respuesta resp = itr.next();
							if (resp.getLabelCopy() == null) {
								resp.setLabelCopy(resp.getLabel());
							}

							ejecutarReglaResp(campo);
						}
					}
				}
			}
		}
	}

	/**
	 * Evaluates only "masking" rules, with the same chain semantics as in ejecutarReglaPreg. Stops
	 * at the first rule that does not end in "1". Errors are logged and swallowed, leaving
	 * visibility unchanged.
	 */
	protected void ejecutarReglaMasking(Campos_Encuesta ce) {
		try {
			Log.i("ejecutarReglaPreg", "Entra " + ce.getPubpr() + " numReglas:" + ce.getReglasPreg().size());
			boolean visible = true;

			boolean masking = false;

			// Restoring the pristine label also undoes any earlier substitution, because this pass
			// does not reapply it.
			ce.setLabel(ce.getLabelCopy());
			for (int i = 0; i < ce.getReglasPreg().size(); i++) {
				Regla regla = ce.getReglasPreg().get(i);
				Log.i("ejecutarReglaPreg", regla.toString());

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					masking = true;
					String resMasking = "";

					for (Condicion cond : regla.getCondiciones()) {
						Log.i("ejecutarReglaPreg", cond.toString());
						resMasking = this.evalCondicionMasking(cond);
						Log.i("Masking", resMasking);
						if (resMasking.equalsIgnoreCase("1")) {
							visible = true;
							break;
						} else if (resMasking.equalsIgnoreCase("0")) {
							visible = false;
							break;
						}

						visible = false;

					}

					if (!resMasking.equalsIgnoreCase("1")) {
						break;
					}
				}
			}

			// Visibility is only touched when the field has at least one masking rule.
			if (masking) {
				doMasking(ce, visible);
			}
		} catch (Exception ex) {
			Log.i("ejecutarReglaPreg", ex.toString());
			ex.printStackTrace();
		}
	}

	// Revisa las preguntas de la pag actual en busca de reglas que puedan
	// dar problemas como las validaciones
	protected boolean comprobarReglaPosteriori() {
		Log.i(tag, "comprobarReglaPosteriori preguntasPagActual=" + preguntasPagActual.size());

		for (int i = 0; i < preguntasPagActual.size(); i++) {
			Campos_Encuesta ce = preguntasPagActual.get(i);
			Log.i(tag,
					"Preg " + ce.getPubpr() + " " + ce.getType() + " pag " + ce.getPage() + " visible="
							+ ce.isVisible());

			// Only the first visible question on the current page that has question rules is
			// validated, and its result is returned at once; later questions on the same page are
			// not checked in this call.
			if (ce.isVisible() && ce.getPage() == theForm.getPagina_actual() && ce.getReglasPreg().size() > 0) {
				return this.ejecutarReglaPregPosteriori(ce);
			}
		}

		return true;
	}

	/**
	 * Runs only "validacion" rules. Other rule types are ignored after the page has been answered.
	 */
	protected boolean ejecutarReglaPregPosteriori(Campos_Encuesta ce) {
		try {
			boolean validacion = false;

			String msj = "";
			for (Regla regla : ce.getReglasPreg()) {
				if (regla.getTipo().equalsIgnoreCase("validacion")) {
					Log.i(tag, "ejecutarReglaPregPosteriori: validacion" + regla.getIdRegla());
					for (Condicion cond : regla.getCondiciones()) {
						String texto = this.evalCondicionValidacion(cond);
						Log.i(tag, "ejecutarReglaPregPosteriori: validacion=" + texto);
						// 0 no ha pasado la validacion
						// 1 si ha pasado la validacion
						// -1 no ha terminado de completar el campo y espera
						// introducir mas datos para evaluar la validacion
						if (texto.equalsIgnoreCase("0")) {
							validacion = true;
							msj = regla.getTexto();
							break;
						} else if (!texto.equalsIgnoreCase("-1")) {
							validacion = false;
							break;
						}
					}
				}

				// The first failed validation rule stops the scan, so only its message is shown.
				if (validacion) {
					break;
				}
			}

			// Returning false tells the caller to keep the user on the current page until the
			// popup is dismissed and the answer changes.
			if (validacion) {
				AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
				LayoutInflater inflater = this.getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(v);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);

				alert.setCancelable(false);

				TextView text = (TextView) v.findViewById(R.id.TextView01);
				text.setText(msj);

				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(getText(R.string.btn_ok));
				boton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();
					}
				});
				alert.show();

				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Log.i(tag, "ejecutarReglaPregPosteriori:" + e.toString());
		}

		return true;
	}

	/**
	 * Applies all question rules of a field in list order. Several types redraw the form
	 * (DisplayForm), so rules after a jump or close run against the new page state. Exceptions are
	 * logged and the remaining rules are skipped.
	 */
	protected void ejecutarReglaPreg(Campos_Encuesta ce) {
		try {
			Log.i("ejecutarReglaPreg", "Entra " + ce.getPubpr() + " numReglas:" + ce.getReglasPreg().size());
			boolean visible = true;

			boolean masking = false;
			boolean cierre = false;

			boolean mensaje = false;
			String msj = "";

			// The label is reset from its pristine copy before the rules run, so "$regla."
			// placeholders are replaced afresh on each evaluation instead of on an already
			// substituted text.
			ce.setLabel(ce.getLabelCopy());
			for (int i = 0; i < ce.getReglasPreg().size(); i++) {
				Regla regla = ce.getReglasPreg().get(i);
				Log.i("ejecutarReglaPreg", regla.toString());

				if (regla.getTipo().equalsIgnoreCase("masking")) {
					masking = true;
					String resMasking = "";

					// Conditions act as an ordered chain: the first "1" shows the question and the
					// first "0" hides it. If every condition returns something else, such as "-1",
					// the question stays hidden.
					for (Condicion cond : regla.getCondiciones()) {
						Log.i("ejecutarReglaPreg", cond.toString());
						resMasking = this.evalCondicionMasking(cond);
						Log.i("Masking", resMasking);
						if (resMasking.equalsIgnoreCase("1")) {
							visible = true;
							break;
						} else if (resMasking.equalsIgnoreCase("0")) {
							visible = false;
							break;
						}

						visible = false;

					}

					// Any masking outcome other than shown stops processing the remaining rules,
					// so substitution, jump, close and message rules after a hiding mask are
					// skipped.
					if (!resMasking.equalsIgnoreCase("1")) {
						break;
					}

				} else if (regla.getTipo().equalsIgnoreCase("sustitucion")) {
					// Each condition yields both a flag (valor) and the replacement text. The
					// first condition with flag "1" wins; when none does, the last condition's
					// text is used as a fallback unless its flag is "-1".
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String valor = this.evalCondicionSust2(cond);
						String texto = this.evalCondicionSust(cond);

						Log.i("Sust", "valor:" + valor + " texto:" + texto);

						// Replacement text may itself reference other answers through "$node"
						// markers, which are resolved before it is inserted.
						if (texto.contains("$node")) {
							texto = this.reemplazarCondiciones(texto);
						}

						// For a "dummy" question the substitution stores a value in the question's
						// own answer and advances one page, so a dummy never stays on screen.
						if (ce.getType().equalsIgnoreCase("dummy")) {
							if (!valor.equalsIgnoreCase("-1")) {
								if (valor.equalsIgnoreCase("1")) {
									Respuesta resp = ce.getRespuestas().get(ce.getPubrr());

									if (resp != null) {
										Log.i(tag, "set valor dummy " + texto);

										resp.setValor(texto);
										theForm.setPagina_actual(theForm.getPagina_actual() + 1);
										Log.i(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
										this.DisplayForm();
										break;
									}
								} else if (j == regla.getCondiciones().size() - 1) {
									Respuesta resp = ce.getRespuestas().get(ce.getPubrr());

									if (resp != null) {
										Log.i(tag, "set valor dummy " + texto);

										resp.setValor(texto);
										theForm.setPagina_actual(theForm.getPagina_actual() + 1);
										Log.i(tag, "DisplayForm:ejecutarReglaPreg:sustitucionDummy");
										this.DisplayForm();
										break;
									}
								}
							}
						} else {
							String[] sustituciones = ce.getLabelCopy().split("$regla");
							if (sustituciones.length - 1 > 1) {
								if (!valor.equalsIgnoreCase("-1")) {
									if (valor.equalsIgnoreCase("1")) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									} else if (j == regla.getCondiciones().size() - 1) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									}
								} else {
									// A "-1" flag means the condition cannot be decided yet, so
									// the placeholder is blanked rather than left visible as raw
									// "$regla." text.
									ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), ""));
								}

							} else {
								if (!valor.equalsIgnoreCase("-1")) {
									if (valor.equalsIgnoreCase("1")) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									} else if (j == regla.getCondiciones().size() - 1) {
										ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), texto));
										break;
									}
								} else {
									ce.setLabel(ce.getLabel().replace("$regla." + regla.getCodigo(), ""));
								}

							}
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("salto")) {

					String texto = "";
					// A "1" looks up the first page of the target question, filtered by the
					// selected id, and jumps there. A "0" or an unfinished "-1" leaves the target
					// undetermined, so the form moves to the next page.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						texto = this.evalCondicionSalto(cond);
						Log.i(tag, "Texto: " + texto);
						if (texto.equalsIgnoreCase("1")) {
							// cogemos pagina del pubpr
							setManejador();
							db = manejadorbd.getReadableDatabase();
							String query = "select pagina from catalogos where pubpr=? and idp=? order by pagina;";
							String[] args = new String[] { ce.getDato(), Integer.toString(idseleccionada) };
							Cursor cursor = db.rawQuery(query, args);
							// Nos aseguramos de que existe al menos un registro
							if (cursor.moveToFirst()) {
								theForm.setPagina_actual(cursor.getInt(0));
							}
							cursor.close();
							manejadorbd.cerrarBasedatos(db);
							break;
						} else if (texto.equalsIgnoreCase("0")) {
							break;
						}// else = -1 aun no ha completado la regla
					}

					// Without a resolved jump, the form falls through to the next page, so every
					// jump rule always redraws the form.
					if (!texto.equalsIgnoreCase("1")) {
						theForm.setPagina_actual(theForm.getPagina_actual() + 1);
					}

					Log.i(tag, "DisplayForm:ejecutarReglaPreg:salto a " + theForm.getPagina_actual());
					this.DisplayForm();
				} else if (regla.getTipo().equalsIgnoreCase("cierre")) {
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicionCierre(cond);
						Log.i(tag, "Cierre " + texto);
						// 0 no se cierra
						// 1 si se cierra
						// -1 no ha terminado de completar el campo y espera
						// introducir mas datos para evaluar la regla
						if (texto.equalsIgnoreCase("1")) {
							cierre = true;
							break;
						} else if (texto.equalsIgnoreCase("0")) {
							cierre = false;
							break;
						}

						cierre = false;

					}

					if (cierre) {
						theForm.setPagina_actual(theForm.getPages());
						Log.i(tag, "DisplayForm:ejecutarReglaPreg:cierre");
						this.lastIsCierre = true;
						this.DisplayForm();

						// Emergente de cierre
						AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
						LayoutInflater inflater = this.getActivity().getLayoutInflater();
						View v = inflater.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(v);
						alert.setInverseBackgroundForced(true);
						alert.setIcon(R.drawable.icon);
						alert.setTitle(R.string.app_name);

						alert.setCancelable(false);

						TextView text = (TextView) v.findViewById(R.id.TextView01);
						text.setText(regla.getTexto());

						Button boton = (Button) v.findViewById(R.id.Button01);
						boton.setText(getText(R.string.btn_ok));
						boton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								alert.cancel();
								persistirEnviarCuestionario(null);
							}
						});
						alert.show();

					} else {
						// When no condition closes the survey, the form still moves on one page
						// and redraws.
						this.lastIsCierre = false;
						theForm.setPagina_actual(theForm.getPagina_actual() + 1);
						this.DisplayForm();
					}
				} else if (regla.getTipo().equalsIgnoreCase("trigger")) {
					// Trigger conditions are only evaluated here. The loop stops at the first "1",
					// and the result is not otherwise used.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicion(cond);
						if (texto.equalsIgnoreCase("1")) {
							break;
						}
					}
				} else if (regla.getTipo().equalsIgnoreCase("mensaje")) {
					// Only the first matching condition's rule text becomes the message. A later
					// message rule with a match overwrites msj.
					for (int j = 0; j < regla.getCondiciones().size(); j++) {
						Condicion cond = regla.getCondiciones().get(j);
						String texto = this.evalCondicion(cond);
						if (texto.equalsIgnoreCase("1")) {
							msj = regla.getTexto();
							mensaje = true;
							break;
						}
					}
				}
			}

			if (masking) {
				// With masking, the message appears only if the question ended up visible.
				// mostrarMensaje limits it to one popup for the life of this activity.
				if (visible && mensaje && mostrarMensaje) {
					mostrarMensaje = false;
					// Emergente de mensaje
					AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
					LayoutInflater inflater = this.getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.popuptxtencuesta, null);
					alert.setView(v);
					alert.setInverseBackgroundForced(true);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);

					alert.setCancelable(false);

					TextView text = (TextView) v.findViewById(R.id.TextView01);
					text.setText(msj);

					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
				}
				// doMasking runs after the message popup, whether or not the popup was shown.
				doMasking(ce, visible);
			} else {
				if (mensaje && mostrarMensaje) {
					mostrarMensaje = false;
					// Emergente de mensaje
					AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
					LayoutInflater inflater = this.getActivity().getLayoutInflater();
					View v = inflater.inflate(R.layout.popuptxtencuesta, null);
					alert.setView(v);
					alert.setInverseBackgroundForced(true);
					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.app_name);

					alert.setCancelable(false);

					TextView text = (TextView) v.findViewById(R.id.TextView01);
					text.setText(msj);

					Button boton = (Button) v.findViewById(R.id.Button01);
					boton.setText(getText(R.string.btn_ok));
					boton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
				}
			}
		} catch (Exception ex) {
			Log.i("ejecutarReglaPreg", ex.toString());
			ex.printStackTrace();
		}
	}
}
