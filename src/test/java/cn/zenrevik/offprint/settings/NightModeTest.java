/*
 * Checks that a night-mode flag already stored in the default shared preferences under
 * sp_night_model makes the launched main activity's window start at screen brightness 0.1.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    @Test
    public void storedNightModeDimsTheWindowAtStart() {
        // commit, unlike apply, writes the flag before returning, so it is in place before the
        // activity reads preferences at launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("sp_night_model", true).commit();
        Host.server();
        Activity main = Host.launch();
        assertEquals(0.1f, main.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
