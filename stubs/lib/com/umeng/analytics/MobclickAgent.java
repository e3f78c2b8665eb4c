// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry): logs events; its online settings answer empty unless a test sets one (setConfigParamForTest).
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static final Map<String, String> configParams = new HashMap<String, String>();

	public static void onResume(Context context) {
		Log.d(TAG, "onResume");
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String value) {
		Log.d(TAG, "onEvent " + eventId + " " + value);
	}

	public static void onKillProcess(Context context) {
		Log.d(TAG, "onKillProcess");
	}

	public static String getConfigParams(Context context, String key) {
		String value = configParams.get(key);
		return value == null ? "" : value;
	}

	/** For tests only: nothing in the app or the stand-ins calls it, so online settings answer empty. */
	public static void setConfigParamForTest(String key, String value) {
		configParams.put(key, value);
	}
}
