/*
 * Stand-in for MediaTek's smart-connection JNI library, whose native .so
 * (it broadcasts Wi-Fi credentials to a device) can't be had here. It only
 * logs what it would start sending and when it stops.
 */
package com.mediatek.elian;

import android.util.Log;

public class ElianNative {
	private static final String TAG = "ElianNative";

	public static boolean LoadLib() {
		return true;
	}

	public void GetLibVersion() {
	}

	/**
	 * This does nothing in this stub, so its arguments have no effect, unlike the native call.
	 */
	public void InitSmartConnection(String target, int sendV1, int sendV4) {
	}

	public void StartSmartConnection(String ssid, String password, String custom, byte authMode) {
		Log.i(TAG, "start smart connection to ssid " + ssid + ", password of " + password.length() + " characters");
	}

	public void StopSmartConnection() {
		Log.i(TAG, "stop smart connection");
	}
}
