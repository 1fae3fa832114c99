package es.zentevia.fragments;

import android.app.AlertDialog;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

	protected Vector<Integer> camino = new Vector<Integer>();
	protected Encuesta theForm;
	protected String tag = Flujo.class.getName();
	protected Menu m = null;
	protected int contestada;
	protected int estadoEnvio;
	protected boolean isVideoPlaySelected = false;
	protected boolean mostrarMensaje=true;
	
	/**
	 * Validates every visible field on the current page that is required or non-empty against its
	 * limits; stops at the first failure, shows a popup with that field's min and max, and returns
	 * false. Any exception, such as a non-numeric limit or value, also shows the popup and returns
	 * false.
	 */
	protected boolean CompruebaMaxMin() {
		Log.i(tag, "CompruebaMaxMin");
		boolean good = true;
		String minimo = "";
		String maximo = "";
		try {
			for (int i = 0; i < theForm.fields.size(); i++) {
				if (theForm.fields.elementAt(i).getPage() == theForm.getPagina_actual()) {

					String fieldValue = theForm.fields.elementAt(i).getFormattedResult();
					Campos_Encuesta ce = theForm.fields.elementAt(i);
					if (ce.isVisible() && (ce.isRequired() || fieldValue.length() > 0)) {

						if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("numeric")) {
							// Comma decimals are rewritten to dots because Float.valueOf only
							// accepts a dot, so "3,5" becomes "3.5".
							if (fieldValue.contains(",")) {
								fieldValue = fieldValue.replace(",", ".");
							}
							if (Float.valueOf(fieldValue) < Float.valueOf(theForm.fields.elementAt(i).getMintxt()) || Float.valueOf(fieldValue) > Float.valueOf(theForm.fields.elementAt(i).getMaxtxt())) {
								good = false;
								maximo = theForm.fields.elementAt(i).getMaxtxt();
								minimo = theForm.fields.elementAt(i).getMintxt();
								break;
							}
						} else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("checkbox")) {
							Log.i(tag, "max " + theForm.fields.elementAt(i).getMax() + " min " + theForm.fields.elementAt(i).getMin() + " check");
							// Checkbox results are ";"-separated, so the count of selected options
							// is the array length; "a;b;c" gives 3, compared with getMin and
							// getMax.
							String[] opts = fieldValue.split("\\;");

							// A single selected option whose Respuesta is clean skips the count
							// check; if opts[0] has no Respuesta the cast result is null and the
							// exception path reports failure.
							if (opts.length == 1 && ((Respuesta) theForm.fields.elementAt(i).getRespuestas().get(opts[0])).isClean()) {
								// clean
							} else {

								if (Integer.valueOf(opts.length) < Integer.valueOf(theForm.fields.elementAt(i).getMin()) || Integer.valueOf(opts.length) > Integer.valueOf(theForm.fields.elementAt(i).getMax())) {
									good = false;
									maximo = theForm.fields.elementAt(i).getMax();
									minimo = theForm.fields.elementAt(i).getMin();
									Integer.toString(opts.length - 1);																	
									break;
								}
							}
						} else if (ce.getType().equalsIgnoreCase("mltext")) {

							// Per-answer length limits apply only when the field has both a min
							// and a max text; otherwise the field passes unchecked.
							if (ce.getMintxt().length() > 0 && ce.getMaxtxt().length() > 0) {
								String[] respsRes = fieldValue.split("\\;");
								if (respsRes.length > 0) {

									HashMap<String, String> res = new HashMap<String, String>();
									for (String resultado : respsRes) {
										if (resultado.length() > 0) {
											// Each entry is "key|value"; an entry without "|" has
											// no index 1 and throws, which the catch turns into a
											// failed check.
											String[] pubrrRes = resultado.split("\\|");
											res.put(pubrrRes[0], pubrrRes[1]);
										}
									}

									// Only answers present in the result are checked; keys missing
									// from the result are skipped rather than failing.
									for (Iterator<String> it = ce.getRespuestas().keySet().iterator(); it.hasNext();) {
										String key = it.next();

										Respuesta resp = (Respuesta) ce.getRespuestas().get(key);
										String val = res.get(key);
										if (val != null) {
											Log.i(tag, resp.getPubrr() + " max " + resp.getMaxTxt() + " min " + resp.getMinTxt() + " val " + val);
											// Limits are on the character length of the answer;
											// with min 2 and max 5, "abc" (3) passes and "abcdef"
											// (6) fails.
											if (val.length() >= Integer.parseInt(resp.getMinTxt()) && val.length() <= Integer.parseInt(resp.getMaxTxt())) {
												continue;
											} else {
												good = false;
												maximo = resp.getMaxTxt();
												minimo = resp.getMinTxt();
												break;
											}
										}
									}

								} else {
									good = false;
								}

								// The inner break only leaves the answer loop, so this second
								// break is needed to stop scanning fields.
								if (!good) {
									break;
								}
							}
						} else if (ce.getType().equalsIgnoreCase("mlnum") ) {

							if (ce.getMintxt().length() > 0 && ce.getMaxtxt().length() > 0) {
								String[] respsRes = fieldValue.split("\\;");
								if (respsRes.length > 0) {

									HashMap<String, String> res = new HashMap<String, String>();
									for (String resultado : respsRes) {
										if (resultado.length() > 0) {
											String[] pubrrRes = resultado.split("\\|");
											res.put(pubrrRes[0], pubrrRes[1]);
										}
									}

									for (Iterator<String> it = ce.getRespuestas().keySet().iterator(); it.hasNext();) {
										String key = it.next();

										Respuesta resp = (Respuesta) ce.getRespuestas().get(key);
										String val = res.get(key);
										if (val != null) {
											// Same comma-to-dot normalisation as numeric fields,
											// before parsing with Float.parseFloat.
											if (val.contains(",")) {
												val = val.replace(",", ".");
											}
											if (Float.parseFloat(val) < Float.parseFloat(resp.getMinTxt()) || Float.parseFloat(val) > Float.parseFloat(resp.getMaxTxt())) {
												good = false;
												maximo = resp.getMaxTxt();
												minimo = resp.getMinTxt();
												break;
											} else {
												continue;
											}

										}
									}

								} else {
									good = false;
								}

								if (!good) {
									break;
								}
							}
						}
					}
				}
			}

			if (!good) {

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(v);
				alert.setInverseBackgroundForced(true);

				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);
				alert.setCancelable(false);
				TextView text = (TextView) v.findViewById(R.id.TextView01);
				// The format string receives min then max.
				text.setText(String.format(this.getResources().getString(R.string.popup_comp_maxmin), minimo,maximo ));

				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));

				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();

					}

				});

				alert.show();

			}

			return good;

		} catch (Exception e) {
			Log.e(tag, "Error comprobando los max y min:" + e.getMessage());
			final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.popuptxtencuesta, null);
			alert.setView(v);
			alert.setInverseBackgroundForced(true);

			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.app_name);
			alert.setCancelable(false);
			TextView text = (TextView) v.findViewById(R.id.TextView01);
			// Here the arguments are passed as max then min, the reverse of the normal path, and
			// both may still be empty if the exception came before any failure was recorded.
			text.setText(String.format(this.getResources().getString(R.string.popup_comp_maxmin), maximo, minimo));

			Button boton = (Button) v.findViewById(R.id.Button01);
			boton.setText(this.getText(R.string.btn_ok));
			boton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alert.cancel();

				}

			});

			alert.show();
			e.printStackTrace();
			good = false;
			return good;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(tag, "onCreateOptionsMenu");
		// The menu is kept so the save handler can later disable item index 3.
		m = menu;
		setMenuFlujo(menu);
		super.onCreateOptionsMenu(menu);
		CrearBotonSubmit();
		displayLlBotonera();
		return true;
	}

	protected void setMenuFlujo(Menu menu) {
		Log.i(tag, "setMenuFlujo");
		// Inflamos el menu (cargamos el XML)
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.flujo, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(tag, "onOptionsItemSelected:" + item.getItemId());

		// Home asks for confirmation before leaving unsaved; the prompt is skipped entirely while
		// a video is selected for playback.
		if (item.getItemId() == android.R.id.home) {
			Log.i(tag, "onOptionsItemSelected:Home");
			if (!this.isVideoPlaySelected) {
				LayoutInflater inflater = this.getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.popuptxtencuesta, null);

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setView(v);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.app_name);

				alert.setCancelable(false);
				Button boton = (Button) v.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_si));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						finish();
					}

				});

				Button boton2 = (Button) v.findViewById(R.id.Button02);
				boton2.setText(this.getText(R.string.btn_no));
				boton2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}

				});
				boton2.setVisibility(View.VISIBLE);

				TextView text = (TextView) v.findViewById(R.id.TextView01);
				// The wording differs depending on whether contestada is 0.
				if (contestada == 0) {
					text.setText(R.string.lab_salir_sin_guardar_no_hist);
				} else {
					text.setText(R.string.lab_salir_sin_guardar);
				}

				ProgressBar p = (ProgressBar) v.findViewById(R.id.progressBar1);
				p.setVisibility(View.GONE);
				alert.show();
			}

		} else if (item.getItemId() == R.id.back) {
			// Volver a la última página del camino o, si está vacío, a la anterior
			if (camino.isEmpty()) {
				theForm.setPagina_actual(theForm.getPagina_actual() - 1);

			} else {
				theForm.setPagina_actual(camino.lastElement());
				camino.removeElementAt(camino.size() - 1);
			}
			Log.i(tag, "DisplayForm:back");
			this.DisplayForm();
		} else if (item.getItemId() == R.id.next) {
			
			// Reset before validation so the checks may show their messages again.
			this.mostrarMensaje=true;
			// Page checks run in order and short-circuit; each may show its own popup, so only the
			// first failing check is reported.
			if (CheckPagina() && this.CheckPatron()) {

				if (this.CompruebaMaxMin()) {
					if (this.comprobarReglaPosteriori()) {
						this.setTimes();

						// The page is pushed before moving so back can return here even when
						// CompruebaSalto jumps elsewhere.
						camino.add(theForm.getPagina_actual());

						// CompruebaSalto returning false means no jump was applied, so advance one
						// page.
						if (!CompruebaSalto(theForm.getPagina_actual()))
							theForm.setPagina_actual(theForm.getPagina_actual() + 1);

						// The intermediate save only happens when estadoEnvio is not 1 and
						// contestada is 0.
						if (estadoEnvio != 1) {
							if (contestada == 0){

								persistirConSiguiente();
							}
						}

						DisplayForm();
					}
				}
			}
		} else if (item.getItemId() == R.id.save) {
			int completo = 0;
			// The form counts as complete only when saving on the last page and all checks pass;
			// the result is re-evaluated for each field on that page, so the last evaluation wins
			// and no field on the page leaves it at 0.
			if (theForm.getPagina_actual() == theForm.getPages()) {
				// comprobar patron, rule y required
				for (Campos_Encuesta ce : theForm.getFields()) {
					if (ce.getPage() == theForm.getPagina_actual()) {

						if (this.comprobarReglaPosteriori() && this.CheckPagina() && this.CheckPatron() && this.CompruebaMaxMin()) {
							completo=1;
						}else{
							completo=0;
						}

					}
				}
			}

			// Pages from the current one to the last are added to camino before persisting.
			for (int i = theForm.getPagina_actual(); i <= theForm.getPages(); i++) {
				camino.add(i);
			}

			// Both save actions are disabled to avoid a second save; they are not re-enabled here
			// even if saving fails.
			item.setEnabled(false);
			m.getItem(3).setEnabled(false);
			boolean res = PersistirCuestionario(completo);

			if (!res) {

				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(vista);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(theForm.getFormName());
				alert.setCancelable(false);
				TextView text = (TextView) vista.findViewById(R.id.TextView01);
				text.setText("No se ha podido almacenar la valoración en el dispositivo");

				Button boton = (Button) vista.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();

					}

				});

				alert.show();

			} else {
				final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
				alert.setView(vista);
				alert.setInverseBackgroundForced(true);
				alert.setIcon(R.drawable.icon);
				alert.setTitle(theForm.getFormName());
				alert.setCancelable(false);
				TextView text = (TextView) vista.findViewById(R.id.TextView01);
				text.setText(this.getText(R.string.valoracion_guardada));

				Button boton = (Button) vista.findViewById(R.id.Button01);
				boton.setText(this.getText(R.string.btn_ok));
				boton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						finish();

					}

				});

				alert.show();

			}

		} else if (item.getItemId() == R.id.saveandsend) {
			this.persistirEnviarCuestionario(item);

		}
		// The parent handler is always called, even after handling the item.
		return super.onOptionsItemSelected(item);
	}

	protected void persistirEnviarCuestionario(MenuItem item) {

		// Save-and-send only proceeds when submitTo is exactly "loopback" and all page checks
		// pass; otherwise nothing happens and no message is shown beyond those from the checks.
		if (this.comprobarReglaPosteriori() && theForm.getSubmitTo().equals("loopback")) {
			if (this.CheckPagina() && this.CheckPatron()) {
				if (this.CompruebaMaxMin()) {
					// The current page is recorded before saving with completo 1.
					camino.add(theForm.getPagina_actual());
					if (item != null)
						item.setEnabled(false);
					boolean resultadop = PersistirCuestionario(1);

					if (resultadop) {

						// Uploading starts only after a successful local save.
						SubirHistoricosAsync sha = new SubirHistoricosAsync();
						sha.execute();

					} else {

						final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
						LayoutInflater inflater = getActivity().getLayoutInflater();
						View vista = inflater.inflate(R.layout.popuptxtencuesta, null);
						alert.setView(vista);
						alert.setInverseBackgroundForced(true);
						alert.setIcon(R.drawable.icon);
						alert.setTitle(theForm.getFormName());
						alert.setCancelable(false);
						TextView text = (TextView) vista.findViewById(R.id.TextView01);
						text.setText("No se ha podido almacenar la valoración en el dispositivo");
						Button boton = (Button) vista.findViewById(R.id.Button01);
						boton.setText(this.getText(R.string.btn_ok));
						boton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								alert.dismiss();

							}

						});
						alert.show();

					}
				}
			}
		}

	}
}
