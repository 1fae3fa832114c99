/*
 * Builds HorarioListViewAdapter by hand, with one Dia and two Hora rows that differ only in
 * estado, and checks what a click on each row starts. An hour in state 0 opens FlujoCalendar, and
 * one in state 4 starts nothing. The intent's params join the prefix given to the adapter with the
 * key "id=<day>,<start>,<end>,<interval>;".
 */
package es.zentevia.horario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import es.zentevia.enquest_survey_calendar.FlujoCalendar;
import es.zentevia.estructura.Encuesta;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HorarioListViewAdapterTest {

	/** Una hora en curso abre FlujoCalendar con la clave de la hora; una futura no abre nada. */
	@Test
	public void horaAbiertaAbreElFormularioConSuClave() {
		Activity act = Robolectric.setupActivity(Activity.class);
		Dia dia = new Dia();
		dia.setDia("05/03/2024");
		dia.setIntervalo("60");
		ArrayList<Hora> horas = new ArrayList<Hora>();
		// Both hours share 09:00-10:00, so the click result depends on the state alone.
		for (int estado : new int[] { 0, 4 }) {
			Hora h = new Hora();
			h.setHoraIni("09:00");
			h.setHoraFin("10:00");
			h.setEstado(estado);
			horas.add(h);
		}
		Encuesta enc = new Encuesta();
		enc.setId(7);
		enc.setIder(3);
		enc.setIdpuber(12);
		// The last argument holds one Boolean per hour, and both are false.
		HorarioListViewAdapter adapter = new HorarioListViewAdapter(act, 0, horas, dia, enc, "5", "srv",
				"idusuariosuplantado=9;", new ArrayList<Boolean>(Arrays.asList(false, false)));

		adapter.getView(1, null, new FrameLayout(act)).performClick();
		assertNull(Shadows.shadowOf(act).getNextStartedActivity());

		adapter.getView(0, null, new FrameLayout(act)).performClick();
		Intent i = Shadows.shadowOf(act).getNextStartedActivity();
		assertEquals(FlujoCalendar.class.getName(), i.getComponent().getClassName());
		// The prefix comes first, then the key: day 05/03/2024, 09:00, 10:00 and the Dia interval
		// of 60.
		assertEquals("idusuariosuplantado=9;id=05/03/2024,09:00,10:00,60;", i.getStringExtra("params"));
		assertEquals(1, i.getIntExtra("calendar", 0));
		assertEquals(7, i.getIntExtra("id", 0));
		// ider is sent as a string, although it was set as a number.
		assertEquals("3", i.getStringExtra("ider"));
	}
}
