/*
 * Launches the app with storage mounted and checks the three preferences that the start-up format
 * check writes: the media value, mp3 and 32k.
 */
package cn.zenrevik.offprint.background;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormatCheckTest {

	/** The app ships no test.aac/mp3/wma assets, so the check at start falls back to mp3 at 32k. */
	@Test
	public void startRecordsFallbackFormat() {
		// Set before launch, since the check runs during start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.launch();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals(134217732, sp.getInt("sp_support_media", -1));
		assertEquals("mp3", sp.getString("sp_support_format", null));
		assertEquals("32k", sp.getString("sp_support_bitrate", null));
	}
}
