/*
 * Forwards analytics events and online-setting lookups to MobclickAgent with the app context,
 * building combined values for play and bug events.
 */
package cn.zenrevik.offprint.util;

import com.umeng.analytics.MobclickAgent;

import cn.zenrevik.offprint.App;

/**
 * Static wrapper over MobclickAgent events and online settings.
 */
public class UMengUtil {

	public static String getSetting(String key, String def) {
		String value = MobclickAgent.getConfigParams(App.getContext(), key);
		// A missing or empty online value falls back to def.
		return StringUtil.isNullOrEmpty(value) ? def : value;
	}

	public static void sendUMengEvent(String id) {
		MobclickAgent.onEvent(App.getContext(), id);
	}

	public static void sendUMengEvent(String id, String value) {
		MobclickAgent.onEvent(App.getContext(), id, value);
	}

	public static void sendPlayEvent(String source, String category, int bookId) {
		// The value joins its parts with underscores: "home", "novel" and 12 give "home_novel_12".
		MobclickAgent.onEvent(App.getContext(), "PlayBook", source + "_" + category + "_" + bookId);
	}

	public static void sendBugEvent(String msg, Throwable t) {
		// A null Throwable adds nothing, since throwable2String returns an empty string.
		MobclickAgent.onEvent(App.getContext(), "Bug", msg + AppLog.throwable2String(t));
	}

	public static void killProcess() {
		// Meant to be called just before the process is killed, so the agent can save its pending
		// data.
		MobclickAgent.onKillProcess(App.getContext());
	}
}
