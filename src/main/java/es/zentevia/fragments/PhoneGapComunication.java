/*
 * Exposes a fixed set of Flujo operations to JavaScript running in a WebView. Every public method
 * is marked @JavascriptInterface, which on newer Android versions is what makes it callable from
 * script. Each one simply forwards its arguments and result to the Flujo given to the constructor.
 */
package es.zentevia.fragments;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class PhoneGapComunication {

	private WebView mAppView;

	String tag = PhoneGapComunication.class.getName(); 
	
	private Flujo flujo;

	public PhoneGapComunication(Flujo flujo, WebView view) {
  		mAppView = view;
  		this.flujo = flujo;
	}

	@JavascriptInterface
	public String generarDiv(){
		return flujo.generarDiv();
		
	}
	
	@JavascriptInterface
	public void takePhoto(String idPicture){
		flujo.takePhoto(idPicture);
		
	}
	
	@JavascriptInterface
	public void selectPhoto(final String idPicture){
		flujo.selectPhoto(idPicture);
	}
	
	@JavascriptInterface
	public void selectVideoPlay(){
		flujo.selectVideoPlay();
	}

	@JavascriptInterface
	public void selectBackButton(){
		flujo.selectBackButton();
	}
	
	/**
	 * JavaScript reports an answer under the name showValue; it is passed on to Flujo.setValue
	 * with the question id.
	 */
	@JavascriptInterface
	public void showValue(String idPregunta, String valor) {
		flujo.setValue(idPregunta,valor);
		
	}
	
	@JavascriptInterface
	public void playVideo(String videoID) {
		flujo.playVideo(videoID);
	}
	
	@JavascriptInterface
	public void DisplayForm() {
		flujo.DisplayForm();
	}
	
	@JavascriptInterface
	public void DisplayFormWhenOrientation() {
		flujo.DisplayFormWhenOrientation();
	}
	
	@JavascriptInterface
	public void setOnBlur(String idPregunta){
		flujo.setOnBlur(idPregunta);
	}
	
	/**
	 * Returns Flujo's value unchanged, so script can read it synchronously.
	 */
	@JavascriptInterface
	public float getGPSPrecision() {
		return flujo.getGPSPrecision();
	}
	
	@JavascriptInterface
	public int getHayGPS() {
		return flujo.getHayGPS();
	}
	
	@JavascriptInterface
	public void launchQRScanner(String idPregunta){
		flujo.launchQRScanner(idPregunta);
	}
}
