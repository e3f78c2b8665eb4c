/*
 * Checks the book page's batch download panel. Tapping a batch and confirming queues its ten
 * chapters and marks the batch, and the range dialog counts and caps its range and queues what it
 * covers. The queued rows are read back from DownloadManager by book id 1009, so the counts add up
 * across the two steps.
 */
package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.fragment.DownloadFragment;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {

	@Test
	public void batchesQueueTheirChaptersAndTheRangeDialogQueuesItsRange() {
		Host.server();
		Activity main = Host.launch();
		// Opens book 杨家将 through the 戏曲曲艺 category, waiting for its first chapter title to show.
		View root = Screens.openBook(main, "第1折", "戏曲曲艺", "杨家将");
		Screens.openBatches();
		Screens.waitText(root, "批量下载", 5000);
		assertTrue(Screens.shows(root, "1-10"));
		assertTrue(Screens.shows(root, "11-20"));

		Screens.tap(root, "1-10");
		Screens.waitText(root, "您确定要下载1-10集吗？", 2000);
		Screens.tap(root, "确定");
		// Confirming batch 1-10 must queue one download row for each of its ten chapters.
		assertEquals(10, DownloadManager.getIns().getAllDownloadByBook(1009).size());
		assertEquals(R.drawable.download_check_end,
				shadowOf(Screens.find(root, "1-10").getBackground()).getCreatedFromResId());

		Screens.tap(root, "自选范围下载");
		Dialog dlg = ShadowDialog.getLatestDialog();
		View d = dlg.getWindow().getDecorView();
		assertTrue(Screens.shows(d, "共301集"));
		EditText from = (EditText) dlg.findViewById(R.id.dload_start_pos);
		EditText to = (EditText) dlg.findViewById(R.id.dload_end_pos);
		// The dialog starts its range at 11, the first chapter after the batch already queued.
		assertEquals("11", from.getText().toString());
		from.setText("1");
		to.setText("301");
		// A range of 1 to 301 counts 301 chapters, which is over the daily 300 and so shows the
		// warning.
		assertTrue(Screens.shows(d, "已选301集"));
		assertTrue(Screens.shows(d, "每日最多下载300集哦"));
		from.setText("11");
		to.setText("12");
		// From 11 to 12 counts two chapters, under the cap, so the warning goes away.
		assertTrue(Screens.shows(d, "已选2集"));
		assertFalse(Screens.shows(d, "每日最多下载300集哦"));
		Screens.tap(d, "确定");
		// The ten earlier rows plus chapters 11 and 12 make 12 rows for the book.
		assertEquals(12, DownloadManager.getIns().getAllDownloadByBook(1009).size());

		Screens.titleButton(main, true);
		assertTrue(Screens.top(main) instanceof DownloadFragment);
	}
}
