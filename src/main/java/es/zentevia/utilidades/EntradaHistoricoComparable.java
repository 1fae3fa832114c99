/*
 * Orders EntradaHistorico objects by the instant in their timestamp string, parsed as dd/MM/yyyy
 * HH:mm:ss with a new formatter on each compare call.
 */
package es.zentevia.utilidades;

import android.util.Log;

import es.zentevia.estructura.EntradaHistorico;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class EntradaHistoricoComparable implements Comparator<EntradaHistorico> {

	@Override
	public int compare(EntradaHistorico arg0, EntradaHistorico arg1) {

		Long fecha0=(long) 0;
		Long fecha1=(long) 0;
		// "HH" is the 24-hour field, so 00:00, 12:00 and 13:00 are told
		// apart.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// If parsing fails, the unparsed values stay 0: when arg0 fails both are 0 and the entries
		// compare equal, and when only arg1 fails, arg0 sorts after it.
		try {
			Date f0=formatter.parse(arg0.getTimestamp());
			fecha0=f0.getTime();
			Date f1=formatter.parse(arg1.getTimestamp());
			fecha1=f1.getTime();
		} catch (ParseException e) {
			Log.i("EntradaHistoricoComparable", e.toString());
			e.printStackTrace();
		}
		
		return fecha0.longValue()<fecha1.longValue() ? -1
				: fecha0.longValue()==fecha1.longValue() ? 0 : 1;
	}

}
