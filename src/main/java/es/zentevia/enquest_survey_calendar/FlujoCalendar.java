/*
 * Specializes the Flujo screen by turning off zoom support and zoom controls on its web view and
 * making the first menu item visible.
 */
package es.zentevia.enquest_survey_calendar;

import android.webkit.WebSettings;

import es.zentevia.fragments.Flujo;

public class FlujoCalendar extends Flujo{
	String tag = FlujoCalendar.class.getName();
	
	@Override
	protected void setZoom() {
		WebSettings ws = wv.getSettings();
		ws.setSupportZoom(false);
		ws.setBuiltInZoomControls(false);
	}
	
	@Override
	protected void setOcultarBotonSave() {
		m.getItem(0).setVisible(true);
	}
	
}
