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
import es.zentevia.utilidades.Camara;
import es.zentevia.utilidades.Utilidades;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {
	protected int idseleccionada;
	protected String tag = Flujo.class.getName();
	protected ManejadorBd manejadorbd;
	protected Encuesta theForm;
	protected SQLiteDatabase db;
	protected String params="";
	protected Camara ut;

	/**
	 * Replaces the answer references ($...) and the functions found in a
	 * condition with their values, calling itself again until nothing is
	 * left to replace.
	 */
	protected String reemplazarCondiciones(String cond) {
		// Resolves one construct per call and then calls itself on the result, so a condition is
		// finished only when no "$" and no known function name is left in it. The branches are
		// tested in a fixed order, and all "$" references are replaced before any function is
		// evaluated. A function's arguments can therefore be answer references, because those are
		// already values by the time the function runs.
		Log.i("reemplazarCondiciones", cond);
		try {

			// Each "$" reference is one token running from the first "$" up to the next space, or
			// to the end of the string. Its dot-separated parts are used as [1] a field id
			// (pubpr), then either [2] a mode, or [2] an answer id and [3] a mode. For example,
			// "$p.12.3.check == 1" gives rango "$p.12.3.check" and rangos {"$p","12","3","check"}.
			if (cond.contains("$")) {

				Log.i("reemplazarCondiciones", "contiene $");
				int iniRango = cond.indexOf("$");
				// When the first space in the string comes before the "$", the search is repeated
				// starting from the "$". This keeps the token from being cut off at a space that
				// belongs to earlier text.
				int finRango = cond.indexOf(" ");
				if (finRango < iniRango)
					finRango = cond.indexOf(" ", iniRango);
				if (finRango == -1)
					finRango = cond.length();
				String rango = cond.substring(iniRango, finRango);
				String espacio = "";
				// espacio holds the single character right after the token. When it is a space,
				// the value branches replace the token together with that space, so the inserted
				// value takes the space's place.
				if (finRango + 1 <= cond.length())
					espacio = cond.substring(finRango, finRango + 1);

				// rangos[1] is compared as text with each field's pubpr. A token with no dot makes
				// rangos[1] out of range; the exception is caught below and cond is returned as it
				// is.
				String[] rangos = rango.split("\\.");
				Campos_Encuesta ce = new Campos_Encuesta();
				boolean matFound = false;
				// ce is still set when the loop finishes without a match, and then holds the last
				// field of the form. A field found through a matrix subquestion leaves ce on the
				// parent matrix field, not on the subquestion.
				for (int i = 0; i < theForm.fields.size(); i++) {
					ce = theForm.fields.get(i);
					if (ce.getType().equalsIgnoreCase("matriz")) {

						for (int j = 0; j < ce.getPreguntasMatriz().size(); j++) {
							Campos_Encuesta ceMat = ce.getPreguntasMatriz()
									.get(j);

							if (rangos[1].equalsIgnoreCase(Integer.toString(ceMat
									.getPubpr()))) {

								Log.i(tag, "MatrizRegla " + ceMat.getPubpr()
										+ " " + ceMat.getPubrr() + " "
										+ ce.getFormattedResult());
								matFound = true;
								break;

							}
						}
						// matFound stops the outer loop as well once a matrix subquestion has
						// matched. Without it the search would go on and overwrite ce.
						if (matFound) {
							break;
						} else if (rangos[1].equalsIgnoreCase(Integer.toString(ce
								.getPubpr())))
							break;
					} else {
						if (rangos[1].equalsIgnoreCase(Integer.toString(ce
								.getPubpr()))) {
							break;
						}
					}
				}

				// Four or more parts means the token names one specific answer (rangos[2]) and a
				// mode (rangos[3]). Three parts means the mode applies to the whole field and is
				// held in rangos[2].
				if (rangos.length > 3) {
					Log.i("reemplazarCondiciones", "Respuesta " + rango);
					if (rangos[3].equalsIgnoreCase("check")) {
						if (ce.getFormattedResult() != null) {
							if (ce.getFormattedResult().length() > 0) {
								// Pubrr and options are parallel '|' lists. The position of
								// rangos[2] within pubrrs picks the answer code that is searched
								// for in the stored result.
								String[] pubrrs = ce.getPubrr().split("\\|");
								String pubrr = "";
								for (int c = 0; c < pubrrs.length; c++) {
									if (pubrrs[c]
											.equalsIgnoreCase(rangos[2])) {

										String[] options = ce.getOptions()
												.split("\\|");
										String optPos = options[c];
										pubrr = pubrrs[c];

									}
								}

								if (ce.getType().equalsIgnoreCase("checkbox")
										|| ce.getType().equalsIgnoreCase(
												"mltext")
										|| ce.getType().equalsIgnoreCase(
												"mlnum")) {

									// A multi-answer result is a ';' list. Each item is either a
									// bare code or "code|text", and only the code part is
									// compared.
									String[] resps = ce.getFormattedResult()
											.split("\\;");
									Log.i(tag, "Pubrr " + pubrr
											+ " checkbox length " + resps[0]);

									for (int i = 0; i < resps.length; i++) {
										if (resps[i].contains("|")) {
											String[] idotros = resps[i]
													.split("\\|");
											if (pubrr.length() > 0
													&& idotros[0]
															.equalsIgnoreCase(pubrr)) {

												// String.replace changes every occurrence of rango,
												// not only the first one. After a "1" has been
												// written, the later replace with "0" finds nothing
												// to change, so a single match is enough to give 1.
												cond = cond
														.replace(rango, "1");
											}

										} else {
											if (pubrr.length() > 0
													&& resps[i]
															.equalsIgnoreCase(pubrr)) {

												cond = cond
														.replace(rango, "1");
											}
										}

									}

									// This runs after the loop on purpose. It only takes effect
									// when no answer matched, which makes "0" the default result.
									cond = cond.replace(rango, "0");
								} else if (ce.getType().equalsIgnoreCase(
										"matriz")) {
									for (int j = 0; j < ce.getPreguntasMatriz()
											.size(); j++) {
										Campos_Encuesta ceMat = ce
												.getPreguntasMatriz().get(j);
										Log.i(tag, "PregMat: "
												+ ceMat.getPubpr() + " "
												+ ceMat.getPubrr());
										Respuesta resp = ce
												.getPreguntasMatriz().get(j)
												.getRespuestas().get(rangos[2]);
										if (resp != null) {
											Log.i(tag, "RespMat: "
													+ resp.getPubrr() + " "
													+ resp.getValor());
											// In a matrix, the reference is true when any
											// subquestion holds a contestada answer whose value
											// equals rangos[2].
											if (resp.isContestada()
													&& resp.getValor()
															.equalsIgnoreCase(
																	rangos[2])) {

												cond = cond
														.replace(rango, "1");

											}
										}
									}
									// This is the same default as for the checkbox case: it has no
									// effect once a "1" has already been written.
									cond = cond.replace(rango, "0");
								} else {
									String valor = ce.getFormattedResult();
									// For single-answer fields the result may be "code|text". Only
									// the code part is compared with pubrr.
									if (valor.contains("|"))
										valor = ce.getFormattedResult().split(
												"\\|")[0];
									if (pubrr.length() > 0
											&& valor.equalsIgnoreCase(pubrr)) {

										cond = cond.replace(rango, "1");
									} else {

										cond = cond.replace(rango, "0");
									}
								}
							} else {
								cond = cond.replace(rango, "0");
							}
						} else {
							Log.i("reemplazarCondiciones", "NO Respondido");
							cond = cond.replace(rango, "0");
						}
					} else if (rangos[3].equalsIgnoreCase("input")) {

						if (ce.getType().equalsIgnoreCase("busqueda")) {
							Respuesta resp = ce.getRespuestas().get(rangos[2]);
							Log.i(tag, "busqueda! " + ce.getPubpr() + " "
									+ ce.getPubrr() + " resp" + rangos[2]
									+ " idbusq" + resp.getValor());
							// The lookup is limited to the current selection (idseleccionada) and
							// to the stored answer value. If the query returns several rows, the
							// description from the last row is the one kept.
							String[] args = {
									Integer.toString(idseleccionada),
									resp.getValor() };
							String query = "select descripcion from busquedas where idpub=? and idbusq=?;";
							// The database is opened and then closed again for each busqueda
							// reference, so no connection is kept between calls.
							setManejador();
							db = manejadorbd.getReadableDatabase();
							Cursor c = db.rawQuery(query, args);
							String descripcion = "";
							// If the cursor returns no rows, descripcion stays empty and the token
							// is removed from the condition.
							if (c.moveToFirst()) {
								do {
									descripcion = c.getString(0);

								} while (c.moveToNext());
							}
							c.close();
							manejadorbd.cerrarBasedatos(db);
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio,
										descripcion);
							} else {
								cond = cond.replace(rango, descripcion);
							}

						} else if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {

								// A ';' result is matched by position against the pubrr list. An
								// item shaped "id|text" is matched by its id, and its text is what
								// gets inserted.
								if (ce.getFormattedResult().contains(";")) {

									boolean esta = false;
									String[] resps = ce.getFormattedResult()
											.split("\\;");
									String[] pubrrs = ce.getPubrr()
											.split("\\|");
									for (int x = 0; x < resps.length; x++) {
										if (resps[x].contains("|")) {
											String[] idresp = resps[x]
													.split("\\|");
											if (rangos[2]
													.equalsIgnoreCase(idresp[0])) {
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															idresp[1]);
												} else {
													cond = cond.replace(rango,
															idresp[1]);

												}
												esta = true;
												break;
											}
										} else {
											if (rangos[2]
													.equalsIgnoreCase(pubrrs[x])) {
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio, resps[x]);
												} else {
													cond = cond.replace(rango,
															resps[x]);

												}
												esta = true;
												break;
											}
										}
									}
									// The token is removed only when the result holds fewer items
									// than there are pubrr entries and none of them matched. In
									// any other case an unmatched token stays in cond.
									if (resps.length < pubrrs.length
											&& !esta) {
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond.replace(rango + espacio,
													"");
										} else {
											cond = cond.replace(rango, "");

										}
									}

								} else {
									// For "code|text" the text part (index 1) is inserted, not the
									// code.
									if (ce.getFormattedResult().contains("|")) {
										Log.i(tag + "reemplazarCond",
												"contiene |");
										String[] resps = ce
												.getFormattedResult().split(
														"\\|");
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond.replace(rango
													+ espacio, resps[1]);
										} else {
											cond = cond.replace(rango, resps[1]);

										}

									} else {

										Respuesta resp = null;
										Log.i(tag,
												"result: "
														+ ce.getFormattedResult());
										// A field with several possible answers is looked up by
										// the answer code it stores. A field with only one answer
										// is looked up by its own pubrr.
										if (ce.getRespuestas().size() > 1) {
											resp = ce.getRespuestas().get(
													ce.getFormattedResult());
										} else {
											resp = ce.getRespuestas().get(
													ce.getPubrr());
										}
										if (resp != null) {
											if (ce.getType().equalsIgnoreCase(
													"text")
													|| ce.getType()
															.equalsIgnoreCase(
																	"numeric")) {

												Log.i(tag + "reemplazarCond",
														"text o numeric");
												if (espacio
														.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															resp.getValor());
												} else {
													cond = cond.replace(rango,
															resp.getValor());

												}

											} else if (ce
													.getType()
													.equalsIgnoreCase(
															"datepicker")) {
												String newDateStr = "";
												// Date answers are told apart by their shape. A
												// value with a space is a date with time, a value
												// with ':' is a time only, and anything else is a
												// date only.
												if (resp.getValor().contains(
														" ")) {
													Log.i(tag
															+ "reemplazarCond",
															"date time");
													// The value is parsed and then formatted again with
													// the same pattern, so it comes out in the
													// normalized form of that pattern.
													SimpleDateFormat postFormater = new SimpleDateFormat(
															"yyyy-MM-dd hh:mm");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr);
													} else {
														cond = cond.replace(
																rango,
																newDateStr);

													}
												} else if (resp.getValor()
														.contains(":")) {

													SimpleDateFormat postFormater = new SimpleDateFormat(
															"hh:mm");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr);
													} else {
														cond = cond.replace(
																rango,
																newDateStr);

													}

												} else {
													Log.i(tag
															+ "reemplazarCond",
															"date");
													SimpleDateFormat postFormater = new SimpleDateFormat(
															"yyyy-MM-dd");
													Date dateObj = postFormater
															.parse(resp
																	.getValor());
													newDateStr = postFormater
															.format(dateObj);
													if (espacio
															.equalsIgnoreCase(" ")) {
														// A date with no time gets " 00:00" added. This
														// makes every inserted date fit the "yyyy-MM-dd
														// hh:mm" pattern that getDay#, getMonth# and the
														// other date functions parse.
														cond = cond.replace(
																rango
																		+ espacio,
																newDateStr
																		+ " 00:00");
													} else {
														cond = cond.replace(
																rango,
																newDateStr
																		+ " 00:00");

													}

												}

											} else {

												// Field types not handled above insert the answer's
												// label rather than its value.
												Log.i(tag + "reemplazarCond",
														"otro");
												if (espacio.equalsIgnoreCase(" ")) {
													cond = cond.replace(rango
															+ espacio,
															resp.getLabel());
												} else {
													cond = cond.replace(rango,
															resp.getLabel());

												}

											}
										}
									}
								}

							} else {
								// A dummy field with an empty result still inserts the value of
								// the answer keyed by its own pubrr, when that answer exists.
								if (ce.getType().equalsIgnoreCase("dummy")) {

									Respuesta resp = ce.getRespuestas().get(
											ce.getPubrr());

									if (resp != null) {
										if (resp.getValor() != null) {
											if (espacio.equalsIgnoreCase(" ")) {
												cond = cond.replace(rango
														+ espacio,
														resp.getValor());
											} else {
												cond = cond.replace(rango,
														resp.getValor());

											}
										} else {
											Log.i(tag + "reemplazarCond",
													"lenght 0");
											if (espacio.equalsIgnoreCase(" ")) {
												cond = cond.replace(rango
														+ espacio, "");
											} else {
												cond = cond.replace(rango, "");

											}

										}
									} else {
										Log.i(tag + "reemplazarCond", "lenght 0");
										if (espacio.equalsIgnoreCase(" ")) {
											cond = cond
													.replace(rango + espacio, "");
										} else {
											cond = cond.replace(rango, "");

										}

									}

								} else {
									Log.i(tag + "reemplazarCond", "lenght 0");
									if (espacio.equalsIgnoreCase(" ")) {
										cond = cond.replace(rango + espacio, "");
									} else {
										cond = cond.replace(rango, "");

									}
								}
							}
						} else {
							Log.i(tag + "reemplazarCond", "null");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}
						}
					} else if (rangos[3].equalsIgnoreCase("value")) {

						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {
							if (resp.getValor() != null) {
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond
											.replace(rango + espacio,
													resp.getValor());
								} else {
									cond = cond.replace(rango, resp.getValor());

								}
							} else {
								Log.i(tag + "reemplazarCond", "lenght 0");
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond.replace(rango + espacio, "");
								} else {
									cond = cond.replace(rango, "");

								}

							}
						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}

						}
					} else if (rangos[3].equalsIgnoreCase("label")) {
						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {
							if (resp.getLabel() != null) {
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond
											.replace(rango + espacio,
													resp.getLabel());
								} else {
									cond = cond.replace(rango, resp.getLabel());

								}
							} else {
								Log.i(tag + "reemplazarCond", "lenght 0");
								if (espacio.equalsIgnoreCase(" ")) {
									cond = cond.replace(rango + espacio, "");
								} else {
									cond = cond.replace(rango, "");

								}

							}
						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, "");
							} else {
								cond = cond.replace(rango, "");

							}

						}
					} else if (rangos[3].equalsIgnoreCase("order")) {
						Respuesta resp = ce.getRespuestas().get(rangos[2]);
						if (resp != null) {

							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio,
										Integer.toString(resp.getOrden()));
							} else {
								cond = cond.replace(rango,
										Integer.toString(resp.getOrden()));

							}

						} else {
							Log.i(tag + "reemplazarCond", "lenght 0");
							if (espacio.equalsIgnoreCase(" ")) {
								// When the answer is missing, "order" gives "0", while "value" and
								// "label" give an empty string.
								cond = cond.replace(rango + espacio, "0");
							} else {
								cond = cond.replace(rango, "0");

							}

						}
					}

				}

				else {

					// Three-part "check" means "has this field been answered": it gives 1 or 0.
					// For choice and autocomplete fields, a stored "-1" counts as not answered.
					if (rangos[2].equalsIgnoreCase("check")) {
						if (ce.getType().equalsIgnoreCase("choice")
								|| ce.getType().equalsIgnoreCase("autocomplete")) {
							if (ce.getFormattedResult() != null) {

								if (ce.getFormattedResult().length() > 0) {
									if (ce.getFormattedResult().equalsIgnoreCase(
											"-1")) {
										cond = cond.replace(rango, "0");
									} else

										cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						} else if (ce.getType().equalsIgnoreCase("busqueda")) {
							// A busqueda result is read as "a;b|...". Only the part after the
							// first ';' in the first '|' item is checked, and "-1" or a missing
							// part counts as not answered.
							String[] resps = ce.getFormattedResult().split(
									"\\|");
							if (resps.length > 0) {
								String[] respval = resps[0].split("\\;");
								if (respval.length > 1) {
									if (respval[1].equalsIgnoreCase("-1")) {
										cond = cond.replace(rango, "0");
									} else

										cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						} else {
							// For every other field type, any non-empty result counts as answered.
							if (ce.getFormattedResult() != null) {

								if (ce.getFormattedResult().length() > 0) {
									cond = cond.replace(rango, "1");
								} else {
									cond = cond.replace(rango, "0");

								}
							} else {
								cond = cond.replace(rango, "0");

							}

						}

					} else if (rangos[2].equalsIgnoreCase("value")) {

						// In this branch valor is never assigned inside the loop, so the token is
						// always replaced by an empty string.
						String valor = "";
						int i = 0;
						for (String resp :  ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("input")) {
						// The values of all contestada answers are joined with "#," in the map's
						// key order. For example, values 3 and 5 give "3#,5".
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = respuesta.getValor();
								else
									valor = valor + "#,"
											+ respuesta.getValor();
								i++;

							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("label")) {
						int i = 0;
						String valor = "";
						// Labels are collected from every answer of the field, whether it is
						// contestada or not.
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);

							if (i == 0)
								valor = respuesta.getLabel();
							else
								valor = valor + "#," + respuesta.getLabel();
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("order")) {
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (i == 0)
								valor = Integer.toString(respuesta.getOrden());
							else
								valor = valor + "#,"
										+ Integer.toString(respuesta.getOrden());
							i++;

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}
					}

					else if (rangos[2].equalsIgnoreCase("valueAnswerSimpleCheck")) {
						// In this branch valor is never assigned, so the result is always empty.
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("inputAnswerSimpleCheck")) {
						// Only the first contestada answer in key order is used. The result stays
						// empty when no answer is contestada.
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								valor = respuesta.getValor();
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("labelAnswerSimpleCheck")) {
						if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {
								Respuesta respuesta = null;

								// The first code of the stored result picks the answer whose label
								// is inserted. That code comes before the '|' or ';' when either
								// is present, and otherwise it is the whole result.
								if (ce
										.getFormattedResult().contains("|")) {
									String[] idotros = ce
											.getFormattedResult().split(
													"\\|");
									respuesta = ce.getRespuestas().get(
											idotros[0]);

								} else if (ce
										.getFormattedResult().contains(";")) {
									String[] idotros = ce
											.getFormattedResult().split(
													"\\;");
									respuesta = ce.getRespuestas().get(
											idotros[0]);

								} else
									respuesta = ce.getRespuestas().get(
											ce.getFormattedResult());

								if (respuesta != null) {
									cond = cond
											.replace(rango, respuesta.getLabel());

								} else {
									cond = cond.replace(rango, "");

								}

							} else
								cond = cond.replace(rango, "");

						} else {

							cond = cond.replace(rango, "");

						}

					} else if (rangos[2].equalsIgnoreCase("orderAnswerSimpleCheck")) {
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								valor = Integer.toString(respuesta.getOrden());
								break;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("valueAnswerListCheck")) {
						// In this branch only the count i is updated, so valor stays empty.
						String valor = "";
						int i = 0;
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								i++;
							}
						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("inputAnswerListCheck")) {
						int i = 0;
						String valor = "";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {
								if (i == 0)
									valor = respuesta.getValor();
								else
									valor = valor + "#," + respuesta.getValor();
								i++;
							}
						}

						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					}
					else if (rangos[2].equalsIgnoreCase("labelAnswerListCheck")) {
						// The same "#," joining as above, limited to the contestada answers.
						int i = 0;
						String valor ="";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = respuesta.getLabel();

								else
									valor = valor + "#,"
											+ respuesta.getLabel();

								i++;
							}

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}

					} else if (rangos[2].equalsIgnoreCase("orderAnswerListCheck")) {
						int i = 0;
						String valor ="";
						for (String resp : ce.getRespuestas()
								.keySet()) {

							Respuesta respuesta = ce.getRespuestas().get(
									resp);
							if (respuesta.isContestada()) {

								if (i == 0)
									valor = Integer.toString(respuesta.getOrden());

								else
									valor = valor + "#,"
											+ respuesta.getOrden();
								i++;
							}

						}
						if (espacio.equalsIgnoreCase(" ")) {
							cond = cond.replace(rango + espacio, valor);
						} else {
							cond = cond.replace(rango, valor);

						}
					}

					// The matrix modes are checked after the general modes. A matrix token whose
					// mode did not match any earlier branch is resolved here.
					if (ce.getType().equalsIgnoreCase("matriz")) {
						if (rangos[2].equalsIgnoreCase("labelAnswerMatrixCheck")) {

							int i = 0;
							String valor = "";
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									if (i == 0)
										valor = subpreg.getLabel();
									else
										valor = valor + "#," + subpreg.getLabel();
									i++;

								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}

						} else if (rangos[2].equalsIgnoreCase("orderAnswerMatrixCheck")) {
							String valor = "";
							int i = 0;

							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									if (i == 0)
										valor = Integer.toString(subpreg.getOrden());
									else
										valor = valor + "#," + subpreg.getOrden();
									i++;

								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}

						} else if (rangos[2].contains("labelAnswerMatrixCheck#(")) {
							/**
							 * 
							 * Ejemplo uso:
							 * labelAnswerMatrixCheck#([labelOption1]#,[LabelOption2 
							 * ])
							 */
							String valor = "";

							// The argument list is taken from the first "labelAnswerMatrixCheck#("
							// found in the whole of cond, and it ends at the first "#)" in cond.
							// For example, "labelAnswerMatrixCheck#(Yes#,No#)" gives the list
							// {"Yes","No"}.
							int iniRangoF = cond.indexOf("labelAnswerMatrixCheck#(")
									+ "labelAnswerMatrixCheck#(".length();
							int finRangoF = cond.indexOf("#)");
							Log.i("Conds", "labelAnswerMatrixCheck ini:" + iniRangoF
									+ " fin:" + finRangoF);

							String rangoF = cond.substring(iniRangoF, finRangoF);

							Log.i("Conds", "labelAnswerMatrixCheck:" + rangoF);

							List<String> listCond = new ArrayList<String>(
									Arrays.asList(rangoF.split("\\#\\,")));

							int i = 0;
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									// A subquestion's label is added for each of its contestada
									// answers whose label is in the list. i is incremented for
									// every answer checked, so the first label is written only
									// when the first answer examined matches.
									for (Respuesta resp : subpreg.getRespsOrdenadas()) {
										if (resp != null) {
											if (resp.isContestada())
												if (listCond.contains(resp.getLabel())) {
													if (i == 0)
														valor = subpreg.getLabel();

													else
														valor = valor + "#,"
																+ subpreg.getLabel();

												}
										}
										i++;

									}
								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}
							Log.i(tag, "labelAnswerMatrixCheck Valor: " + valor);
							// The extra recursive call resolves whatever the substitution leaves
							// behind. Line 1091 then runs the general recursion again.
							cond = reemplazarCondiciones(cond);

						} else if (rangos[2].contains("orderAnswerMatrixCheck#(")) {
							/**
							 * 
							 * Ejemplo uso:
							 * orderAnswerMatrixCheck#([labelOption1]#,[LabelOption2])
							 */
							String valor = "";

							int iniRangoF = cond.indexOf("orderAnswerMatrixCheck#(")
									+ "orderAnswerMatrixCheck#(".length();
							int finRangoF = cond.indexOf("#)");
							Log.i("Conds", "orderAnswerMatrixCheck ini:" + iniRangoF
									+ " fin:" + finRangoF);
							String rangoF = cond.substring(iniRangoF, finRangoF);

							Log.i("Conds", "orderAnswerMatrixCheck:" + rangoF);

							List<String> listCond = new ArrayList<String>(
									Arrays.asList(rangoF.split("\\#\\,")));
							int i = 0;
							for (Campos_Encuesta subpreg : ce
									.getPreguntasMatriz()) {
								if (subpreg.isContestada()) {

									for (Respuesta resp : subpreg.getRespsOrdenadas()) {
										if (resp != null) {
											if (resp.isContestada())
												if (listCond.contains(resp.getLabel())) {
													if (i == 0)
														valor = Integer.toString(subpreg.getOrden());

													else
														valor = valor + "#,"
																+ subpreg.getOrden();

												}
										}
										i++;

									}
								}
							}
							if (espacio.equalsIgnoreCase(" ")) {
								cond = cond.replace(rango + espacio, valor);
							} else {
								cond = cond.replace(rango, valor);

							}
							Log.i(tag, "orderAnswerMatrixCheck Valor: " + valor);
							cond = reemplazarCondiciones(cond);

						}
					}
				}

				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("random")) {

				// The offset 7 is the length of "random(". The arguments are two integers
				// separated by a comma and are passed to getRandom as its bounds. The closing ")"
				// is the first one anywhere in cond, so nested parentheses are not supported here.
				int iniRango = cond.indexOf("random(") + 7;
				int finRango = cond.indexOf(")");
				String rango = cond.substring(iniRango, finRango);
				String[] rangos = rango.split("\\,");
				Utilidades ut = new Utilidades();
				int randomNum = ut.getRandom(Integer.parseInt(rangos[0].trim()),
						Integer.parseInt(rangos[1].trim()));
				cond = cond.replace("random(" + rango + ")",
						Integer.toString(randomNum));
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("num_cont")) {
				int cont = 0;
				// Counts how many of the listed field ids have a non-empty result. For example,
				// "num_cont(4,7)" gives 1 when only field 4 is answered.
				int iniRango = cond.indexOf("num_cont(") + 9;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "num_cont ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);

				String[] rangos = rango.split("\\,");

				for (int i = 0; i < theForm.fields.size(); i++) {
					Campos_Encuesta ce = theForm.fields.get(i);
					for (int j = 0; j < rangos.length; j++) {
						if (ce.getPubpr() == Integer.parseInt(rangos[j])) {

							if (ce.getFormattedResult().length() > 0) {
								cont++;

							}

						}
					}
				}
				cond = cond.replace("num_cont(" + rango + ")",
						Integer.toString(cont));
				cond = reemplazarCondiciones(cond);

			}
			else if(cond.contains("numAnswersCheck"))
			{

				int iniRango;
				int finRango;
				// The offset 16 is the length of "numAnswersCheck(". The result is the number of
				// ';'-separated items in the field's result, or 0 when the field is empty or not
				// found.
				iniRango = cond.indexOf("numAnswersCheck(") + 16;
				finRango = cond.indexOf(")");
				String rango = cond.substring(iniRango, finRango);
				int cont = 0;
				for (int i = 0; i < theForm.getFields().size(); i++) {
					Campos_Encuesta ce = theForm.getFields().get(i);
					if (ce.getPubpr() == Integer.parseInt(rango)) {
						if (ce.getFormattedResult() != null) {

							if (ce.getFormattedResult().length() > 0) {
								String respuestas = ce
										.getFormattedResult();

								String[] respuestasArray = respuestas
										.split(";");

								cont = respuestasArray.length;
							}
						}
					}
				}
				cond = cond.replace("numAnswersCheck(" + rango + ")",
						Integer.toString(cont));
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("paramin")) {
				// params has the shape "params='k1=v1;k2=v2'". The wrapper and the quotes are
				// removed, then the pairs are searched for the key, ignoring case. A key that is
				// not found gives "-1".
				int iniRango = cond.indexOf("paramin(") + 8;
				int finRango = cond.indexOf(")", iniRango);
				Log.i("Conds", "paramin ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String valor = "-1";

				String parametro = this.params;
				parametro = parametro.replace("params='", "");
				parametro = parametro.replace("'", "");
				String[] paramsArray = parametro.split("\\;");
				for (String param : paramsArray) {
					Log.i(tag, "Param " + param + " rango " + rango);
					String[] val = param.split("\\=");
					// Pairs with no '=' are skipped. When a key appears more than once, the last
					// occurrence wins.
					if (val.length >1 && val[0].equalsIgnoreCase(rango)) {
						valor = val[1];
						Log.i(tag, "Param valor " + valor);
					}

				}
				Log.i(tag, "Paramin Valor: " + valor);
				cond = cond.replace("paramin(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("paramin#")) {
				int iniRango = cond.indexOf("paramin#(")
						+ "paramin#(".length();
				int finRango = cond.indexOf(")", iniRango);
				Log.i("Conds", "paramin# ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String valor = "-1";

				String parametro = this.params;
				parametro = parametro.replace("params='", "");
				parametro = parametro.replace("'", "");
				String[] paramsArray = parametro.split("\\;");
				for (String param : paramsArray) {
					Log.i(tag, "paramin# Param " + param + " rango "
							+ rango);
					String[] val = param.split("\\=");
					if (val.length >1 && val[0].equalsIgnoreCase(rango)) {
						valor = val[1];
						Log.i(tag, "paramin# Param valor " + valor);
					}

				}
				Log.i(tag, "paramin# Valor: " + valor);
				cond = cond.replace("paramin#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);
			} else if (cond.contains("compare")) {
				// Gives "1" when the two trimmed arguments are equal, ignoring case, and "0"
				// otherwise. For example, "compare(a, A)" gives 1.
				int iniRango = cond.indexOf("compare(") + 8;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "compare ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				String[] rangos = rango.split("\\,");
				String valor = "0";
				if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim()))
					valor = "1";

				Log.i(tag, "compare(" + rango + ") Valor: " + valor);

				cond = cond.replace("compare(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			}

			else if (cond.contains("compare#")) {
				// The '#' forms use "#," and "#)" as delimiters, so their arguments may contain
				// commas and parentheses.
				int iniRango = cond.indexOf("compare#(")
						+ "compare#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "compare ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				if (rangos[0].trim().equalsIgnoreCase(rangos[1].trim()))
					valor = "1";

				Log.i(tag, "compare#(" + rango + "#) Valor: " + valor);

				cond = cond.replace("compare#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("concat")) {
				int iniRango = cond.indexOf("concat(") + 7;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "concat ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "concat:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "";
				for (int k = 0; k < rangos.length; k++) {

					// Counts the trailing spaces of each piece, stopping before index 0. A piece
					// that ends in two or more spaces is trimmed and keeps a single trailing
					// space, while pieces with one trailing space or none are kept as they are.
					// For example, "a  " becomes "a ".
					int charCount = 0;
					for (int j = rangos[k].length() - 1; j > 0; j--) {

						if (rangos[k].charAt(j) == ' ') {
							charCount++;
						} else {
							// if there is a space at the end of the string
							// with space count > 1

							break;
						}
					}

					if (charCount > 1) {
						rangos[k] = rangos[k].trim() + " ";
					} else
						rangos[k] = rangos[k];
					valor = valor + rangos[k];
				}
				Log.i(tag, "concat Valor: " + valor);
				cond = cond.replace("concat(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("concat#")) {
				int iniRango = cond.indexOf("concat#(")
						+ "concat#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "concat ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "concat:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "";
				for (int k = 0; k < rangos.length; k++) {

					int charCount = 0;
					for (int j = rangos[k].length() - 1; j > 0; j--) {

						if (rangos[k].charAt(j) == ' ') {
							charCount++;
						} else {
							// if there is a space at the end of the string
							// with space count > 1
							break;
						}
					}

					if (charCount > 1) {
						rangos[k] = rangos[k].trim() + " ";
					} else
						rangos[k] = rangos[k];
					valor = valor + rangos[k];
				}
				Log.i(tag, "concat Valor: " + valor);
				cond = cond.replace("concat#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("contains")) {
				int iniRango = cond.indexOf("contains(") + 9;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "contains ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "contains:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "0";
				// The last argument is the value being searched for. The result is "1" when any
				// earlier argument equals it, ignoring case. For example, "contains(x,y,y)" gives
				// 1.
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".contains("
							+ rangos[k] + ")");
					if (rangos[rangos.length - 1]
							.equalsIgnoreCase(rangos[k])) {
						valor = "1";
						break;
					}

				}
				Log.i(tag, "contains Valor: " + valor);
				cond = cond.replace("contains(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("contains#")) {
				int iniRango = cond.indexOf("contains#(")
						+ "contains#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "contains ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "contains:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".contains#("
							+ rangos[k] + "#)");
					if (rangos[rangos.length - 1]
							.equalsIgnoreCase(rangos[k])) {
						valor = "1";
						break;
					}

				}
				Log.i(tag, "contains Valor: " + valor);
				cond = cond.replace("contains#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("find")) {
				int iniRango = cond.indexOf("find(") + 5;
				int finRango = cond.indexOf(")");
				Log.i("Conds", "find ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "find:" + rango);

				String[] rangos = rango.split("\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".find("
							+ rangos[k] + ")");
					// Unlike contains, find checks for a substring and is case sensitive. For
					// example, "find(abc,b)" gives 1.
					if (rangos[k].contains(rangos[rangos.length - 1])) {

						valor = "1";
						break;
					}

				}
				Log.i(tag, "find Valor: " + valor);
				cond = cond.replace("find(" + rango + ")", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("find#")) {
				int iniRango = cond.indexOf("find#(") + "find#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "find ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "find:" + rango);

				String[] rangos = rango.split("\\#\\,");
				String valor = "0";
				for (int k = 0; k < rangos.length - 1; k++) {
					Log.i(tag, rangos[rangos.length - 1] + ".find#("
							+ rangos[k] + "#)");
					if (rangos[k].contains(rangos[rangos.length - 1])) {

						valor = "1";
						break;
					}

				}
				Log.i(tag, "find Valor: " + valor);
				cond = cond.replace("find#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("eval")) {
				// The text between "eval#(" and the first "#)" is passed to evalCondicionEval, and
				// the string it returns is inserted in its place.
				int iniRango = cond.indexOf("eval#(") + "eval#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "eval ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "eval:" + rango);

				String valor = evalCondicionEval(rango);
				Log.i(tag, "eval Valor: " + valor);
				cond = cond.replace("eval#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getDay#")) {
				int iniRango = cond.indexOf("getDay#(")
						+ "getDay#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getDay ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getDay:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						// The date functions expect "yyyy-MM-dd hh:mm", which is the shape the
						// datepicker substitution produces. An empty argument gives an empty
						// result, and a value that cannot be parsed ends the method through the
						// catch block.
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = Integer.toString(cal
								.get(Calendar.DAY_OF_MONTH));

					}
				}

				Log.i(tag, "getDay Valor: " + valor);
				cond = cond.replace("getDay#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getDayWeek#")) {
				int iniRango = cond.indexOf("getDayWeek#(")
						+ "getDayWeek#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getDayWeek ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getDayWeek:" + rango);
				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);

						// The day name depends on the device's default locale.
						valor = cal.getDisplayName(Calendar.DAY_OF_WEEK,
								Calendar.LONG, Locale.getDefault());

					}
				}

				Log.i(tag, "getDayWeek Valor: " + valor);
				cond = cond.replace("getDayWeek#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getMonth#")) {
				int iniRango = cond.indexOf("getMonth#(")
						+ "getMonth#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getMonth ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getMonth:" + rango);
				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// Calendar.MONTH counts from 0, so 1 is added. For example, March gives
						// "3".
						valor = Integer.toString(cal.get(Calendar.MONTH) + 1);

					}
				}
				Log.i(tag, "getMonth Valor: " + valor);
				cond = cond.replace("getMonth#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getMonthName#")) {
				int iniRango = cond.indexOf("getMonthName#(")
						+ "getMonthName#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getMonthName ini:" + iniRango + " fin:"
						+ finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getMonthName:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = cal.getDisplayName(Calendar.MONTH,
								Calendar.LONG, Locale.getDefault());

					}
				}
				Log.i(tag, "getMonthName Valor: " + valor);
				cond = cond.replace("getMonthName#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("getYear#")) {
				int iniRango = cond.indexOf("getYear#(")
						+ "getYear#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getYear ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getYear:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						SimpleDateFormat postFormater = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm");
						Date date = postFormater.parse(rango);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						valor = Integer.toString(cal.get(Calendar.YEAR));

					}
				}
				Log.i(tag, "getYear Valor: " + valor);
				cond = cond.replace("getYear#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			} else if (cond.contains("add#")) {
				int iniRango = cond.indexOf("add#(") + "add#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "add ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "add:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						// The argument lists are separated by "@,", and add# joins them without
						// any separator. For example, "a#,b@,c" gives "a#,bc".
						String[] listas = rango.split("\\@\\,");
						for (int k=0;k<listas.length;k++)
						{
							valor = valor+listas[k];
						}

					}
				}

				Log.i(tag, "add Valor: " + valor);
				cond = cond.replace("add#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}else if (cond.contains("delete#")) {
				int iniRango = cond.indexOf("delete#(") + "delete#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "delete ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "delete:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");

						if (listas.length >1)
						{
							// Removes every item of the first list from the second list, then
							// joins the remaining items with "#,". For example, "b@,a#,b#,c" gives
							// "a#,c".
							List<String> newVals = new ArrayList<String>(
									Arrays.asList(listas[0].split("\\#\\,")));
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							originales.removeAll(newVals);

							for (int k=0;k<originales.size();k++)
							{
								if (k==0)
									valor = originales.get(k);
								else
									valor = valor+"#,"+originales.get(k);
							}
						}

					}
				}

				Log.i(tag, "delete Valor: " + valor);
				cond = cond.replace("delete#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("locatedOnList#")) {
				int iniRango = cond.indexOf("locatedOnList#(") + "locatedOnList#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "locatedOnList ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "locatedOnList:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							// The position is zero-based. A position past the end of the list
							// gives an empty result, while a non-numeric position ends the method
							// through the catch block.
							int pos = Integer.parseInt(listas[0].trim());
							if (originales.size()>pos)
							{
								valor = originales.get(pos);
							}
						}

					}
				}

				Log.i(tag, "locatedOnList Valor: " + valor);
				cond = cond.replace("locatedOnList#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("listPosition#")) {
				int iniRango = cond.indexOf("listPosition#(") + "listPosition#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listPosition ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listPosition:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							// Gives the last index of the value in the list, or "-1" when the
							// value is not in the list.
							valor = Integer.toString(originales.lastIndexOf(listas[0].trim()));
						}

					}
				}

				Log.i(tag, "listPosition Valor: " + valor);
				cond = cond.replace("listPosition#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}

			else if (cond.contains("listCopy#")) {
				int iniRango = cond.indexOf("listCopy#(") + "listCopy#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listCopy ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listCopy:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						// The form "select@,?@,positions@,list" copies the items at the given
						// zero-based positions. The k < originales.size() test compares the loop
						// counter, not the position value, with the list size.
						if (listas.length >3)
						{
							if (listas[0].equalsIgnoreCase("select"))
							{
								List<String> originales = new ArrayList<String>(
										Arrays.asList(listas[3].split("\\#\\,")));
								List<String> posiciones = new ArrayList<String>(
										Arrays.asList(listas[2].split("\\#\\,")));

								for (int k=0;k<posiciones.size();k++)
								{
									if (k<originales.size())
									{
									if (k==0)
										valor = originales.get(Integer.parseInt(posiciones.get(k).trim()));
									else
										valor = valor+"#,"+originales.get(Integer.parseInt(posiciones.get(k).trim()));
									}
								}
							}
						}
						else
						{
							// The rand form with exactly three parts never reaches the listas[3]
							// access without that index being out of range, so the catch block
							// ends the method there.
							if (listas.length >2)
							{
								if (listas[0].equalsIgnoreCase("rand"))
								{
								List<String> originales = new ArrayList<String>(
										Arrays.asList(listas[3].split("\\#\\,")));

								Utilidades ut = new Utilidades();
								List<Integer> rands = ut.getDistintosRandoms(0, originales.size()-1, Integer.parseInt(listas[1].trim()));
								for (int k=0;k<rands.size();k++)
								{
									if (k==0)
										valor = originales.get(rands.get(k));
									else
										valor = valor+"#,"+originales.get(rands.get(k));
								}
								}

							}
						}

					}

				}

				Log.i(tag, "listCopy Valor: " + valor);
				cond = cond.replace("listCopy#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("listCopyEx#")) {
				int iniRango = cond.indexOf("listCopyEx#(") + "listCopyEx#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "listCopyEx ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "listCopyEx:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >2)
						{

							// The form "n@,excludedPositions@,list" picks n distinct random items
							// whose positions are not in the excluded list, and joins them with
							// "#,".
							int numElem = Integer.parseInt(listas[0].trim());
							Utilidades ut = new Utilidades();
							List<String> originales = new ArrayList<String>(
									Arrays.asList(listas[2].split("\\#\\,")));
							List<String> posiciones = new ArrayList<String>(
									Arrays.asList(listas[1].split("\\#\\,")));
							List<Integer> ex = new ArrayList<Integer>();
							List<Integer> rands  = new ArrayList<Integer>();
							for (int k=0;k<posiciones.size();k++)
							{
								ex.add(Integer.parseInt(posiciones.get(k).trim()));
							}
							rands = ut.getDistintosRandomsEx(0, originales.size()-1,numElem,ex);

							for (int k=0;k<rands.size();k++)
							{
								if (k==0)
									valor = originales.get(rands.get(k));
								else
									valor = valor+"#,"+originales.get(rands.get(k));
							}
						}

					}
				}


				Log.i(tag, "listCopyEx Valor: " + valor);
				cond = cond.replace("listCopyEx#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if (cond.contains("getValue#")) {
				int iniRango = cond.indexOf("getValue#(") + "getValue#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getValue ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getValue:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						Utilidades ut = new Utilidades();
						List<String> originales = new ArrayList<String>(
								Arrays.asList(rango.split("\\#\\,")));
						// Picks one item of the "#,"-separated list at random, with both ends of
						// the index range included.
						int rand = ut.getRandom(0, originales.size()-1);
						valor = originales.get(rand);

					}
				}

				Log.i(tag, "getValue Valor: " + valor);
				cond = cond.replace("getValue#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}
			else if(cond.contains("getValueEx#")) {
				int iniRango = cond.indexOf("getValueEx#(") + "getValueEx#(".length();
				int finRango = cond.indexOf("#)");
				Log.i("Conds", "getValueEx ini:" + iniRango + " fin:" + finRango);
				String rango = cond.substring(iniRango, finRango);
				Log.i("Conds", "getValueEx:" + rango);

				String valor = "";

				if (rango != null) {
					if (rango.length() > 0) {
						String[] listas = rango.split("\\@\\,");
						if (listas.length >1)
						{
						Utilidades ut = new Utilidades();
						List<String> originales = new ArrayList<String>(
								Arrays.asList(listas[1].split("\\#\\,")));

						List<String> ex = new ArrayList<String>(
								Arrays.asList(listas[0].split("\\#\\,")));
						List<Integer> exInt = new ArrayList<Integer>();
						for (int k=0;k<ex.size();k++)
						{
							// Each excluded value is turned into its index in the list. A value
							// that is not in the list turns into -1.
							exInt.add(Integer.valueOf(originales.indexOf(ex.get(k))));
						}
						// The upper bound passed here is originales.size(), while line 1764 passes
						// size()-1.
						List<Integer> rand = ut.getDistintosRandomsEx(0, originales.size(), 1, exInt);
						if (rand != null)
							 if (rand.size() >0)
								 valor = originales.get(rand.get(0));
						}

					}
				}

				Log.i(tag, "getValueEx Valor: " + valor);
				cond = cond.replace("getValueEx#(" + rango + "#)", valor);
				cond = reemplazarCondiciones(cond);

			}


		} catch (Exception e) {
			// Any exception stops the processing, and cond is returned as it was at that moment,
			// which may be partly replaced.
			Log.i("reemplazarCondiciones", e.toString());
			e.printStackTrace();
		}
		return cond;
	}

}
