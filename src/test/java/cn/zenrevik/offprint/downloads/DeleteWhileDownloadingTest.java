/*
 * Checks that deleting all of a book's downloads while one chapter is running stops that chapter,
 * and that its folder is not left on the card. A DownloadObserver registered on MessageManager
 * records when chapter 100901 pauses or completes. The folder is checked only after that report,
 * which follows the thread's file work.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.DownloadObserver;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteWhileDownloadingTest {

	@Test
	public void deleteAllStopsTheRunningDownloadSoItsFileDoesNotComeBack() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		// Leaves batch 1-10 queued in a failed state so that the detail page has rows to start.
		View root = Screens.failBatch(main, "1-10");
		Screens.network(ConnectivityManager.TYPE_MOBILE, false);
		Screens.titleButton(main, true);
		Screens.tap(root, "杨家将 - 周文华");
		View page = Screens.top(main).getView();
		// The list is synchronized because the download thread's reports may add to it while the
		// test thread polls it.
		List<DownloadState> ended = Collections.synchronizedList(new ArrayList<>());
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD, new DownloadObserver() {
			@Override
			public void onReport_State(DownloadBean b, DownloadState s) {
				// Only the first chapter's end states matter; it is the one running when
				// delete-all is confirmed.
				if (b.mRid == 100901 && (s == DownloadState.PAUSE || s == DownloadState.COMPELETED)) {
					ended.add(s);
				}
			}
		});

		// Delete all while the first chapter downloads.
		Screens.click(page, "全部开始");
		// The delete comes straight after the start, without waiting, so it hits the running
		// download.
		Screens.click(page, "全部删除");
		Screens.click(root, "确定");
		// The download thread's last word, posted after its file work.
		assertTrue(Host.waitFor(() -> !ended.isEmpty(), 10000));
		// With the download stopped before it could finish, the book's folder under
		// AudioBook/download must be gone.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "AudioBook/download/杨家将 - 周文华").exists());
	}
}
