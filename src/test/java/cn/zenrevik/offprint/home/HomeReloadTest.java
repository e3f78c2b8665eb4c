/*
 * Launches with no stub server running, so the home page shows the load-failed layout instead of
 * the list. Once the server is up, tapping reload must load the categories and hide the failure
 * layout.
 */
package cn.zenrevik.offprint.home;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.R;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeReloadTest {

	@Test
	public void serverDownShowsLoadFailedThenReloadLoadsOnceUp() {
		Activity main = Host.launch();
		View failed = main.findViewById(R.id.load_failed_layout);
		View list = main.findViewById(R.id.list_lv);
		assertTrue(Host.waitFor(failed::isShown, 20000));
		assertFalse(list.isShown());

		// The server starts only after the failure has been seen, so the reload is what fetches
		// the page.
		Host.server();
		main.findViewById(R.id.btn_reload).performClick();
		assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("评书"), 20000));
		assertFalse(failed.isShown());
	}
}
