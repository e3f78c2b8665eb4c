/*
 * Checks the download engine in two ways. Through the UI, batch 1-10 must download one chapter at
 * a time in chapter order, write each file into the book's folder, post a ticker on start and on
 * end, count ten downloads for the day, and leave the batch marked when the book is reopened.
 * Directly, an HttpSession resumed at byte 100 from a server that sends the whole file every time
 * must still end with the file intact. Reports arrive through a DownloadObserver on
 * MessageManager, and tickers through the StatusBar shadow.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.http.IHttpNotify;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.DownloadObserver;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.offprint.util.ConfigFileUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replaces NotificationManager with StatusBar for this class, so every ticker is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadEngineTest.StatusBar.class)
public class DownloadEngineTest {

	/** The status bar: shows each notification's ticker, even one cancelled at once. */
	@Implements(NotificationManager.class)
	public static class StatusBar extends ShadowNotificationManager {
		/**
		 * A static, synchronized list, because downloads post notifications off the test thread.
		 */
		static final List<String> tickers = Collections.synchronizedList(new ArrayList<>());

		@Override
		@Implementation
		protected void notify(String tag, int id, Notification n) {
			// The ticker is recorded before super.notify, so a notification that is cancelled
			// straight away is still counted.
			if (n.tickerText != null) {
				tickers.add(n.tickerText.toString());
			}
			super.notify(tag, id, n);
		}
	}

	@Test
	public void batchDownloadsOneAtATimeInOrderIntoTheSaveFolder() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		View root = Screens.openBook(main, "第1折", "戏曲曲艺", "杨家将");
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		List<Integer> progress = new ArrayList<>();
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD, new DownloadObserver() {
			@Override
			public void onReport_State(DownloadBean b, DownloadState s) {
				events.add(b.mTitle + ":" + s);
			}

			@Override
			public void onReport_Progress(DownloadBean b, int p) {
				progress.add(p);
			}
		});
		Screens.openBatches();
		Screens.downloadBatch(root, "1-10");
		// The tenth chapter's completion is the last event of a batch that runs in order.
		assertTrue(Host.waitFor(() -> events.contains("第10折:COMPELETED"), 30000));

		File dir = new File(Environment.getExternalStorageDirectory(), "AudioBook/download/杨家将 - 周文华");
		List<String> order = new ArrayList<>();
		for (int i = 1; i <= 10; i++) {
			File f = new File(dir, "第" + i + "折.aac");
			// Chapter 1's file is 160044 bytes and the other nine are 8044 each, matching what the
			// stub server serves.
			assertEquals(f.getPath(), i == 1 ? 160044 : 8044, f.length());
			order.add("第" + i + "折:PREPARING");
			order.add("第" + i + "折:COMPELETED");
			assertTrue(StatusBar.tickers.contains("第" + i + "折开始下载~"));
			assertTrue(StatusBar.tickers.contains("第" + i + "折下载完成~"));
		}
		// Dropping every event except PREPARING and COMPELETED must leave strict pairs from 1 to
		// 10; an overlap between chapters would break the order.
		List<String> seen = new ArrayList<>(events);
		seen.removeIf(e -> !e.endsWith(":PREPARING") && !e.endsWith(":COMPELETED"));
		assertEquals(order, seen);
		List<ChapterBean> chapters = BookDetailAdapter.getDloadAdapter().getDetailList();
		// Cache state 2 is expected on the tenth chapter in the chapter list.
		assertEquals(2, chapters.get(9).mCacheState);
		// Only two progress reports are expected across all ten downloads.
		assertEquals(2, progress.size());
		// Ten completed downloads add ten to the day's count.
		assertEquals(10, ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_DLOAD_COUNT, 0));

		// The book page, opened again, marks the downloaded batch.
		Screens.titleButton(main, false);
		Screens.titleButton(main, false);
		Screens.openBook(main, "第1折", "杨家将");
		Screens.openBatches();
		assertEquals(R.drawable.download_check_end, shadowOf(Screens.find(root, "1-10").getBackground()).getCreatedFromResId());
		// Batch 11-20 was not downloaded, so it keeps the plain check background.
		assertEquals(R.drawable.download_check, shadowOf(Screens.find(root, "11-20").getBackground()).getCreatedFromResId());
	}

	@Test
	public void resumedSessionDownloadFromAServerThatIgnoresRangeKeepsTheFileWhole() throws Exception {
		Host.server();
		String url = "http://tingshu.example/tingshu/offprint/images/a.png"; // sent whole, Range or not
		// The whole image is fetched once to serve as the expected content.
		byte[] whole = new URL(url).openStream().readAllBytes();
		File f = File.createTempFile("resume", ".png");
		f.deleteOnExit();
		// The file starts as the first 100 bytes, and the session is asked to resume from offset
		// 100.
		Files.write(f.toPath(), Arrays.copyOf(whole, 100));
		List<String> ends = new ArrayList<>();
		new HttpSession().asyncDownload(url, 100, f.getPath(), new IHttpNotify() {
			public void IHttpNotifyStart(HttpSession s, int total, HttpResult r) {
			}

			public void IHttpNotifyProgress(HttpSession s, int total, int now, byte[] data, int len) {
			}

			public void IHttpNotifyFinish(HttpSession s, HttpResult r) {
				ends.add("finish");
			}

			public void IHttpNotifyFailed(HttpSession s, HttpResult r) {
				ends.add("failed");
			}
		});
		assertTrue(Host.waitFor(() -> !ends.isEmpty(), 20000));
		// The session must report finish exactly once and never report failed.
		assertEquals("[finish]", ends.toString());
		// Even though the server ignores the Range, the file must match the whole image byte for
		// byte, with no duplicated first 100 bytes.
		assertArrayEquals(whole, Files.readAllBytes(f.toPath()));
	}
}
