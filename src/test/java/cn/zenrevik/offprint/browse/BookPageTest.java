/*
 * Drives the app against the stub server from the home list, through a sub-category grid, into a
 * book's chapter page. It checks the chapter order, the book title, the related books, the
 * summary, both download dialogs and the playing mark. Each list fills asynchronously, so every
 * read waits on Host.waitFor with a timeout first. Screens.page is looked up again after each tap
 * because every tap replaces the fragment in the child container.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookPageTest {

	@Test
	public void chaptersInOrderWithLinksAndPlayingMark() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		// More than three rows means the category answer has arrived and been bound, so row 0 can
		// be tapped.
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));
		Screens.tap(home, 0); // 评书
		Fragment sub = Screens.page(main, R.id.app_child_layout);
		GridView grid = sub.getView().findViewById(R.id.category_gv);
		assertTrue(Host.waitFor(() -> grid.getChildCount() == 2, 20000));
		// Grid position 1 is the second sub-category; the grid has no header, so the child index
		// and the position are the same number.
		grid.performItemClick(grid.getChildAt(1), 1, 0); // 武侠公案
		Host.idle();
		ListView books = Screens.list(Screens.page(main, R.id.app_child_layout));
		assertTrue(Host.waitFor(() -> books.getChildCount() > 0, 20000));
		Screens.tap(books, 0); // 七侠五义, whose list comes newest first (Ni 2)

		Fragment page = Screens.page(main, R.id.app_child_layout);
		ListView lv = Screens.list(page);
		// Four children: the loop below reads chapter names only from children 1 to 3, so child 0
		// is not a chapter row.
		assertTrue(Host.waitFor(() -> lv.getChildCount() == 4, 20000));
		List<String> names = new ArrayList<>();
		for (int i = 1; i < 4; i++) {
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.chapter_name)).getText().toString());
		}
		// The names are expected in ascending order even though the server lists this book newest
		// first, so the page reorders them before binding.
		assertEquals(Arrays.asList("第1回 设阴谋临产换太子", "第2回 奎星兆梦忠良降生", "第3回 金龙寺英雄初救难"), names);
		assertTrue(Screens.shows(page, "七侠五义"));
		List<String> related = new ArrayList<>();
		// The related titles and the summary are read from the static adapters rather than from
		// views, because they may sit outside the visible rows.
		for (BookBean b : BookDetailAdapter.getRelateAdapter().getList()) {
			related.add(b.mTitle);
		}
		assertEquals(Arrays.asList("水浒传", "三国演义"), related);
		assertEquals("包公断案，南侠展昭与五鼠等侠客除暴安良的公案侠义故事。", BookDetailAdapter.getIns().getBook().mSummary);

		// A chapter's own download button and the page's download button must each open a dialog;
		// the second must be a new dialog that is showing, not the one just closed.
		lv.getChildAt(2).findViewById(R.id.chapter_load_btn).performClick();
		Host.idle();
		Dialog single = ShadowDialog.getLatestDialog();
		assertEquals("下载《七侠五义》完整版", ((TextView) single.findViewById(R.id.title)).getText().toString());
		single.findViewById(R.id.dialog_close).performClick();
		page.getView().findViewById(R.id.btn_go_download).performClick();
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() != single && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Data row 1 is list position headers + 1. The player must switch to rid 100402, and the
		// mark must appear on child 2 while child 1 stays GONE, matching the one non-chapter child
		// seen above.
		Screens.tap(lv, 1);
		assertEquals(100402, KwPlayer.getIns().getCurrentChapterRid());
		View mark = lv.getChildAt(2).findViewById(R.id.chapter_playing_sign);
		// The mark is set after the player reports its change, so its visibility is polled rather
		// than read at once.
		assertTrue(Host.waitFor(() -> mark.getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.chapter_playing_sign).getVisibility());
	}
}
