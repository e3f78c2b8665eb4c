/*
 * Taps the leaf category 相声小品 at home index 1 and checks the first book row. The row must show
 * title, artist, chapter count and heat, and Screens.shown must report 120 for its cover. Tapping
 * the row opens BookPlaylistTabFrg, which must list the chapter 报菜名.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.BookPlaylistTabFrg;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookListTest {

	@Test
	public void booksShowTheirFactsAndOpenTheirPage() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));
		Screens.tap(home, 1); // 相声小品, a leaf

		Fragment page = Screens.page(main, R.id.app_child_layout);
		ListView lv = Screens.list(page);
		assertTrue(Host.waitFor(() -> lv.getChildCount() > 0, 20000));
		View row = lv.getChildAt(0);
		assertEquals(Arrays.asList("传统相声精选", "赵春林", "共2回", "热度：4.52万"), Host.visibleTexts(row));
		ImageView cover = row.findViewById(R.id.album_cover);
		// Waits up to 20 seconds for the cover to load.
		assertTrue(Host.waitFor(() -> Screens.shown(cover) == 120, 20000));

		Screens.tap(lv, 0);
		Fragment book = Screens.page(main, R.id.app_child_layout);
		assertTrue(book instanceof BookPlaylistTabFrg);
		assertTrue(Host.waitFor(() -> Screens.shows(book, "报菜名"), 20000));
	}
}
