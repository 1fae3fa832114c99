/*
 * Unit test of Campos_Encuesta with no app setup. A required text question with one answer keyed
 * by pubrr "34" is checked first without a control and then with a P_EditBoxHTML attached through
 * obj.
 */
package es.zentevia.estructura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zentevia.preguntas.P_EditBoxHTML;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Campos_EncuestaTest {

	/**
	 * Una pregunta de texto pintada con P_EditBoxHTML: su HTML va envuelto en el div de la pregunta,
	 * su valor es el del control, y al pasar de página se anotan los tiempos.
	 */
	@Test
	public void preguntaConSuControl() {
		Campos_Encuesta ce = new Campos_Encuesta();
		ce.setType("text");
		ce.setPubpr(12);
		ce.setPubrr("34");
		ce.setRequired(true);
		Respuesta r = new Respuesta();
		r.setPubrr("34");
		ce.getRespuestas().put("34", r);
		// sin control no hay valor
		assertNull(ce.getData());
		assertEquals("", ce.getFormattedResult());

		ce.obj = new P_EditBoxHTML("Nombre", ce, "Pepe");
		String html = ce.getHtml();
		// The wrapper div takes the pubpr, 12, as its id. The input inside it takes the pubrr, 34,
		// and the initial value given to the control.
		assertTrue(html, html.startsWith("<div id=\"12\" class=\"wellOb\">"));
		assertTrue(html, html.contains("Nombre") && html.contains("id=\"34\"") && html.contains("value=\"Pepe\""));
		assertEquals("Pepe", ce.getData());
		assertEquals("Pepe", ce.getFormattedResult());

		// After one setTimes call the load count is 1 and the two timestamps are numeric strings
		// with answered at or after start. With a single load, the total time equals the average.
		ce.setTimes();
		assertEquals(1, ce.getVecescargada());
		assertTrue(ce.getFechaInicio().length() > 0);
		assertTrue(Long.parseLong(ce.getFechaContestada()) >= Long.parseLong(ce.getFechaInicio()));
		assertEquals(ce.getTtotal(), ce.getTpromedio(), 0f);
	}
}
