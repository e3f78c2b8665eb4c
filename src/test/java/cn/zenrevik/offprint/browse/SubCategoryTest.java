/*
 * Opens the first home category and checks its sub-category grid: both children are listed, their
 * icons load, and tapping the second child replaces the page with a BookListFragment showing that
 * child's books.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.BookListFragment;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubCategoryTest {

	@Test
	public void gridOfChildrenOpensTheirBookList() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));
		Screens.tap(home, 0); // 评书

		Fragment sub = Screens.page(main, R.id.app_child_layout);
		GridView grid = sub.getView().findViewById(R.id.category_gv);
		assertTrue(Host.waitFor(() -> Screens.shows(sub, "武侠公案"), 20000));
		// The wait above needs only one title; the adapter count then pins the grid to exactly two
		// children.
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(Screens.shows(sub, "历史演义"));
		ImageView icon = grid.getChildAt(1).findViewById(R.id.subcat_img_bg);
		// Grid child 1 is the second sub-category; its background icon must reach the 64 px width.
		assertTrue(Host.waitFor(() -> Screens.shown(icon) == 64, 20000));

		// Child index and grid position are both 1 because the grid has no header.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Host.idle();
		Fragment list = Screens.page(main, R.id.app_child_layout);
		assertTrue(list instanceof BookListFragment);
		assertTrue(Host.waitFor(() -> Screens.shows(list, "七侠五义"), 20000));
	}
}
