/*
 * Lets the user choose history filter criteria (two dates and four status checkboxes) and hands
 * them to the list fragment tagged "Historial". onCreateView inflates the layout and turns on the
 * options menu. onStart then fills both date fields with today's date, wires each field to a date
 * picker dialog, and checks all four boxes, with listeners that keep the "no enviado" box and its
 * two sub-boxes consistent. Choosing the filter menu item copies the current widget state into
 * that list fragment and goes back.
 */
package es.zentevia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import es.zentevia.enquestaudit.R;
import es.zentevia.utilidades.DateDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FiltrarHistorialFragment extends Fragment {

	/**
	 * Widget references looked up in onStart; the click listeners read them only later, after
	 * onStart has assigned all of them.
	 */
	protected CheckBox checkEnviado, checkNoEnviado, checkCompleto, checkIncompleto;
	protected EditText editDesde, editHasta;
	protected static final String tag = FiltrarHistorialFragment.class.getName();
	
	static final int DATE_DIALOG_ID = 0;
	protected Menu m =null;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {  
    	Log.i(tag, "onCreateView");
    	
    	//hacemos visible el menu
    	this.setHasOptionsMenu(true);
   
    	return inflater.inflate(R.layout.filtrar_historial, container, false);
       
    }
   
    /**
     * Runs on every start, so each time the fragment becomes visible again the widgets are looked
     * up again and reset to today's date and all-checked, discarding earlier edits.
     */
    public void onStart() {
    	super.onStart();
    	Log.i(tag, "onStart");
    	
    	getArguments();
    	
    	// The initial text is zero-padded day/month/year, while dates picked later go through
    	// updateDisplay and are not padded.
    	DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

    	String date = formatter.format(new Date());
    	
    	editDesde = (EditText) getView().findViewById(R.id.filtrarEditDesde);
    	editDesde.setText(date);
    	editDesde.setOnClickListener(new OnClickListener() {
    	
    	public void onClick(View v) {

    		// The picker always opens at the current date, not at the date already shown in the
    		// field.
    		Calendar c = Calendar.getInstance();

    		DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity(),
					R.string.filtrar_desde, c);

    		ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

				public void dateDialogFragmentDateSet(Calendar date)
					{
						updateDisplay(editDesde,date);
					}

    		});

    		ddf.show(getActivity().getSupportFragmentManager(),
    				"date picker dialog fragment");
    	}
    	});
    	
    	editHasta = (EditText) getView().findViewById(R.id.filtrarEditHasta);
    	editHasta.setText(date);
    	
    	editHasta.setOnClickListener(new OnClickListener() {
    	
    	public void onClick(View v) {

    		Calendar c = Calendar.getInstance();

    		DateDialogFragment ddf = DateDialogFragment.newInstance(getActivity(),
					R.string.filtrar_hasta, c);

    		ddf.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {

				public void dateDialogFragmentDateSet(Calendar date)
					{
						updateDisplay(editHasta,date);
					}

    		});

    		ddf.show(getActivity().getSupportFragmentManager(),
    				"date picker dialog fragment");
    	}
    	});
    	
    	checkEnviado = (CheckBox) getView().findViewById(R.id.filtrarCheckEnviado);
    	checkEnviado.setChecked(true);
    	
    	checkNoEnviado = (CheckBox) getView().findViewById(R.id.filtrarCheckNoEnviado);
    	checkNoEnviado.setChecked(true);
    	// Checking "no enviado" checks and enables both completo and incompleto; unchecking it
    	// clears and disables both, so the sub-boxes can only be edited while it is checked.
    	checkNoEnviado.setOnClickListener(new OnClickListener() {
    		 public void onClick(View v) {
    			 if (checkNoEnviado.isChecked()){
    				 checkCompleto.setChecked(true);
         	    	 checkCompleto.setEnabled(true);
         	    	 checkIncompleto.setChecked(true);
         	    	 checkIncompleto.setEnabled(true);
    			 }
    			 else{
    				 checkCompleto.setChecked(false);
         	    	 checkCompleto.setEnabled(false);
         	    	 checkIncompleto.setChecked(false);
         	    	 checkIncompleto.setEnabled(false);
    			 }
    		 }
        });
    	
    	checkCompleto = (CheckBox) getView().findViewById(R.id.filtrarCheckCompleto);
    	checkCompleto.setChecked(true);
    	checkCompleto.setOnClickListener(new OnClickListener() {
    		 public void onClick(View v) {
    			 // When the user has just cleared the last checked sub-box, the whole not-sent
    			 // branch is switched off. For example, if completo is already off and incompleto
    			 // is then cleared, both are false, so the parent is unchecked and both sub-boxes
    			 // are disabled.
    			 if (!checkCompleto.isChecked() && !checkIncompleto.isChecked()){
    				 checkNoEnviado.setChecked(false);
        	    	 checkCompleto.setChecked(false);
        	    	 checkCompleto.setEnabled(false);
        	    	 checkIncompleto.setChecked(false);
        	    	 checkIncompleto.setEnabled(false);
    			 }
    		 }
        });
    	
    	checkIncompleto = (CheckBox) getView().findViewById(R.id.filtrarCheckIncompleto);
    	checkIncompleto.setChecked(true);
    	checkIncompleto.setOnClickListener(new OnClickListener() {
    		 public void onClick(View v) {
    			 // Same rule as the completo listener, so clearing whichever sub-box is the last
    			 // one checked collapses the branch.
    			 if (!checkCompleto.isChecked() && !checkIncompleto.isChecked()){
    				 checkNoEnviado.setChecked(false);
        	    	 checkCompleto.setChecked(false);
        	    	 checkCompleto.setEnabled(false);
        	    	 checkIncompleto.setChecked(false);
        	    	 checkIncompleto.setEnabled(false);
    			 }
    		 }
        });
    	
    }
   
    
    @Override
    public void onAttach(Activity activity) 
    {   
    	Log.i(tag, "onAttach");
    	super.onAttach(activity);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Clearing first drops items that any other component put into the shared menu, so only
    	// this fragment's filter menu shows.
    	m=menu;
        menu.clear();
        inflater.inflate(R.menu.filtrar_historial, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }
  
    
    //Se ejecutara la accion correspondiente que el usuario haya seleccionado del menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	//en funcion de lo que ha seleccionado el usuario
    	Log.i(tag, "onOptionsItemSelected:"+item.getItemId());
    	switch (item.getItemId()) {        
    	// Pushes the widget state into the fragment tagged "Historial"; that fragment must be a
    	// ListaHistorialFragment, or the cast throws ClassCastException.
    	case R.id.filtrar:    		
    		//Meter los datos en el listFragment
    		
    		Fragment f = getFragmentManager().findFragmentByTag("Historial");
    		ListaHistorialFragment lhf = (ListaHistorialFragment) f;
    		
    		lhf.setFiltrado(true);
    		
            lhf.setEstadoEnviado(checkEnviado.isChecked());
            lhf.setEstadoNoEnviado(checkNoEnviado.isChecked());
            lhf.setEstadoCompleto(checkCompleto.isChecked());
            lhf.setEstadoIncompleto(checkIncompleto.isChecked());
            // The list shows the range from the "Desde" day to the "Hasta" day, both included.
            lhf.setFechaDesde(editDesde.getText().toString());
            lhf.setFechaHasta(editHasta.getText().toString());
    		
    		Log.i(tag,"Clase fragment " + String.valueOf(lhf.getClass()));
    		
    		// Returns to the previous screen, where the list fragment holds the filter it was just
    		// given; the case then runs into default, and the method returns the superclass
    		// result.
    		getActivity().onBackPressed();
        
    	default:        
    		break;   
    	} 
    	return super.onOptionsItemSelected(item); 
    }
    
    
    /**
     * Writes a Calendar as day/month/year without padding; MONTH is zero-based, so one is added.
     * For example, DAY_OF_MONTH 5 and MONTH 2 give text starting "5/3/", followed by the year.
     */
    public void updateDisplay(EditText et, Calendar c)
	{
		et.setText(new StringBuilder()
		.append(c.get(Calendar.DAY_OF_MONTH)).append("/")
		.append(c.get(Calendar.MONTH) + 1).append("/")
		.append(c.get(Calendar.YEAR)).append(""));
	}

}
