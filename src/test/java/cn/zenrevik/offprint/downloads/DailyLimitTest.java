/*
 * Checks the daily download limit. With the stored count one below the limit of 300, a batch of
 * ten lets one chapter through and fails the other nine as LIMITED with a toast. After the day
 * mark is moved back a day, restarting the failed chapters resets the count and completes them
 * all. ConfigFileUtils holds the count and the marks that the app reads and writes.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.IntStream;

import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.util.ConfigFileUtils;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailyLimitTest {

	/**
	 * The stored number of downloads counted for the current day, or 0 if none is stored.
	 */
	private static int count() {
		return ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_DLOAD_COUNT, 0);
	}

	@Test
	public void theDayLimitStopsDownloadsUntilTheServersDateMovesOn() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		// The limit is on and set to 300, so 299 below leaves room for exactly one download.
		assertTrue(KwLimitUtils.getIns().isLimitedOpen());
		assertEquals(300, KwLimitUtils.getIns().getLimitedCount());
		// The day's mark, from the server's date at start (MessageService's first tick; stored last).
		assertTrue(Host.waitFor(() -> !ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_SERVER_TIME, "").isEmpty(), 10000));
		String mark = ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_DLOAD_MARK_TIME, "");
		ConfigFileUtils.getIns().save(KwLimitUtils.SETTING_KEY_DLOAD_COUNT, 299);

		View root = Screens.openBook(main, "第1折", "戏曲曲艺", "杨家将");
		Screens.openBatches();
		Screens.downloadBatch(root, "1-10");
		// Chapters 100902 to 100910, nine in all, must fail, while 100901, the one allowed,
		// completes.
		assertTrue(Host.waitFor(() -> IntStream.rangeClosed(100902, 100910)
				.allMatch(rid -> DownloadManager.getIns().getDownload(rid).mStatus == DownloadState.FAILED), 20000));
		Host.idle();
		assertEquals(DownloadState.COMPELETED, DownloadManager.getIns().getDownload(100901).mStatus);
		assertEquals(DownloadError.LIMITED, DownloadManager.getIns().getDownload(100902).mErrorCode);
		assertEquals("今天下载已到300上限，明天再来哦", ShadowToast.getTextOfLatestToast());
		// The 299 stored plus the one completed chapter reaches the limit of 300.
		assertEquals(300, count());

		// The limit was reached the day before the server's date: starting again clears the count.
		String yesterday = new KwDate(mark).increase(-24 * 3600).toDateTimeString();
		ConfigFileUtils.getIns().save(KwLimitUtils.SETTING_KEY_DLOAD_MARK_TIME, yesterday);
		Screens.titleButton(main, true);
		Screens.tap(root, "杨家将 - 周文华");
		Screens.tap(Screens.top(main).getView(), "全部开始");
		// All ten chapters of book 1009 must end COMPELETED: 100901 from before and the nine
		// restarted ones.
		Screens.waitAll(1009, 10, DownloadState.COMPELETED, 20000);
		// The count was reset on the restart and then counted only the nine chapters that ran, so
		// it is 9, not 309.
		assertEquals(9, count());
		// The stored mark is compared as text, so a later date-time string sorts after the day-old
		// one.
		assertTrue(ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_DLOAD_MARK_TIME, "").compareTo(yesterday) > 0);
	}
}
