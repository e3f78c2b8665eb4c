/*
 * Checks where the search entry appears: hidden on the home screen, reachable through the
 * sleep-timer screen, and shown on a loadable page once the "aboutUp" config param is "1". After
 * the sleep-timer route the test backs out twice, sets the param, opens the second home row and
 * taps that page's right button.
 */
package cn.zenrevik.offprint.search;

import android.view.View;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.LoadableFrg;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenSearchTest {

	@Test
	public void sleepScreenAlwaysAndLoadablePagesOnlyWithAboutUp() {
		MainActivity m = Steps.start();
		View homeSearch = Steps.at(m, R.id.main_layout).getView().findViewById(R.id.iv_right_btn);
		// INVISIBLE rather than GONE, so the hidden button still keeps its place in the title bar.
		assertEquals(View.INVISIBLE, homeSearch.getVisibility());

		assertTrue(Steps.openSearch(m) instanceof SearchFragment);
		// Two pageBack calls undo the search screen and the sleep-timer screen that openSearch
		// opened.
		NavigationUtils.pageBack();
		NavigationUtils.pageBack();
		Host.idle();

		MobclickAgent.setConfigParamForTest("aboutUp", "1");
		ListView home = (ListView) Steps.at(m, R.id.main_layout).getView().findViewById(R.id.list_lv);
		// More than two rows must load so that position 1 exists.
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 2, 20000));
		// Clicks position 1 without passing a row view.
		home.performItemClick(null, 1, 0);
		Host.idle();
		LoadableFrg page = (LoadableFrg) Steps.at(m, R.id.app_child_layout);
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.iv_right_btn).getVisibility());
		Steps.click(page, R.id.iv_right_btn);
		assertTrue(Steps.at(m, R.id.app_child_layout) instanceof SearchFragment);
	}
}
