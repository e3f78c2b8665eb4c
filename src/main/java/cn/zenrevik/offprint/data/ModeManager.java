/*
 * Holds one lazily created instance that stores the night-mode choice in preferences and reports
 * it to a single listener.
 */
package cn.zenrevik.offprint.data;

import cn.zenrevik.offprint.util.AppSPUtils;

public class ModeManager {
	private static ModeManager mInstance;
	private SettingsChanged mListener;

	public static synchronized ModeManager getInstance() {
		if (mInstance == null) {
			mInstance = new ModeManager();
		}
		return mInstance;
	}

	public final void setListener(SettingsChanged listener) {
		mListener = listener;
	}

	public final void nightMode(boolean isNightMode) {
		// Saved before notifying; a null listener only skips the notice.
		AppSPUtils.savePrefBoolean("sp_night_model", isNightMode);
		if (mListener != null) {
			mListener.onModeChanged(isNightMode);
		}
	}
}
