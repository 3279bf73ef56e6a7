/*
 * Stand-in for the JS-bridge library's BridgeWebView: gives a loaded page
 * WebViewJavascriptBridge.callHandler(name, data, responseCallback).
 */
package com.github.lzyzsd.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * After each page load, injects a JavaScript bridge whose calls reach handlers registered by name,
 * run on the activity's UI thread; answers return to the page's callback by its id.
 */
public class BridgeWebView extends WebView {
	private static final String NATIVE = "WebViewJavascriptBridgeNative";
	private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var c={},n=0;"
			+ "window.WebViewJavascriptBridge={callHandler:function(h,d,f){var id='';if(f){id='cb'+(++n);c[id]=f;}"
			+ NATIVE + ".call(h,typeof d=='string'?d:JSON.stringify(d),id);},"
			+ "_respond:function(id,d){var f=c[id];delete c[id];if(f)f(d);}};"
			+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
			+ "document.dispatchEvent(e);})();";

	public Activity activty;
	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addJavascriptInterface(new JsEntry(), NATIVE);
		setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				evaluateJavascript(BRIDGE_JS, null);
			}
		});
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		handlers.put(handlerName, handler);
	}

	public class JsEntry {

		@JavascriptInterface
		public void call(final String handlerName, final String data, final String callbackId) {
			activty.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BridgeHandler handler = handlers.get(handlerName);
					if (handler == null) {
						return;
					}
					handler.handler(data, new CallBackFunction() {

						@Override
						public void onCallBack(String answer) {
							evaluateJavascript("WebViewJavascriptBridge._respond(" + JSONObject.quote(callbackId)
									+ "," + JSONObject.quote(answer) + ")", null);
						}
					});
				}
			});
		}
	}
}
