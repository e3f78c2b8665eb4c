/*
 * Checks the minutes sleep mode on the sleep timer page. A 20-minute choice shows a toast and
 * stays checked when the page reopens. Choosing 不设置 afterwards cancels it, so 25 minutes pass with
 * KwService still connected. A 10-minute choice keeps the app alive for 9 minutes, and the tenth
 * minute ends the app.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimeTest {

    @Test
    public void minutesModeExitsWhenTimeIsUpAndNoneCancelsIt() {
        Host.server();
        Activity main = Host.launch();

        Ui.tap(Ui.openSleepPage(main), "20分钟后关闭");
        assertEquals("将在20分钟后退出", ShadowToast.getTextOfLatestToast());
        // Reopening the page shows the 20-minute radio button still checked.
        assertTrue(((RadioButton) Ui.openSleepPage(main).findViewById(R.id.menu_sleep_20min)).isChecked());
        Ui.back(main);
        Ui.tap(Ui.openSleepPage(main), "不设置");
        idleMinutes(25);
        assertTrue(KwService.isConnected());

        Ui.tap(Ui.openSleepPage(main), "10分钟后关闭");
        // The app is still connected at nine minutes and ends at ten, so the timer counts from the
        // tap.
        idleMinutes(9);
        assertTrue(KwService.isConnected());
        idleMinutes(1);
        assertTrue(Ui.appEnded(main));
    }

    /**
     * Advances the main looper's clock by n minutes so due timers fire, then lets Host run queued
     * work and create started services.
     */
    private static void idleMinutes(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
        Host.idle();
    }
}
