// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry): logs events and has no online settings.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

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
		return "";
	}
}
