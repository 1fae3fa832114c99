/*
 * Builds the HTML for a video as a 32x32 icon inside a div. The icon's onload calls
 * showDialogTooltipVideo, and its onclick passes the escaped path to playVideo, both script
 * functions of the page. Both constructors produce the same markup.
 */
package es.zentevia.preguntas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

public class P_MultimediaVideoHTML {
	private String html;
	
	public P_MultimediaVideoHTML(String ruta) {		
		html = "<div><img onload=\"showDialogTooltipVideo();\" onclick=\"playVideo('" + argumentoJs(ruta) + "');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\"/></div>";		
	}
	
	/**
	 * Escapes the text twice. First it makes the text safe inside a single-quoted JavaScript
	 * string, then it HTML-encodes the result for the attribute. O'Neil becomes O\'Neil and then
	 * O\&#39;Neil. The browser decodes the entity first, so the script still sees \'. The two
	 * steps must stay in this order.
	 */
	private static String argumentoJs(String texto) {
		StringBuilder sb = new StringBuilder();
		for (char c : texto.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return TextUtils.htmlEncode(sb.toString());
	}
	
	@SuppressLint("NewApi")
	public P_MultimediaVideoHTML(Context ctx, String ruta) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		float a = 640;
		float anchura;
		// Display.getSize exists from API level 13; older devices fall back to getWidth.
		if (Build.VERSION.SDK_INT>=13){
			Point p = new Point();
		    display.getSize(p);
			anchura = p.x - 30;
		}else{
			anchura = display.getWidth() - 30;
		}
		float ajuste = anchura / a;
		html = "<div><img  onload=\"showDialogTooltipVideo();\" onclick=\"playVideo('" + argumentoJs(ruta) + "');\" src=\"img/video_64_azul.png\" height=\"32\" width=\"32\"/></div>";		
	}
	
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	
	
}
