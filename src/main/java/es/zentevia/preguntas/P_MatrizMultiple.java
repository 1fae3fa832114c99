/*
 * Shows a matrix question as an Android table in which each question is a column and each distinct
 * answer is a row, with one widget per cell and only one question column visible at a time. The
 * constructor parses the pipe-separated questions, answers and per-column type lists, builds the
 * header and answer rows, records each widget in hm by column, and adds a carousel of arrows and a
 * counter below the table. The arrows move columnaMostrada and collapse or expand table columns.
 * getValue and getValuePorPregunta walk hm and hm1 in question and row order to serialise the
 * answers.
 */
package es.zentevia.preguntas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;
import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class P_MatrizMultiple extends LinearLayout{

	/**
	 * Question texts, one per table column after the answer-label column.
	 */
	String[] pregs;
	LinearLayout llPreguntas;
	LinearLayout llNum;
	TextView izq;
	TextView dcha;
	TextView num;
	TextView label;
	String[] tipospregs;
	/**
	 * Answer texts in first-seen order without duplicates; each one is a table row.
	 */
	List<String> resps = new ArrayList<String>();
	TableLayout tbl;

	/**
	 * Maps a question index, from 0, to that column's widgets in row order; the getters rely on
	 * list position j matching answer row j.
	 */
	HashMap<Integer,List<View>> hm = new HashMap<Integer,List<View>>();
	/**
	 * Maps a question index to the trimmed widget type of each answer row, such as radiobutton,
	 * checkbox, text or numeric.
	 */
	HashMap<Integer,String[]> hm1 = new HashMap<Integer,String[]>();
	/**
	 * Table column currently shown; column 0 holds the answer labels, so 1 is the first question.
	 */
	int columnaMostrada = 1;
	String tag = P_MatrizMultiple.class.getName();

	public P_MatrizMultiple(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

					public P_MatrizMultiple(final Context context, final String titulo, final String preguntas, final String respuestas, final String tipospreg, final int visible, final String vmax, 
						final String vminimo, ArrayList<Multimedia> multiPreg) {
							super(context);
		
							LinearLayout ll = new LinearLayout(context);
							tbl = new TableLayout(context);
							final LayoutParams llp = new LayoutParams( LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT);
		
							llp.setMargins(10, 0, 10, 0);
							ll.setLayoutParams(llp);
							ll.setOrientation(LinearLayout.VERTICAL);
		
							ll.setBackgroundResource(R.color.grey);
		

							tbl.setVerticalGravity(Gravity.CENTER);
							tbl.setHorizontalGravity(Gravity.CENTER);
		
							//Cogemos el width de la pantalla que queremos para luego establecer la anchura de los textview, ya que
							//levanta muy lata porque trunca algunos textview para las caja de texto 
							WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
							Display display = wm.getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							int width = size.x;
		
		//creamos el label con el titulo de la pregunta
		label = new TextView(context);
		// Both limits must be non-null to show the range, so title Edad with limits 1 and 10 shows
		// Edad with (1-10) on the next line.
		if (vmax!=null && vminimo!=null)
			label.setText(titulo + "\n("+vminimo+"-"+vmax+")");
		else
			label.setText(titulo);
		label.setTextColor(Color.BLACK);
		label.setVisibility(visible);
		
		TextView vacio = new TextView(context);
		vacio.setText("");
		
		pregs = preguntas.split("\\|");
		String[] respRepetidas = respuestas.split("\\|");
		//comprobamos las respuesta
		for (int i = 0 ; i < respRepetidas.length ; i++){
			if (resps.contains(respRepetidas[i]))
				continue;
			resps.add(respRepetidas[i]);
		}

		tipospregs = tipospreg.split("\\|");
		String[] tipos;
		// Each column's types are separated by hyphens, one per answer row, so radiobutton-text
		// makes row 0 a radio button and row 1 a text box in that column.
		for (int i = 0; i < tipospregs.length; i++) {
			tipos = tipospregs[i].split("\\-");
			for (int k = 0; k < tipos.length; k++)
				tipos[k] = tipos[k].trim();
			hm1.put(i, tipos);
		}
		TableRow tbr;

		int i = 0 ;
		int j ;
		// Any exception while building cells, such as a type list shorter than the number of rows,
		// is logged by the catch below and the remaining rows are not built, but the carousel is
		// still added.
		try {
			ll.addView(label);
			ll.addView(vacio);

			//Pintamos las preguntas! Osea la primera fila con las preguntas.
			tbr = new TableRow(context);
			tbr.setWeightSum(1);

			TextView cellText = new TextView(context);
			cellText.setText(" ");
			cellText.setTextColor(Color.BLACK);
			tbr.addView(cellText);

			// Colours alternate by question index; each header cell takes 60% of the screen width
			// minus 10 pixels, so 638 pixels on a 1080-pixel screen.
			for (i= 0 ; i < pregs.length; i++) {
				TextView cellText1 = new TextView(context);
				cellText1.setText(" " + pregs[i] + " ");
				cellText1.setTextColor(Color.BLACK);
				if(i%2==0)
					cellText1.setBackgroundResource(R.color.blue_mat3);
				else
					cellText1.setBackgroundResource(R.color.blue_mat4);
				cellText1.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f/pregs.length));
				cellText1.setWidth((int) (width*0.6) - 10);
				tbr.addView(cellText1);
			}
			tbl.addView(tbr);

			RadioButton radioaux;
			CheckBox checkaux;
			EditText txtaux;

			radioaux = new RadioButton(context);

			checkaux = new CheckBox(context);

			txtaux = new EditText(context);

			for (i = 0; i < resps.size(); i++){
				tbr = new TableRow(context);
				tbr.setWeightSum(1);				

				// j runs one past the question count because column 0 is the answer label and
				// column j shows question j-1.
				for (j = 0; j < pregs.length + 1; j++) {
					//Procesamos la primera columna.
					if (j == 0){
						TextView cellText1 = new TextView(context);
						cellText1.setText(resps.get(i) + " ");
						cellText1.setTextColor(Color.BLACK);
						cellText1.setGravity(Gravity.CENTER_VERTICAL);
						if(i%2==0)
							tbr.setBackgroundResource(R.color.blue_mat3);
						else
							tbr.setBackgroundResource(R.color.blue_mat4);
						// Answer labels take 40% of the screen width minus 10 pixels, which is 422
						// on a 1080-pixel screen.
						cellText1.setWidth((int) (width*0.4) - 10);
						tbr.addView(cellText1);
					} else {									
						// The cell type comes from the question's type list at this answer row; a
						// type other than the four handled below adds no cell and no hm entry for
						// that row.
						String tipo = hm1.get(j-1)[i].trim();
						if (tipo.equalsIgnoreCase("radiobutton")){
							List<View> auxList = hm.get(j-1);
							if (auxList==null)
								auxList = new ArrayList<View>();

							radioaux = new RadioButton(context);
							// The id is the question index, which the click listener uses to find
							// the column's widgets in hm.
							radioaux.setId(j-1);
							radioaux.setGravity(Gravity.CENTER_HORIZONTAL);
							if(i%2==0)
								radioaux.setBackgroundResource(R.color.blue_mat1);
							else
								radioaux.setBackgroundResource(R.color.blue_mat2);
							
							// Makes one column's radio buttons act as a group. It moves focus to
							// this whole view, unchecks every widget in the column that has no tag
							// and an id other than -1, which are the radio buttons since check
							// boxes keep View.NO_ID, empties the tagged text boxes, then checks
							// the clicked button.
							radioaux.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									requestFocus();
									
									List<View> auxList = hm.get(v.getId());
									for(View vaux : auxList){
										if (vaux.getTag()==null){
											if (vaux.getId() != -1){
												( (RadioButton) vaux).setChecked(false);
											}
										} else {
											( (EditText) vaux).setText("");
										}
									}
									((RadioButton)v).setChecked(true);
								}
							});
							// Every question column after the first starts collapsed, so only
							// question 1 shows at first.
							if (j > 1) tbl.setColumnCollapsed(j, true);
							auxList.add(radioaux);
							hm.put(j-1, auxList);
							tbr.addView(radioaux);
						} else if (tipo.equalsIgnoreCase("checkbox")){
							List<View> auxList = hm.get(j-1);
							if (auxList==null)
								auxList = new ArrayList<View>();

							// Check boxes get no id and no listener, so they toggle independently
							// and the radio group logic skips them.
							checkaux = new CheckBox(context);

							checkaux.setGravity(Gravity.CENTER_HORIZONTAL);
							if(i%2==0)
								checkaux.setBackgroundResource(R.color.blue_mat1);
							else
								checkaux.setBackgroundResource(R.color.blue_mat2);
							
							
							if (j > 1) tbl.setColumnCollapsed(j, true);
							auxList.add(checkaux);
							hm.put(j-1, auxList);
							tbr.addView(checkaux);
						} else if (tipo.equalsIgnoreCase("text")){
							List<View> auxList = hm.get(j-1);
							if (auxList==null)
								auxList = new ArrayList<View>();

							txtaux = new EditText(context);

							// A text box directly below a radio button in the same column gets the
							// column id and a tag. Any focus change on it unchecks that column's
							// radio buttons, and clicking one of those radios empties it.
							if (i-1 >= 0){
								if (hm1.get(j-1)[i-1].trim().equalsIgnoreCase("radiobutton")){
									txtaux.setId(j-1);
									txtaux.setTag("editText" + Integer.toString(j-1));
									txtaux.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										public void onFocusChange(View v, boolean hasFocus) {
											List<View> auxList = hm.get(v.getId());
											for(View vaux : auxList){
												if (vaux.getTag()==null && vaux.getId() != -1){
													( (RadioButton) vaux).setChecked(false);
												}
											}
										}
									});
								}
							}
							txtaux.setGravity(Gravity.CENTER_HORIZONTAL);
							
							//hay que hacerlo mas gande
							txtaux.setWidth((int) (width*0.4)-20);
							// These calls target the whole matrix view, not the new text box;
							// making it focusable in touch mode lets requestFocus, here and in the
							// radio listener, give it focus.
							setFocusableInTouchMode(true);
							requestFocus();
																											
							if (j > 1) tbl.setColumnCollapsed(j, true);
							auxList.add(txtaux);
							hm.put(j-1, auxList);
							tbr.addView(txtaux);
						} else if (tipo.equalsIgnoreCase("numeric")){
							List<View> auxList = hm.get(j-1);
							if (auxList==null)
								auxList = new ArrayList<View>();		

							txtaux = new EditText(context);
							
							if (i-1 >= 0){
								if (hm1.get(j-1)[i-1].trim().equalsIgnoreCase("radiobutton")){
									txtaux.setId(j-1);
									txtaux.setTag("editText" + Integer.toString(j-1));
									txtaux.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										public void onFocusChange(View v, boolean hasFocus) {
											List<View> auxList = hm.get(v.getId());
											for(View vaux : auxList){
												if (vaux.getTag()==null && vaux.getId() != -1){
													( (RadioButton) vaux).setChecked(false);
												}
											}
										}
									});
								}
							}
							txtaux.setGravity(Gravity.CENTER_HORIZONTAL);

							// Neither a sign nor a decimal point is accepted, so the box takes
							// only digits.
							DigitsKeyListener dkl = new DigitsKeyListener(false,false);
							txtaux.setKeyListener(dkl);
							txtaux.setMaxWidth(50);
							txtaux.setWidth((int) (width*0.4) - 20);

							if (j > 1) tbl.setColumnCollapsed(j, true);
							auxList.add(txtaux);
							hm.put(j-1, auxList);

							tbr.addView(txtaux);
						}
					}
				}
				tbl.addView(tbr);
			}

		} catch (Exception e) { Log.e(tag, "Error creando los matriz " + e ); }


																				//LLEVA 1 DE TOP MARGIN !!!!
		 LayoutParams llpPregs = new LayoutParams(				LinearLayout.LayoutParams.FILL_PARENT,                                         // width
		                                                         LinearLayout.LayoutParams.WRAP_CONTENT,                                         // height
		                                                         1.0f															//peso
		                                                         );
		llpPregs.setMargins(0, 1	, 0, 0);

	    llPreguntas = new LinearLayout(context);
	    llPreguntas.setOrientation(LinearLayout.HORIZONTAL);
	    llPreguntas.setGravity(Gravity.CENTER_HORIZONTAL);
	    
		llPreguntas.setLayoutParams(llpPregs);
		
		 // Each arrow gets weight 0.2 and the counter between them 0.6.
		 LayoutParams llpCarousel = new LayoutParams(				LinearLayout.LayoutParams.WRAP_CONTENT,                                         // width
					                                                        LinearLayout.LayoutParams.WRAP_CONTENT,                                         // height
					                                                        0.2f															// peso
					                                                        );
		
		 LayoutParams llpCarouselNum = new LayoutParams(			LinearLayout.LayoutParams.WRAP_CONTENT,                                         // width
	                                                         LinearLayout.LayoutParams.WRAP_CONTENT,                                         // height
	                                                         0.6f															// peso
	                                                         );
		
		llpCarouselNum.setMargins(2,0,2,0);
		
		izq = new TextView(context);
		dcha = new TextView(context);
		TextView separador;
		TextView total;
		num = new TextView(context);
		separador = new TextView(context);
		total = new TextView(context);
		
		//flecha izquierda
		izq.setText(" <");
		izq.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		izq.setTextColor(Color.BLACK);
		izq.setBackgroundResource(R.color.blue_mat1);
		izq.setLayoutParams(llpCarousel);
		izq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cambiaVisibilidadAntColumna();				
			}
		});
		//empieza por aqui, por eso empieza escondida
		izq.setVisibility(View.INVISIBLE);
		
		llPreguntas.addView(izq);
		
		//por aqui, el estado, el nombre del estado
		llNum = new LinearLayout(context);
		llNum.setOrientation(LinearLayout.HORIZONTAL);
		llNum.setLayoutParams(llpCarouselNum);
		llNum.setGravity(Gravity.CENTER_HORIZONTAL);
		llNum.setBackgroundResource(R.color.blue_mat2);
		//por aqui empieza en 1
		num.setText("1");
		num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		num.setTextColor(Color.BLACK);
		llNum.addView(num);
		separador.setText(" / ");
		separador.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		separador.setTextColor(Color.BLACK);
		llNum.addView(separador);
		total.setText(Integer.toString(pregs.length));
		total.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		total.setTextColor(Color.BLACK);
		llNum.addView(total);
		
		llPreguntas.addView(llNum);
		
		//flecha derecha
		dcha.setText("> ");
		dcha.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		dcha.setTextColor(Color.BLACK);
		dcha.setGravity(Gravity.RIGHT);
		//si tiene mas de 1 pregunta fondo azul, si no fondo gris
		if (pregs.length > 1){
			dcha.setBackgroundResource(R.color.blue_mat1);
		} else {
			dcha.setBackgroundResource(R.color.grey_dark);
		}
		dcha.setLayoutParams(llpCarousel);		
		// With one question the right arrow stays visible but greyed, and clicking it returns at
		// once because columnaMostrada already equals pregs.length.
		dcha.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cambiaVisibilidadSigColumna();				
			}
		});
		llPreguntas.addView(dcha);
																						
		
		// The table goes above the carousel, and ll is the only direct child of this view.
		ll.addView(tbl);

		ll.addView(llPreguntas);		
		
		this.addView(ll);
	}
	
	/**
	 * Hides or shows the title and every table row, header included; the carousel below the table
	 * keeps its visibility.
	 */
	public void cambiaVisibilidad(final int visible){
		label.setVisibility(visible);
	    for(int j = 0; j < tbl.getChildCount(); j++){
	    	tbl.getChildAt(j).setVisibility(visible);
	    }		
	}
	
	/**
	 * With 3 questions the view starts at 1 / 3, and each call collapses the current column,
	 * expands the next and updates the counter. When the header row's child count minus one (4 - 1
	 * = 3) equals the new column, the right arrow is hidden. At the last column the guard returns
	 * without change.
	 */
	public void cambiaVisibilidadSigColumna(){
		if (columnaMostrada >= pregs.length)
			return;
		//cuando llega a la siguiente, habilitamos el boton izquierdo, para que vuelva atras si entra
		izq.setVisibility(View.VISIBLE);
		//quitamos la muestra de la columna, hacemos el collapsed true,
	    tbl.setColumnCollapsed(columnaMostrada, true);
	    columnaMostrada++;
	    //y cambiamos a la siguiente, y ponemos el collapsed a false
	    tbl.setColumnCollapsed(columnaMostrada, false);
	    num.setText(Integer.toString(columnaMostrada));
	    TableRow tr = (TableRow) tbl.getChildAt(0);
	    //al ser un matriz todas las row tienen la misma longitud.
	    if (tr.getChildCount()-1 == columnaMostrada){
	    	dcha.setVisibility(View.INVISIBLE);
	    }			    
	}
	
	/**
	 * Hiding the left arrow on reaching column 1 is the only lower limit this method applies.
	 */
	public void cambiaVisibilidadAntColumna(){
		//hay que habilitar el boton derecha, para ir hacia delante si entra
		dcha.setVisibility(View.VISIBLE);
		//quitamos la muestra de la columna, hacemos el collapsed true,
	    tbl.setColumnCollapsed(columnaMostrada, true);
	    columnaMostrada--;
	    //y cambiamos a la anterior, y ponemos el collapsed a false
	    tbl.setColumnCollapsed(columnaMostrada, false);
	    num.setText(Integer.toString(columnaMostrada));
	    //al volver atras, si se queda en la primera, se oculta el boton izquierdo
	    if (columnaMostrada == 1){
	    	izq.setVisibility(View.INVISIBLE);
	    }
	}
		
	/**
	 * Walks questions in order and, within each, rows in order. It appends the answer text of each
	 * checked radio button or check box and the typed text of each text or numeric box, with # for
	 * an empty box, each followed by a semicolon. With questions A and B, answers x and y, radio
	 * buttons throughout, y checked in A and x in B, the result is y;x;.
	 */
	public String getValue(){
		String valor = new String();
	    List<View> it;
	    RadioButton aux;
		CheckBox cbox;
		EditText ebox;

	    String[] tipos;
	    for (int i = 0; i < pregs.length; i++){
	    	// it.get(j) needs every row of this question to have produced a widget, since list
	    	// positions must match answer rows.
	    	it = hm.get(i);
	    	tipos = hm1.get(i);
		    for (int j = 0; j < resps.size(); j++){
		    	if (tipos[j].equalsIgnoreCase("radiobutton")){
					aux = (RadioButton) it.get(j);
					if (aux.isChecked()){
						valor += resps.get(j) + ";";
					}
				} else if (tipos[j].equalsIgnoreCase("checkbox")){
					cbox = (CheckBox) it.get(j);
					if (cbox.isChecked()){
						valor += resps.get(j) + ";";
					}
				} else if (tipos[j].equalsIgnoreCase("text")||tipos[j].equalsIgnoreCase("numeric")){
					ebox = (EditText) it.get(j);
					if (ebox.getText().length() > 0){
						valor += ebox.getText().toString() + ";";
					} else {
						//esto es cuando hay algun edittext vacio
						valor += "#;";
					}
				}
		   	}
	    }
	    return valor;
	}
	/**
	 * Same walk as getValue, but a pipe closes each question, so the example there gives y;|x;|
	 * and a question with nothing checked still adds a lone pipe.
	 */
	public String getValuePorPregunta(){
		String valor = new String();
	    List<View> it;
	    RadioButton aux;
		CheckBox cbox;
		EditText ebox;
	    String[] tipos;
	    for (int i = 0; i < pregs.length; i++){
	    	it = hm.get(i);
	    	tipos = hm1.get(i);
		    for (int j = 0; j < resps.size(); j++){
		    	if (tipos[j].equalsIgnoreCase("radiobutton")){
					aux = (RadioButton) it.get(j);
					if (aux.isChecked()){
						valor += resps.get(j) + ";";
					}
				} else if (tipos[j].equalsIgnoreCase("checkbox")){
					cbox = (CheckBox) it.get(j);
					if (cbox.isChecked()){
						valor += resps.get(j) + ";";
					}
				} else if (tipos[j].equalsIgnoreCase("text")||tipos[j].equalsIgnoreCase("numeric")){
					ebox = (EditText) it.get(j);
					if (ebox.getText().length() > 0){
						valor += ebox.getText().toString() + ";";
					} else {
						valor += "#;";
					}
				}
		   	}
		    valor += "|";
	    }
	    return valor;
	}

	public String[] getPregs() {
		return pregs;
	}
	
	public TextView getLabel() {
		return label;
	}

	/**
	 * Only the reference changes; the new view is not placed in the layout, but cambiaVisibilidad
	 * acts on it.
	 */
	public void setLabel(TextView label) {
		this.label = label;
	}
}
