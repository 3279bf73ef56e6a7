/*
 * Hosts a bridged WebView page that drives Wi-Fi provisioning of a device through ElianNative.
 * onCreate sets up the view, and initWebView loads the remote page with an identifier for this
 * phone and, when known, the current SSID. The identifier is the wlan0 hardware address, cached in
 * appMac.txt after the first lookup. The page then calls the registered bridge handlers:
 * "wificonnect" passes credentials to connection, "wificonnectstop" calls connectionStop, and
 * "wifiList" returns the last scan as JSON. mWifiManager is shared by all of these and must be set
 * before initWebView runs.
 */
package com.jy9191.clearcondition;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mediatek.elian.ElianNative;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class MainActivity extends Activity {
	private static final String LOG_TAG = null;
	private BridgeWebView webView;
	private Handler mHandler = new Handler();
	private WifiManager mWifiManager = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AndroidBug5497Workaround.assistActivity(this);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		initWebView();
		// Exposes a WebSocketFactory to page scripts under the name WebSocketFactory, so scripts
		// can call getInstance to open sockets tied to this view.
		webView.addJavascriptInterface(new WebSocketFactory(webView), "WebSocketFactory");

	}

	/**
	 * Shows an alert whose only button closes the activity with finish; it is used both when the
	 * native library fails to load and when Wi-Fi is off, so dismissing it ends the screen in
	 * either case.
	 */
	private void showDialog(final Context context, final String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("exit", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * 初始化webview
	 */
	private void initWebView() {
		webView = this.findViewById(R.id.web);
		webView.activty = MainActivity.this;
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new MyWebChromeClient());
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// HTML5
		// Set whether the database storage API is enabled.
		webSettings.setDatabaseEnabled(true);
		// getDir creates this private directory if it is absent; it is then used as the
		// geolocation database path.
		String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		// Some HTML5 APIs also require that a database storage path be
		// provided by the implementation.
		// geolocation
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(dir);

		// Set whether the DOM Storage APIs are enabled.
		webSettings.setDomStorageEnabled(true);

		// Sets the max size of the application cache content.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		// Sets the path to the application cache files.
		webSettings.setAppCachePath(appCachePath);
		// file access
		webSettings.setAllowFileAccess(false);
		// app cache
		webSettings.setAppCacheEnabled(false);
		// Overrides the way the cache is used. The way the cache is used is
		// based on the navigation type. For a normal page load, the cache is
		// checked and content is re-validated as needed. When navigating back,
		// content is not revalidated, instead the content is just retrieved
		// from the cache. This method allows the client to override this
		// behavior by specifying one of LOAD_DEFAULT, LOAD_CACHE_ELSE_NETWORK,
		// LOAD_NO_CACHE or LOAD_CACHE_ONLY.

		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		WifiInfo info = mWifiManager.getConnectionInfo();
		String appMac = null;
		// A failed read is only logged and leaves appMac null, which falls through to a fresh
		// lookup below.
		try {
			appMac = FilesUtil.readFiles(this.getApplicationContext(), "appMac.txt");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// A missing or empty cache triggers macAddress; if that returns null because there is no
		// wlan0 interface, the concatenation below puts the literal text null into the URL.
		if (appMac == null || appMac.equals("")) {
			try {
				appMac = macAddress();
				try {
					FilesUtil.writeFiles(this.getApplicationContext(), "appMac.txt", appMac, Context.MODE_PRIVATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// getSSID wraps a known name in double quotes, so "HomeNet" becomes HomeNet; when the name
		// is not available, Android reports <unknown ssid> instead, which is checked next.
		String ssid = info.getSSID().replace("\"", "");

		// Without a known SSID the ssid parameter is left out; otherwise Uri.encode keeps spaces
		// or & in the name from breaking the query, so My Net becomes My%20Net.
		if (ssid.equals("<unknown ssid>")) {
			webView.loadUrl("https://203.0.113.10/airCleanCondition2/index.php?appMac=" + appMac);
		} else {
			webView.loadUrl("https://203.0.113.10/airCleanCondition2/index.php?appMac=" + appMac + "&ssid=" + Uri.encode(ssid));
		}

		boolean result = ElianNative.LoadLib();

		// A false result from LoadLib shows the exit-only dialog; the handlers below are still
		// registered.
		if (!result) {
			showDialog(this, "错误", "无法加载jni类库!");
		}

		webView.registerHandler("wificonnect", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i("js桥", "handler = submitFromWeb, data from web = " + data);
				JsonParser jp = new JsonParser();
				// The page sends JSON like {"data":"ssid@password"}. Splitting with limit 2 keeps
				// further @ signs in the password, so Net@pa@ss gives Net and pa@ss, and a value
				// without @ gives an empty password. The reply ok is sent once connection returns,
				// not once the device has joined.
				JsonObject jsonObj = (JsonObject) jp.parse(data);
				String[] dataArr = jsonObj.get("data").getAsString().split("@", 2);
				connection(dataArr[0], dataArr.length > 1 ? dataArr[1] : "");
				function.onCallBack("ok");
			}

		});

		webView.registerHandler("wificonnectstop", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				// No callback is invoked here, so the page gets no reply from this handler.
				connectionStop();
			}

		});
		webView.registerHandler("wifiList", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				Log.i("js桥", "handler = submitFromWeb, data from web = " + data);
				// getScanResults returns the results of the most recent scan and does not start a
				// new one; Gson turns each ScanResult's fields into one element of the JSON array
				// sent back.
				List<ScanResult> scanResults = mWifiManager.getScanResults();
				Gson gson = new Gson();
				function.onCallBack(gson.toJson(scanResults));
			}

		});

	}

	/**
	 * Sends the wifi credentials to the device via smart connection.
	 */
	public void connection(String ssid, String password) {

		// Each call creates its own ElianNative. When Wi-Fi is off, it only shows the exit dialog;
		// otherwise it initialises and starts the smart connection with the given credentials and
		// logs any exception instead of reporting it to the page.
		final ElianNative elian = new ElianNative();
		elian.GetLibVersion();
		if (!mWifiManager.isWifiEnabled()) {
			showDialog(this, "温馨提示", "请打开wifi!");
		} else {
			try {
				elian.InitSmartConnection(null, 0, 1);
				elian.StartSmartConnection(ssid, password, "", (byte) 0x9);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * 停止连接
	 */
	public void connectionStop() {
		// Uses a new ElianNative rather than the one connection created, and runs the same Wi-Fi
		// check before stopping.
		ElianNative elian = new ElianNative();
		if (!mWifiManager.isWifiEnabled()) {
			showDialog(this, "温馨提示", "请打开wifi!");
		} else {
			elian.StopSmartConnection();
		}
	}

	@SuppressLint("NewApi")
	public static String macAddress() throws SocketException {// 获取移动设备wifi Mac地址
		// Walks every interface and formats each non-empty hardware address as uppercase hex
		// joined by colons, so bytes 0x02, 0x1A, 0xFF give 02:1A:FF. Only the interface named
		// wlan0 is kept, so the result is null when none exists.
		String address = null;
		StringBuilder sb;
		Enumeration<NetworkInterface> interfaceList = NetworkInterface.getNetworkInterfaces();
		while (interfaceList.hasMoreElements()) {
			NetworkInterface networkInterface = interfaceList.nextElement();
			byte[] bytes = networkInterface.getHardwareAddress();
			if (bytes == null || bytes.length == 0)
				continue;
			sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X:", b));
			}
			if (sb.length() > 0) {
				// Removes the trailing colon that the loop leaves after the last byte.
				sb.deleteCharAt(sb.length() - 1);
			}
			String mac = sb.toString();
			if (networkInterface.getName().equals("wlan0")) {
				address = mac;
			}
		}
		return address;
	}

	/**
	 * Returning false from onJsAlert leaves alerts to the default handling, and every geolocation
	 * request is granted without keeping the grant, as the false third argument sets.
	 */
	class MyWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return false;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {// Invoked
																							// when
																							// a
																							// geolocation
																							// permission
																							// is
																							// requested
			callback.invoke(origin, true, false);// Callback function to set the
													// geolocation feature
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

}
