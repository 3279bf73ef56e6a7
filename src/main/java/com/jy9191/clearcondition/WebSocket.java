/*
 * A java_websocket client that always connects with Draft 75 and forwards open, message, close and
 * error events to the page's JavaScript, each tagged with the id it was built with.
 */
package com.jy9191.clearcondition;

import android.webkit.WebView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

/** Hands each event to the page as WebSocket.on&lt;event&gt;({_target: id, data: ...}). */
public class WebSocket extends WebSocketClient {

	public enum Draft {
		DRAFT75
	}

	private final WebView appView;
	private final String id;

	public WebSocket(WebView appView, URI uri, Draft draft, String id) {
		super(uri, new Draft_75());
		this.appView = appView;
		this.id = id;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		toPage("open", "");
	}

	@Override
	public void onMessage(String message) {
		toPage("message", message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		toPage("close", reason);
	}

	@Override
	public void onError(Exception ex) {
		toPage("error", ex.getMessage());
	}

	private void toPage(String event, String data) {
		// For id WEBSOCKET.1 and message one this builds
		// WebSocket.onmessage({"_target":"WEBSOCKET.1","data":"one"}); quoting keeps quotes in the
		// data from breaking the script.
		final String js = "WebSocket.on" + event + "({\"_target\":" + JSONObject.quote(id) + ",\"data\":"
				+ JSONObject.quote(data) + "})";
		// The client's callbacks come from its own connection thread, while evaluateJavascript
		// must run on the WebView's thread, so the call is posted.
		appView.post(new Runnable() {

			@Override
			public void run() {
				appView.evaluateJavascript(js, null);
			}
		});
	}
}
