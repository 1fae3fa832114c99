/*
 * Wraps a label and a star rating control in a grey vertical container so a survey question can
 * show a rating and read it back. Both children share the visibility passed in, and
 * cambiaVisibilidad later changes it for both.
 */
package es.zentevia.preguntas;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import es.zentevia.enquestaudit.R;
import es.zentevia.multimedia.Multimedia;

import java.util.ArrayList;

public class P_RatingBar extends LinearLayout {

	String tag = P_RatingBar.class.getName();

	TextView label;
	RatingBar ratingBar;

	public P_RatingBar(Context context, String labelText, int numStars,
			float rating, int visibility, ArrayList<Multimedia> multiPreg) {
		super(context);
		LinearLayout ll = new LinearLayout(context);
		LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		llp.setMargins(10, 0, 10, 0);
		ll.setLayoutParams(llp);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.color.grey);

		label = new TextView(context);
		label.setText(labelText);
		label.setTextColor(Color.BLACK);
		label.setVisibility(visibility);

		ratingBar = new RatingBar(context);
		ratingBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		ratingBar.setNumStars(numStars);
		ratingBar.setRating(rating);
		ratingBar.setVisibility(visibility);
		ll.addView(label);
		ll.addView(ratingBar);
		this.addView(ll);
	}

	/**
	 * Creates neither the label nor the rating bar, so the other methods depend on the first
	 * constructor having run.
	 */
	public P_RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Applies the visibility to both children only; the containers themselves stay visible.
	 */
	public void cambiaVisibilidad(int visibility) {
		label.setVisibility(visibility);
		ratingBar.setVisibility(visibility);
	}

	/**
	 * Returns the rating as Float.toString text, so 3.5 stars gives "3.5".
	 */
	public String getValue() {
		Float f = ratingBar.getRating();
		return new String(Float.toString(f));
	}

	public TextView getLabel() {
		return label;
	}

	public void setLabel(TextView label) {
		this.label = label;
	}
}
