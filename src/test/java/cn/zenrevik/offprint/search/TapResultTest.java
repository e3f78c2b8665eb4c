/*
 * A search result row opens a dialog: close dismisses it, while OK downloads an installer into the
 * public Downloads folder and starts a view intent for it with the package-archive type. The test
 * covers a failed download with the server stopped, then a retry that shows the waiting toast. A
 * third OK during the download adds no toast, and only one install activity starts.
 */
package cn.zenrevik.offprint.search;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapResultTest {

	@Test
	public void resultOpensLinkDialogWhoseOkDownloadsAndInstallsTheApkOnceAndRetriesAfterFailure() throws Exception {
		MainActivity m = Steps.start();
		Steps.search(Steps.openSearch(m), "水浒");
		ListView lv = (ListView) Steps.at(m, R.id.search_result_layout).getView().findViewById(R.id.search_result_lv);
		assertTrue(Host.waitFor(() -> lv.getAdapter().getCount() == 2, 20000));

		Dialog d = tap(lv);
		assertEquals(m.getString(R.string.default_play_title), ((TextView) d.findViewById(R.id.dialog_msg)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.title)).getText().toString().contains("水浒传"));
		d.findViewById(R.id.dialog_close).performClick();
		assertFalse(d.isShowing());

		// the app drops a repeated tap on the list within 500 ms of wall-clock time (MultiOperationUtil)
		Thread.sleep(600);
		Host.stopServer();
		tap(lv).findViewById(R.id.dialog_ok).performClick();
		// Only the toast's prefix is fixed; String.valueOf turns a missing toast into "null" so
		// startsWith cannot throw.
		assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获得更多精彩失败了"), 20000));
		Host.server();
		Thread.sleep(600);
		tap(lv).findViewById(R.id.dialog_ok).performClick();
		// With the server back, this OK begins the download, and its toast shows at once.
		assertEquals("稍等片刻下载完毕", ShadowToast.getTextOfLatestToast());
		Thread.sleep(600);
		int toasts = ShadowToast.shownToastCount();
		tap(lv).findViewById(R.id.dialog_ok).performClick();
		// A third OK while the download is under way shows no new toast.
		assertEquals(toasts, ShadowToast.shownToastCount());

		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cn.zenrevik.tingshu.apk");
		Intent[] started = new Intent[1];
		// The install activity starts only once the download has finished, so the test waits for
		// it.
		assertTrue(Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000));
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		// The intent points at the file in Downloads, which must be non-empty.
		assertEquals(apk.getAbsolutePath(), started[0].getData().getPath());
		assertTrue(apk.length() > 0);
		Host.idle();
		// Nothing else starts after idling, so the two accepted OKs lead to one install.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Dialog tap(ListView lv) {
		// Taps the first row and returns the newest dialog, asserting that it is showing.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}
}
