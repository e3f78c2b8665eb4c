/*
 * Checks the home screen once the category list has loaded: the row icons, the auto-turning
 * carousel and its link dialog, the footer dialog, and which fragment a tapped category opens.
 * Image loads are checked by bitmap width through Screens.shown, where 64 means an icon and 240
 * means a carousel image.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.BookListFragment;
import cn.zenrevik.offprint.fragment.SubCatFragment;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void iconsCarouselFooterAndTapsLeadOn() {
		Host.server();
		Activity main = Host.launch();
		ListView lv = Screens.list(Screens.page(main, R.id.main_layout));
		assertTrue(Host.waitFor(() -> lv.getAdapter().getCount() > 3, 20000));
		// The first data row comes after any header rows, so its child index is the header count.
		ImageView icon = lv.getChildAt(lv.getHeaderViewsCount()).findViewById(R.id.album_cover);
		assertTrue(Host.waitFor(() -> Screens.shown(icon) == 64, 20000));

		// the carousel shows its images and turns the page by itself
		ViewPager vp = main.findViewById(R.id.adver_vp);
		// Idling the main looper for 5 s of virtual time must let the carousel's timer turn it
		// from page 0 to page 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, vp.getCurrentItem());
		ImageView page = (ImageView) vp.getChildAt(0);
		assertTrue(Host.waitFor(() -> Screens.shown(page) == 240, 20000));
		// Clicking a carousel image opens a dialog; it is closed before the footer click so that
		// the footer's dialog can be told apart from it.
		page.performClick();
		Host.idle();
		Dialog link = ShadowDialog.getLatestDialog();
		assertTrue(link.isShowing());
		link.findViewById(R.id.dialog_close).performClick();
		main.findViewById(R.id.home_footer).performClick();
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() != link && ShadowDialog.getLatestDialog().isShowing());

		// A category with sub-categories opens a SubCatFragment, and a leaf category opens a
		// BookListFragment.
		Screens.tap(lv, 0); // 评书 has sub-categories
		assertTrue(Screens.page(main, R.id.app_child_layout) instanceof SubCatFragment);
		Host.waitFor(() -> false, 600); // a second tap, past the list's 500 ms guard
		Screens.tap(lv, 1); // 相声小品 is a leaf
		assertTrue(Screens.page(main, R.id.app_child_layout) instanceof BookListFragment);
	}
}
