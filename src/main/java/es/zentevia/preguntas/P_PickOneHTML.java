/*
 * Builds the HTML for a single-choice survey question from a Campos_Encuesta and its Respuesta
 * entries. Depending on the constructor, the choice is shown as a touch-driven disabled dropdown,
 * as a plain select, or as a row of clickable word spans. Each path first restores any saved
 * answer through setValue and adds min/max text to the title. It then orders the answers once and
 * caches that order on the field, renders the options, the "other" text inputs and the media, and
 * hands the pieces to campo.formarHTML. Callers read the result through getHtml and getScript.
 * getValue reads the Respuesta objects shared with campo, so it sees the answer the constructors
 * preselect.
 */
package es.zentevia.preguntas;

import android.text.TextUtils;
import android.util.Log;

import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.estructura.Respuesta;
import es.zentevia.multimedia.Multimedia;
import es.zentevia.utilidades.RespuestaComparable;
import es.zentevia.utilidades.RespuestaOrden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class P_PickOneHTML{

	/**
	 * Log tag for the Log.i calls in the render paths.
	 */
	private static String tag = P_PickOneHTML.class.getName();
	/**
	 * Popup-list script from genPopUpList, built from the visible answer labels; it stays null
	 * when the field is hidden or the selectword layout is used.
	 */
	private String script;
	/**
	 * Field being rendered; its answers and cached ordering are read and changed in place, so
	 * later renders and getValue see those changes.
	 */
	private Campos_Encuesta campo;
	/**
	 * Starts empty and stays empty when the field is not visible.
	 */
	private String html = "";
	private String value;
	/**
	 * Supplies the touch-start markup and the popup-list script used by the dropdown layouts.
	 */
	private P_GeneradorHTML_JS genHTML_JS = new P_GeneradorHTML_JS();
	
	/**
	 * Renders the dropdown layout with span/row-fluid classes; poridioma is a saved answer in
	 * setValue format and must be non-null, since its length is read.
	 */
	public P_PickOneHTML(String tit, Campos_Encuesta ce, String poridioma){

		campo = ce;
		if(campo.isVisible())
		{
			if(poridioma.length()>0)
				this.setValue(poridioma);

			// Title suffix from the limits: min "1" and max "5" give " (1-5)", min "1" with max ""
			// gives " (Min 1)", and both empty add nothing; if either is null, nothing is added.
			if(ce.getMaxtxt()!=null && ce.getMintxt()!=null)
			{
				if(ce.getMaxtxt().length()>0 && ce.getMintxt().length()>0)
					tit += " (" + ce.getMintxt() + "-" + ce.getMaxtxt() + ")";
				else
					if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0)
						tit += " (Min " + ce.getMintxt() + ")";
					else
						if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0)
							tit += " (Max " + ce.getMaxtxt() + ")";
			}
			
			String options ="";
			
			List<Respuesta> lista;
			// On the first render, the answers are copied out of the map and sorted, by
			// RespuestaComparable or by the field's explicit order. The list is stored on campo
			// and marked ordered, so every later render and every layout reuses the same order.
			if(!campo.isOrdenado())
			{
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				
				if(campo.getOrdenrespuestas() == null)
					Collections.sort(lista, new RespuestaComparable());
				else
				{
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				}
				
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			}
			else
				lista = campo.getRespsOrdenadas();
			
			// First pass over the answers: notes whether any visible answer is already answered
			// and clears hidden ones, so a hidden answer can never be rendered selected or block
			// the default below.
			Iterator<Respuesta> itrResp = lista.iterator();
			boolean hayContestada = false;
			while(itrResp.hasNext())
			{
				Respuesta resp = itrResp.next();
				if(resp.isVisible())
				{
					if(resp.isContestada())
						hayContestada = true;					
				}
				else
					resp.setContestada(false);
			}
			
			// getRespsOrdenadas is the list chosen above, so options and listaDesplegable come out
			// in the same order, one entry per visible answer.
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			int j=0;
			while(itr.hasNext())
			{
				Respuesta resp = itr.next();
				if(resp.isVisible())
				{
					if(resp.isContestada())
						options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					else
					{				
						// With nothing answered yet, the first visible answer is preselected
						if(j == 0 && !hayContestada)
						{							
							// Marking the default as answered and giving it its own id as value
							// means getValue returns it even if the user never touches the
							// control; j keeps this to one answer.
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());	
							options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j++;
						}
						else
							options+="<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}
					// Labels are collected in option order so the popup list can line up with the
					// select's options.
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			// The wrapper div takes the question id, and the select id is "n0" followed by it, so
			// question 12 gives "n012". The select is disabled, and its ontouchstart handler opens
			// the popup list built from the same labels.
			String respuesta = "<div id=\""+ce.getPubpr()+"\" class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += genHTML_JS.genTouchStart() +
					"<div class=\"span8\"><select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+ce.getPubpr()+"',"
					+genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()), "", listaDesplegable)+")\" disabled>"+options+"</select></div>";
			
			// Adds a text input for each visible answer flagged as "other". It is shown only when
			// that answer is answered, including one just preselected, and its saved text is
			// HTML-encoded into the value attribute.
			Iterator<Respuesta> itrOtros = campo.getRespsOrdenadas().iterator();
			while(itrOtros.hasNext())
			{
				Respuesta resp = itrOtros.next();
				if(resp.isVisible())
				{
					String style = "display:none";
					if(resp.isContestada())
						style = "display:block";
					
					if(resp.isOtros())
						respuesta += "<div class=\"row-fluid\" style=\"margin-top: 10px;"+style+"\">"
								+ "<div class=\"span9\"><input type=\"text\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+htmlEncode(resp.getTextoOtros())+"\" "
								+ "placeholder=\"" +"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style+"\"/></div></div>";
				}
			}
			
						
			// Question-level media: formats are matched case-insensitively, entries of any other
			// format add nothing, and the fotoMult wrapper is emitted only when the list is
			// non-empty.
			String multimedia = "";
			if(ce.multimediaP.size()>0)
			{							
				String mult = "";
				for(int i=0; i<ce.multimediaP.size(); i++)
				{
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video"))
					{
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult=mult+mv.getHtml();
					}
					else
						if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult=mult+mv.getHtml();
						}
						else 
							if(multi.getFormato().equalsIgnoreCase("audio"))
							{
								P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
								mult=mult+mv.getHtml();
							}
				}						
				multimedia="<div class=\"span12 fotoMult\">"+mult+"</div>";
			}
			
			// CSS class that marks the question block as mandatory or optional.
			String required = "";
			if(campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";

			// Same popup script as the one inlined into ontouchstart, kept so the caller can fetch
			// it through getScript.
			script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()), "", listaDesplegable);

			// The field title and the decorated tit are passed separately; the empty fourth
			// argument and the option markup go into the shared question template.
			html = campo.formarHTML(ce.getTitulo(), required, tit, "", respuesta, multimedia);
		}		
	}
	
	/**
	 * If tipo equals "selectword" (any case), renders clickable word spans. Any other value gives
	 * a plain enabled select, with no touch handler and no id on the wrapper div, and still stores
	 * the popup script.
	 */
	public P_PickOneHTML(String tit, Campos_Encuesta ce, String poridioma, String tipo){

		campo = ce;
		// The visibility check is left to generateSelectWord, which also logs the hidden case.
		if(tipo.equalsIgnoreCase("selectword"))
			generateSelectWord(tit, ce, poridioma);
		else if(campo.isVisible())
		{
			if(poridioma.length()>0)
				this.setValue(poridioma);

			if(ce.getMaxtxt()!=null && ce.getMintxt()!=null)
			{
				if(ce.getMaxtxt().length()>0 && ce.getMintxt().length()>0)
					tit += " (" + ce.getMintxt() + "-" + ce.getMaxtxt() + ")";
				else
					if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0)
						tit += " (Min " + ce.getMintxt() + ")";
					else
						if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0)
							tit += " (Max " + ce.getMaxtxt() + ")";
			}
			
			String options ="";
			
			List<Respuesta> lista;
			if(!campo.isOrdenado())
			{
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				
				if(campo.getOrdenrespuestas() == null)
					Collections.sort(lista, new RespuestaComparable());
				else
				{
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				}
				
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			}
			else
				lista = campo.getRespsOrdenadas();
			
			Iterator<Respuesta> itrResp = lista.iterator();
			boolean hayContestada = false;
			while(itrResp.hasNext())
			{
				Respuesta resp = itrResp.next();
				if(resp.isVisible())
				{
					if(resp.isContestada())
						hayContestada = true;					
				}
				else
					resp.setContestada(false);
			}
			
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			int j=0;
			while(itr.hasNext())
			{
				Respuesta resp = itr.next();
				// Logs each answer's label and order, which helps check the cached ordering.
				Log.i(tag, resp.getLabel()+" "+resp.getOrden());
				if(resp.isVisible())
				{
					if(resp.isContestada())
						options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					else
					{				
						if(j == 0 && !hayContestada)
						{							
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());	
							options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j++;
						}
						else
							options+="<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			// Unlike the dropdown layouts, this wrapper has no id and the select stays enabled, so
			// onChange fires straight from native selection.
			String respuesta = "<div class=\"row-fluid respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += "<div class=\"span8\"><select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"inputs respuestas span12\" onChange=\"getValue(this.id, this.value)\" >"+options+"</select></div>";
					
			Iterator<Respuesta> itrOtros = campo.getRespsOrdenadas().iterator();
			while(itrOtros.hasNext())
			{
				Respuesta resp = itrOtros.next();
				if(resp.isVisible())
				{
					String style2 = "display:none";
					if(resp.isContestada())
						style2 = "display:block";
					
					if(resp.isOtros())
						respuesta += "<div class=\"row-fluid\" style=\"margin-top: 10px;"+style2+"\">"
								+ "<div class=\"span9\"><input type=\"text\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+htmlEncode(resp.getTextoOtros())+"\" "
								+ "placeholder=\"" +"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs span12\" style=\""+style2+"\"/></div></div>";
				}
			}
			
						
			String multimedia = "";
			if(ce.multimediaP.size()>0)
			{							
				String mult = "";
				for(int i=0; i<ce.multimediaP.size(); i++)
				{
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video"))
					{
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult=mult+mv.getHtml();
					}
					else
						if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult=mult+mv.getHtml();
						}
						else 
							if(multi.getFormato().equalsIgnoreCase("audio"))
							{
								P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
								mult=mult+mv.getHtml();
							}
				}						
				multimedia="<div class=\"span12 fotoMult\">"+mult+"</div>";
			}
			
			String required = "";
			if(campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";

			script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()), "", listaDesplegable);

			html = campo.formarHTML(ce.getTitulo(), required, tit, "", respuesta, multimedia);
		}		
	}
	
	/**
	 * Renders each visible answer as an inline span whose click reports its own id as the value;
	 * nothing is preselected and script is never set here.
	 */
	private void generateSelectWord(String tit, Campos_Encuesta ce, String poridioma)
	{
		Log.i(tag, "generateSelectWord");
		
		if(campo.isVisible())
		{
			if(poridioma.length()>0)
				this.setValue(poridioma);
			
			String style = "padding-left:5px;padding-right:5px;";
			
			// Unlike the select layouts, the min/max suffix appears only when the field asks for
			// it through isMostrarMaxMin.
			if(ce.isMostrarMaxMin() && ce.getMaxtxt()!=null && ce.getMintxt()!=null)
			{
				if(ce.getMaxtxt().length()>0 && ce.getMintxt().length()>0)
					tit += " (" + ce.getMintxt() + "-" + ce.getMaxtxt() + ")";
				else
					if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0)
						tit += " (Min " + ce.getMintxt() + ")";
					else
						if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0)
							tit += " (Max " + ce.getMaxtxt() + ")";
			}
			
			if(ce.isTrigger())
			{
				//TODO Comprobar trigger
			}
			
			String respuesta = "";
			
			List<Respuesta> lista;
			if(!campo.isOrdenado())
			{
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				
				if(campo.getOrdenrespuestas() == null)
					Collections.sort(lista, new RespuestaComparable());
				else
				{
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				}
				
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			}
			else
				lista = campo.getRespsOrdenadas();
			
			// This loop neither clears hidden answers nor picks a default, so an answer stays
			// unmarked until setValue or the page's getValue handler sets it.
			Iterator<Respuesta> itr = lista.iterator();
			while(itr.hasNext())
			{
				Respuesta resp = itr.next();				
				if(resp.isVisible())
				{
					String multimediaR = "";
					// Per-answer media is looked up by the answer id; answers without an entry get
					// no media block.
					Multimedia multi=ce.getMultimediaR().get(resp.getPubrr());
					if(multi != null)
					{
						Log.i(tag, "MultiR "+multi.toString());
						String mult = "";
						if(multi.getFormato().equalsIgnoreCase("video"))
						{
							P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
							mult += mv.getHtml();
						}
						else
							if(multi.getFormato().equalsIgnoreCase("image"))
							{
								P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal(), 90.0F);
								mult += "" + mv.getHtml();
							}
							else 
								if(multi.getFormato().equalsIgnoreCase("audio"))
								{
									// Audio players here receive the answer id as well as the
									// question id, unlike the question-level audio, which gets an
									// empty string.
									P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), resp.getPubrr());
									mult+=mv.getHtml();
								}
						
						multimediaR = "<div class=\"span3\">"+ mult +"</div>";
					}
					
					// The answered span gets a lime background; both branches share the padding
					// style and use the question id as their class.
					if(resp.isContestada())					
						respuesta += "<span id=\""+resp.getPubrr()+"\" style=\"background-color:lime;"+style+"\" class=\""+resp.getPubpr()+"\" "
								+ "onClick=\"getValue(this.id, this.id);\">"+resp.getLabel()+" "+multimediaR+"</span>";					
					else
						respuesta += "<span id=\""+resp.getPubrr()+"\" style=\""+style+"\" class=\""+resp.getPubpr()+"\" "
								+ "onClick=\"getValue(this.id, this.id);\">"+resp.getLabel()+" "+multimediaR+"</span>";					
				}
			}
						
			String multimedia = "";
			if(ce.multimediaP.size()>0)
			{							
				String mult = "";
				for(int i=0; i<ce.multimediaP.size(); i++)
				{
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video"))
					{
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult=mult+mv.getHtml();
					}
					else
						if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult=mult+mv.getHtml();
						}
						else 
							if(multi.getFormato().equalsIgnoreCase("audio"))
							{
								P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
								mult=mult+mv.getHtml();
							}
				}						
				multimedia="<div class=\"span12 fotoMult\">"+mult+"</div>";
			}

			String required = "";
			if(campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";

			// The spans are wrapped in a single paragraph so they flow inline as words.
			html = campo.formarHTML(ce.getTitulo(), required, tit, "", "<p>"+respuesta+"</p>", multimedia);
		}
		else
			Log.i(tag, campo.getType()+" "+campo.getPubpr()+ " not visible!");
	}

	/**
	 * Same touch-dropdown logic as the first constructor, but the markup uses col-xs/form-control
	 * grid classes instead of span/row-fluid; opcion only selects this overload.
	 */
	public P_PickOneHTML(String tit, Campos_Encuesta ce, String poridioma, int opcion){

		campo = ce;
		if(campo.isVisible())
		{
			if(poridioma.length()>0)
				this.setValue(poridioma);

			if(ce.getMaxtxt()!=null && ce.getMintxt()!=null)
			{
				if(ce.getMaxtxt().length()>0 && ce.getMintxt().length()>0)
					tit += " (" + ce.getMintxt() + "-" + ce.getMaxtxt() + ")";
				else
					if(ce.getMintxt().length()>0 && ce.getMaxtxt().length()==0)
						tit += " (Min " + ce.getMintxt() + ")";
					else
						if(ce.getMintxt().length()==0 && ce.getMaxtxt().length()>0)
							tit += " (Max " + ce.getMaxtxt() + ")";
			}
			
			String options ="";
			
			List<Respuesta> lista;
			if(!campo.isOrdenado())
			{
				lista = new ArrayList<Respuesta>(campo.getRespuestas().values());
				
				if(campo.getOrdenrespuestas() == null)
					Collections.sort(lista, new RespuestaComparable());
				else
				{
					RespuestaOrden ro = new RespuestaOrden();
					lista = ro.reordenar(lista, campo.getOrdenrespuestas());
				}
				
				campo.setRespsOrdenadas(lista);
				campo.setOrdenado(true);
			}
			else
				lista = campo.getRespsOrdenadas();
			
			Iterator<Respuesta> itrResp = lista.iterator();
			boolean hayContestada = false;
			while(itrResp.hasNext())
			{
				Respuesta resp = itrResp.next();
				if(resp.isVisible())
				{
					if(resp.isContestada())
						hayContestada = true;					
				}
				else
					resp.setContestada(false);
			}
			
			Iterator<Respuesta> itr = campo.getRespsOrdenadas().iterator();
			List<String> listaDesplegable = new ArrayList<String>();
			int j=0;
			while(itr.hasNext())
			{
				Respuesta resp = itr.next();
				// Logs each answer's label and order, as in the plain-select path.
				Log.i(tag, resp.getLabel()+" "+resp.getOrden());
				if(resp.isVisible())
				{
					if(resp.isContestada())
						options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					else
					{				
						if(j == 0 && !hayContestada)
						{							
							resp.setContestada(true);
							resp.setValor(resp.getPubrr());	
							options+="<option value=\""+resp.getPubrr()+"\" selected=\"selected\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
							j++;
						}
						else
							options+="<option value=\""+resp.getPubrr()+"\" id=\""+resp.getPubrr()+"\" class=\"respuestas\">"+resp.getLabel()+"</option>";
					}
					listaDesplegable.add(resp.getLabel());
				}
			}
			
			// The wrapper keeps the question id and the select keeps the "n0" id prefix, so page
			// script that finds either works the same for this layout.
			String respuesta = "<div id=\""+ce.getPubpr()+"\" class=\"row respuestas plantilla1_respuestas\" style=\"margin-top: 10px;\">";
			respuesta += genHTML_JS.genTouchStart() +
					"<div class=\"col-xs-12 col-sm-12 col-md-12\"><select id=\"n0"+ce.getPubpr()+"\" name=\""+ce.getPubpr()+"\" class=\"respuestas form-control input-lg col-xs-12 col-sm-12 col-md-12\" onChange=\"getValue(this.id, this.value)\" ontouchstart=\"showlist('"+ce.getPubpr()+"',"
					+genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()), "", listaDesplegable)+")\" disabled>"+options+"</select></div>";
					
			Iterator<Respuesta> itrOtros = campo.getRespsOrdenadas().iterator();
			while(itrOtros.hasNext())
			{
				Respuesta resp = itrOtros.next();
				if(resp.isVisible())
				{
					String style2 = "display:none";
					if(resp.isContestada())
						style2 = "display:block";
					
					if(resp.isOtros())
						respuesta += "<div class=\"row\" style=\"margin-top: 10px;"+style2+"\">"
								+ "<div class=\"col-xs-9 col-sm-9 col-md-9\"><input type=\"text\" id=\"t-"+resp.getPubrr()+"\" name=\""+resp.getPubpr()+"\" value=\""+htmlEncode(resp.getTextoOtros())+"\" "
								+ "placeholder=\"" +"\" onKeyUp=\"getValue(this.id, this.value);\" class=\"inputs form-control input-lg col-xs-12 col-sm-12 col-md-12\" style=\""+style2+"\"/></div></div>";
				}
			}
			
						
			String multimedia = "";
			if(ce.multimediaP.size()>0)
			{							
				String mult = "";
				for(int i=0; i<ce.multimediaP.size(); i++)
				{
					Multimedia multi = ce.multimediaP.get(i);
					if(multi.getFormato().equalsIgnoreCase("video"))
					{
						P_MultimediaVideoHTML mv = new P_MultimediaVideoHTML(multi.getUrlLocal());
						mult=mult+mv.getHtml();
					}
					else
						if(multi.getFormato().equalsIgnoreCase("image"))
						{
							P_MultimediaImagenHTML mv = new P_MultimediaImagenHTML(multi.getUrlLocal());
							mult=mult+mv.getHtml();
						}
						else 
							if(multi.getFormato().equalsIgnoreCase("audio"))
							{
								P_MultimediaAudioHTML mv = new P_MultimediaAudioHTML(multi.getUrlLocal(), Integer.toString(ce.getPubpr()), "");
								mult=mult+mv.getHtml();
							}
				}						
				// The media wrapper uses the full-width column class of this grid instead of
				// span12.
				multimedia="<div class=\"col-xs-12 col-sm-12 col-md-12 fotoMult\">"+mult+"</div>";
			}
			
			String required = "";
			if(campo.isRequired())
				required = "wellOb";
			else
				required = "wellNoOb";

			script = genHTML_JS.genPopUpList(Integer.toString(ce.getPubpr()), "", listaDesplegable);

			html = campo.formarHTML(ce.getTitulo(), required, tit, "", respuesta, multimedia);
		}		
	}
	
	/**
	 * Walks the unordered answer map, so if several answers are marked answered, the one visited
	 * last wins. An "other" answer with value "7" and text "abc" yields "7|abc", in the format
	 * setValue accepts. Returns an empty string when the field is hidden or nothing is answered.
	 */
	public String getValue() {
		String res = "";
		if (campo.isVisible()) {
			Iterator<Respuesta> itr = campo
					.getRespuestas().values().iterator();
			while (itr.hasNext()) {
				Respuesta resp = itr.next();
				if (resp.isContestada()) {
					// The stored value is returned, not the answer label; the render paths set it
					// to the answer id.
					res = resp.getValor();
					if (resp.isOtros())
						res += "|" + resp.getTextoOtros();
				}
			}

			return res;
		}
		return res;
		
	}

	/**
	 * Marks the answer whose id matches as answered; unknown ids are ignored, and no other answer
	 * is changed.
	 */
	public void setValue(String v) {

		// Format "answerId|otherText" for answers with a free-text field
		if (v.contains("|")) {
			// The pipe is escaped because split takes a regex. "7|abc" gives ["7","abc"], while
			// "7|" gives only ["7"], since trailing empty parts are dropped, so the other text is
			// then left as it was.
			String[] partes = v.split("\\|");

			Respuesta resp = campo.getRespuestas().get(partes[0]);
			if (resp != null) {
				resp.setValor(partes[0]);
				resp.setContestada(true);
				if (partes.length > 1)
					resp.setTextoOtros(partes[1]);
			}
		} else {
			Respuesta resp = campo.getRespuestas().get(v);
			if (resp != null) {
				resp.setValor(v);
				resp.setContestada(true);
			}
		}
	}

	/**
	 * Null passes through as null; other strings are escaped with TextUtils.htmlEncode so they can
	 * sit inside a quoted attribute.
	 */
	private static String htmlEncode(String s)
	{
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	/**
	 * Markup built by the constructor, or an empty string if the field was hidden.
	 */
	public String getHtml()
	{
		return html;
	}
	
	/**
	 * Replaces the built markup; getHtml then returns the new value.
	 */
	public void setHtml(String html)
	{
		this.html = html;
	}


	/**
	 * Popup-list script from a select layout; null after the selectword layout or a hidden field.
	 */
	public String getScript() {
		return script;
	}


	/**
	 * Replaces the stored script; nothing else in this class reads it.
	 */
	public void setScript(String script) {
		this.script = script;
	}
}
