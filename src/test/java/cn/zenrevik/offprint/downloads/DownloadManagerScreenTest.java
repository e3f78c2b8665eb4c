/*
 * Drives the app against the stub server and a simulated SD card. It downloads ten chapters of one
 * book and three of another, waiting on DownloadManager until each book's tasks are all
 * COMPELETED. It then opens the download list from the title bar's right button and checks each
 * book's counts and that a tap opens the detail screen. Long-pressing and confirming must remove
 * the second book's folder, tasks and row, while the first book keeps all ten finished.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.fragment.DownloadDetailFragment;
import cn.zenrevik.offprint.fragment.DownloadFragment;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerScreenTest {

	@Test
	public void listsBooksWithCountsOpensDetailAndLongPressDeletesABook() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		View root = Screens.openBook(main, "第1折", "戏曲曲艺", "杨家将");
		Screens.openBatches();
		Screens.downloadBatch(root, "1-10");
		Screens.waitAll(1009, 10, DownloadState.COMPELETED, 30000);
		// One back press for each screen pushed since home (two path items and the batch screen),
		// so the next path starts again from the home list.
		Screens.titleButton(main, false);
		Screens.titleButton(main, false);
		Screens.titleButton(main, false);
		Screens.openBook(main, "第1回 张天师祈禳瘟疫", "评书", "历史演义", "水浒传");
		Screens.openBatches();
		// The same decor view still holds whatever screen is on top, so the root is reused.
		Screens.downloadBatch(root, "1-3");
		Screens.waitAll(1002, 3, DownloadState.COMPELETED, 30000);

		Screens.titleButton(main, true);
		assertTrue(Screens.top(main) instanceof DownloadFragment);
		View list = Screens.top(main).getView();
		// Each row shows the task count and finished-of-total, here all done.
		assertTrue(Screens.shows(list, "共10个下载        (10/10)"));
		assertTrue(Screens.shows(list, "共3个下载        (3/3)"));

		Screens.tap(list, "杨家将 - 周文华");
		assertTrue(Screens.top(main) instanceof DownloadDetailFragment);
		Screens.titleButton(main, false);

		File dir = new File(Environment.getExternalStorageDirectory(), "AudioBook/download/水浒传 - 李长顺");
		assertTrue(dir.isDirectory());
		// The view is fetched again because the detail screen replaced the list while it was on
		// top.
		list = Screens.top(main).getView();
		Screens.longPress(list, "水浒传 - 李长顺");
		Screens.tap(root, "确定");
		assertFalse(dir.exists());
		// A book with no tasks left yields null, not an empty list.
		assertNull(DownloadManager.getIns().getAllDownloadByBook(1002));
		assertFalse(Screens.shows(list, "水浒传 - 李长顺"));
		assertTrue(Screens.shows(list, "杨家将 - 周文华"));
		assertEquals(10, DownloadManager.getIns().getFinishCount(1009));
	}
}
