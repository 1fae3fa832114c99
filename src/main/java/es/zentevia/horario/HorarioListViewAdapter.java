/*
 * List adapter that draws each Hora of a day as a row with its hours, its answer count and a state
 * label, colour and icon. Every row is inflated anew, and a row whose position is marked true in
 * seleccionados gets a light grey background. Only slots in state 0 or 5 get a click listener.
 * That listener builds a key for the slot, appends it to params and starts FlujoCalendar for a
 * result on the hosting activity, passing the survey ids, the user, the server address and fixed
 * flags.
 */
package es.zentevia.horario;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista las horas de un día con sus horas de inicio y fin, sus consumos y su estado (color e
 * icono como DiaListViewAdapter). Las seleccionadas para aplazar se marcan en gris; tocar una
 * hora abierta (en curso, 0, o momento pendiente, 5) abre el formulario del calendario para
 * esa hora.
 */
public class HorarioListViewAdapter extends ArrayAdapter<Hora> {

	private Context context;
	private ArrayList<Hora> items;
	private Dia dia;
	private Encuesta enc;
	private String idusu;
	private String uri;
	private String params;
	private List<Boolean> seleccionados;

	public HorarioListViewAdapter(Context context, int textViewResourceId, ArrayList<Hora> items, Dia dia,
			Encuesta enc, String idusu, String uri, String params, List<Boolean> seleccionados) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		this.dia = dia;
		this.enc = enc;
		this.idusu = idusu;
		this.uri = uri;
		this.params = params;
		this.seleccionados = seleccionados;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so no background colour or click listener from an earlier
		// row can carry over into this one.
		View v = LayoutInflater.from(context).inflate(R.layout.row_dia, parent, false);
		final Hora hora = items.get(position);
		TextView tv_estado = (TextView) v.findViewById(R.id.tv_dia_estado);
		TextView tv_horas = (TextView) v.findViewById(R.id.tv_dia_fecha);
		TextView tv_consumos = (TextView) v.findViewById(R.id.tv_dia_consumos);
		ImageView img_estado = (ImageView) v.findViewById(R.id.img_dia_estado);

		tv_horas.setText(hora.getHoraIni() + " - " + hora.getHoraFin());
		tv_consumos.setText(hora.getNum_contestaciones() + " consumos");

		// Estados de HorarioActivity.getDiaHoras
		String texto;
		int color;
		int icono;
		// Codes 1 and 7 both show as done, and 3 and 8 both show as postponed; any code not listed
		// gets an empty label in black.
		switch (hora.getEstado()) {
		case 0:
			texto = "EN CURSO";
			color = R.color.yellow;
			icono = R.drawable.cal_amarillo;
			break;
		case 5:
			texto = "PENDIENTE";
			color = R.color.yellow;
			icono = R.drawable.cal_amarillo;
			break;
		case 1:
		case 7:
			texto = "REALIZADO";
			color = R.color.green;
			icono = R.drawable.cal_verde;
			break;
		case 2:
			texto = "NO REALIZADO";
			color = R.color.red;
			icono = R.drawable.cal_rojo;
			break;
		case 3:
		case 8:
			texto = "APLAZADO";
			color = R.color.red;
			icono = R.drawable.cal_rojo;
			break;
		case 4:
			texto = "PRÓXIMO";
			color = R.color.black;
			icono = R.drawable.cal_negro;
			break;
		default:
			texto = "";
			color = R.color.black;
			icono = R.drawable.cal_negro;
		}
		tv_estado.setText(texto);
		// color holds a resource id, so it is resolved through the resources before it is applied.
		tv_estado.setTextColor(context.getResources().getColor(color));
		img_estado.setImageResource(icono);

		// The size check lets seleccionados be shorter than the item list; positions past its end
		// count as not selected.
		if (position < seleccionados.size() && seleccionados.get(position))
			v.setBackgroundColor(Color.LTGRAY);

		// Rows in any other state get no listener, so tapping them does nothing.
		if (hora.getEstado() == 0 || hora.getEstado() == 5) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// La clave de la hora es la misma que busca HorarioActivity en los
					// parámetros del cuestionario; un momento lleva la suya en sus parámetros
					String clave = hora.getEstado() == 5 ? hora.getEncuestaParams()
							: "id=" + dia.getDia() + "," + hora.getHoraIni() + "," + hora.getHoraFin() + "," + dia.getIntervalo() + ";";
					// For a state 0 slot on day d from 10:00 to 11:00 with interval i, the key is
					// "id=d,10:00,11:00,i;". A state 5 slot uses its encuestaParams as the key
					// instead. Either key is appended directly after params, with no separator
					// added.
					Intent i = new Intent(context, FlujoCalendar.class);
					i.putExtra("calendar", 1);
					i.putExtra("params", params + clave);
					i.putExtra("ider", String.valueOf(enc.getIder()));
					i.putExtra("idpuber", String.valueOf(enc.getIdpuber()));
					i.putExtra("id", enc.getId());
					i.putExtra("idusu", idusu);
					i.putExtra("uriServidor", uri);
					i.putExtra("busqueda", "");
					i.putExtra("contestada", 0);
					// The fixed extras open the form as a calendar entry (calendar 1) with an
					// empty search and with contestada and estadoenvio both set to 0.
					i.putExtra("estadoenvio", 0);
					((Activity) context).startActivityForResult(i, 1);
				}
			});
		}
		return v;
	}
}
