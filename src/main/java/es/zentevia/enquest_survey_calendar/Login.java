/*
 * Customizes the inherited login flow. It supplies the server address and the splash and login
 * layouts, hides the register button and its caption, and launches UpDownCalendar for the data
 * download.
 */
package es.zentevia.enquest_survey_calendar;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.zentevia.enquestaudit.LoginPrincipal;
import es.zentevia.updown.UpDownCalendar;

public class Login extends LoginPrincipal{
	final String tag = Login.class.getName();
	
	/**
	 * Opening a readable database through the handler creates it if needed. The handler is closed
	 * straight away, so only that creation is kept.
	 */
	@Override
	protected void setCreateBD(){
		//Creacion manejador de bd
		setManejador();
		
		//Creacion de la bd en caso necesario
		db = manejadorbd.getReadableDatabase();
		
		//Cerrar conexion
		manejadorbd.close();
	}
	
	@Override
	protected void setUriServidor() {
		uriServidor = getString(R.string.Servidor);
	}
	
	@Override
	protected void setContentSplash(){
		setContentView(R.layout.splash);
	}
	
	@Override
	protected void setContentLogin(){	
		setContentView(R.layout.login);
	}
	
	@Override
	protected void setBtnRegistrar(){
		Button txtRegistrar = (Button)findViewById(R.id.btn_registrarme);
		txtRegistrar.setVisibility(View.GONE);
		
		TextView textNosoyMiembro = (TextView)findViewById(R.id.textNosoiMiembro);
		textNosoyMiembro.setVisibility(View.GONE);
	}
	
	@Override
	protected void startUpDownActivity(){
		Intent newFormInfo = new Intent(this ,UpDownCalendar.class);
		newFormInfo.putExtra("uri", uriServidor);
		newFormInfo.putExtra("actualizar", false);
		// Request code 1 identifies this launch when its result comes back to onActivityResult.
		startActivityForResult(newFormInfo, 1);
	}
	
}
