/*
 * Builds the HTML for a barcode question once, in the constructor, and keeps it for getHtml. When
 * the field is visible, a non-empty incoming value is first written into the field's current
 * answer. That answer is then read back to fill the input, and the label, media, input row and
 * scanner row are assembled and passed to the field's formarHTML. getValue and setValue read and
 * write the same answer, the one keyed by the field's getPubrr, so the markup and later reads
 * share one object. A hidden field leaves html empty.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;

public class P_BarcodeHTML {
	
	private static String tag = P_BarcodeHTML.class.getName();
    private String html = "";
	private Campos_Encuesta campo;
	/**
	 * Set by setValue, then overwritten in the constructor by the answer's stored value, which is
	 * what the input shows.
	 */
	private String value;
	
	public P_BarcodeHTML(String labelTxt, Campos_Encuesta ce, String valor){
		campo = ce;
	    String answer = "";
		if(campo.isVisible()){
			
			// An empty valor leaves the stored answer untouched, so an earlier answer survives a
			// rebuild that passes no input.
			if (valor.length()>0) {
				setValue(valor);
			}
			// Reading back from the answer means the input shows whatever the answer holds,
			// whether it came from valor just now or from earlier.
			value = campo.getRespuestas().get(campo.getPubrr()).getValor();
			
			Log.i("P_EditBox", "multiP:"+ce.multimediaP.size());
			// The range suffix needs both texts non-null. With min 1 and max 10 the label gains "
			// (1-10)", with only min 5 it gains " (Min 5)", and with both empty nothing is added.
			if (ce.isMostrarMaxMin()) {
				if (ce.getMaxtxt()!=null && ce.getMintxt()!=null) {
					if (ce.getMaxtxt().length()>0 && ce.getMintxt().length()>0) {
						labelTxt += " ("+ce.getMintxt()+"-"+ce.getMaxtxt()+")";
					}
					else if (ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0) {
						labelTxt += " (Min "+ce.getMintxt()+")";
					}
					else if (ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0) {
						labelTxt += " (Max "+ce.getMaxtxt()+")";
					}
				}
			}	
			
			String type = "numeric";
			// Encoded so quotes or angle brackets in the stored value cannot close the value
			// attribute. String.valueOf turns a null value into the text null.
			String valueAttr = TextUtils.htmlEncode(String.valueOf(value));
		
			String multimedia = "";
			// Question media are rendered in list order, and formats other than video, image or
			// audio are skipped without output.
			if(ce.multimediaP.size()>0){
				String mult = "";
				for(int i = 0; i<ce.multimediaP.size(); i++){
		      		Multimedia multi = ce.multimediaP.get(i);
		      		if(multi.getFormato().equalsIgnoreCase("video")){
		  				P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
		      			mult += mv.getHtml();
		      		}
		      		else if(multi.getFormato().equalsIgnoreCase("image")){
		      			P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
		      			mult += mv.getHtml();
		      		}
		      		else if(multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(),
								Integer.toString(ce.getPubpr()), "");
		      			mult += mv.getHtml();
		      		}
		      		
				}
				multimedia = "<div class=\"span12 fotoMult\">"+mult+"</div>";
			}
			
			String multimediaR = "";
			// Only the media entry of this field's own answer is shown, inside the input column,
			// with images sized 40 by 40.
			if(ce.multimediaR.size()>0){
				Multimedia multi = campo.getMultimediaR().get(campo.getPubrr());
				if(multi!=null){
					Log.i(tag, "MultiR "+multi.toString());
					String mult = "";
		      		if(multi.getFormato().equalsIgnoreCase("video")){
		      			P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
		      			mult += mv.getHtml();
		      		}
		      		else if(multi.getFormato().equalsIgnoreCase("image")){
		      			P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 40, 40);
		      			mult += mv.getHtml();
		      		}		      			
		      		else if(multi.getFormato().equalsIgnoreCase("audio")){
						P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(),
								Integer.toString(ce.getPubpr()), ce.getPubrr());
		      			mult += mv.getHtml();
		      		}
				    multimediaR = "<div class=\"span3\">"+mult+"</div>";
				}

			}
			
			Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
				
			// The answer's pattern picks the input. No pattern gives a numeric input inside a row
			// carrying the question id. A pattern containing a backslash followed by a comma gives
			// a text input. Any other pattern, empty included, gives a numeric input with no id on
			// the row.
			if(resp.getPatron()==null){
				answer = "<div id=\""+ce.getPubpr()+"\" class=\"row\" style=\"margin-top: 10px;\">"+
				         "<div class=\"col-xs-9 col-sm-9 col-md-9\">"+
				         multimediaR+
				         "<input type=\""+type+"\" id=\""+ce.getPubrr()+"\" name=\""+ce.getPubpr()+
				         "\" value=\""+valueAttr+"\""+
				         " placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control col-xs-12 col-sm-12 col-md-12\"/>"+
				         "</div>"+
				         "</div>";

	      	}
	      	else if(resp.getPatron().length()>0){
				if(resp.getPatron().contains("\\,")){
			       	answer = "<div class=\"row\" style=\"margin-top: 10px;\">"+
							     "<div class=\"col-xs-9 col-sm-9 col-md-9\">"+
			       	             multimediaR+
								 "<input type=\"text\" id=\""+ce.getPubrr()+"\" name=\""+ce.getPubpr()+"\""+
								 " value=\""+valueAttr+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/>"+ 
			                     "</div>"+
							     "</div>";
			     }
			     else{
			       	answer = "<div class=\"row\" style=\"margin-top: 10px;\">"+
			       			 "<div class=\"col-xs-9 col-sm-9 col-md-9\">"+
			       	         multimediaR+
			       			 "<input type=\""+type+"\" id=\""+ce.getPubrr()+"\" name=\""+ce.getPubpr()+"\""+
			       			 " value=\""+valueAttr+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/>"+
			       			 "</div>"+
			                 "</div>";
			     }
	      	}
      		else{
		       	answer = "<div class=\"row\" style=\"margin-top: 10px;\">"+
		       			 "<div class=\"col-xs-9 col-sm-9 col-md-9\">"+ multimediaR +
		       			 "<input type=\""+type+"\" id=\""+ce.getPubrr()+"\" name=\""+ce.getPubpr()+"\""+
		       			 " value=\""+valueAttr+"\" placeholder=\"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs col-xs-12 col-sm-12 col-md-12\"/>"+
		       			 "</div>"+
		                 "</div>";
     		}
			
			// Appends a second row holding the barcode image and a caption whose onclick runs the
			// scanner call. That call passes this answer's getPubrr unquoted.
			String launchQRScanner = "launchQRScanner("+resp.getPubrr()+")";
			answer += "<div class=\"row\" style=\"margin-top: 10px\">" +
					  " <div class=\"col-xs-3 col-sm-3 col-md-3\" style=\"padding: 10px; border-right: 1px solid #d7d7d7;\">" +
					  "<img class=\"imagen col-xs-12 col-sm-12 col-md-12\" src=\"img/codigoBarras.png\" style=\"center;\" id=\""+resp.getPubrr()+"\" "+
					  "name=\""+resp.getPubpr()+"\">"+
					  "</div>"+
					  "<div class=\"col-xs-6 col-sm-6 col-md-6 \" onclick=\""+launchQRScanner+"\">"+ 
					  "<p style=\"font-size: 1.5em; font-family: nuevaFuente, Arial\"> Captura el c\u00f3digo de barras </p> "+
					  "</div>"+
					  "</div>";
			
			String required;
			// Required fields get the class wellOb and optional ones get wellNoOb; the class is
			// handed to formarHTML.
			if(campo.isRequired()){
			   required = "wellOb";
		    }
		    else{
		    	required = "wellNoOb";
		    }
			
			html=campo.formarHTML(ce.getTitulo(),required,labelTxt, "", answer, multimedia);
			
		}
	}

	/**
	 * Returns the stored answer only if the field is visible and the answer is marked answered.
	 * Otherwise it returns an empty string, even when the value field holds text.
	 */
	public String getValue(){
		String valor = "";
		if(campo.isVisible()){
			Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
			if(resp.isContestada()){
				valor = resp.getValor();
			}
		}
		
		return valor;
	}

	/**
	 * Updates the field and the answer together. If no answer exists under the field's getPubrr,
	 * only the field changes. The answer is marked answered even for an empty string.
	 */
	public void setValue(String v) {
		value = v;
		Respuesta resp = campo.getRespuestas().get(campo.getPubrr());
		if(resp!=null){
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
}
