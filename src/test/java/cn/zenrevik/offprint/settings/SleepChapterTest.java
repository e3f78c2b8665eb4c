/*
 * Checks the chapter-count sleep mode. After 1集后关闭 is chosen, the app plays the first chapter of
 * 三国演义 from a mounted SD card. It stays connected to KwService six seconds in, and it must end the
 * app once that chapter finishes.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepChapterTest {

    @Test
    public void chapterModeExitsWhenThatManyChaptersHaveFinished() {
        // Robolectric reports external storage unmounted with no free space, so the SD card is
        // mounted with 2048 MB free before chapter 100101 is downloaded.
        Host.sdCard(2048);
        Host.server();
        Activity main = Host.launch();
        Ui.tap(Ui.openSleepPage(main), "1集后关闭");
        assertEquals("听书将在1集后退出", ShadowToast.getTextOfLatestToast());

        View root = main.getWindow().getDecorView();
        Ui.tap(root, "评书");
        Ui.tap(root, "历史演义");
        Ui.tap(root, "三国演义");
        Ui.tap(root, "第1回 宴桃园豪杰三结义");
        // The wait ends only when the player is playing and chapter 100101's download has reached
        // DownloadState.COMPELETED, giving up after 20 seconds.
        assertTrue(Host.waitFor(() -> KwPlayer.getIns().getPlayer() != null && KwPlayer.getIns().getPlayer().isPlaying()
                && DownloadManager.getIns().getCacheOrDownload(100101).mStatus == DownloadState.COMPELETED, 20000));
        // Still connected after six seconds, so the exit must not come before the chapter has
        // ended.
        idleSeconds(6);
        assertTrue(KwService.isConnected());
        // Steps the clock one second at a time, for at most 15 more seconds, and stops as soon as
        // the service disconnects.
        for (int i = 0; i < 15 && KwService.isConnected(); i++) {
            idleSeconds(1); // until the chapter ends
        }
        assertTrue(Ui.appEnded(main));
    }

    /**
     * Advances the main looper's clock by n seconds so due timers fire, then lets Host run queued
     * work and create any started services.
     */
    private static void idleSeconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
        Host.idle();
    }
}
