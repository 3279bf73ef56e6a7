/*
 * Opens WebSocket connections for page scripts through the JavaScript interface that the activity
 * registers on its WebView. Each getInstance builds a WebSocket bound to appView with a randomly
 * numbered id and connects it. It returns null if construction or connect throws.
 */
package com.jy9191.clearcondition;

import android.webkit.WebView;

import java.net.URI;
import java.util.Random;

public class WebSocketFactory {
	WebView appView;

	public WebSocketFactory(WebView webView) {
		this.appView = webView;
	}

	public WebSocket getInstance(String url) {
		return this.getInstance(url, WebSocket.Draft.DRAFT75);
	}

	public WebSocket getInstance(String url, WebSocket.Draft draft) {

		boolean debug = false;
		Thread debugThread = null;

		WebSocket ws = null;
		try {			
			ws = new WebSocket(appView, new URI(url), draft, getRandomUniqueId());
			ws.connect();
		} catch (Exception e) {
			if (debug)
				debugThread.interrupt();
			ws = null;
		}

		return ws;
	}

	/**
	 *
	 * @return ex. WEBSOCKET.41
	 */
	private String getRandomUniqueId() {
		Random randomGenerator = new Random();
		// nextInt(100) gives 0 to 99, so ids run from WEBSOCKET.0 to WEBSOCKET.99.
		return "WEBSOCKET." + randomGenerator.nextInt(100);
	}

}
