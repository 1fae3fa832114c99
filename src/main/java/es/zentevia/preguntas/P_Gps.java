/*
 * Shows a GPS question as a grey vertical block: the title, then longitude and latitude in two
 * disabled text boxes. The coordinates live in one string, coordenadas, in the form
 * longitude|latitude. The full constructor starts it at 0.0|0.0, setValue splits a new string into
 * the two boxes, and getValue returns the string unchanged. cambiaVisibilidad applies one
 * visibility value to all five child views.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;

/**
 * Pregunta que muestra las coordenadas GPS (longitud y latitud)
 * en dos cajas de texto no editables.
 */
public class P_Gps extends LinearLayout{

	LocationManager lm;
	ImageButton boton;
	TextView label;
	TextView labelLong;
	EditText editTextLong;
	TextView labelLat;
	EditText editTextLat;
	String tag = P_Gps.class.getName();
	String coordenadas = null;
	String[] coords = null;
	
		/**
		 * Used when inflating from XML; it builds no child views, so cambiaVisibilidad and
		 * setValue need an instance made by the other constructor.
		 */
		public P_Gps(Context context, AttributeSet attrs) {
			super(context, attrs);
	}

		/**
		 * visible is a View visibility constant such as View.VISIBLE or View.GONE, applied to
		 * every child view.
		 */
		public P_Gps(final Context context,final String valor, final int visible) {	
		super(context);
		
		LinearLayout ll = new LinearLayout(context);
		final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.FILL_PARENT);
		llp.setMargins(10, 0, 10, 0);
		ll.setLayoutParams(llp);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.color.grey);
		
		//creamos el label con el titulo de la pregunta
		label = new TextView(context);
		label.setText(valor);
		label.setTextColor(Color.BLACK);
		label.setVisibility(visible);
	
		
		labelLong = new TextView(context);
		labelLong.setText(R.string.gps_long);
		labelLong.setTextColor(Color.BLACK);
		labelLong.setVisibility(visible);
		// A new instance always has coordenadas null here, so both boxes start at 0.0.
		if (this.coordenadas == null){
			coordenadas = "0.0|0.0";
		}
		// split takes a regular expression, hence the escaped pipe; index 0 is longitude and index
		// 1 is latitude.
		coords = coordenadas.split("\\|");
		editTextLong = new EditText(context);
		editTextLong.setText(coords[0]);
		// The boxes are disabled, so setValue is the only way their text changes.
		editTextLong.setEnabled(false);
		editTextLong.setVisibility(visible);
		
		labelLat = new TextView(context);
		labelLat.setText(R.string.gps_lat);
		labelLat.setTextColor(Color.BLACK);
		labelLat.setVisibility(visible);
		
		editTextLat = new EditText(context);
		editTextLat.setText(coords[1]);
		editTextLat.setEnabled(false);
		editTextLat.setVisibility(visible);
		
		ll.addView(label);
		ll.addView(labelLong);
		ll.addView(editTextLong);
		ll.addView(labelLat);
		ll.addView(editTextLat);
		
		this.addView(ll);
	}
	
	public void cambiaVisibilidad(final int visible){
		label.setVisibility(visible);
		labelLong.setVisibility(visible);
		editTextLong.setVisibility(visible);
		labelLat.setVisibility(visible);
		editTextLat.setVisibility(visible);
	}
	
	public String getValue(){
		return coordenadas;
	}
	
	/**
	 * coord must hold a pipe with text after it. For example, 2.5|41.3 sets longitude 2.5 and
	 * latitude 41.3, while a string without that second part leaves one element and coords[1]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void setValue(String coord){
		coordenadas = coord;
		coords = coordenadas.split("\\|");
		editTextLong.setText(coords[0]);
		editTextLat.setText(coords[1]);
	}
	
	public TextView getLabel() {
		return label;
	}

	/**
	 * Only the reference changes; the new view is not added to the layout, but later
	 * cambiaVisibilidad calls act on it.
	 */
	public void setLabel(TextView label) {
		this.label = label;
	}	
}
