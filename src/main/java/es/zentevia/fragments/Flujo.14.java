package es.zentevia.fragments;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationListener;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.recuperacion.LogWriting;
import es.zentevia.recuperacion.RecuperacionDatos;
import es.zentevia.recuperacion.XmlWriter;
import java.util.Iterator;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

public class Flujo extends ActionBarActivity implements CordovaInterface, LocationListener {

	protected String tag = Flujo.class.getName();
	protected LogWriting lw; 
	protected Encuesta theForm;
	protected int idc = -1;
	protected Vector<Integer> camino = new Vector<Integer>();
	
	protected Menu m =null;
		
	
	protected void setCopiaSeguridadXML(Context con,String path, String xml){
		// The backup file name is ider_idpuber_idc. The con and path arguments are not used.
		XmlWriter xw= new XmlWriter(this.getApplicationContext(),theForm.getIder()+"_"+theForm.getIdpuber()+"_"+idc);
		xw.writeXml(xml);
	}
	
	protected void setCopiaDeSeguridad(){
		
		try{
			RecuperacionDatos rd=new RecuperacionDatos(this);
			rd.copiarBDaSD();
		}catch(Exception e){
			lw.writeExceptionLog(tag+" setCopiaDeSeguridad", e);
		}
	}
	
	protected  String[] setValoresHistorico(String nombreInput, String estadoFotos, String estadosES ){
	
		// If nombreInput is given, the other two values are returned as passed, even when they are
		// null. Otherwise the form name is used and estadosES is always reset to "".
		if (nombreInput==null){
			nombreInput = theForm.getFormName();
			if (estadoFotos==null)estadoFotos = "";
			estadosES = "";
		}
		return new String [] {nombreInput, estadoFotos, estadosES};
	}

	protected void CrearBotonSiguiente(){
		// Menu item 2 is "next" and item 1 is "back". m must already be built before this is
		// called, or it throws a NullPointerException.
		if(theForm.getPagina_actual()<theForm.getPages())
		{
			Log.i(tag,"CrearBotonSiguiente theForm.getPagina_actual() < theForm.getPages()");
			m.getItem(2).setVisible(true);
		}else{
			Log.i(tag,"CrearBotonSiguiente theForm.getPagina_actual() >= theForm.getPages()");
			m.getItem(2).setVisible(false);
		}
	}
	
	// Jumps are written as "answer-page" entries separated by "|"
	protected boolean CompruebaSalto(int pagina_actual) {
		String[] aux;
		String[] saltos;
		boolean haysalto = false;
		int pagina_destino = 0;
		int i = 0, j = 0;

		for (i = 0; i < theForm.fields.size(); i++) {
			if((theForm.fields.elementAt(i).getPage() == pagina_actual && theForm.fields.elementAt(i).getSalto() != null)){
				saltos = theForm.fields.elementAt(i).getSalto().split("\\|");
			
				for (j = 0; j < saltos.length; j++) {
					
					// Each jump entry is "answer-page", so "3-7" jumps to page 7 when the field's
					// data equals "3". An entry without "-" makes aux[1] throw, and a non-numeric
					// page throws NumberFormatException out of this method.
					aux = saltos[j].split("\\-");
					// Every matching entry on the page overwrites pagina_destino, so when several
					// fields match, the last one in field order decides the target page.
					if(theForm.fields.elementAt(i).getData()!=null && theForm.fields.elementAt(i).getData().equals(aux[0]) ){ 
						haysalto = true;
						pagina_destino = Integer.parseInt(aux[1]);
					}
				}
			}
		}

        if (haysalto) {
        	for(i = 0; i<theForm.fields.size(); i++){
				// This clears answers on every page from the destination up to the current one, so
				// it only erases anything when the jump goes back or stays on the same page. A
				// forward jump leaves the skipped pages untouched because destino is then above
				// pagina_actual.
				if(theForm.fields.elementAt(i).getPage() <= pagina_actual && theForm.fields.elementAt(i).getPage() >= pagina_destino)
				{
					theForm.fields.elementAt(i).obj =  null;
				}
            }
			
        	theForm.setPagina_actual(pagina_destino);
        	return haysalto;
        }else  return haysalto;    
	}

	protected void CrearBotonAnterior() {    
        // The back button needs a recorded path. Page 1 and any page past the last never show it,
        // even when camino has entries.
        if(theForm.getPagina_actual()>1 && (theForm.getPagina_actual()) <= theForm.getPages() && !camino.isEmpty())
        { m.getItem(1).setVisible(true);}
        else 
        { m.getItem(1).setVisible(false);}
	}
	
	protected boolean CheckPatron(){
        
        try{
            Boolean good=true;
            Respuesta resp;
            // The loop stops at the first failing field because of the good condition. Only
            // visible fields on the current page with a non-empty pattern are checked.
            for (int i=0;i<theForm.fields.size() && good; i++){
            	
            	if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
            		String fieldValue = (String) theForm.fields.elementAt(i).getData();
            		Campos_Encuesta ce=theForm.fields.elementAt(i);
            		if(ce.isVisible()){
            			if(ce.getPatron()!=null && ce.getPatron().length()>0){
            				if(ce.getType().equalsIgnoreCase("text") || ce.getType().equalsIgnoreCase("numeric")){

            					Log.i(tag,"Patron "+ce.getPatron());
            					// The pattern is stored as "something#regex" and only the part
            					// after the first "#" is used. A pattern without "#" throws here
            					// and is caught below as a failed check. A null value for a
            					// visible text field also lands in the catch.
            					if(!fieldValue.matches(ce.getPatron().split("\\#")[1]))
            						good = false;
            				}else if(ce.getType().equalsIgnoreCase("mltext") || ce.getType().equalsIgnoreCase("mlnum")  ){
            					// Multi-line answers are stored as "id|value" pairs joined by ";".
            					// Ids with no Respuesta entry are skipped, and a pair without "|"
            					// throws and makes the check fail.
            					String[] respuestas = fieldValue.split("\\;");   
            					for (String respuesta : respuestas)
            					{
            						String[] idresp = respuesta.split("\\|");
            						resp =ce.getRespuestas().get(idresp[0]);
            						if(resp!=null){
                						Log.i(tag,"Patron "+resp.getPatron());
            							if(!idresp[1].matches(resp.getPatron())){
            								good=false;
            								break;
            							}
            						}
            					}
            				}else if(ce.getType().equalsIgnoreCase("groupbutton") )	{
            					// A group button value only has free text after "|" for "other"
            					// answers. The pattern is applied only when that option is both
            					// marked as other and answered.
            					if(fieldValue.contains("|")){
            						String idresp[] = fieldValue.split("\\|");
            						resp =ce.getRespuestas().get(idresp[0]);        							 
            						if(resp!=null && resp.isOtros() && resp.isContestada()){	
           								if(resp.getPatron()!=null && resp.getPatron().length()>0){
           									if(!idresp[1].matches(resp.getPatron())){
           										good=false;
           										break;
           									}
           								}
            						}

            					}

            				}else if(ce.getType().equalsIgnoreCase("checkbox")){
            					if(fieldValue.contains("|")){
            						// Check boxes hold several "id|text" entries joined by ";".
            						// The loop stops at the first "other" text that fails its
            						// pattern.
            						String idresp[] = fieldValue.split("\\;");
            						for (String respuesta: idresp ){
            							String idr[] =respuesta.split("\\|");
            							resp =ce.getRespuestas().get(idr[0]);
                						if(resp!=null && resp.isOtros() && resp.isContestada() ){
                							if(resp.getPatron()!=null && resp.getPatron().length()>0){
                								if(!idr[1].matches(resp.getPatron())){
                									good=false;
                									break;
                								}
                							}
                						}                	
                					}
            					}
            				}
            			}
            		}
            	}
            }	
            if(!good){
    			// The error dialog is not cancelable, so the user can only close it with its own
    			// OK button.
    			AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
    			LayoutInflater inflater = getActivity().getLayoutInflater();
   		        View v = inflater.inflate(R.layout.popuptxtencuesta, null);
   		        alert.setView(v);
   		        alert.setInverseBackgroundForced(true); 
   		        alert.setIcon(R.drawable.icon);
   		        alert.setTitle(R.string.app_name);
   		        alert.setCancelable(false);

   		        TextView text = (TextView) v.findViewById(R.id.TextView01);
   		        text.setText(getText(R.string.popup_patron_respuesta));

   		        Button boton = (Button) v.findViewById(R.id.Button01);
   		        boton.setText(getText(R.string.btn_ok));

   		        boton.setOnClickListener(new View.OnClickListener() {	   
   		        	public void onClick(View v) {
   		        		alert.cancel();
   		        	}
   		        });

   		        alert.show();
            }
            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage()); 
            e.printStackTrace(); 
            // Any exception inside the checks counts as a failed page, but unlike a normal failure
            // no dialog is shown.
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
	protected boolean CheckPagina() {
        
        try{
            Boolean good=true;
            Boolean otros= false;
            Respuesta resp;
            // Unlike CheckPatron, this loop has no good condition. Each failure breaks out of the
            // loop that contains it, and for checkbox, MLTEXT/MLNUM, MATRIZ and BUSQUEDA that
            // inner loop only skips the rest of that field.
            for (int i=0;i<theForm.fields.size(); i++){
            	
            	if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
            		String fieldValue = (String) theForm.fields.elementAt(i).getData();
            		Campos_Encuesta ce=theForm.fields.elementAt(i);
            		if(ce.isVisible()){

            			if (theForm.fields.elementAt(i).isRequired()){
            				if (fieldValue == null) {
            					good=false;
            					break;
            				}
            				else if (fieldValue.trim().length() == 0) {
            					good=false;
            					break;
            				}else{
            					if(ce.getType().equalsIgnoreCase("checkbox")){
            						String respuestas[] = fieldValue.split(";");
            						for (int j=0;j<respuestas.length;j++){
            							if (respuestas[j].contains("|")) {
            								int barra = respuestas[j].trim().indexOf("|");
            								// A trailing "|" means an "other" option was chosen
            								// with no text. For example "4|" gives barra 1 and
            								// length 2, so it fails, while "4|abc" passes.
            								if (barra == respuestas[j].trim().length()-1) {
            									good=false;
            									break;
            								}
            							}

            						}
            					}
            					else if(ce.getType().equalsIgnoreCase("groupbutton") ){
            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            								break;
            							}
            						}

            					}else if(ce.getType().equalsIgnoreCase("autocomplete") ){
            						// "-1" is the value for an autocomplete with nothing picked.
            						if(fieldValue.equalsIgnoreCase("-1")){

            							Log.i(tag,"autocomplete false");
            							good=false;
            							break;
            						}

            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            								break;
            							}
            						}
            					}else if (theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE")){
            						if(fieldValue.equalsIgnoreCase("-1") ){
            							Log.i(tag,"Choice false");
            							good=false;
            							break;
            						}

            						if (fieldValue.contains("|")) {
            							int barra = fieldValue.trim().indexOf("|");
            							if (barra == fieldValue.trim().length()-1) {
            								good=false;
            		
            								break;
            							}
            						}
            					}else if ( theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLTEXT") || theForm.fields.elementAt(i).getType().equalsIgnoreCase("MLNUM")){
            						Iterator<String> iterator= theForm.fields.elementAt(i).getRespuestas().keySet().iterator();
            						while(iterator.hasNext()){
            							String key =iterator.next();
            							resp=theForm.fields.elementAt(i).getRespuestas().get(key);
            							// Every visible sub-answer must be filled in. If getValor
            							// is null, this throws and the catch turns it into a
            							// failed page.
            							if(resp.isVisible() && resp.getValor().length()==0){
            								good=false;
            								break;
            							}
            						}

            					}else if(theForm.fields.elementAt(i).getType().equalsIgnoreCase("MATRIZ")){
            						Iterator<Campos_Encuesta>iterator = theForm.fields.elementAt(i).getPreguntasMatriz().iterator();
            						while(iterator.hasNext()){
            							Campos_Encuesta pregunta= iterator.next();
            							Log.i(tag,"Matriz preg valor "+pregunta.getSubpreguntaValue());
            							// Only visible matrix rows must be answered. CheckPregunta
            							// checks rows without looking at visibility.
            							if(pregunta.getSubpreguntaValue().length()==0 && pregunta.isVisible()){
            								Log.i(tag,"Matriz preg "+pregunta.getPubpr()+" invalida ");
            								good=false;
            								break;
            							}

            						}
            					}else if(theForm.fields.elementAt(i).getType().equalsIgnoreCase("BUSQUEDA")){
            						String opts[]= fieldValue.split("\\|");
            						for (int z=0;z<opts.length;z++)
            						{
            							if(opts[z].contains(";")){
            								String aux[]=opts[z].split("\\;");
            								// Search entries are "a;b" joined by "|", and a second
            								// part of "-1" means nothing was chosen. An entry like
            								// "x;" has no aux[1] and throws.
            								if(aux[1].equalsIgnoreCase("-1")){
            									good=false;
            									break;
            								}
            							}
            						}
            					}
            				}
            			}else{
            				// Optional fields can still fail when an "other" option is ticked with
            				// no text. otros switches the dialog to the message about "other"
            				// answers. A null checkbox value throws at the split and fails the
            				// page with no dialog.
            				if(ce.getType().equalsIgnoreCase("checkbox")){
        						String respuestas[] = fieldValue.split(";");
        						for (int j=0;j<respuestas.length;j++){
        							if (respuestas[j].contains("|")) {
        								int barra = respuestas[j].trim().indexOf("|");
        								if (barra == respuestas[j].trim().length()-1) {
        									good=false;
        									otros= true;
        									break;
        								}
        							}

        						}
        					}
        					else if(ce.getType().equalsIgnoreCase("groupbutton") ||
        								theForm.fields.elementAt(i).getType().equalsIgnoreCase("CHOICE") ||
        							ce.getType().equalsIgnoreCase("autocomplete") ){
        						// An unanswered optional single-choice field is treated as a
        						// failure and reported with the "other" message.
        						if (fieldValue == null){Log.i(tag,"fieldValue "+ce.getPubpr()+" "+ce.getType());
        							good=false;
        							otros= true;
        							break;
        						}
        						else if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        								otros= true;
        								break;
        							}
        						}		
        					}
            			}
            		}
            	}

            }

            if(!good){
            	AlertDialog alert = new AlertDialog.Builder(getActivity()).create();

            	LayoutInflater inflater = getActivity().getLayoutInflater();
                View v = inflater.inflate(R.layout.popuptxtencuesta, null);
                alert.setView(v);
                alert.setInverseBackgroundForced(true); 
                alert.setIcon(R.drawable.icon);
                alert.setTitle(R.string.app_name);
                alert.setCancelable(false);

                TextView text = (TextView) v.findViewById(R.id.TextView01);
                if(otros){
                	text.setText(getText(R.string.popup_preguntas_otros));
                }else{    
                	text.setText(getText(R.string.popup_preguntas_obligatorias));
                }
                Button boton = (Button) v.findViewById(R.id.Button01);
                boton.setText(getText(R.string.btn_ok));
                boton.setOnClickListener(new View.OnClickListener() {	   
                	public void onClick(View v) {
                		alert.cancel();
                	}
                });

                alert.show();
            }
            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage());
            e.printStackTrace(); 
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
	
	/**
	 * Grouping, jump, close and dummy items are not real questions, so no times are recorded for
	 * them.
	 */
	protected void setTimes(){
    	for(int i=0;i<theForm.fields.size();i++){
    		if(theForm.fields.elementAt(i).getPage()==theForm.getPagina_actual()){
    			Campos_Encuesta ce = theForm.fields.elementAt(i);
    			if(ce.isVisible() && !ce.getType().equalsIgnoreCase("grupo") 
    					&& !ce.getType().equalsIgnoreCase("salto")
    					&& !ce.getType().equalsIgnoreCase("cierre")
    					&& !ce.getType().equalsIgnoreCase("dummy")	)
    				ce.setTimes();
    		}
    	}
    }
	
	
	/**
	 * This checks one question whether or not it is required, using its formatted result. It shows
	 * no dialog and, unlike CheckPagina, keeps going after a failure instead of breaking out, so
	 * later checks run on the same value.
	 */
	protected boolean CheckPregunta(Campos_Encuesta ce){
        
        try{
            Boolean good=true;
            Respuesta resp;
            	
            		String fieldValue = ce.getFormattedResult();
            		if(ce.isVisible()){

        				if (fieldValue == null) {
        					good=false;
        				}
        				else if (fieldValue.trim().length() == 0) {
        					good=false;
        				}else{
        					if(ce.getType().equalsIgnoreCase("checkbox")){
        						String respuestas[] = fieldValue.split(";");
        						for (int j=0;j<respuestas.length;j++){
        							if (respuestas[j].contains("|")) {
        								int barra = respuestas[j].trim().indexOf("|");
        								if (barra == respuestas[j].trim().length()-1) {
        									good=false;
        									break;
        								}
        							}

        						}
        					}
        					else if(ce.getType().equalsIgnoreCase("groupbutton") ){
        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}

        					}else if(ce.getType().equalsIgnoreCase("autocomplete") ){
        						if(fieldValue.equalsIgnoreCase("-1")){

        							Log.i(tag,"autocomplete false");
        							good=false;
        						}

        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}
        					}else if (ce.getType().equalsIgnoreCase("CHOICE")){
        						if(fieldValue.equalsIgnoreCase("-1") ){
        							Log.i(tag,"Choice false");
        							good=false;
        						}
        						if (fieldValue.contains("|")) {
        							int barra = fieldValue.trim().indexOf("|");
        							if (barra == fieldValue.trim().length()-1) {
        								good=false;
        							}
        						}
        					}else if (ce.getType().equalsIgnoreCase("MLTEXT") || ce.getType().equalsIgnoreCase("MLNUM")){
        						Iterator<String> iterator= ce.getRespuestas().keySet().iterator();
        						while(iterator.hasNext()){
        							String key =iterator.next();
        							resp=ce.getRespuestas().get(key);
        							if(resp.isVisible() && resp.getValor().length()==0){
        								good=false;
        								break;
        							}
        						}

        					}else if(ce.getType().equalsIgnoreCase("MATRIZ")){
        						Iterator<Campos_Encuesta>iterator = ce.getPreguntasMatriz().iterator();
        						while(iterator.hasNext()){
        							Campos_Encuesta pregunta= iterator.next();
        							if(pregunta.getSubpreguntaValue().length()==0){
        								good=false;
        								break;
        							}
        						}
        					}else if(ce.getType().equalsIgnoreCase("BUSQUEDA")){
        						// This reads getData and not the formatted result it checked
        						// before, so the two must agree. A null value here throws and
        						// returns false.
        						String opts[]= ((String) ce.getData()).split("\\|");
        						for (int z=0;z<opts.length;z++)
        						{
        							if(opts[z].contains(";")){
        								String aux[]=opts[z].split("\\;");
        								if(aux[1].equalsIgnoreCase("-1")){
        									good=false;
        									break;
        								}
        							}
        						}
        					}
        				}
        			}

            return good;
        }catch (Exception e) 
        {
            Log.e(tag, "Error comprobando las obligatorias:"+e.getMessage());
            e.printStackTrace(); 
            try{
            return false;}catch(Exception e1){return false;}
        }


	}
}
