/*
 * Builds the HTML for a date, time or datetime question and keeps its answer in the field's
 * Respuesta under getPubrr(). Markup is built only for a visible field. The value shown comes from
 * the caller's valor if given, else from the saved answer, moved to min or max when today lies
 * outside that range. The range is added to the label and passed to the page's showDate call.
 * Question media are placed above the input, and campo.formarHTML wraps the result in the final
 * layout.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class P_DatePickerHTML {
	private String html="";
	private static String tag = P_DatePickerHTML.class.getName();
	private Campos_Encuesta campo;
	private String value="";
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	
	public P_DatePickerHTML(String labelTxt,Campos_Encuesta ce,  String valor){
		campo =ce;
		// A hidden field keeps html as "", so it renders nothing.
		if (campo.isVisible()){
			String val;
			// The saved answer is the starting value. It may still be replaced by min or max
			// below.
			val = campo.getRespuestas().get(campo.getPubrr()).getValor();
			// valor must not be null. A non-empty valor is stored as the answer and shown as is,
			// with no range check.
			if(valor.length() > 0){
				setValue(valor);
				val=valor;
			}else{
				try {
					SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
					//Fecha actual para ver si esta entre el maximo y el minimo
					Calendar nowCal = Calendar.getInstance();
					nowCal.setTime(new Date());
					// Compares the current instant with midnight of the min date, so on the min
					// date itself today is not "before" and val stays unchanged. If min is
					// "2030-01-01" and today is earlier, val becomes "2030-01-01".
					if (ce.getMin() != null && ce.getMin().length() > 0){
						//Obtenemos el valor minimo y comprobamos que la fecha actual este por encima (no necesariamente coincidir), sino se pone la minima
						Date minDate = curFormater.parse(ce.getMin());
						Calendar minCal = Calendar.getInstance();
						minCal.setTime(minDate);
						if(nowCal.before(minCal))
							val = ce.getMin();
					}
					if (ce.getMax() != null && ce.getMax().length() > 0){
						//Lo mismo pero con el maximo
						Date maxDate = curFormater.parse(ce.getMax());
						Calendar maxCal = Calendar.getInstance();
						maxCal.setTime(maxDate);
						if(nowCal.after(maxCal))
							val = ce.getMax();
					}
				} catch (ParseException e) {
					Log.e(tag,e.toString());
					e.printStackTrace();
				}
			}
			String min="";
			String max="";
			Log.i("P_EditBox", "multiP:"+ce.multimediaP.size());
			// The label gets a range only if both bounds are non-null. Both set gives " (min -
			// max)", one set gives " (Min x)" or " (Max x)", and both empty adds nothing.
			if(ce.getMax()!=null && ce.getMin()!=null){
				Log.i(tag, "(ce.getMax()!=null) && (ce.getMin()!=null)");
				if ( (ce.getMax().length()>0) && (ce.getMin().length()>0) ){
					labelTxt=labelTxt+" ("+ce.getMin()+" - "+ce.getMax()+")";
					min = ce.getMin();
					max = ce.getMax();
				}else if ( (ce.getMin().length()>0) && (ce.getMax().length()==0) ){
					labelTxt=labelTxt+" (Min "+ce.getMin()+")";
					min = ce.getMin();
				}else if( (ce.getMin().length()==0) && (ce.getMax().length()>0) ){
					labelTxt=labelTxt+" (Max "+ce.getMax()+")";
					max = ce.getMax();
				}
			}
			Log.i(tag, "Min:"+min+" Max:"+max);
			String multimedia="";
			// Only video, image and audio entries add markup. Other formats are skipped, though
			// they still leave the wrapping div.
			if(ce.multimediaP.size() > 0){
				String mult = "";
				for (int i = 0; i < ce.multimediaP.size(); i++) {
					Multimedia multi = ce.multimediaP.get(i);
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult +=mv.getHtml();
					}else if (multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
						mult +=mv.getHtml();					
					}else if (multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
						mult +=mv.getHtml();												
					}
				}
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
			}

			if(ce.multimediaR.size() > 0) {
				Multimedia multi = campo.getMultimediaR().get(campo.getPubrr());
				if(multi != null){
					Log.i(tag, "MultiR "+multi.toString());
					String mult = "";
					if (multi.getFormato().equalsIgnoreCase("video")){
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult +=mv.getHtml();
					}else if (multi.getFormato().equalsIgnoreCase("image")){
						P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
						mult +=mv.getHtml();					
					}else if (multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), ce.getPubrr());
						mult +=mv.getHtml();												
					}
					
					String s = "<div class=\"span3\">"+mult+"</div>";
				}				
			}
						
			String respuesta="";
			String dato="";
			if(ce.getDato()!=null)
				dato = ce.getDato();
			String img;
			// A green calendar icon marks a field with a value, and blue marks an empty one.
			if(val.length()>0){
				img = "img/calendario_64_verde.png";
			}else{
				img = "img/calendario_64_azul.png";
			}
			String tipo;
			// The format in dato picks the picker: any space gives datetime, "hh:mm" in any case
			// gives time, and anything else gives date.
			if(dato.contains(" ")){
				tipo = "datetime";
			}else if(dato.equalsIgnoreCase("hh:mm")){
				tipo="time";
			}else{
				tipo="date";
			}
			Log.i(tag, "Valor datepicker "+value+" val "+val);
			respuesta += "<div id=\""+ce.getPubpr()+"\" class=\"row-fluid\" style=\"margin-top: 10px;\">"+
							"<img  id=\""+ce.getPubrr()+"\"  name=\""+TextUtils.htmlEncode(value)+"\" class=\"ui-state-default\" "+
							"onclick=\"showDate('"+tipo+"' , '"+jsText(min)+"', '"+jsText(max)+"', '"+ce.getPubrr()+"', '"+jsText(val)+"')\" src=\""+img+"\"/>"+
							"<input style=\"margin-left:10px;\" type=\"text\" id=\""+ce.getPubrr()+"\" name=\""+ce.getPubpr()+"\" disabled value=\""+TextUtils.htmlEncode(val)+"\" placeholder=\""+"\" class=\"inputs span12\"/>"+
						"</div>";
			String required;
			// The wellOb or wellNoOb class sent to formarHTML tells required fields from optional
			// ones.
			if(campo.isRequired()){
				required = "wellOb";
			}else{
				required = "wellNoOb";
			}
			html = campo.formarHTML(ce.getTitulo(), required, labelTxt, "" , respuesta, multimedia);
		}
	}
	
	/**
	 * Returns "" when the field is hidden or unanswered. It reads the Respuesta without a null
	 * check.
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

	/**
	 * Empty input is ignored, so it cannot clear an answer or mark one as given.
	 */
	public void setValue(String v){
		if(v.length() > 0){
			value=v;
			Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
			resp.setValor(v);
			resp.setContestada(true);
		}
	}
	
	public String getHtml() {
		return html;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Escapes text for a single-quoted JavaScript string inside an HTML attribute. Backslashes are
	 * doubled first so that the later escapes are not doubled again. The HTML encoding is then
	 * undone by the browser before the script runs, so O'Neil becomes O\'Neil, then O\&#39;Neil in
	 * the attribute.
	 */
	private static String jsText(String s) {
		String js = s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		return TextUtils.htmlEncode(js);
	}
}
