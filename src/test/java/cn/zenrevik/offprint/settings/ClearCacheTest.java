/*
 * Plays chapter 1 of a book until chapter 2 is also fully cached, returns home, and clears the
 * cache through the settings window and its confirm dialog. Only the playing chapter's file
 * remains, and chapter 2's download record goes too. Playing the next chapter then caches and
 * records chapter 2 again. A second test writes two HTTP cache entries differing only in a
 * negative third argument and checks that cleanOutOfDate drops only that entry.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.cache.CacheCatNames;
import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

    @Test
    public void clearCacheAfterConfirmKeepsOnlyThePlayingChapter() {
        // The SD card is set up before the app launches.
        Host.sdCard(2048);
        Host.server();
        Activity main = Host.launch();
        View root = main.getWindow().getDecorView();
        Ui.tap(root, "评书");
        Ui.tap(root, "历史演义");
        Ui.tap(root, "三国演义");
        Ui.tap(root, "第1回 宴桃园豪杰三结义");
        File temp = new File(DirUtils.getDirectory(DirUtils.TEMP_CACHE));
        // Waits until playback runs and 100102's download is complete, so both chapter files exist
        // in the temp folder.
        assertTrue(Host.waitFor(() -> KwPlayer.getIns().isPlaying() && DownloadManager.getIns().getCacheOrDownload(100102) != null
                && DownloadManager.getIns().getCacheOrDownload(100102).mStatus == DownloadState.COMPELETED, 20000));
        assertTrue(cached(temp, "100101") && cached(temp, "100102"));
        // Backs out until the stack is empty, so the home title bar's left button is on screen.
        while (((FragmentActivity) main).getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Ui.back(main);
        }

        main.findViewById(R.id.main_layout).findViewById(R.id.iv_left_btn).performClick();
        Ui.tap(SttingWnd.instance().getContentView(), "清除缓存");
        View dialog = main.findViewById(R.id.common_dialog);
        assertTrue(Host.visibleTexts(dialog).contains("您确定要清除缓存吗？"));
        Ui.tap(dialog, "确定");
        // The toast counts one removed file, chapter 100102, and reports the space it freed.
        assertEquals("已清除1个文件,为您清理0.11M空间", ShadowToast.getTextOfLatestToast());
        // The chapter still playing keeps its file.
        assertTrue(cached(temp, "100101"));
        assertFalse(cached(temp, "100102"));

        // The cleared chapter's task goes with it: played again, it is cached and recorded anew.
        assertNull(DownloadManager.getIns().getCacheOrDownload(100102));
        // next moves from 100101 to 100102, which must now be downloaded again.
        KwPlayer.getIns().next();
        assertTrue(Host.waitFor(() -> KwPlayer.getIns().getCurrentChapterRid() == 100102 && cached(temp, "100102")
                && DbManager.instance().queryDownloadByRid(100102) != null, 20000));
    }

    @Test
    public void cleanOutOfDateDropsExpiredEntriesAndKeepsFreshOnes() {
        FileCache cache = FileCache.getIns();
        cache.cache(CacheCatNames.CATEGORY_HTTP, 60, 10, "detail&id=1001", "fresh");
        // The two entries differ only in the third argument, 10 versus -10; the negative one is
        // the entry that cleanOutOfDate must drop.
        cache.cache(CacheCatNames.CATEGORY_HTTP, 60, -10, "detail&id=1002", "stale");
        cache.cleanOutOfDate();
        assertEquals("fresh", cache.read(CacheCatNames.CATEGORY_HTTP, "detail&id=1001"));
        assertNull(cache.read(CacheCatNames.CATEGORY_HTTP, "detail&id=1002"));
    }

    private static boolean cached(File dir, String rid) {
        // File.list returns null when the folder is absent, and that case counts as empty.
        String[] names = dir.list();
        for (String n : names == null ? new String[0] : names) {
            // Requiring the dot after the rid matches any extension, but not a longer rid that
            // merely starts with the same digits.
            if (n.startsWith(rid + ".")) {
                return true;
            }
        }
        return false;
    }
}
