package cn.zenrevik.offprint.data;

/**
 * Callback for a night-mode switch; true means night mode is now on.
 */
public interface SettingsChanged {
	public void onModeChanged(boolean isNightMode);
}
