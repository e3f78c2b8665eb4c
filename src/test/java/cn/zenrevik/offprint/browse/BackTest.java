/*
 * Checks the back key against Host.server. From a book page, one back returns to its book list.
 * When GlobalData.SUB_FILE_COUNT is 3, the first back pops one screen and lowers the count to 2,
 * and the next back pops the rest and leaves 0. With nothing left to pop, back opens the quit
 * dialog. The path is home list, then the 评书 category grid, then 历史演义, then the first book.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.BookListFragment;
import cn.zenrevik.offprint.fragment.BookPlaylistTabFrg;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackTest {

	@Test
	public void backPopsOneScreenOrTwoBySubFileCount() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		// The home list must load more than 3 entries before index 0 is tapped.
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));
		Screens.tap(home, 0); // 评书
		GridView grid = Screens.page(main, R.id.app_child_layout).getView().findViewById(R.id.category_gv);
		assertTrue(Host.waitFor(() -> grid.getChildCount() == 2, 20000));
		grid.performItemClick(grid.getChildAt(0), 0, 0); // 历史演义
		Host.idle();
		ListView books = Screens.list(Screens.page(main, R.id.app_child_layout));
		assertTrue(Host.waitFor(() -> books.getChildCount() > 0, 20000));
		Screens.tap(books, 0);
		assertTrue(Screens.page(main, R.id.app_child_layout) instanceof BookPlaylistTabFrg);

		back(main);
		Fragment list = Screens.page(main, R.id.app_child_layout);
		assertTrue(list instanceof BookListFragment);
		assertTrue(Screens.shows(list, "三国演义"));

		// a book made of 3 files: the next back keys pop one screen, then two
		Host.waitFor(() -> false, 600); // a second tap, past the list's 500 ms guard
		Screens.tap(Screens.list(list), 0);
		assertTrue(Screens.page(main, R.id.app_child_layout) instanceof BookPlaylistTabFrg);
		// Set directly to stand for a book made of 3 files.
		GlobalData.SUB_FILE_COUNT = 3;
		back(main);
		assertTrue(Screens.page(main, R.id.app_child_layout) instanceof BookListFragment);
		assertEquals(2, GlobalData.SUB_FILE_COUNT);
		back(main);
		// This second back leaves no fragment in the child layout, and the count drops from 2 to
		// 0.
		assertNull(Screens.page(main, R.id.app_child_layout));
		assertEquals(0, GlobalData.SUB_FILE_COUNT);

		back(main); // nothing left to pop: asks whether to quit
		assertTrue(Host.visibleTexts(main.findViewById(R.id.common_dialog)).contains("您确定要退出么？"));
	}

	private static void back(Activity main) {
		// Only a key-down is sent, and the screens change on it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}
}
