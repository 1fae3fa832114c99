/*
 * Test run that starts the app from its launcher, prints the visible view tree of the login
 * screen, then logs in as ana and prints the home panel that follows. PruebaApp starts
 * ServidorEncuestas before the test and stops it afterwards.
 */
package es.zentevia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;

import es.zentevia.enquest_survey_calendar.Login;

/**
 * El arranque de la app para verlo (no es una prueba de la suite): el stand-in del servidor y la app
 * bajo Robolectric desde su lanzador (EnquestSurvey y luego Login); escribe en la consola lo que
 * muestra cada pantalla. mvn -B -q test -Dtest=ArranqueApp
 */
public class ArranqueApp extends PruebaApp {

	@Test
	public void arrancar() throws Exception {
		Login login = abrirApp();
		System.out.println("== " + login.getClass().getName() + " (" + login.getApplication().getClass().getName() + ")");
		mostrar(login.getWindow().getDecorView(), "");
		System.out.println("== ana / ana123: sincronización y panel de inicio");
		mostrar(iniciarSesion("ana", "ana123").getWindow().getDecorView(), "");
	}

	private static void mostrar(View v, String sangria) {
		// A hidden view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// A text view with empty text shows its hint in brackets instead.
			System.out.println(sangria + v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
		} else if (!(v instanceof ViewGroup))
			System.out.println(sangria + v.getClass().getSimpleName());
		// Adapter views are walked through their adapter rather than their laid-out children, so
		// every item is printed, including ones not on screen.
		if (v instanceof AdapterView)
			for (int i = 0; i < ((AdapterView<?>) v).getCount(); i++)
				mostrar(((AdapterView<?>) v).getAdapter().getView(i, null, (ViewGroup) v), sangria + "  ");
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				mostrar(((ViewGroup) v).getChildAt(i), sangria + "  ");
	}
}
