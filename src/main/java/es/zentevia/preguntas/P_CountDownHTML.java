/*
 * Builds the HTML for a countdown timer question and keeps its answer in the field's Respuesta,
 * the one stored under getPubrr(). The constructor calls setValue with any non-empty valor before
 * it picks a layout. If the answer is saved, it shows only the timer with the saved value.
 * Otherwise it shows the timer with the configured seconds plus start, pause, restart and finish
 * buttons. Both layouts pair a minimised and a maximised block that swap visibility with jQuery.
 * The icon's onload runs countdown(pubrr) on the page.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.enquestaudit.EnquestSurvey;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;

/**
 * Clase que define  un cronometro de cuenta atras con botones de iniciar, pausar, reiniciar y terminar.
 */
public class P_CountDownHTML {
	
	/**
	 * Stays "" until the constructor assigns the finished markup.
	 */
	private String html="";
	private static String tag = P_InfoHTML.class.getName();
	private Campos_Encuesta campo;
	private String value;

	public P_CountDownHTML(String labelTxt,Campos_Encuesta ce,  String valor){
		campo =ce;
		String respuesta="";
		// Default start value when the field has no config, so an unanswered field with empty
		// config gets data-timer="60".
		String segundos="60";
		// The config text is HTML-encoded because it is placed inside the data-timer attribute.
		if(ce.getConfig()!=null && ce.getConfig().length()>0){
			segundos = TextUtils.htmlEncode(ce.getConfig());
		}
		// valor must not be null. A non-empty valor marks the answer as given, so the read-only
		// layout below is chosen.
		if(valor.length()>0){
			setValue(valor);
		}
		// The constructor dereferences this Respuesta without a null check, so one must exist for
		// getPubrr().
		Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
		// A saved empty value counts as unanswered and falls back to the configured seconds with
		// the control buttons.
		if(resp.isContestada() &&  (resp.getValor()!= null) && (resp.getValor().length()!=0)){
			//Si la pregunta ya esta contestada se toma el valor guardado en la respuesta
			respuesta+="<div id=\"countdown_min"+ce.getPubrr()+"\" class=\"sticker\" style=\"float:right;display:none;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').show();$('#countdown_min"+ce.getPubrr()+"').hide();\">"+
						"<img style=\"float:right;\" src=\"img/ic_fullscreen.png\"/>" +
					    "<div style=\"width:10%;\"><div class=\"count"+ce.getPubrr()+" stopwatch\" style=\"width:100%;\" data-timer=\""+TextUtils.htmlEncode(resp.getValor())+"\"></div></div>" +
					    "</div>"+
					    "<div class=\"sticker\">"+
					    "<div id=\"countdown_max"+ce.getPubrr()+"\">"+
					    	"<div  style=\"float:left;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();$('#countdown_min"+ce.getPubrr()+"').show();\"><img onload=\"countdown("+ce.getPubrr()+");\" src=\"img/ic_fullscreen_exit.png\"/></div>" +
					    	"<div style=\"float:left;width:25%;\"  onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();$('#countdown_min"+ce.getPubrr()+"').show();\">"+
					    	  "<div class=\"count"+ce.getPubrr()+" stopwatch\" style=\"width:100%;\" data-timer=\""+TextUtils.htmlEncode(resp.getValor())+"\"></div>"+
					    	"</div>"+
					    "</div>"+
					    "</div>"+
					    "<div class=\"clear\"></div>";
		}else{
			//Si la pregunta no esta contestada cogeremos por defecto el valor de configuracion.
			respuesta+="<div id=\"countdown_min"+ce.getPubrr()+"\" class=\"sticker\" style=\"float:right;display:none;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').show();$('#countdown_min"+ce.getPubrr()+"').hide();\">"+
					"<img style=\"float:right;\" src=\"img/ic_fullscreen.png\"/>" +
				    "<div style=\"width:10%;\"><div class=\"count"+ce.getPubrr()+" stopwatch\" style=\"width:100%;\" data-timer=\""+segundos+"\"></div></div>" +
				    "</div>"+
					"<div class=\"sticker\">"+
				    "<div id=\"countdown_max"+ce.getPubrr()+"\">"+
				    	"<div  style=\"float:left;\" onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();$('#countdown_min"+ce.getPubrr()+"').show();\"><img onload=\"countdown("+ce.getPubrr()+");\" src=\"img/ic_fullscreen_exit.png\"/></div>" +
				    	"<div style=\"float:left;\">" +
				    		   "<button style=\"display:block;margin-left: auto;margin-right: auto;vertical-align: middle;\" class=\"btn btn-success start\">"+EnquestSurvey.applicationContext.getString(R.string.count_empezar)+"</button>"+
						       "<button style=\"display:block;margin-left: auto;margin-right: auto;vertical-align: middle;\" class=\"btn btn-danger pause\">"+EnquestSurvey.applicationContext.getString(R.string.count_pausar)+"</button>"+
				    	"</div>"+
				    	"<div style=\"float:left;width:25%;\"  onClick=\"$('#countdown_max"+ce.getPubrr()+"').hide();$('#countdown_min"+ce.getPubrr()+"').show();\">"+
				    	  "<div class=\"count"+ce.getPubrr()+" stopwatch\" style=\"width:100%;\" data-timer=\""+segundos+"\"></div>"+
				    	"</div>"+
				    	"<div style=\"float:left;vertical-align: middle;\">"+
			    		   "<button style=\"display:block;margin-left: auto;margin-right: auto;\" class=\"btn btn-info restart\">"+EnquestSurvey.applicationContext.getString(R.string.count_reiniciar)+"</button>"+
					       "<button style=\"display:block;margin-left: auto;margin-right: auto;\" class=\"btn btn-success stop\">"+EnquestSurvey.applicationContext.getString(R.string.count_finalizar)+"</button>"+
			    	    "</div>"+
					 "</div>"+
				    "</div>" +
				    "<div class=\"clear\"></div>";
		}
		// The element ids and the count class carry getPubrr(), which keeps several timers on one
		// page apart.
		html=respuesta;
	}

	public String getHtml() {
		return html;
	}
	
	/**
	 * Any value, even an empty one, is stored and marks the answer as given. A missing Respuesta
	 * only updates the local field.
	 */
	public void setValue(String v){
		value=v;
		Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
		if (resp!= null) {
			resp.setValor(v);
			resp.setContestada(true);
		}
	}
	
	/**
	 * Returns "" when the field is hidden or unanswered, otherwise the stored answer.
	 */
	public String getValue(){
		String valor="";
		if(campo.isVisible()){
			Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
			Log.i(tag,"getValue:"+resp.getValor());
			if(resp.isContestada()){
				valor=resp.getValor();
			}
		}
		return valor;
	}
}
