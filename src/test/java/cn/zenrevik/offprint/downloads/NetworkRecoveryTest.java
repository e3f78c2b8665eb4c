package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetworkRecoveryTest {

	@Test
	public void failedDownloadsResumeWhenWifiComesBack() {
		Host.server();
		Screens.storage();
		Activity main = Host.launch();
		View root = Screens.openBook(main, "第1折", "戏曲曲艺", "杨家将");
		Screens.openBatches();
		// The connection drops just as the batch is tapped; the OS broadcast follows.
		Screens.network(Screens.NONE, false);
		Screens.downloadBatch(root, "11-20");
		Screens.waitAll(1009, 10, DownloadState.FAILED, 10000);
		Screens.network(Screens.NONE, true);

		// Back on mobile data: failed tasks stay failed.
		Screens.network(ConnectivityManager.TYPE_MOBILE, true);
		Host.waitFor(() -> false, 500);
		assertEquals(DownloadState.FAILED, DownloadManager.getIns().getDownload(100911).mStatus);

		Screens.network(ConnectivityManager.TYPE_WIFI, true);
		Screens.waitAll(1009, 10, DownloadState.COMPELETED, 20000);
	}
}
