/*
 * Renders each Dia of a list as a calendar row with its date, a total consumption count, and a
 * status label and icon, and opens HorarioActivity for that day on tap. The status comes from the
 * day's estado code. For code -1, future days and today-or-past days are treated differently. The
 * adapter keeps a reference to the list it was given, so rows show that list's current contents.
 */
package es.zentevia.enquestaudit;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.zentevia.horario.Dia;
import es.zentevia.horario.HorarioActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DiaListViewAdapter extends ArrayAdapter<Dia> {

	private static final String tag = DiaListViewAdapter.class.getName();
	private Context context;
	private ArrayList<Dia> items;
	/**
	 * The user id and server address are passed unchanged to HorarioActivity in each row's click
	 * extras.
	 */
	private int idUsr;
	private String uriServidor;

	public DiaListViewAdapter(Context context, int textViewResourceId,
			ArrayList<Dia> items, int idUsr, String uriServidor) {
		super(context, textViewResourceId, items);
		this.context = context;
		this.items = items;
		this.idUsr = idUsr;
		this.uriServidor = uriServidor;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// A fresh row is inflated on every call and convertView is never reused, so scrolling
		// rebuilds each row's views.
		View v = vi.inflate(R.layout.row_dia, null);
		Dia dia = items.get(position);
		final int pos = position;
		if(dia != null){
			TextView tv_dia_estado =(TextView) v.findViewById(R.id.tv_dia_estado);
			TextView tv_dia_fecha =(TextView) v.findViewById(R.id.tv_dia_fecha);
			TextView tv_dia_consumos =(TextView) v.findViewById(R.id.tv_dia_consumos);
			ImageView img_dia_estado = (ImageView) v.findViewById(R.id.img_dia_estado);
			Button button = (Button) v.findViewById(R.id.btn_dia_introducir);
			
			// Dates are compared and parsed as dd/MM/yyyy in the default locale and time zone, so
			// dia.getDia() must use that exact format.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Date now = new Date();
			
			//Control de fechas superior y anterior a la fecha actual. Validesa control fechas superior e inferior a dia actual.
			if(df.format(now).equalsIgnoreCase(dia.getDia()))
				tv_dia_fecha.setText(dia.getDia() + " (HOY)");
			else
				tv_dia_fecha.setText(dia.getDia());
			
			// Sums the answers over every hour of the day; for example, hours with 2, 0 and 3
			// answers give "5 consumos".
			int consumos = 0;
			for (int i = 0; i<dia.getHoras().size();i++){
				consumos += dia.getHoras().get(i).getNum_contestaciones();
			}
			tv_dia_consumos.setText(Integer.toString(consumos) + " consumos");
			
			try {
				//Fechas mayores que la actual
				if(df.parse(dia.getDia()).getTime() > now.getTime()){
					// For future days, -1 shows PENDIENTE in black; 0, 1 and 2 show the day's own
					// text in yellow, green and red. Any other value leaves the layout defaults.
					if(dia.getEstado() == -1){
							tv_dia_estado.setText("PENDIENTE");
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.black));
							img_dia_estado.setImageResource(R.drawable.cal_negro);
					}else if(dia.getEstado() == 0){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.yellow));
							img_dia_estado.setImageResource(R.drawable.cal_amarillo);
					}else if(dia.getEstado() == 1){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.green));
							img_dia_estado.setImageResource(R.drawable.cal_verde);
					}else if(dia.getEstado() == 2){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.red));
							img_dia_estado.setImageResource(R.drawable.cal_rojo);
					}
				//Fechas menores o iguales que la actual
				}else{
					if(dia.getEstado() == -1){
						// For today or past days with estado -1, the summed count decides: zero
						// gives NO REALIZADO, and any other count gives EN PROCESO.
						if(consumos == 0){
							tv_dia_estado.setText("NO REALIZADO");
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.black));
							img_dia_estado.setImageResource(R.drawable.cal_negro);
						}else{
							tv_dia_estado.setText("EN PROCESO");
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.yellow));
							img_dia_estado.setImageResource(R.drawable.cal_amarillo);
						}
							
					}else if(dia.getEstado() == 0){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.yellow));
							img_dia_estado.setImageResource(R.drawable.cal_amarillo);
					}else if(dia.getEstado() == 1){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.green));
							img_dia_estado.setImageResource(R.drawable.cal_verde);
					}else if(dia.getEstado() == 2){
							tv_dia_estado.setText(dia.getEstado_texto());
							tv_dia_estado.setTextColor(context.getResources().getColor(R.color.red));
							img_dia_estado.setImageResource(R.drawable.cal_rojo);
					}
				}
				
			} catch (ParseException e) {
				// A date that fails to parse leaves the status text and icon at their layout
				// defaults; the date and count are already set by then.
				e.printStackTrace();
			}
			 
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//Creamos el Intent  
		            Intent newFormInfo = new Intent(context ,HorarioActivity.class);  
		              
		            //A ese Intent le mandamos una Bundle con extras.  
		            newFormInfo.putExtra("idusu", String.valueOf(idUsr));
		            newFormInfo.putExtra("uriServidor", String.valueOf(uriServidor));		            
		            // Only the list position is passed, not the Dia itself.
		            newFormInfo.putExtra("pos", pos);
		            //Iniciamos la actividad
		            context.startActivity(newFormInfo);
					
				}

			});
			return v;
		}
		// A null Dia still returns the inflated row, but with no text and no click listener.
		return v;
	}

}
