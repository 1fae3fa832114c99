/*
 * Builds one survey question object (Campos_Encuesta) from the root element of a raw XML resource
 * that is fixed in the method. The caller's visibility flag and rule list are set first. The
 * root's "type" attribute then picks which attributes are read: "salto" and "cierre" get a short
 * set, and every other type gets the common attributes plus some that depend on the type. Parse
 * errors from IO, and IllegalArgumentException (which includes NumberFormatException from any
 * numeric attribute), make the method return null. Configuration and SAX errors are thrown to the
 * caller.
 */
package es.zentevia.pasarela;

import android.content.Context;
import android.util.Log;

import es.zentevia.enquestaudit.R;
import es.zentevia.estructura.Campos_Encuesta;
import es.zentevia.reglas.Regla;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.SAXException;

public class Parser_Preg_From_XML {
	
	/**
	 * Returns the filled field, or null when the document has no root element or reading or number
	 * parsing fails. A missing mandatory attribute ("type" always; "orden" and the type-specific
	 * ones noted below) is not caught and ends in a NullPointerException.
	 */
	public Campos_Encuesta parser_autocomplete(Context c,int pubpr,boolean isVisible,ArrayList<Regla> reglasPreg) throws ParserConfigurationException, SAXException
	{
		Element root;
		Campos_Encuesta newField=null;
		// The same resource is read on every call, whatever arguments are passed.
		int xml=R.raw.auto128128;
		
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
						
			Document dom = db.parse(c.getResources().openRawResource(xml));
			
			root = dom.getDocumentElement();
			// getDocumentElement gives null when the document has no root element, so nothing can
			// be read.
			if(root==null)
			{
				Log.i("FORM","NO COGE EL XML");
				return null;
			}
			else
			{
				Log.i("Parser_Preg_From_XML","FIELD");
			}
						
			NamedNodeMap atributos=root.getAttributes();
			
			newField=new Campos_Encuesta();
			newField.setVisible(isVisible);
			newField.setReglasPreg(reglasPreg);
			// "type" is required: getNamedItem returns null when it is absent, and getNodeValue on
			// that throws.
			newField.setType(atributos.getNamedItem("type").getNodeValue());
			// Both checks ignore case, so "SALTO" and "Cierre" also take this short branch.
			if(newField.getType().equalsIgnoreCase("salto") || newField.getType().equalsIgnoreCase("cierre"))
			{
				if(atributos.getNamedItem("name")!=null)
					newField.setName(atributos.getNamedItem("name").getNodeValue());
				if(atributos.getNamedItem("pubpr")!=null)
					newField.setPubpr(Integer.parseInt(atributos.getNamedItem("pubpr").getNodeValue()));
				if(atributos.getNamedItem("page")!=null)
					newField.setPage(Integer.parseInt(atributos.getNamedItem("page").getNodeValue()));
				if(atributos.getNamedItem("orden")!=null)
					newField.setOrden(Integer.parseInt(atributos.getNamedItem("orden").getNodeValue()));
				if(atributos.getNamedItem("options")!=null)
					newField.setDato(atributos.getNamedItem("options").getNodeValue());
				// Jump and close entries always get pubrr "0", whatever the XML holds.
				newField.setPubrr("0");
			}
			else
			{
				if(atributos.getNamedItem("name")!=null)
					newField.setName(atributos.getNamedItem("name").getNodeValue());
				if(atributos.getNamedItem("label")!=null)
					newField.setLabel(atributos.getNamedItem("label").getNodeValue());
				if(atributos.getNamedItem("required")!=null)
				{
					// Only an exact uppercase "Y" makes the question required; "y" or any other
					// value gives false.
					if(atributos.getNamedItem("required").getNodeValue().equals("Y"))
						newField.setRequired(true);
					else
						newField.setRequired(false);
				}
				else
					newField.setRequired(false);
				
				if(atributos.getNamedItem("matriz")!=null)
				{
					newField.setPreguntaDeMatriz(atributos.getNamedItem("matriz").getNodeValue());
				}
				
				if(atributos.getNamedItem("page")!=null)
					newField.setPage(Integer.parseInt(atributos.getNamedItem("page").getNodeValue()));
				
				if(atributos.getNamedItem("pubfr")!=null)
					newField.setPubfr(Integer.parseInt(atributos.getNamedItem("pubfr").getNodeValue()));
				if(atributos.getNamedItem("pubbr")!=null)
					newField.setPubbr(Integer.parseInt(atributos.getNamedItem("pubbr").getNodeValue()));
				if(atributos.getNamedItem("pubpr")!=null)
					newField.setPubpr(Integer.parseInt(atributos.getNamedItem("pubpr").getNodeValue()));
				// pubrr has three outcomes: absent gives "0"; a value of length 0 or 1 (e.g. "" or
				// "7") gives "-1"; a longer value (e.g. "12") is kept as it is.
				if(atributos.getNamedItem("pubrr")!=null)						
				{
					if(atributos.getNamedItem("pubrr").getNodeValue().length()>1)
					{
						newField.setPubrr(atributos.getNamedItem("pubrr").getNodeValue());
					}
					else
					{
						newField.setPubrr("-1");
					}
				}						
				else
					newField.setPubrr("0");
				if(atributos.getNamedItem("ordenrespuestas")!=null)						
					newField.setOrdenrespuestas(atributos.getNamedItem("ordenrespuestas").getNodeValue());
				if(atributos.getNamedItem("respuestasfijas")!=null)						
					newField.setRespuestasfijas(atributos.getNamedItem("respuestasfijas").getNodeValue());
				if(atributos.getNamedItem("patron")!=null)						
					newField.setPatron(atributos.getNamedItem("patron").getNodeValue());
				if(atributos.getNamedItem("titulo")!=null)						
					newField.setTitulo(atributos.getNamedItem("titulo").getNodeValue());
				if(atributos.getNamedItem("mostrarmaxmin")!=null)	
				{
					// The value must be numeric: 1 gives true and any other integer gives false. A
					// non-numeric value throws NumberFormatException, which makes the whole result
					// null.
					if(Integer.parseInt(atributos.getNamedItem("mostrarmaxmin").getNodeValue())==1)
						newField.setMostrarMaxMin(true);
					else
						newField.setMostrarMaxMin(false);
				}
				else
				{
					newField.setMostrarMaxMin(false);
				}
				
				if(atributos.getNamedItem("ayuda")!=null)
					newField.setAyuda(atributos.getNamedItem("ayuda").getNodeValue());
				if(atributos.getNamedItem("ayudares")!=null)
					newField.setAyudares(atributos.getNamedItem("ayudares").getNodeValue());
				
				if(atributos.getNamedItem("avisonocont")!=null)
					newField.setAvisonocont(atributos.getNamedItem("avisonocont").getNodeValue());
				// Back navigation defaults to allowed; only "N" in either case turns it off, and
				// unknown values count as allowed.
				if(atributos.getNamedItem("permitiratras")!=null)
				{
					if(atributos.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("Y"))
						newField.setPermitiratras(true);
					else if(atributos.getNamedItem("permitiratras").getNodeValue().equalsIgnoreCase("N"))
						newField.setPermitiratras(false);
					else
						newField.setPermitiratras(true);
				}
				else
				{
					newField.setPermitiratras(true);
				}
				if(atributos.getNamedItem("minotros")!=null)
					newField.setMinotros(atributos.getNamedItem("minotros").getNodeValue());
				if(atributos.getNamedItem("maxotros")!=null)
					newField.setMaxotros(atributos.getNamedItem("maxotros").getNodeValue());
				
				if(atributos.getNamedItem("respdef")!=null)						
					newField.setRespdef(atributos.getNamedItem("respdef").getNodeValue());

				if(atributos.getNamedItem("plantillarespuesta")!=null)						
					newField.setPlantillaresp(atributos.getNamedItem("plantillarespuesta").getNodeValue());
				
				if(atributos.getNamedItem("plantillapregunta")!=null)						
					newField.setPlantillapreg(atributos.getNamedItem("plantillapregunta").getNodeValue());
				
				if(atributos.getNamedItem("ordcopia")!=null)						
					newField.setOrdcopia(atributos.getNamedItem("ordcopia").getNodeValue());
				
				if(atributos.getNamedItem("tipolabelresp")!=null)						
					newField.setTipolabelresp(atributos.getNamedItem("tipolabelresp").getNodeValue());
				
				if(atributos.getNamedItem("tipolabelsubpreg")!=null)						
					newField.setTipolabelsubpreg(atributos.getNamedItem("tipolabelsubpreg").getNodeValue());
				
				if(atributos.getNamedItem("config")!=null)						
					newField.setConfig(atributos.getNamedItem("config").getNodeValue());
				
				// When absent, -1 is stored as the maximum element count.
				if(atributos.getNamedItem("nummaxelem")!=null)						
					newField.setNummaxelem(Integer.parseInt(atributos.getNamedItem("nummaxelem").getNodeValue()));
				else
				{
					newField.setNummaxelem(-1);
				}
				
				// For every type except salto and cierre, "orden" is required and must be an
				// integer.
				newField.setOrden(Integer.parseInt(atributos.getNamedItem("orden").getNodeValue()));
				// Types that work as lists must have an "options" attribute, or the next line
				// throws.
				if(newField.getType().equalsIgnoreCase("checkbox") || 
						newField.getType().equalsIgnoreCase("groupbutton") || 
						newField.getType().equalsIgnoreCase("choice") || 
						newField.getType().equalsIgnoreCase("mltext") || 
						newField.getType().equalsIgnoreCase("mlnum") || 
						newField.getType().equalsIgnoreCase("matriz") || 
						newField.getType().equalsIgnoreCase("ordenacion") || 
						newField.getType().equalsIgnoreCase("autocomplete"))
				{
					newField.setOptions(atributos.getNamedItem("options").getNodeValue());
					// Extra free-text choices ("otros") are read only for checkbox, groupbutton,
					// choice and autocomplete.
					if(newField.getType().equalsIgnoreCase("checkbox") || newField.getType().equalsIgnoreCase("groupbutton") || newField.getType().equalsIgnoreCase("choice") || newField.getType().equalsIgnoreCase("autocomplete"))
					{
						if(atributos.getNamedItem("otros")!=null)
						{
							newField.setOtros(atributos.getNamedItem("otros").getNodeValue());							
						}
					}
					if(newField.getType().equalsIgnoreCase("checkbox"))
					{
						if(atributos.getNamedItem("unico")!=null)
						{
							// For checkboxes, the "unico" attribute is stored through setClean.
							newField.setClean(atributos.getNamedItem("unico").getNodeValue());							
						}
					}
					if(newField.getType().equalsIgnoreCase("choice"))
					{
						if(atributos.getNamedItem("textodefectos")!=null)
						{
							// The attribute read is "textodefectos", with a trailing s, and it
							// goes to setTextodefecto.
							newField.setTextodefecto(atributos.getNamedItem("textodefectos").getNodeValue());							
						}
					}
				}
				// Both "numStars" and "rating" must be present. An empty value falls back to 5
				// stars and a rating of 2.5.
				if(newField.getType().equalsIgnoreCase("ratingbar"))
				{
					if(!atributos.getNamedItem("numStars").getNodeValue().equals(""))
						newField.setNumStars(Integer.parseInt(atributos.getNamedItem("numStars").getNodeValue()));
					else
						newField.setNumStars(Integer.parseInt("5"));
					if(!atributos.getNamedItem("rating").getNodeValue().equals(""))
						newField.setRating(Float.parseFloat(atributos.getNamedItem("rating").getNodeValue()));
					else
						newField.setRating(Float.parseFloat("2.5"));
				}
				if(newField.getType().equalsIgnoreCase("timepicker"))
				{
					// "fulltime" must be present. Only the exact value "false" gives false, and
					// any other value gives true.
					if(atributos.getNamedItem("fulltime").getNodeValue().equals("false"))
						newField.setTimepicker(false);
					else if(atributos.getNamedItem("fulltime").getNodeValue().equals("true"))
						newField.setTimepicker(true);
					else
						newField.setTimepicker(true);
				}
				if(newField.getType().equalsIgnoreCase("datepicker"))
				{
					if(atributos.getNamedItem("dato")!=null)					
						newField.setDato(atributos.getNamedItem("dato").getNodeValue());
					// The datepicker's options take the pubrr value set above, so this step must
					// stay after the pubrr handling. For example, pubrr "20" gives options "20",
					// and an absent pubrr gives "0".
					newField.setOptions(newField.getPubrr());
				}
				
				if(atributos.getNamedItem("salto")!=null)
					newField.setSalto(atributos.getNamedItem("salto").getNodeValue());
				// The branches form one else-if chain, so a type gets at most one of these groups.
				// Limits are stored only when both ends of a pair are present; a lone "min" or
				// "mintxt" is ignored.
				if(newField.getType().equalsIgnoreCase("checkbox") || newField.getType().equalsIgnoreCase("datepicker") || newField.getType().equalsIgnoreCase("timepicker"))
				{
					if(atributos.getNamedItem("min")!=null && atributos.getNamedItem("max")!=null)
					{
						newField.setMin(atributos.getNamedItem("min").getNodeValue());
						newField.setMax(atributos.getNamedItem("max").getNodeValue());
					}
				}
				else if(newField.getType().equalsIgnoreCase("numeric") || newField.getType().equalsIgnoreCase("mltext") ||newField.getType().equalsIgnoreCase("mlnum"))
				{
					if(atributos.getNamedItem("mintxt")!=null && atributos.getNamedItem("maxtxt")!=null)
					{
						newField.setMintxt(atributos.getNamedItem("mintxt").getNodeValue());
						newField.setMaxtxt(atributos.getNamedItem("maxtxt").getNodeValue());
					}
				}
				else if(newField.getType().equalsIgnoreCase("matriz"))
				{
					if(atributos.getNamedItem("preguntas")!=null)					
						newField.setTiposPreg(atributos.getNamedItem("preguntas").getNodeValue());
					if(atributos.getNamedItem("ordenpreguntas")!=null)					
						newField.setOrdenpreguntas(atributos.getNamedItem("ordenpreguntas").getNodeValue());
					if(atributos.getNamedItem("preguntasfijas")!=null)					
						newField.setPreguntasfijas(atributos.getNamedItem("preguntasfijas").getNodeValue());
				}
				else if(newField.getType().equalsIgnoreCase("grupo"))
				{
					if(atributos.getNamedItem("seleccion")!=null)
					{
						if(atributos.getNamedItem("seleccion").getNodeValue().length()>0)
							newField.setSeleccion(Integer.parseInt(atributos.getNamedItem("seleccion").getNodeValue()));
						else
							newField.setSeleccion(0);
					}
					else
					{
						newField.setSeleccion(0);
					}
					if(atributos.getNamedItem("tipo")!=null)
						newField.setTipo(atributos.getNamedItem("tipo").getNodeValue());
					// Unlike matriz, a grupo stores "dato" as its question list and puts
					// "ordenpreguntas" and "preguntasfijas" into the answer-order and fixed-answer
					// setters.
					if(atributos.getNamedItem("dato")!=null)					
						newField.setPregsGrupo(atributos.getNamedItem("dato").getNodeValue());					
					if(atributos.getNamedItem("ordenpreguntas")!=null)					
						newField.setOrdenrespuestas(atributos.getNamedItem("ordenpreguntas").getNodeValue());
					if(atributos.getNamedItem("preguntasfijas")!=null)					
						newField.setRespuestasfijas(atributos.getNamedItem("preguntasfijas").getNodeValue());
				}
			}
				
		} 
		catch (IllegalArgumentException e1) 
		{
			// The partly filled field is dropped, so callers get either a complete object or null.
			newField=null;
			
		}
		catch (IOException e) 
		{
			newField=null;
			
		}
		return newField;
	}
}
