/*
 * Renders a chain of dependent select lists, one per answer of the field. Each level lists only
 * search entries whose dependency matches the value chosen one level up. The constructor sorts the
 * answers with RespuestaComparable, clears the answered flag on hidden answers and fills level 0
 * from its own entries. It then walks the later answers in order, carrying the last chosen answer
 * in primeraResp as the parent of the next level. Where a level has no stored choice, a default is
 * written into the answer before rendering, so building the HTML also changes the field's answers.
 * getValue and setValue convert the answers to and from a pubrr;valor|pubrr;valor string.
 */
package es.zentevia.preguntas;

import android.util.Log;

import es.zentevia.estructura.Busqueda;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_BusquedaHTML {
	
	private static String tag = P_BusquedaHTML.class.getName();
    private String value;	
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	private String html = "";
	private Campos_Encuesta campo;

	
	public P_BusquedaHTML(String labelTxt, Campos_Encuesta ce, String valor){
		campo = ce;
		if(campo.isVisible()){

			// A non-empty valor is parsed into the answers first, so the selects show those
			// choices. An empty one keeps what the answers already hold.
			if (valor.length()>0) {
				setValue(valor);
			}
			String trigger = "";
			if (ce.isTrigger()) {
				trigger = "trigger";
			}
			String answer = "<div id=\""+ce.getPubpr()+"\" class=\"row-fluid\""+" style=\"margin-top: 10px;\">";
			
			// Sorting fixes the level order, and getValue sorts with the same comparator, so its
			// output follows the same order as the selects.
			List<Respuesta> listaRespuestas = new ArrayList<Respuesta>(campo.getRespuestas().values());
			Collections.sort(listaRespuestas, new RespuestaComparable());
			int j=0;
			Respuesta primeraResp=null;
			Iterator<Respuesta> itr0 = listaRespuestas.iterator();
			// The first pass notes whether any visible answered answer has a level 0 entry. It
			// also unmarks hidden answers, so they are neither shown as chosen nor returned by
			// getValue.
			boolean hayContestada = false;
			while(itr0.hasNext())
			{
				Respuesta resp = itr0.next();
				if(resp.isVisible()){
					if(resp.isContestada()){
						List<Busqueda> busquedas = resp.getBusquedas();
						for (Iterator<Busqueda> it1 = busquedas.iterator(); it1.hasNext();) {
							Busqueda busqueda = it1.next();
							if(busqueda.getNivel()==0){
								hayContestada = true;
							}
						}
					}
				}
				else{
					resp.setContestada(false);
				}
			}
			Iterator<Respuesta> itr = listaRespuestas.iterator();
			// The first sorted answer is level 0. Its select id is n0 followed by the question id
			// with no dash, unlike later levels.
			Respuesta resp = itr.next();
			if(resp.isVisible()){
                answer += "<select id=\"n0"+ce.getPubpr()+"\" name=\"n0"+resp.getPubpr()+"\" class=\"inputs respuestas span12 "+trigger+"\" onChange=\"getValue(this.id, this.value)\">";
				// A stored level 0 choice is matched against each active entry by idbusq, so the
				// value must be an integer string or parseInt throws. The matching entry is
				// selected, and its answer becomes the parent for level 1.
				if(resp.isContestada()){
					List<Busqueda> busquedas = resp.getBusquedas();
					for (Iterator<Busqueda> it = busquedas.iterator(); it.hasNext();) {
						Busqueda b = it.next();
						if(b.isActivo()){
							Log.i(tag, "Niv 0 Load Busqueda "+b.toString());
						  if(b.getIdbusq() == Integer.parseInt(resp.getValor())){
							  primeraResp=resp;
							  // Entries whose getPubrr is not -1 show code and name; others show
							  // only the name.
							  if(b.getPubrr()!=-1){
						          answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getCodigo()+" - "+b.getNombre()+"</option>";
							  }
							  else{
								  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getNombre()+"</option>";
							  }
						  }
						  else{
							  if(b.getPubrr()!=-1){
								  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getCodigo()+" - "+b.getNombre()+"</option>";
							  }
							  else{
								  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getNombre()+"</option>";
							  }
						  }
						}
					}
				}
				else{
					// With no stored choice at level 0, the first active entry becomes the
					// answer's value, so the list opens with it selected. For example, entries
					// with ids 4 and 9 store 4 and select option 4.
					if(j==0 && !hayContestada){
						List<Busqueda> busquedas = resp.getBusquedas();
						for (Iterator<Busqueda> it = busquedas.iterator(); it.hasNext();) {
							Busqueda b = it.next();
							if(b.isActivo()){
								Log.i(tag, "Niv 0 Load Busqueda "+b.toString());
								if(j==0){
									resp.setContestada(true);
									resp.setValor(Integer.toString(b.getIdbusq()));
									j++;
								}
								if(b.getIdbusq() == Integer.parseInt(resp.getValor())){
									primeraResp=resp;
									if(b.getPubrr()!=-1){
										answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getCodigo()+" - "+b.getNombre()+"</option>";	
									}
									else{
									  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getNombre()+"</option>";
									}
								}
								else{
									if(b.getPubrr()!=-1){
									   answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getCodigo()+" - "+b.getNombre()+"</option>";
									}
									else{
							           answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getNombre()+"</option>";      
									}
								}
							}
						}
					}
				}
			    answer +="</select>"; 
			}
            // cont is the level number used in ids and in the level check. It advances only for
            // visible answers, so hidden answers leave no gaps in the numbering.
            int cont=1;
            j=0;
			itr = listaRespuestas.iterator();
			// Skips the level 0 answer, which is already rendered.
			itr.next();
			  while(itr.hasNext())
			  {
					// Rescans all answers for an answered entry at level cont. A stored choice at
					// that level blocks the default pick below.
					hayContestada = false;
					Iterator<Respuesta> itr1 = listaRespuestas.iterator();
					while(itr1.hasNext()){
						Respuesta r = itr1.next();
						if(r.isVisible()){
							if(r.isContestada()){
								if(r.isContestada()){
									List<Busqueda> busquedas = r.getBusquedas();
									for (Iterator<Busqueda> it1 = busquedas.iterator(); it1.hasNext();) {
										Busqueda busqueda = it1.next();
										if(busqueda.getNivel()==cont){
											hayContestada=true;
										}
									}
								}
							}
						}
						else{
							r.setContestada(false);
						}
					}
					resp = itr.next();
				    Log.i(tag, "Respuesta:"+resp.getPubrr());
					if(resp.isVisible()){
						// Later levels use ids of the form n, level, dash, question id; for
						// example, the second level of question 57 gets n1-57.
						answer += "<select id=\"n"+cont+"-"+ce.getPubpr()+"\" name=\"n"+cont+"-"+resp.getPubpr()+"\" class=\"inputs respuestas span12 "+trigger+" \" onChange=\"getValue(this.id, this.value)\">";
						cont++;
					    // A stored choice lists the active entries that depend on the parent's
					    // value and selects the one equal to this answer's value.
					    if(resp.isContestada()){
							List<Busqueda> busquedas = resp.getBusquedas();
							for (Iterator<Busqueda> it = busquedas.iterator(); it.hasNext();) {
								Busqueda b = it.next();
								Log.i(tag, "Load Busqueda "+b.toString());
								if(b.isActivo()){
								  // primeraResp holds the previous level's answer. It is null if
								  // level 0 was hidden or had no matching option, and no option
								  // is then listed.
								  if(primeraResp != null && b.getDependencia() == Integer.parseInt(primeraResp.getValor())){
									  if(b.getIdbusq() == Integer.parseInt(resp.getValor())){
									      Log.i(tag, "Cont Nivel:"+(cont-1) +" Cont Dependencia:"+b.getDependencia()+ 
									    		  " valor:"+primeraResp.getValor());
										  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getNombre()+"</option>";
									  }
									  else{
										  Log.i(tag, "NO Cont Nivel:"+(cont-1) +" Cont Dependencia:"+b.getDependencia() +
										    		  " valor:"+primeraResp.getValor());
										  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getNombre()+"</option>";
									  }
								  }
								}
							}
							// This answer becomes the parent even when none of its entries
							// matched, so the next level filters by this stored value.
							primeraResp = resp;
						}
						else if(j==0 && !hayContestada && primeraResp != null){
							List<Busqueda> busquedas = resp.getBusquedas();
							for (Iterator<Busqueda> it = busquedas.iterator(); it.hasNext();) {
								Busqueda b = it.next();
								Log.i(tag, "Load Busqueda "+b.toString());
								if(b.isActivo()){
								  // With j still 0, the first active option that matches the parent
								  // becomes the value and is kept as selected, and j stops later
								  // overwrites. If none matches, the level stays unanswered and no
								  // option is selected.
								  if(j==0){
								      if(b.getDependencia() == Integer.parseInt(primeraResp.getValor())){
										  resp.setContestada(true);
										  resp.setValor(Integer.toString(b.getIdbusq()));
									      Log.i(tag, "j==0 Nivel:"+(cont-1) +" Dependencia:"+b.getDependencia()+
									    		  " valor:"+primeraResp.getValor());
								    	  answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\" selected=\"selected\"> "+b.getNombre()+"</option>";
									      j++;
								       }
								     }
								  else if(b.getDependencia() == Integer.parseInt(primeraResp.getValor())){
									      Log.i(tag, "Nivel:"+(cont-1) +" Dependencia:"+b.getDependencia()+
									    		  " valor:"+primeraResp.getValor());
									      answer += "<option id=\""+resp.getPubrr()+"\" value=\""+b.getIdbusq()+"\" class=\"respuestas\"> "+b.getNombre()+"</option>";  
								   }
								}
							}
						    // A level left unanswered clears the parent, so the next level lists
						    // no options.
						    primeraResp = resp.isContestada() ? resp : null;
						}
					    answer += "</select>"; 
					}
					// Resetting j lets each level pick its own default.
					j=0;
			    }
			answer += "</div>";
			/****************MULTIMEDIA**********************/
			String multimedia = "";
			// Question media are appended in list order, and unknown formats are skipped.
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
			/****************MULTIMEDIA**********************/

			String required;
			if(campo.isRequired()){
			   required = "wellOb";
		    }
		    else{
		    	required = "wellNoOb";
		    }
			
	      	// A hidden field never reaches this call, so its html stays empty.
	      	html=campo.formarHTML(ce.getTitulo(),required,labelTxt, "", answer, multimedia);
			

		}
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
	
	/**
	 * Joins the answered answers in sorted order as pubrr;valor pairs separated by a pipe. For
	 * example, answer 3 holding 12 and answer 5 holding 40 give 3;12|5;40. Answers the constructor
	 * unmarked as hidden are left out.
	 */
	public String getValue(){
		String res = "";
        if(campo.isVisible()){
        	List<Respuesta> listaRespuestas = new ArrayList<Respuesta>(campo.getRespuestas().values());
        	Collections.sort(listaRespuestas, new RespuestaComparable());
        	Iterator<Respuesta> itr0 = listaRespuestas.iterator();
        	int i=0;
        	while(itr0.hasNext())
			{
        		Respuesta resp = itr0.next();
				if(resp.isContestada()){
				    Log.i(tag, resp.getPubrr()+" valor:"+resp.getValor());
		    		if(i==0){
		    		    res += resp.getPubrr()+";"+resp.getValor();
		    		}
				    else{
		    		    res += "|"+resp.getPubrr()+";"+resp.getValor();
				    }
				    i++;
			    }
  		    }
		}
    	return res;
	}

	/**
	 * Splits on the pipe and then on the semicolon, looking each answer up by the text before the
	 * semicolon. For example, 3;12|5;40 sets answer 3 to 12 and answer 5 to 40. Pieces without a
	 * semicolon and keys with no answer are ignored.
	 */
	public void setValue(String value) {
		String[] array = value.split("\\|");
		for (String val : array) {
			if(val.contains(";")){
				String[] val1 = val.split("\\;");
				Respuesta resp = campo.getRespuestas().get(val1[0]);
				if(resp!=null){
					resp.setValor(val1[1]);
					resp.setContestada(true);
				}
			}
		}
	}

	public Campos_Encuesta getCampo() {
		return campo;
	}

	public void setCampo(Campos_Encuesta campo) {
		this.campo = campo;
	}
}
