/*
 * Date-picker dialog fragment. newInstance stores a title resource and a starting Calendar in the
 * arguments, and onCreateDialog opens a DatePickerDialog at that date. The chosen date is passed
 * to the listener set through setDateDialogFragmentListener. The listener is a plain field rather
 * than an argument, so a recreated fragment has no listener and reports nothing.
 */
package es.zentevia.utilidades;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Diálogo de selección de fecha que avisa a su listener con la fecha elegida.
 */
public class DateDialogFragment extends DialogFragment {

	public interface DateDialogFragmentListener {
		void dateDialogFragmentDateSet(Calendar date);
	}

	private DateDialogFragmentListener listener;

	public static DateDialogFragment newInstance(Context context, int titulo, Calendar fecha) {
		DateDialogFragment ddf = new DateDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titulo", titulo);
		args.putSerializable("fecha", fecha);
		ddf.setArguments(args);
		return ddf;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Month is zero-based in both Calendar and DatePickerDialog, so it passes through
		// unchanged.
		Calendar fecha = (Calendar) getArguments().getSerializable("fecha");
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int anio, int mes, int dia) {
				Calendar elegida = Calendar.getInstance();
				// Only the year, month and day are set; the time fields keep the current time from
				// getInstance.
				elegida.set(anio, mes, dia);
				if (listener != null)
					listener.dateDialogFragmentDateSet(elegida);
			}
		}, fecha.get(Calendar.YEAR), fecha.get(Calendar.MONTH), fecha.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getArguments().getInt("titulo"));
		return dialog;
	}
}
