/*
 * Checks the per-book download detail page and the download table behind it. Rows must show the
 * failed, paused and finished states with matching icon, text and size. Taps on rows and on the
 * all-start, all-pause and delete buttons move the tasks between states, and a finished row plays
 * its chapter. Every state is read from DownloadManager by rid, and each icon is checked through
 * the resource id of its drawable. At the end the DbManager calls are tried directly on rows
 * inserted by hand.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.fragment.DownloadDetailFragment;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadDetailTest {

	/**
	 * Checks one row's icon resource, status text, percent-text prefix and a progress of 0. The
	 * name is passed as the assertion message so that a failure says which row it was.
	 */
	private static void assertRow(View page, String name, int icon, String status, String percent) {
		View row = Screens.row(page, name);
		assertEquals(name, icon, icon(page, name));
		assertEquals(name, status, ((TextView) row.findViewById(R.id.download_status_text)).getText().toString());
		assertTrue(name, ((TextView) row.findViewById(R.id.download_percent)).getText().toString().startsWith(percent));
		assertEquals(name, 0, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());
	}

	/**
	 * Returns the resource id that the row's status drawable was built from, so icons are compared
	 * by resource rather than by pixels.
	 */
	private static int icon(View page, String name) {
		ImageView img = Screens.row(page, name).findViewById(R.id.download_status_img);
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	private static DownloadState state(int rid) {
		return DownloadManager.getIns().getDownload(rid).mStatus;
	}

	@Test
	public void rowsShowTheirTasksAndTapsPauseStartPlayAndDelete() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		View root = Screens.failBatch(main, "1-10");
		// The network is set before any task on this page starts.
		Screens.network(ConnectivityManager.TYPE_MOBILE, true);

		Screens.titleButton(main, true);
		Screens.tap(root, "杨家将 - 周文华");
		assertTrue(Screens.top(main) instanceof DownloadDetailFragment);
		View page = Screens.top(main).getView();
		// A chapter from the failed batch shows the failed icon and text, with a size estimate
		// starting with "约 ".
		assertRow(page, "第2折", R.drawable.icon_failed, "下载失败", "约 ");

		Screens.tap(page, "第1折");
		// the bean turns COMPELETED on the download thread before the row hears of it
		assertTrue(Host.waitFor(() -> icon(page, "第1折") == R.drawable.icon_local, 10000));
		assertEquals(DownloadState.COMPELETED, state(100901));
		// The finished row shows an empty status and a real size of 0.15M instead of an estimate.
		assertRow(page, "第1折", R.drawable.icon_local, "", "0.15M");

		Screens.click(page, "全部开始");
		Screens.later();
		// After all-start, tapping a waiting row pauses only that chapter; the next one, 100904,
		// stays WAITING.
		Screens.click(page, "第3折");
		assertEquals(DownloadState.PAUSE, state(100903));
		assertEquals(DownloadState.WAITING, state(100904));
		Screens.click(page, "全部暂停");
		// All-pause may reach the running chapter 100902 after it has already finished, so either
		// end state is accepted.
		assertTrue(Host.waitFor(() -> state(100902) == DownloadState.COMPELETED || state(100902) == DownloadState.PAUSE, 10000));
		assertRow(page, "第3折", R.drawable.icon_pause, "暂停", "约 ");
		assertRow(page, "第10折", R.drawable.icon_pause, "暂停", "约 ");
		assertTrue(Screens.shows(page, "全部开始"));

		Screens.later();
		// Tapping a paused row starts it again, and it finishes at its real size of 0.01M.
		Screens.tap(page, "第3折");
		// the bean turns COMPELETED on the download thread before the row hears of it
		assertTrue(Host.waitFor(() -> icon(page, "第3折") == R.drawable.icon_local, 10000));
		assertEquals(DownloadState.COMPELETED, state(100903));
		assertRow(page, "第3折", R.drawable.icon_local, "", "0.01M");
		Screens.tap(page, "全部开始");
		// All ten chapters of book 1009 must finish before the play and delete steps.
		Screens.waitAll(1009, 10, DownloadState.COMPELETED, 20000);

		Screens.later();
		Screens.tap(page, "第1折");
		// Tapping a finished row plays it, so the player's current rid becomes 100901.
		assertTrue(Host.waitFor(() -> KwPlayer.getIns().getCurrentChapterRid() == 100901, 10000));

		File file = new File(DownloadManager.getIns().getDownload(100910).mDownloadPath);
		assertTrue(file.exists());
		// Deleting one row must remove its file from disk and the row from the page.
		Screens.row(page, "第10折").findViewById(R.id.download_delete_btn).performClick();
		Host.idle();
		assertFalse(file.exists());
		assertFalse(Screens.shows(page, "第10折"));

		Screens.tap(page, "全部删除");
		Screens.tap(root, "确定");
		// After delete-all is confirmed, the page shows its empty text and the book's folder is
		// gone.
		assertTrue(Screens.shows(page, "还没有下载的作品"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "AudioBook/download/杨家将 - 周文华").exists());

		// The table behind the screen: a status set for the book spares its finished rows, and a
		// rid that has no row deletes nothing.
		DbManager db = DbManager.instance();
		for (int rid : new int[] {100901, 100902}) {
			DownloadBean b = new DownloadBean();
			b.mBookId = 1009;
			b.mRid = rid;
			b.mStatus = rid == 100901 ? DownloadState.COMPELETED : DownloadState.WAITING;
			b.mDType = DLoadType.Download;
			db.insertDownload(b, 0);
		}
		// Chapter 100901 is inserted as COMPELETED and 100902 as WAITING; setting the book to
		// FAILED must leave 100901 COMPELETED.
		db.updateStatusByTidExceptFinished(1009, DownloadState.FAILED);
		assertEquals(DownloadState.COMPELETED, db.queryDownloadByRid(100901).mStatus);
		// Rid 100910 was deleted above and has no row, so its delete returns false, while the
		// inserted 100902 returns true.
		assertFalse(db.deleteDownloadByRid(100910));
		assertTrue(db.deleteDownloadByRid(100902));
	}
}
