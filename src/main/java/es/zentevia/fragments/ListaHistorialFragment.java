/*
 * Lists the history records of one survey publication for one user from the local SQLite database
 * and lets each record be uploaded or deleted. On each onStart the fragment rebuilds `entradas`
 * through inicializarEncuestas, optionally filtered by date range and by send and completion
 * flags, and puts a totals header above the rows. Uploads run in AsyncTasks that call SubirDatos,
 * which turns one questionnaire's answers into an XML document and sends it through Pasarela; the
 * finish button then calls onStart again to refresh the list. The setters for user, publication,
 * filter and server URI must be called before onStart or an upload reads them. The host activity
 * must implement OnListaHistorialSelectedListener.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zentevia.bd.ManejadorBd;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.EntradaHistorico;
import es.zentevia.pasarela.Pasarela;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.utilidades.EntradaHistoricoComparable;
import es.zentevia.utilidades.Utilidades;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Clase para mostrar el historial de respuestas de una encuesta determinada, debe darse al usuario la 
 * opción de filtrar, y de subir una respuesta o todas las respuestas, addicionalmente, si dicha respuesta 
 * esta incompleta, ofrecer la opcion se ser borrada
 */
public class ListaHistorialFragment extends ListFragment {
	String tag = ListaHistorialFragment.class.getName();		
	/**
	 * Set in onAttach; receives record selections and filter requests for the host activity.
	 */
	protected OnListaHistorialSelectedListener mCallback;
	protected TextView tv;
	/**
	 * Replaced with a new list on every onStart and shared by the adapter and the bulk upload
	 * task; list positions are one higher than indexes here because of the header row.
	 */
	protected ArrayList<EntradaHistorico> entradas = new ArrayList<EntradaHistorico>();
	protected HistorialListViewAdapter adapter = null;
	protected Menu menu = null;
	protected LogWriting lw;
	
	/**
	 * idenc is the publication id used as a query argument. The cuest_* counters are reset and
	 * refilled by inicializarEncuestas and shown in the header text.
	 */
	protected int idenc, idGfk, idrUsr, cuest_total, cuest_enviados, cuest_no_enviados,cuest_enviados_incompletos,
					cuest_enviados_descartados;
	/**
	 * Shared by every database method here; each one opens it through a fresh ManejadorBd and
	 * closes it with cerrarBasedatos.
	 */
	protected SQLiteDatabase db;
	protected static final String nombreBD = "enquest";
	protected ManejadorBd manejadorbd;	
	/**
	 * The dates are dd/MM/yyyy strings and are parsed only when filtrado is true.
	 */
	protected String idusu, fechaDesde = "", fechaHasta = "";
	protected String uriServidor = "";
	/**
	 * The send and completion flags together choose the SQL in inicializarEncuestas.
	 * mostrarDesactivados decides whether rows with estadoEnvio 2 are listed.
	 */
	protected boolean estadoEnviado = false, estadoNoEnviado = false, estadoCompleto = false, 
					  estadoIncompleto=false, filtrado=false, mostrarDesactivados=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// setHasOptionsMenu is needed so that onPrepareOptionsMenu and onOptionsItemSelected are
		// called for this fragment.
		lw = new LogWriting(getActivity());
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Depends on onStart having created the adapter, since onStart runs before onResume.
		Log.i(tag, "Adapter:"+getListAdapter().getCount()+" "+adapter.getCount()+
				"\nEncs:"+entradas.size());
	}
	
	protected void setManejador() {
		// A new helper is made on every call, and every database method calls this before opening
		// the database.
		manejadorbd = new ManejadorBd(getActivity(), nombreBD, null, 1);
	}
	
	/**
	 * Fills `entradas` and the counters. It takes every questionnaire id for the user and
	 * publication, queries that questionnaire's history rows, turns the numeric states into
	 * localized labels and sorts the result with EntradaHistoricoComparable. getView and the
	 * upload tasks later compare those labels, so the label chosen here decides which buttons a
	 * row shows.
	 */
	private void inicializarEncuestas() {
		// SQLite errors are logged and the database is closed. Any other exception, such as a
		// ParseException from a badly formed date or a NumberFormatException from a timestamp, is
		// only logged. In both cases the entries and counts collected before the error stay in
		// place.
		try {
			setManejador();
			db = manejadorbd.getReadableDatabase();
			// Counters start at zero because onStart runs this again on every refresh.
			cuest_total = 0;
			cuest_enviados = 0;
			cuest_enviados_descartados=0;
			cuest_enviados_incompletos=0;
			cuest_no_enviados = 0;
			 
			String query = "select id from cuestionario where idusuario=? and idpub=?;";
			String[] args = new String[] {idusu,String.valueOf(idenc)};
			Cursor c1 = db.rawQuery(query, args);
			if (c1.moveToFirst()) {
				do {	//Aqui un cuestionario
					// With filtering on, the date window is parsed again and the query chosen
					// again for each questionnaire.
					if (filtrado) {
						DateFormat  formatter = new SimpleDateFormat("dd/MM/yyyy");	
						String timeIni  = Long.toString((formatter.parse(fechaDesde)).getTime());
						// The window runs from midnight of fechaDesde to midnight of fechaHasta (both
						// parsed as dd/MM/yyyy) plus 86,399,000 ms, which is 23:59:59 of that day. For
						// example, 01/03/2020 to 05/03/2020 ends at 05/03/2020 23:59:59. The
						// timestamps are compared as strings holding epoch milliseconds.
						String timeFin  = Long.toString(((formatter.parse(fechaHasta)).getTime() + 86399000));
						args = new String[] {idusu,c1.getString(0),timeIni,timeFin};
						Log.i(tag, timeIni+" "+timeFin);
						// In the SQL, estadoEnvio 1 means sent and 0 means not sent, and
						// estadoCompleto 1 means complete and 0 means incomplete. When both send
						// states are selected, the completion flags narrow only the unsent rows,
						// and sent rows are always included.
						if (estadoEnviado && estadoNoEnviado) {
							Log.i(tag, "enviado & noenviado");
							if (estadoCompleto && estadoIncompleto) {
								Log.i(tag, "completo & incompleto");
								query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=?;";
							} else {
								if (estadoCompleto && !estadoIncompleto) {
									Log.i(tag, "completo & !incompleto");
									query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and ((estadoEnvio =1) or (estadoEnvio = 0 and estadoCompleto = 1));";
								} else {
									if (!estadoCompleto && estadoIncompleto) {
										Log.i(tag, "!completo & incompleto");
										query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and ((estadoEnvio =1) or (estadoEnvio = 0 and estadoCompleto = 0));";
									}
								}
							}
								
						}  else {
							// With only "sent" selected, the completion flags are ignored.
							if (estadoEnviado && !estadoNoEnviado) {
								Log.i(tag, "enviado & !noenviado");
								query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =1;";
							}  else {
								// With neither send state selected, only rows whose estadoEnvio is
								// -1 match.
								if (!estadoEnviado && !estadoNoEnviado) {
									Log.i(tag, "!enviado & !noenviado");
									query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =-1;";
								}  else {
									// With only "not sent" selected, the completion flags narrow
									// the unsent rows: both flags give all unsent rows, and one
									// flag gives complete or incomplete unsent rows.
									if (!estadoEnviado && estadoNoEnviado) {
										Log.i(tag, "!enviado & noenviado"+estadoCompleto+" "+estadoIncompleto);
										if (estadoCompleto &&  estadoIncompleto) {
											Log.i(tag, "completo & incompleto");
											query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0;";
										} else {
											if (estadoCompleto && !estadoIncompleto) {
												Log.i(tag, "completo & !incompleto");
												query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0 and estadoCompleto=1;";
											} else {
												if (!estadoCompleto && estadoIncompleto) {
													Log.i(tag, "!completo & incompleto");
													query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=? and timestamp >=? and timestamp <=? and estadoEnvio =0 and estadoCompleto=0;";
												}
											}
										}
									}
								}
							}
						}
					} else {
						// Without filtering, every history row of the questionnaire is read.
						args = new String[] {idusu,c1.getString(0)};
						query = "select nombre, timestamp, estadoEnvio, estadoCompleto from historico where idusuario=? and idc=?";
					}
					Cursor c = db.rawQuery(query, args);
					if (c.moveToFirst()) {
						do {
							EntradaHistorico aux = new EntradaHistorico();
							aux.setIdpub(idenc);
							aux.setNombre(c.getString(0));
							// The timestamp column holds epoch milliseconds as text and is shown
							// in the device locale's format.
							Timestamp sqlTimestamp = new Timestamp(Long.parseLong(c.getString(1)));
							aux.setTimestamp(sqlTimestamp.toLocaleString());
							// estadoEnvio 0 and 1 are counted as not sent and sent. Any other
							// value, such as 2, gets the deactivated label and counts in neither.
							if (c.getInt(2) == 0) {
								cuest_no_enviados++;
								aux.setEstadoEnvio(getText(R.string.estado_no_enviado).toString());
							} else if (c.getInt(2) == 1) {
								cuest_enviados++;
								aux.setEstadoEnvio(getText(R.string.estado_enviado).toString());
							} else {
								aux.setEstadoEnvio(getText(R.string.estado_desactivado).toString());
							}
							// estadoCompleto 0 is incomplete, 2 is discarded, and any other value
							// (such as 1 or 3) is complete. Incomplete and discarded are counted
							// only for sent rows, so the header can derive sent complete rows by
							// subtraction.
							if (c.getInt(3) == 0) {
								if (c.getInt(2) == 1) {
									cuest_enviados_incompletos++;
								}
								aux.setEstadoCompleto(getText(R.string.estado_incompleto).toString());
							}	else if (c.getInt(3) == 2){
								if (c.getInt(2) == 1) {
									cuest_enviados_descartados++;
								}
								aux.setEstadoCompleto(getText(R.string.estado_descartado).toString());
							}
							else {
								aux.setEstadoCompleto(getText(R.string.estado_completo).toString());
							}
							// The questionnaire id comes from the outer cursor; deleting and
							// uploading use it.
							aux.setIdc(c1.getInt(0));
							// Rows with estadoEnvio 2 never count in cuest_total and are listed
							// only when mostrarDesactivados is set. Every other value, including
							// -1, counts and is listed.
							if (c.getInt(2) == 2) {
								if (mostrarDesactivados) {
									entradas.add(aux);
								}
							} else {
									cuest_total++;
									entradas.add(aux);
								}
						} while (c.moveToNext());						
					} else {
						Log.i(tag, "No pubs");
					}
					// Each inner cursor is closed before the outer cursor moves on.
					c.close();
				} while (c1.moveToNext());
			} else {
				Log.i(tag, "No cuests");
			}
			c1.close();
			manejadorbd.cerrarBasedatos(db);			
			// Sorting happens after the database is closed and works only on the in-memory list.
			Collections.sort(entradas, new EntradaHistoricoComparable());
		}
		catch(SQLiteFullException e){Log.i(tag, "Bd llena,"+e); manejadorbd.cerrarBasedatos(db);}
		catch(SQLiteDiskIOException e){Log.i(tag, "Error acceso I/O a bd,"+e); manejadorbd.cerrarBasedatos(db);}
		catch(SQLiteConstraintException e){Log.i(tag, "Error constraint en bd,"+e); manejadorbd.cerrarBasedatos(db);}
		catch(SQLiteDatabaseCorruptException e){Log.i(tag, "Bd corupta,"+e); manejadorbd.cerrarBasedatos(db);}
		catch(SQLException e){Log.i(tag, "Error bd generico,"+e); manejadorbd.cerrarBasedatos(db);}
		catch(Exception e) {Log.e("BACKGROUND_PROC", e.toString());}	
	}
	
	@Override
	public void onStart() {
		Log.i(tag, "onStart "+fechaDesde+" "+fechaHasta);
		super.onStart();
		// A fresh list is needed so the new adapter does not share rows with the previous load.
		entradas = new ArrayList<EntradaHistorico>();
		inicializarEncuestas();
		adapter = new HistorialListViewAdapter(getActivity(),
				R.layout.itemlistview, entradas);
		// The header view is added once per list view (a new one is built when the fragment comes
		// back from the back stack, e.g. after filtering); its totals are set on every start, so
		// they follow the filter and the uploads.
		if (getListView().getHeaderViewsCount() == 0) {
			// The header is a plain bold, centred TextView on a grey background, with no layout
			// resource.
			tv = new TextView(getActivity());
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(getResources().getColor(R.color.grey));
			tv.setTypeface(null, Typeface.BOLD);
			// Before API 19 a header can be added only while the list has no adapter
			getListView().setAdapter(null);
			getListView().addHeaderView(tv);
		}
		// The complete count is derived. For example, 10 sent with 2 discarded and 1 incomplete
		// shows "7 completos".
		tv.setText("Total " + cuest_total+ " ("+cuest_enviados+" enviado(s) ( "+
								cuest_enviados_descartados+" descartados, "+
								cuest_enviados_incompletos+" incompletos, "+
								(cuest_enviados-cuest_enviados_descartados-cuest_enviados_incompletos)+
								" completos), "+cuest_no_enviados+" NO enviado(s)) ");
		// The adapter is set after the header is added, so the header sits at list position 0.
		setListAdapter(adapter);
		Log.i(tag, "Entradas:" + entradas.size());
		Log.i(tag, "Adapter:" + getListAdapter().getCount()+" "+adapter.getCount());
	}

	/**
	 * Binds each EntradaHistorico to a historiallistview row with name, date, state labels and
	 * optional upload and delete icons. `items` is the same list the adapter was built with, the
	 * one onStart filled.
	 */
	public class HistorialListViewAdapter extends ArrayAdapter<EntradaHistorico> {

		private ArrayList<EntradaHistorico> items;

		public HistorialListViewAdapter(Context context, int textViewResourceId,
				ArrayList<EntradaHistorico> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Inflates a new row for every position. It decides background colour and button
		 * visibility by comparing the entry's localized labels with the string resources, ignoring
		 * case.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater vi = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.historiallistview, null);
			final EntradaHistorico u = items.get(position);
			if (u != null) {
				TextView nomCuest = (TextView) v.findViewById(R.id.nomCuest);
				TextView fechaCuest = (TextView) v.findViewById(R.id.fechaCuest);
				TextView estadoCompCuest = (TextView) v.findViewById(R.id.estadoCompCuest);
				TextView estadoEnvioCuest = (TextView) v.findViewById(R.id.estadoEnvioCuest);
				final ImageView uploadCuest = (ImageView) v.findViewById(R.id.uploadCuest);
				ImageView deleteCuest = (ImageView) v.findViewById(R.id.deleteCuest);
				if (nomCuest != null) {
					nomCuest.setText(u.getNombre());
				}
				if (fechaCuest != null) {
					fechaCuest.setText(u.getTimestamp());
				}
				if (estadoCompCuest != null) {
					estadoCompCuest.setText(u.getEstadoCompleto());
				}
				if (estadoEnvioCuest != null) {
					Log.i(tag, "estadoEnvioCuest != null) {"+u.getEstadoEnvio());
					estadoEnvioCuest.setText(u.getEstadoEnvio());
				} else {
					Log.i(tag, "estadoEnvioCuest == null) {"+u.getEstadoEnvio());
				}
				// Deactivated rows turn grey. The discarded check comes after this one, so red
				// wins when both apply.
				if(u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_desactivado).toString())){
					v.setBackgroundColor(getResources().getColor(R.color.grey));
				}
				if(u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString())){
					v.setBackgroundColor(getResources().getColor(R.color.red_soft));
				}
				if (uploadCuest != null) {
					// The three cases together make the upload icon visible for every unsent row,
					// whatever its completion label. Sent and deactivated rows hide it.
					if ((u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) &&
						u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString())) ||
						(u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) &&
						u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString())) ||
						(u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) &&
						 u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))){
						uploadCuest.setVisibility(View.VISIBLE);
						// Unsent incomplete rows ask for confirmation in a yes/no dialog before
						// uploading.
						if ((u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) &&
						    u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))) {
							uploadCuest.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									LayoutInflater inflater = getActivity().getLayoutInflater();
									final View v1 = inflater.inflate(R.layout.popuptxtencuesta,null);
									final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
									alert.setView(v1);
									alert.setInverseBackgroundForced(true);
									alert.setIcon(R.drawable.icon);
								    alert.setTitle(R.string.app_name);
								    alert.setCancelable(false);
								    Button boton = (Button)v1.findViewById(R.id.Button01);
								    boton.setText(getText(R.string.btn_si));
								    boton.setOnClickListener(new View.OnClickListener(){
								    	public void onClick(View v) {
							            	// "Yes" starts the same single-record upload that
							            	// complete rows start directly.
							            	SubirHistoricoAsync sha = new SubirHistoricoAsync();
											sha.execute(new EntradaHistorico[] {u});
							            	alert.dismiss();
							            }
								    });
								    Button boton2 = (Button)v1.findViewById(R.id.Button02);
								    boton2.setText(getText(R.string.btn_no));
								    boton2.setOnClickListener(new View.OnClickListener(){
								    	public void onClick(View v) {
							            	alert.dismiss();
							            }
								    });
								    boton2.setVisibility(View.VISIBLE);
								    TextView text = (TextView)v1.findViewById(R.id.TextView01);
								    text.setText(R.string.lab_subir_incompleta);
									// The popup layout is shared with the upload progress dialog,
									// so its progress bar is hidden here.
									ProgressBar pb = (ProgressBar)v1.findViewById(R.id.progressBar1);
									pb.setVisibility(View.GONE);
								    alert.show();
								}
							});
						} else {
							// Unsent complete or discarded rows start the upload at once.
							uploadCuest.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									SubirHistoricoAsync sha = new SubirHistoricoAsync();
									sha.execute(new EntradaHistorico[] {u});
								}
							});
						}
					} else {
						uploadCuest.setVisibility(View.GONE);
					}
				}
				if (deleteCuest != null) {
					// Deleting is offered only for records that are both unsent and incomplete.
					if ((u.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) &&
								   u.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString()))) {
						deleteCuest.setVisibility(View.VISIBLE);
						deleteCuest.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The record is deleted on the UI thread, and onStart then reloads
								// the list so the row and totals disappear.
								borrarHistorico(u);
								onStart();
							}
						});
					} else {
						deleteCuest.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}		

	}
	
	/**
	 * Implemented by the host activity: the first method receives a tapped record, the second a
	 * request to filter the given publication.
	 */
	public interface OnListaHistorialSelectedListener {
		void onHistorialItemSelected(EntradaHistorico entrada);
		void onFiltrarSelected(int idEncuesta);
	}

	public void onAttach(Activity activity) {
		Log.i(tag, "onAttach");
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here with ClassCastException when
			// the fragment attaches.
			mCallback = (OnListaHistorialSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	/**
	 * Position 0 is the totals header and is ignored. For example, tapping position 3 passes
	 * entradas.get(2) to the host.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i(tag, "onListItemClick" + (position - 1));
		if (position == 0) {
			return;
		}
		mCallback.onHistorialItemSelected(entradas.get(position - 1));
		getListView().setItemChecked(position - 1, true);
	}
	
	/**
	 * The user id is passed as text into every history query.
	 */
	public String getIdusu() {
		return idusu;
	}

	public void setIdusu(String idusu) {
		this.idusu = idusu;
	}
	
	public int getIdenc() {
		return idenc;
	}

	/**
	 * The publication id selects which questionnaires inicializarEncuestas loads.
	 */
	public void setIdenc(int idenc) {
		this.idenc = idenc;
	}

	public String getFechaDesde() {
		return fechaDesde;
	}

	/**
	 * Expected as dd/MM/yyyy when filtrado is true; the window starts at midnight of this day.
	 */
	public void setFechaDesde(String fechaDesde) {
		this.fechaDesde = fechaDesde;
	}

	public String getFechaHasta() {
		return fechaHasta;
	}

	/**
	 * Expected as dd/MM/yyyy; the window includes this whole day.
	 */
	public void setFechaHasta(String fechaHasta) {
		this.fechaHasta = fechaHasta;
	}

	public boolean isEstadoEnviado() {
		return estadoEnviado;
	}

	/**
	 * The four state flags take effect on the next onStart, and only while filtrado is true.
	 */
	public void setEstadoEnviado(boolean estadoEnviado) {
		this.estadoEnviado = estadoEnviado;
	}

	public boolean isEstadoNoEnviado() {
		return estadoNoEnviado;
	}

	public void setEstadoNoEnviado(boolean estadoNoEnviado) {
		this.estadoNoEnviado = estadoNoEnviado;
	}

	public boolean isEstadoCompleto() {
		return estadoCompleto;
	}

	public void setEstadoCompleto(boolean estadoCompleto) {
		this.estadoCompleto = estadoCompleto;
	}

	public boolean isEstadoIncompleto() {
		return estadoIncompleto;
	}

	public void setEstadoIncompleto(boolean estadoIncompleto) {
		this.estadoIncompleto = estadoIncompleto;
	}

	public boolean isFiltrado() {
		return filtrado;
	}

	/**
	 * When false, the dates and state flags are ignored and all history rows are loaded.
	 */
	public void setFiltrado(boolean filtrado) {
		this.filtrado = filtrado;
	}
	
	protected void filtrarHistoricos(int idenc) {
		// Filtering is delegated to the host, which receives the publication id.
		mCallback.onFiltrarSelected(idenc);
	}
	
	/**
	 * Deletes the history of one questionnaire by its idc through a writable database that is
	 * opened and closed within the call.
	 */
	private void borrarHistorico(EntradaHistorico eh) {
		setManejador();
		db = manejadorbd.getWritableDatabase();
		manejadorbd.borrarCuestionarioHistorico(db, eh.getIdc());
		manejadorbd.cerrarBasedatos(db);
	}
	
	@SuppressWarnings("unused")
	private void activarHistorico(EntradaHistorico eh) {
		setManejador();
		db = manejadorbd.getWritableDatabase();
		manejadorbd.activarCuestionarioHistorico(db, eh.getIdc());
		manejadorbd.cerrarBasedatos(db);
	}
	
	/**
	 * Builds and sends one questionnaire's upload. It reads the publication, its user, the photo
	 * state, GPS data and each answer row, writes them as `upload`, `cuestionario` and `respuesta`
	 * elements, and sends the XML. It returns true only when the server's first reply line is
	 * present and not "false". It runs on the AsyncTask background thread, and it returns false
	 * without sending when the publication's user row is missing.
	 */
	public boolean SubirDatos(int _idpublicacion, int idc) {
		Log.i("SubirDatos","Entra");
		boolean exito = false, hayusuarios = false;
		// This local idusu is the publication's user id as read from the database, and inside this
		// method it hides the fragment's text field of the same name.
		int ider = 0, idpubr = 0, idusu = 0, _idur=0;
		String  _idgfk = "", tipousuario = "", type="";
		StringBuilder envio = new StringBuilder();
		List<String> cuestionariosendanza = new ArrayList<String>();
		int tieneGPS = 0;
		// -999 marks "no coordinates"; the cuestionario element carries latitude and longitude
		// only when both differ from it.
		double latitud = -999, longitud = -999;
		String precision = "0";
		envio.append("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>");
		String[] args = new String[] {Integer.toString(_idpublicacion)};
		String query = "select ider,idpubr,idusu,tieneGPS from publicacion where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor c = db.rawQuery(query, args);
		// If several rows match, the values from the last row are kept.
		if (c.moveToFirst()) {
			do {
				ider = c.getInt(0);
				idpubr = c.getInt(1);
				idusu = c.getInt(2);
				tieneGPS = c.getInt(3);
			} while (c.moveToNext());
		}
		c.close();	
		manejadorbd.cerrarBasedatos(db);
		String  argsusu[] = new String[1];
		argsusu[0] = String.valueOf(idusu);
		// idr, idgfk and tipousuario of that user become attributes of the upload element.
		String queryusu = "select idr,idgfk,tipousuario from usuario where id=?;";
		setManejador();
		db = manejadorbd.getReadableDatabase();
		Cursor ids = db.rawQuery(queryusu, argsusu);
		if (ids.moveToFirst()) {
			_idur = ids.getInt(0);
			_idgfk = ids.getString(1);
			tipousuario = ids.getString(2);
			hayusuarios=true;
		}
		ids.close();
		manejadorbd.cerrarBasedatos(db);
		if (hayusuarios) {
			String estadoFoto="";
			String[] arg = new String[] {String.valueOf(idc),String.valueOf(idusu)};
			// The photo state of this questionnaire's history row later becomes the isfoto
			// parameter.
			String queryhis = "select estadoFoto from historico where idc=? and idusuario=?;";
			setManejador();
			db = manejadorbd.getReadableDatabase();
			Cursor idsh = db.rawQuery(queryhis, arg);
			if (idsh.moveToFirst()) {
				estadoFoto = idsh.getString(0);
			}
			idsh.close();
			manejadorbd.cerrarBasedatos(db);
			setManejador();
			// This readable connection stays open for the rest of the XML building and is closed
			// just before the network call.
			db = manejadorbd.getReadableDatabase();
			String version = "";
			try {
			    // The installed version name goes into the version attribute; "Desc" is sent when
			    // it cannot be read.
			    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			    version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Version","No se puede obtener la version");
			    version = "Desc";
			}
			Utilidades ut = new Utilidades();
			String params = "", track = "";
			// Without the GPS flag, params and track stay empty and the coordinates keep -999.
			if (tieneGPS == 1) {
				String[] argsh = new String[] {Integer.toString(idc)};
				String queryh = "select latitud, longitud, precision, params, track from cuestionario where id=?;";
				Cursor coord = db.rawQuery(queryh, argsh);
				if (coord.moveToFirst()) {
					latitud = coord.getDouble(0);
					longitud = coord.getDouble(1);
					precision = coord.getString(2);
					params = coord.getString(3);
					track = coord.getString(4);
				}
				coord.close();
			}
			String gpsactivo = "GPS NO Activo";
			if(precision!=null){
				// The precision column may hold "precision#gps state". For example, "12.5#X" gives
				// precision "12.5" and gpsactivo "X". Without '#', gpsactivo keeps "GPS NO
				// Activo".
				String[] precision_gpsactivo = precision.split("\\#");
				if(precision_gpsactivo.length>0)
				   precision = precision_gpsactivo[0];
				if(precision_gpsactivo.length > 1)
				   gpsactivo = precision_gpsactivo[1];
			}
			if (params==null) {
				params="";
			} 
			String paramIsFoto ="";
			// "Falta Ticket" adds isfoto=0 and "Ticket OK" adds isfoto=1. Any other or empty state
			// adds nothing.
			if (estadoFoto != null && estadoFoto.length() > 0) {
				if (estadoFoto.equalsIgnoreCase("Falta Ticket")) {
					paramIsFoto ="isfoto=0;";
				}
				else if (estadoFoto.equalsIgnoreCase("Ticket OK")) {
					paramIsFoto ="isfoto=1;";	
				}
			}
			params += paramIsFoto;	
			try {
				// Any params=' prefix and all quotes are removed before encoding, and the
				// attribute is then built again. For example, "a=1;" plus "isfoto=1;" becomes
				// params='a%3D1%3Bisfoto%3D1%3B'.
				String params_aux = params.replace("params='", "");
				params_aux = params_aux .replace("'", "");
				params = "params='" + URLEncoder.encode(params_aux, "utf-8") + "'";
			}catch (UnsupportedEncodingException e) {
				Log.i(tag, "UnsupportedEncodingException "+e.toString());
			}
			envio.append("<upload p_id='"+_idgfk+"' ider='"+ider+
								  "' idpubr='"+idpubr+
								  "' idur='"+_idur+
								  "' version='android"+version+
								  "' tipousuario='"+tipousuario+"' "+params+
								  " dispositivo='"+ut.getDeviceInfo()+"#"+ut.generarIdUnico(getActivity().getApplicationContext(), _idgfk)+"#"+gpsactivo+"'>" );
			String idUnicoCuest = "", timeini="", timefin="";
			String[] argsh1 = new String[] {Integer.toString(idc)};
			String queryh1 = "select timestampini, timestampfin, idunico from cuestionario where id=?;";
			Cursor time1 = db.rawQuery(queryh1, argsh1);
			if (time1.moveToFirst()) {
				timeini = time1.getString(0);
				timefin = time1.getString(1);
				// The attribute text is stored whole, so it stays empty when the questionnaire row
				// is missing.
				idUnicoCuest = "idunico='"+time1.getString(2)+"'";
			}
			time1.close();
			Date utilDate = new Date(); 
			// The send time in milliseconds becomes marcatemporal and is part of every photo file
			// name in this upload.
			long lnMilisegundos = utilDate.getTime();
			String[] argsh = new String[] {Integer.toString(idc)};
			String queryh = "select estadoCompleto from historico where idc=?;";
			// Server state mapping: estadoCompleto 2 gives DESCARTADO, 0 gives ABIERTO, 3 gives
			// ADICIONAL, and any other value, or no row, gives CFIN.
			String cestado = "CFIN";
			Cursor est = db.rawQuery(queryh, argsh);
			if (est.moveToFirst()) {
				if (est.getInt(0)== 2)
					cestado = "DESCARTADO";
				else if (est.getInt(0)== 0)
					cestado = "ABIERTO";
				else if (est.getInt(0)== 3)
					cestado = "ADICIONAL";
			}
			est.close();
			// Coordinates and precision are written only when GPS is enabled for the publication
			// and both coordinates were read.
			if (tieneGPS == 1 && (latitud != -999 && longitud != -999) ) {
				envio.append("<cuestionario estado='"+cestado+
					 "' marcaini='"+timeini+
					 "' marcafin='"+timefin+
					 "' marcatemporal='"+lnMilisegundos+
					 "' latitud='"+latitud+
					 "' longitud='"+longitud+
					 "' precision='"+precision+
					 "' "+idUnicoCuest+" track='"+track+
					 "'>");
			}
			else {
					envio.append("<cuestionario estado='"+cestado+
							  "' marcaini='"+timeini+
							  "' marcafin='"+timefin+
							  "' marcatemporal='"+lnMilisegundos +
							  "' "+idUnicoCuest+" track='"+track+
							  "'>");
			}
			String[] argscr = new String[] {Integer.toString(idc)};
			// Answers are read in idcat order, and each catalogue row matched below adds one
			// respuesta element.
			String querycr = "select idcat,valor,fecha_inicio,fecha_contestada,tcontestacion,ttotal,tpromedio,vecescargada from cr where idc=? order by idcat;";
			Cursor respuestas = db.rawQuery(querycr, argscr);	
			cuestionariosendanza.add(Integer.toString(idc));
			if (respuestas.moveToFirst()) {
				do {	
				    int idcat = respuestas.getInt(0), pubfr, pubpr, pubbr, pubrr, orden=0, ddtipoe;
					String valor = respuestas.getString(1);
					String fecha_inicio = respuestas.getString(2);
					String fecha_contestada = respuestas.getString(3);
					float tcontestacion = respuestas.getFloat(4);
					float ttotal= respuestas.getFloat(5);
					float tpromedio = respuestas.getFloat(6);
					int vecescargada= respuestas.getInt(7);
					// A negative idcat marks a memory answer whose valor holds "value#pubpr".
					// pubrr is the negated idcat, so idcat -7 with valor "x#12" gives pubrr 7 and
					// pubpr 12, and one element is written per catalogue row with that pubpr.
					if (idcat < 0) {
						String[] valpubpr = valor.split("\\#");
						String valorMemoria = valpubpr[0];
						String pubprpregmem = valpubpr[1];
						String[] argscat = new String[] {pubprpregmem};
						String querycat = "select pubfr,pubbr,orden,ddtipoe from catalogos where pubpr=?;" ;
						Cursor catalogos = db.rawQuery(querycat, argscat);
						if (catalogos.moveToFirst()) {
							do {								
								pubfr = catalogos.getInt(0);
								pubbr = catalogos.getInt(1);
								pubpr = Integer.parseInt(pubprpregmem);
								pubrr = -idcat;
								orden = catalogos.getInt(2);
								ddtipoe = catalogos.getInt(3);
								Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr+" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
								String[] _args1 = new String[] {Integer.toString(ddtipoe)};
								// The type code comes from ddtipoe; if no row is found, type keeps
								// its previous value.
								List<String> resTipo = manejadorbd.listaResultados(db, _args1, "select cod from ddtipoe where id=?;");
								if(resTipo.size()>0)
									type = resTipo.get(0);
								// ddtipoe 10 is the photo type in the positive-idcat branch; here
								// such rows and null values produce no element.
								if (ddtipoe != 10) {
									if (valor != null) {
										// For a value with '|', a matriz keeps the whole value,
										// URL-encoded. Other types send only the field after the
										// first '|', with a lone trailing ';' removed. For
										// example, "3|Otro texto;" is sent as "Otro+texto".
										if (valor.contains("|")) {
											if(type.equalsIgnoreCase("matriz")){
												try {
													valor = URLEncoder.encode(valor, "utf-8");
												} catch (UnsupportedEncodingException e) {
													Log.i(tag, "UnsupportedEncodingException "+e.toString());
												}
												envio.append("<respuesta pubfr='"+pubfr+
														"' pubbr='"+pubbr+
														"' pubpr='"+pubpr+
														"' pubrr='"+pubrr+
														"' orden='"+ orden+
														"' valor='"+valor+"' upload=''" +
														" fecha_inicio='"+fecha_inicio+
														"' fecha_contestada='"+fecha_contestada+
														"' tcontestacion='"+tcontestacion+
														"' ttotal='"+ttotal+
														"' tpromedio='"+tpromedio+
														"' vecescargada='"+vecescargada+						
														"'/>");							
											} else {
												String[] valotros = valor.split("\\|");
												if (valotros.length > 1) {
													if(valotros[1].contains(";") && 
														   valotros[1].indexOf(";")==valotros[1].length()-1)
														valotros[1] = valotros[1].replace(";", "");
													try {
														valotros[1] = URLEncoder.encode(valotros[1], "utf-8");
													} catch (UnsupportedEncodingException e) {
														Log.i(tag, "UnsupportedEncodingException "+e.toString());
													}	
													envio.append("<respuesta pubfr='"+pubfr+
														  "' pubbr='"+pubbr+
														  "' pubpr='"+pubpr+
														  "' pubrr='"+pubrr+
														  "' orden='"+ orden+
														  "' valor='"+valotros[1]+"' upload=''" +
														  " fecha_inicio='"+fecha_inicio+
														  "' fecha_contestada='"+fecha_contestada+
														  "' tcontestacion='"+tcontestacion+
														  "' ttotal='"+ttotal+
														  "' tpromedio='"+tpromedio+
														  "' vecescargada='"+vecescargada+						
														  "'/>");							
												}
												else {
													// A value ending at '|' has no second field and is
													// sent empty.
													envio.append("<respuesta pubfr='"+pubfr+
														  "' pubbr='"+pubbr+
														  "' pubpr='"+pubpr+
														  "' pubrr='"+pubrr+
														  "' orden='"+ orden+
														  "' valor='' upload=''" +
														  " fecha_inicio='"+fecha_inicio+
														  "' fecha_contestada='"+fecha_contestada+
														  "' tcontestacion='"+tcontestacion+
														  "' ttotal='"+ttotal+
														  "' tpromedio='"+tpromedio+
														  "' vecescargada='"+vecescargada+						
														  "'/>");	
												}
											}
										} else {
											// Without '|', choice, checkbox, groupbutton and
											// autocomplete answers are sent empty, and busqueda
											// answers send the second ';' field, so "12;Madrid"
											// becomes "Madrid".
											if (type.equalsIgnoreCase("choice") 		|| 
												type.equalsIgnoreCase("checkbox") 		||
												type.equalsIgnoreCase("groupbutton")  	||
												type.equalsIgnoreCase("autocomplete")) {
												valor = "";
											}else if (type.equalsIgnoreCase("busqueda")) {
												Log.i(tag, pubpr+" "+pubrr+" Busqueda valor:"+valor);
												String[] val=valor.split("\\;");
												valor = val[1];
											}
											try {
												valor = URLEncoder.encode(valor, "utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.i(tag, "UnsupportedEncodingException "+e.toString());
											}
											envio.append("<respuesta pubfr='"+pubfr+
												   "' pubbr='"+pubbr+
												   "' pubpr='"+pubpr+
												   "' pubrr='"+pubrr+
												   "' orden='"+orden+
												   "' valor='"+valor+"' upload=''" +
												   " fecha_inicio='"+fecha_inicio+
												   "' fecha_contestada='"+fecha_contestada+
												   "' tcontestacion='"+tcontestacion+
												   "' ttotal='"+ttotal+
												   "' tpromedio='"+tpromedio+
												   "' vecescargada='"+vecescargada+						
												   "'/>");
										}
										// Resetting type keeps the next catalogue row from reusing
										// this one when its own lookup finds nothing.
										type="";
									}
								}
							} while (catalogos.moveToNext());
						}
						catalogos.close();
					} else {
						String[] argscat = new String[] {Integer.toString(idcat)};
						// Rows with pubrr -1 describe the question itself, as the type lookup
						// below shows, so only answer rows are matched here.
						String querycat = "select pubfr,pubbr,pubpr,pubrr,orden,ddtipoe from catalogos where id=? and pubrr<>-1;" ;
						Cursor catalogos = db.rawQuery(querycat, argscat);
						if (catalogos.moveToFirst()) {
							do {								
								pubfr = catalogos.getInt(0);
								pubbr = catalogos.getInt(1);
								pubpr = catalogos.getInt(2);
								pubrr = catalogos.getInt(3);
								orden = catalogos.getInt(4);
								ddtipoe = catalogos.getInt(5);
								Log.i("SubirDatos","fr"+pubfr+" br"+pubbr+" pr"+pubpr+" rr"+pubrr+" orden"+orden+" ddtipoe"+ddtipoe);
								String[] _args = new String[] {Integer.toString(pubpr)};
								// The answer's type is taken from the question row, the one with
								// the same pubpr and pubrr -1.
								List<String> tipo = manejadorbd.listaResultados(db, _args, "select ddtipoe from catalogos where pubpr=? and pubrr=-1;");
								if (tipo.size()>0) {
									String[] _args1 = new String[] {tipo.get(0)};
									List<String> resTipo = manejadorbd.listaResultados(db, _args1, "select cod from ddtipoe where id=?;");
									if(resTipo.size()>0)
										type = resTipo.get(0);
								}
								// For photo answers, valor is a local image path with any "file:/"
								// prefix removed. The image is downsampled by file size,
								// recompressed as JPEG at quality 70 and sent as Base64 in the
								// upload attribute, with the generated file name in valor.
								if (ddtipoe== 10 && valor != null) {
									if (valor.length() > 0) {
										valor = valor.replace("file:/", "");
										Log.i(tag, "rutaFoto:"+valor);
										File fileObj = new File(valor);
										long length = fileObj.length();
										// The server-side file name is ider_idpubr_sendTime_pubrr.jpg,
										// so each photo question of one upload gets its own name.
										String nombreFichero = ider+"_"+idpubr+"_"+lnMilisegundos+"_"+pubrr+".jpg";
										ByteArrayOutputStream bos = new ByteArrayOutputStream();
								        Bitmap b = null;
								        BitmapFactory.Options opts = new BitmapFactory.Options();
								        // The sample size grows with the file size in bytes; see
								        // obtenerEscala.
								        int escala = obtenerEscala(length);
								        if (escala > 1)
								        	opts.inSampleSize = escala;
								        try {
								        	b = BitmapFactory.decodeFile(valor, opts);
								        } catch (Exception e) {
								        	// A decoding exception ends the whole upload with
								        	// false before anything is sent.
								        	return false;
								        }
								        // A null bitmap, such as from a missing or unreadable
								        // file, sends empty valor and upload attributes.
								        if (b != null) {
								        	b.compress(Bitmap.CompressFormat.JPEG, 70, bos);
									        b.recycle();
									        byte [] buffer = bos.toByteArray();
									        try {
												bos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
											// Base64.DEFAULT inserts line breaks into the encoded
											// text, and these go into the attribute as they are.
											String imagen = Base64.encodeToString(buffer, Base64.DEFAULT);
											envio.append("<respuesta pubfr='"+pubfr+
													  "' pubbr='"+pubbr+
													  "' pubpr='"+pubpr+
													  "' pubrr='"+pubrr+
													  "' orden='"+orden+
													  "' valor=\""+nombreFichero+"\" upload='"+imagen+"'" +
													  " fecha_inicio='"+fecha_inicio+
													  "' fecha_contestada='"+fecha_contestada+
													  "' tcontestacion='"+tcontestacion+
													  "' ttotal='"+ttotal+
													  "' tpromedio='"+tpromedio+
													  "' vecescargada='"+vecescargada+						
													  "'/>");
											// A collection is requested after each image because
											// the bitmap bytes and Base64 text can be large.
											System.gc();
								        }
								        else {
											valor="";
											String imagen = "";
											envio.append("<respuesta pubfr='"+pubfr+
													  "' pubbr='"+pubbr+
													  "' pubpr='"+pubpr+
													  "' pubrr='"+pubrr+
													  "' orden='"+orden+
													  "' valor=\""+valor+"\" upload='"+imagen+"' "+
													  " fecha_inicio='"+fecha_inicio+
													  "' fecha_contestada='"+fecha_contestada+
													  "' tcontestacion='"+tcontestacion+
													  "' ttotal='"+ttotal+
													  "' tpromedio='"+tpromedio+
													  "' vecescargada='"+vecescargada+						
													  "'/>");
											System.gc();
								        }
									} else {
										// An empty path sends an empty photo answer.
										valor="";
										String imagen = "";
										envio.append("<respuesta pubfr='"+pubfr+
												  "' pubbr='"+pubbr+
												  "' pubpr='"+pubpr+
												  "' pubrr='"+pubrr+
												  "' orden='"+ orden+
												  "' valor='"+valor+"' upload='"+imagen+"'" +
												  " fecha_inicio='"+fecha_inicio+
												  "' fecha_contestada='"+fecha_contestada+
												  "' tcontestacion='"+tcontestacion+
												  "' ttotal='"+ttotal+
												  "' tpromedio='"+tpromedio+
												  "' vecescargada='"+vecescargada+						  
												  "'/>");
									}
								}
								else {
								   // Non-photo answers follow the same '|' rule as memory answers,
								   // but there is no matriz case and no trailing ';' trimming.
								   if (valor.contains("|")) {
										String[] valotros = valor.split("\\|");
										if (valotros.length > 1) {
											try {
												valotros[1] = URLEncoder.encode(valotros[1], "utf-8");
											} catch (UnsupportedEncodingException e) {
												Log.i(tag, "UnsupportedEncodingException "+e.toString());
											}	
											envio.append("<respuesta pubfr='"+pubfr+
												  "' pubbr='"+pubbr+
												  "' pubpr='"+pubpr+
												  "' pubrr='"+pubrr+
												  "' orden='"+orden+
												  "' valor='"+valotros[1]+"' upload=''" +
												  " fecha_inicio='"+fecha_inicio+
												  "' fecha_contestada='"+fecha_contestada+
												  "' tcontestacion='"+tcontestacion+
												  "' ttotal='"+ttotal+
												  "' tpromedio='"+tpromedio+
												  "' vecescargada='"+vecescargada+						
												  "'/>");
										}
										else {
											envio.append("<respuesta pubfr='"+pubfr+
												  "' pubbr='"+pubbr+
												  "' pubpr='"+pubpr+
												  "' pubrr='"+pubrr+
												  "' orden='"+ orden+
												  "' valor='' upload=''" +
												  " fecha_inicio='"+fecha_inicio+
												  "' fecha_contestada='"+fecha_contestada+
												  "' tcontestacion='"+tcontestacion+
												  "' ttotal='"+ttotal+
												  "' tpromedio='"+tpromedio+
												  "' vecescargada='"+vecescargada+						
												  "'/>");	
										}
									} else {	
										// Without '|', the same type rules apply: selection types
										// are sent empty and busqueda sends its second ';' field.
										if (type.equalsIgnoreCase("choice") 		|| 
											type.equalsIgnoreCase("checkbox") 		||
											type.equalsIgnoreCase("groupbutton")  	||
											type.equalsIgnoreCase("autocomplete") ) {
											valor = "";
										} else if (type.equalsIgnoreCase("busqueda")) {
											Log.i(tag, pubpr+" "+pubrr+" Busqueda valor:"+valor);
											String[] val=valor.split("\\;");
											valor = val[1];
										}
										try {
											valor = URLEncoder.encode(valor, "utf-8");
										} catch (UnsupportedEncodingException e) {
											Log.i(tag, "UnsupportedEncodingException "+e.toString());
										}
										envio.append("<respuesta pubfr='"+pubfr+
											  "' pubbr='"+pubbr+
											  "' pubpr='"+pubpr+
											  "' pubrr='"+pubrr+
											  "' orden='"+orden+
											  "' valor='"+valor+"' upload=''" +
											  " fecha_inicio='"+fecha_inicio+
											  "' fecha_contestada='"+fecha_contestada+
											  "' tcontestacion='"+tcontestacion+
											  "' ttotal='"+ttotal+
											  "' tpromedio='"+tpromedio+
											  "' vecescargada='"+vecescargada+						
											  "'/>");
									}
									// type is cleared after every non-photo answer so the next row
									// starts without a type.
									type="";
								}
							} while (catalogos.moveToNext());
						}
						catalogos.close();
					}
				} while (respuestas.moveToNext());
			}
			respuestas.close();
			// The questionnaire element closes after the last answer, then the database is closed
			// before the network call.
			envio.append("</cuestionario>");
			
			manejadorbd.cerrarBasedatos(db);
			envio.append("</upload>");
			Pasarela p = new Pasarela(getActivity());
			try {
				// The XML is passed to Pasarela.upload with uriServidor, and only the first line
				// of the returned stream is read.
				InputStream is = p.upload(envio, uriServidor);
				if (is != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(
							is));
					String resultado = rd.readLine();
					rd.close();
					p.desconectar();
					lw.writeStringLog(tag, "Resultado=" + resultado);	
					// A reply other than "false" counts as success. The field after the first '|'
					// is handed to updateHistorico, and that update is skipped when there is no
					// '|'. A null reply (empty stream) counts as failure.
					if (resultado != null && !resultado.equalsIgnoreCase("false")) {	
						String[] result = resultado.split("\\|");
						setManejador();
						db = manejadorbd.getReadableDatabase();
						// The questionnaire's user id is read first, and the history row is then
						// updated through a separate writable connection.
						Integer idusuariocuestionario = manejadorbd.DevuelveusuarioCuestionario(db, idc);
						manejadorbd.cerrarBasedatos(db);
						setManejador();
						db = manejadorbd.getWritableDatabase();
						if (result.length > 1) {
							manejadorbd.updateHistorico(db, idc, idusuariocuestionario, result[1]);
						}						
						manejadorbd.cerrarBasedatos(db);
						exito = true;
					}
				}
			} catch (IOException e) {
				// On an IOException the upload counts as failed and exito stays false.
				Log.i("EX", e.toString());
				manejadorbd.cerrarBasedatos(db);
			}
		}
		return exito;
	}

	/**
	 * Picks the BitmapFactory sample size from a file length in bytes. Up to 250000 gives 1, and
	 * otherwise the value is length/250000 + 1 while that quotient is at most 12, else 12. For
	 * example, 1,000,000 gives 5. BitmapFactory uses a power of two at or below the requested
	 * size, so 5 decodes at one quarter of the width and height.
	 */
	protected int obtenerEscala(long length) {
		int escala = 1;
		if (length > 250000) {
			int ratio = (int) (length / 250000);
			if (ratio <= 12)
				escala = ratio+1;			
			else 
				escala = 12;
		}
		return escala;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared first so only the historial menu's items are shown.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.historial, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i(tag, "onOptionsItemSelected:"+item.getItemId());
        // "Upload all" starts the bulk task; every item, this one included, is then passed to the
        // default handling.
        if (item.getItemId()==R.id.upload_all) {
        	SubirHistoricosAsync sha = new SubirHistoricosAsync();
			sha.execute(new Void[] {});
        }
		return super.onOptionsItemSelected(item); 
    }
	
	public String getUriServidor() {
		return uriServidor;
	}

	public void setUriServidor(String uriServidor) {
		// Must be set before any upload, since SubirDatos sends to this address.
		this.uriServidor = uriServidor;
	}
	
	/**
	 * Uploads one record behind a modal, non-cancellable dialog. The dialog is built when the task
	 * is constructed, so the task must be created on the UI thread while the fragment is attached.
	 */
	public class SubirHistoricoAsync extends AsyncTask<EntradaHistorico, Void, Void> {
		private ProgressBar pb;
		private TextView text;
		private AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		private View v;
		
		@Override
		protected void onPreExecute() {
			 LayoutInflater inflater = getActivity().getLayoutInflater();
			 v = inflater.inflate(R.layout.popuptxtencuesta, null);
			  alert.setView(v);
			  alert.setInverseBackgroundForced(true);
			  alert.setIcon(R.drawable.icon);
			  alert.setTitle(R.string.app_name);
			  alert.setCancelable(false);
			  text = (TextView)v.findViewById(R.id.TextView01);
			  text.setText(R.string.lab_subiendo_cuest);
			  pb = (ProgressBar)v.findViewById(R.id.progressBar1);
			  pb.setVisibility(View.VISIBLE);
			  alert.show();
		}
			
		@Override
		protected Void doInBackground(EntradaHistorico... params) {
			String msj;
			Utilidades ut = new Utilidades();
			if(ut.isNetworkAvailable(getActivity().getApplicationContext())) {
				if (params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString()) || 
					params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_descartado).toString()) ||
					params[0].getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_incompleto).toString())) {
					if (SubirDatos(params[0].getIdpub(), params[0].getIdc())) {
						msj = getText(R.string.valoracion_transmitida).toString();
					} else {
						msj = getText(R.string.valoracion_no_transmitida).toString();
					}
				}
				else {
					msj = getText(R.string.valoracion_no_completa).toString();
				}
			} else {
				msj = getText(R.string.valoracion_no_transmitida).toString();
			}
			// A final copy is needed so the Runnable can read the message.
			final String msjFinal = msj;
			getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pb.setVisibility(View.GONE);
						text.setText(msjFinal);
						Button boton = (Button)v.findViewById(R.id.Button01);
					    boton.setText(getText(R.string.btn_finalizar));
					    boton.setOnClickListener(new View.OnClickListener(){
					    	public void onClick(View v) {
					    		alert.dismiss();
					    		onStart();	
				            }
					    });
					}
				});
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Uploads all records behind the same kind of dialog and reports a count of sent and
	 * incomplete records.
	 */
	public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void> {
		private ProgressBar pb;
		private TextView text;
		private AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
		private View v;
		
		@Override
		protected void onPreExecute() {
			 LayoutInflater inflater = getActivity().getLayoutInflater();
			 v = inflater.inflate(R.layout.popuptxtencuesta, null);
			 alert.setView(v);
			 alert.setInverseBackgroundForced(true);
			 alert.setIcon(R.drawable.icon);
			 alert.setTitle(R.string.app_name);
			 alert.setCancelable(false);
			 text = (TextView)v.findViewById(R.id.TextView01);
			 text.setText(R.string.lab_subiendo_cuests);
			 pb = (ProgressBar)v.findViewById(R.id.progressBar1);
			 pb.setVisibility(View.VISIBLE);
			 alert.show();
		}
			
		@Override
		protected Void doInBackground(Void... params) {
			int enviadas = 0;
			int incompletas = 0;
			Utilidades ut = new Utilidades();
			if(ut.isNetworkAvailable(getActivity().getApplicationContext())) {
				// Only records labelled complete and not sent are uploaded. Every record not
				// labelled complete, including discarded and deactivated ones, counts as
				// incomplete. For example, 3 complete unsent records of which 2 succeed, 1
				// complete sent record and 2 incomplete records give enviadas 2 and incompletas 2.
				for (EntradaHistorico eh : entradas) {
					Log.i(tag, getText(R.string.estado_completo).toString()+" subirHistoricos "+eh.getEstadoCompleto()+" "+eh.getEstadoEnvio());
					if (eh.getEstadoCompleto().equalsIgnoreCase(getText(R.string.estado_completo).toString())) {
						if (eh.getEstadoEnvio().equalsIgnoreCase(getText(R.string.estado_no_enviado).toString()) && 
							SubirDatos(eh.getIdpub(), eh.getIdc())) {
								enviadas++;
						}
					}
					else {
						incompletas++;
					}
				}
				// The string resource takes the sent count first and the incomplete count second.
				final String msj = String.format(getResources().getString(R.string.valoraciones_transmitidas_desglose),enviadas, incompletas);
				getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pb.setVisibility(View.GONE);
							text.setText(msj);
						}
				});
			} else {
				// Without a network, only the "not transmitted" message is shown, and no record is
				// tried.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						text.setText(getText(R.string.valoracion_no_transmitida));
					}
				});
			}
			// In both cases the finish button closes the dialog and calls onStart so the list
			// shows the new states.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Button boton = (Button)v.findViewById(R.id.Button01);
				    boton.setText(getText(R.string.btn_finalizar));
				    boton.setOnClickListener(new View.OnClickListener(){
				    	public void onClick(View v) {
				    		alert.dismiss();
				    		onStart();	
			            }
				    });
				}
			});
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
