/*
 * Robolectric tests that drive MainActivity through its web view. start stores the MAC file, sets
 * a shadow Wi-Fi connection and runs the activity's setup, returning the web view's shadow that
 * the tests inspect. page calls a bridge handler as the page's script would and returns the last
 * evaluated JavaScript, which carries the handler's answer. The WebSocket test runs a local Draft
 * 75 server and pumps the main looper until the page call appears.
 */
package com.jy9191.clearcondition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String URL = "https://203.0.113.10/airCleanCondition2/index.php?appMac=02:00:00:AA:BB:CC";
	WifiManager wifi;
	WebView web;

	ShadowWebView start(String ssid) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Written before setup runs onCreate; the same MAC is expected back as appMac in URL.
		FilesUtil.writeFiles(controller.get(), "appMac.txt", "02:00:00:AA:BB:CC", 0);
		wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi).setConnectionInfo(info);
		// setup creates, starts and resumes the activity, so its page load is recorded.
		web = controller.setup().get().findViewById(R.id.web);
		return shadowOf(web);
	}

	String page(String handler, String data) {
		// Calls the object exposed to the page with callback id cb1, so the answer comes back as
		// WebViewJavascriptBridge._respond("cb1", answer).
		Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridgeNative");
		((BridgeWebView.JsEntry) bridge).call(handler, data, "cb1");
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	@Test
	public void startLoadsThePageWithMacAndSsid() throws Exception {
		ShadowWebView view = start("My Home");
		assertEquals(URL + "&ssid=My%20Home", view.getLastLoadedUrl());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		final boolean[] granted = new boolean[1];
		view.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://x", (o, allow, retain) -> granted[0] = allow);
		assertTrue(granted[0]);
		// With no SSID set, the loaded URL has no ssid parameter.
		assertEquals(URL, start(null).getLastLoadedUrl());
	}

	@Test
	public void keyboardShrinksTheContent() throws Exception {
		start("a");
		int full = web.getRootView().getHeight();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// With a third of the root visible, two thirds are hidden, more than the workaround's
		// quarter, so the height drops to that third; restoring the display sets the full height
		// back.
		display.setHeight(full / 3);
		web.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(full / 3, web.getLayoutParams().height);
		display.setHeight(full);
		web.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(full, web.getLayoutParams().height);
	}

	@Test
	public void wificonnectAndStopDriveSmartConnection() throws Exception {
		start("a");
		// The data is split at the first @: "Home 2@p@ss" gives ssid Home 2 and password p@ss of 4
		// characters, and "Open", with no @, gives an empty password.
		assertEquals("WebViewJavascriptBridge._respond(\"cb1\",\"ok\")", page("wificonnect", "{\"data\":\"Home 2@p@ss\"}"));
		page("wificonnect", "{\"data\":\"Open\"}");
		page("wificonnectstop", "");
		assertEquals("start smart connection to ssid Home 2, password of 4 characters", ShadowLog.getLogsForTag("ElianNative").get(0).msg);
		assertEquals("start smart connection to ssid Open, password of 0 characters", ShadowLog.getLogsForTag("ElianNative").get(1).msg);
		assertEquals("stop smart connection", ShadowLog.getLogsForTag("ElianNative").get(2).msg);
	}

	@Test
	public void wifiOffShowsDialogInsteadOfStartOrStop() throws Exception {
		start("a");
		// With Wi-Fi off, neither handler reaches ElianNative; each shows an alert instead, hence
		// two dialogs.
		wifi.setWifiEnabled(false);
		page("wificonnect", "{\"data\":\"a@b\"}");
		page("wificonnectstop", "");
		assertTrue(ShadowLog.getLogsForTag("ElianNative").isEmpty());
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
		assertEquals("请打开wifi!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void wifiListAnswersScanResults() throws Exception {
		start("a");
		ScanResult one = new ScanResult(), two = new ScanResult();
		one.SSID = "NetOne";
		two.SSID = "NetTwo";
		shadowOf(wifi).setScanResults(Arrays.asList(one, two));
		String answer = page("wifiList", "");
		assertTrue(answer, answer.contains("NetOne") && answer.contains("NetTwo"));
	}

	@Test(timeout = 30000)
	public void pageWebSocketGetsMessagesWithItsId() throws Exception {
		final LinkedBlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0), Arrays.<Draft>asList(new Draft_75())) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				opened.add(conn);
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

			public void onMessage(WebSocket conn, String message) {}

			public void onError(WebSocket conn, Exception ex) {}
		};
		server.start();
		// getPort reports 0 until the server's thread has bound a port, so this polls.
		while (server.getPort() <= 0) {
			Thread.sleep(10);
		}
		WebSocketFactory factory = (WebSocketFactory) start("a").getJavascriptInterface("WebSocketFactory");
		assertNull(factory.getInstance("ws://bad url"));
		factory.getInstance("ws://127.0.0.1:" + server.getPort());
		WebSocket conn = opened.take();
		String one = toPage(conn, "one");
		// The target is WEBSOCKET. plus a number; the second call differs only in its data, so one
		// socket keeps one id.
		assertTrue(one, one.matches("WebSocket\\.onmessage\\(\\{\"_target\":\"WEBSOCKET\\.\\d+\",\"data\":\"one\"}\\)"));
		assertEquals(one.replace("one", "two"), toPage(conn, "two"));
		server.stop();
	}

	String toPage(WebSocket conn, String message) {
		conn.send(message);
		String js;
		do {
			// Pumps the main looper so the posted evaluateJavascript runs; the test's timeout ends
			// this loop if the message never arrives.
			shadowOf(Looper.getMainLooper()).idle();
			js = shadowOf(web).getLastEvaluatedJavascript();
		} while (js == null || !js.contains(message));
		return js;
	}
}
