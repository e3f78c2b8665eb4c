package cn.zenrevik.offprint.data;

/**
 * Callback for a mode switch; true means the app is now online.
 */
public interface SettingsChanged {
	public void onModeChanged(boolean _IsOnline);
}
