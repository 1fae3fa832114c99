package es.zentevia.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Encuesta;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {
	protected String tag=Flujo.class.getName();
	protected CordovaWebView wv;
	protected Encuesta theForm;
	protected int idseleccionada;

	//GPS
	protected LocationManager locationManager;
	protected Location currentBestLocation=null;
	protected String gpsActivo="GPS NO Activo";

	//Camara
	protected boolean isPhotoSelected=false;

	//Mapa
	protected boolean isGPSMenuSelected=false;

	//Video-Player
	protected boolean isVideoPlaySelected=false;
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {}
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		
	}
	
	public void locationChanged(Location location) {
		// Fixes without an accuracy value are dropped, since the comparison below needs one.
		if (location.hasAccuracy() && isBetterLocation(location, currentBestLocation)){
			currentBestLocation=location;
			theForm.setLatitud(location.getLatitude());
			theForm.setLongitud(location.getLongitude());
			theForm.setPrecision(location.getAccuracy());
        }
    }
	
	public float getGPSPrecision(){
		// Returns -2 when GPS is not active, -1 when active but no fix has been accepted yet,
		// otherwise the accuracy stored in the form.
		float precision=-2;//Siempre que se va a utilizar el GPS solo es necesario llamar a este metodo. 
		// Depends on the exact text set in onResume, so these strings must stay in step.
		if (gpsActivo.equalsIgnoreCase("GPS Activo")) {
			precision=-1;
			if (currentBestLocation!=null) 
				precision=theForm.getPrecision();
		}
		return precision;
	}
	
	public int getHayGPS(){
		return theForm.getHayGPS();
	}
	
	
    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetterLocation=false;
    	if (currentBestLocation == null) 
	        // A new location is always better than no location
	    	isBetterLocation = true;

	    else {
	    	// Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        
	        // Check whether the new location fix is more or less accurate
	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        // Only accuracy decides: the fix wins when its accuracy radius is smaller once
	        // truncated to int. Example: new 12.7 m against old 13.2 m gives (int)(-0.5) = 0, so
	        // the old fix is kept.
	        isBetterLocation = accuracyDelta < 0;

	        // Check if the old and new location are from the same provider
	        isSameProvider(location.getProvider(),currentBestLocation.getProvider());
	        
	        
	    }
	    return isBetterLocation;
	}
    
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }
	
	//GPS-inicio
	public void onProviderDisabled(String provider) {
        Log.i(tag, "Disabled provider " + provider);
    }
 
    public void onProviderEnabled(String provider) {
        Log.i(tag, "Enabled new provider " + provider);
    }
 
	public void onStatusChanged(String provider, int status, Bundle extras) {
	    switch(status){
	        case LocationProvider.OUT_OF_SERVICE:
	            Log.v(tag, "Status Changed: Out of Service");
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	            Log.v(tag, "Status Changed: Temporarily Unavailable");
	            break;
	        case LocationProvider.AVAILABLE:
	            Log.v(tag, "Status Changed: Available");
	            break;
	    }
	}
	//GPS-fin
	
	@Override
	protected void onResume() {
		super.onResume();
		// The GPS status text is refreshed only when the form uses GPS and a manager exists;
		// otherwise it keeps its earlier value, which starts as not active.
		if (theForm.getHayGPS()==1) {
			if (locationManager!=null) {
				boolean gps=locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
				if (gps){ 
					this.gpsActivo="GPS Activo";
				}else{
					this.gpsActivo="GPS NO Activo";
				}
			}
		}
	}

	@Override
    protected void onStop() {
		Log.i(tag, "onStop " + Boolean.toString(isPhotoSelected)+" "+Boolean.toString(isGPSMenuSelected)+" "+Boolean.toString(isVideoPlaySelected)+" ");
        super.onStop();
        // If photo, map or video is in progress, location updates stay registered and no result is
        // set, so the flow can carry on when this activity comes back.
        if( (!isPhotoSelected) && (!isGPSMenuSelected) && (!isVideoPlaySelected)){
	        Log.i(tag, "onStop finish()");
	        if (locationManager!=null)
	    		locationManager.removeUpdates(Flujo.this);
	        // Tells the caller that an assessment was completed.
	        setResult(RESULT_OK);//Devuelve que hay valoracion completada
        }
    }
    
    @Override
    public void onDestroy() {
       super.onDestroy();
       // unregisterReceiver throws IllegalArgumentException if this receiver was not registered
       // beforehand.
       unregisterReceiver(mHandleLocationReceiver);
       wv.handleDestroy();
    }
    
    private class InsideWebViewClient extends CordovaWebViewClient {
        public InsideWebViewClient(CordovaInterface cordova, CordovaWebView view) {
			super(cordova, view);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Will force our links to open up inside our webview instead of outside the app.
            view.loadUrl(url);
            // Returning true after loading the URL here keeps navigation in this web view instead
            // of handing it to another app.
            return true;
        }
    }
    
    private final BroadcastReceiver mHandleLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent must carry extras with a Location under "location"; without extras
            // getExtras() returns null and this throws.
            Location newLocation = (Location)intent.getExtras().getParcelable("location");
            Flujo.this.locationChanged(newLocation);
        }
    };
    
    /**
     * Sube la valoracion en segundo plano mostrando un dialogo de progreso
     * y, al terminar, el mensaje final con el boton para finalizar.
     */
    public class SubirHistoricosAsync extends AsyncTask<Void, Void, Void>{

    	private AlertDialog alert;
    	private TextView text;
    	private ProgressBar pb;
		private View v;

    	public SubirHistoricosAsync(){
    		alert = new AlertDialog.Builder(Flujo.this.getActivity()).create();	
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		LayoutInflater inflater =  Flujo.this.getActivity().getLayoutInflater();
    	    v = inflater.inflate(R.layout.popuptxtencuesta, null);
    	    alert.setView(v);
    	    alert.setInverseBackgroundForced(true);
    	    alert.setIcon(R.drawable.icon);
    	    alert.setTitle(R.string.app_name);
    	    // Not cancelable, so the dialog closes only through its button.
    	    alert.setCancelable(false);
    	    Button boton=(Button)v.findViewById(R.id.Button01);
    		boton.setText(Flujo.this.getText(R.string.btn_cancel));
    		boton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				alert.dismiss();
    				// While uploading, the button cancels by leaving the screen; it is replaced
    				// with the finish action once the upload ends.
    				Flujo.this.getActivity().onBackPressed();
    			}
    		});
    	    text=(TextView)v.findViewById(R.id.TextView01);
    	    text.setText(R.string.lab_subiendo_cuest);
    	    pb=(ProgressBar)v.findViewById(R.id.progressBar1);
    	    pb.setVisibility(View.VISIBLE);
    	    alert.show();
    	}
    	
		@Override
		protected Void doInBackground(Void... params){
			
			boolean res = false;
			// With no network the upload is not attempted and res stays false, which leads to the
			// stored message.
			if (isNetworkAvailable())
				res = SubirDatos(Integer.toString(Flujo.this.idseleccionada));
			
			//Para parar la barra de progreso 
			Flujo.this.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					pb.setVisibility(View.GONE);
				}
			});
			
			String msj;
			// A non-blank survey text is shown only after a successful upload; a failed upload
			// always shows the stored message, and a null or blank text falls back to the
			// transmitted message.
			if (theForm.getTxtfinal()!=null) {
	    	    if (theForm.getTxtfinal().trim().length()>0){
	    	    	if (res) 
	    	    		msj=theForm.getTxtfinal();//Un mensaje especifico de la encuesta
	    	    	else 
	    	    		msj=Flujo.this.getText(R.string.valoracion_almacenada).toString();
	    	    }else{ 
	    	    	if (res) 
	    	    		msj = Flujo.this.getText(R.string.valoracion_transmitida).toString();//"Valoración Transmitida";
	    	    	else
	    	    		msj = Flujo.this.getText(R.string.valoracion_almacenada).toString();//"Valoración NO Subida y Almacenada";
	    	    }
	    	} else{ 
    	    	if (res) 
    	    		msj = Flujo.this.getText(R.string.valoracion_transmitida).toString();//"Valoración Transmitida";
    	    	else
    	    		msj = Flujo.this.getText(R.string.valoracion_almacenada).toString();//"Valoración NO Subida y Almacenada";
			}
			// Copied to a final local so the Runnable below can use it.
			final String msjFinal = msj;
			
			Flujo.this.getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	text.setText(msjFinal);
			    	// The same layout button is reused and relabeled, so its earlier cancel
			    	// listener is replaced by finish.
			    	Button btn=(Button)v.findViewById(R.id.Button01);
 	    			btn.setText(Flujo.this.getText(R.string.btn_finalizar));
 	    			btn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							alert.dismiss();
							// Finishing the activity runs onStop, which sets the OK result when no
							// photo, map or video flag is set.
							Flujo.this.finish();
						}
 	    			});					
				}
				
			});
		     
			return null;    		
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
		}
    }        
    
    
}
