/*
 * Checks that downloads failed by a dropped connection stay failed on mobile data and resume once
 * Wi-Fi returns. failBatch leaves all ten tasks of book 1009 FAILED. An AppObserver attached
 * through MessageManager then records whether each network change it hears is a mobile connection.
 * Waiting on that record shows the app has processed the mobile broadcast before the test checks a
 * task's status.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.AppObserver;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkRecoveryTest {

	@Test
	public void failedDownloadsResumeWhenWifiComesBack() {
		Host.server();
		Host.sdCard(2048);
		Activity main = Host.launch();
		View root = Screens.failBatch(main, "11-20");
		// failBatch cut the network without a broadcast, so the app is only told of the loss now.
		Screens.network(Screens.NONE, true);

		// Back on mobile data: the app hears of it, and failed tasks stay failed.
		List<Boolean> heard = Collections.synchronizedList(new ArrayList<>());
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, new AppObserver() {
			@Override
			public void IAppObserver_NetworkStateChanged(boolean connected, boolean wifi) {
				heard.add(connected && !wifi);
			}
		});
		Screens.network(ConnectivityManager.TYPE_MOBILE, true);
		assertTrue(Host.waitFor(() -> heard.contains(true), 5000));
		assertEquals(DownloadState.FAILED, DownloadManager.getIns().getDownload(100911).mStatus);

		Screens.network(ConnectivityManager.TYPE_WIFI, true);
		// Only the Wi-Fi broadcast should restart the tasks, so each one ending COMPELETED shows
		// the resume.
		Screens.waitAll(1009, 10, DownloadState.COMPELETED, 20000);
	}
}
