/*
 * Checks the search history. After eleven searches it keeps the ten newest, newest first, with the
 * clear tip as the last suggestion row. Tapping a history row searches that word again and moves
 * it to the front, and tapping the clear row empties the history. The expected list is built by
 * inserting each keyword at the front, then dropping the oldest and appending the tip.
 */
package cn.zenrevik.offprint.search;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.data.SearchMgr;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void keepsTenNewestFirstSearchesAgainAndClears() {
		MainActivity m = Steps.start();
		SearchFragment s = Steps.openSearch(m);
		List<String> expected = new ArrayList<String>();
		for (String k : Arrays.asList("水浒", "三国", "k1", "k2", "k3", "k4", "k5", "k6", "k7", "k8", "k9")) {
			Steps.search(s, k);
			// Prepending gives newest-first order: after the loop "k9" leads and "水浒", the first
			// of the eleven, is last, so removing it leaves ten.
			expected.add(0, k);
		}
		expected.remove("水浒");
		expected.add(Constants.TIP_CLEAR_HISTORY);
		// The clear button is what brings the history list up here, before its rows are compared
		// with expected.
		Steps.click(s, R.id.search_clear_btn);
		ListView lv = Steps.suggestions(s);
		assertEquals(expected, rows(lv));
		assertTrue(lv.isShown());

		tap(lv, expected.indexOf("三国"));
		assertEquals("三国", Steps.input(s).getText().toString());
		assertEquals("三国", SearchMgr.getIns().getHistory().get(0));
		// Searching "三国" again moves it to the front instead of adding a duplicate, so the count
		// stays ten.
		assertEquals(10, SearchMgr.getIns().getHistory().size());
		ListView results = (ListView) Steps.at(m, R.id.search_result_layout).getView().findViewById(R.id.search_result_lv);
		assertTrue(Host.waitFor(() -> results.getAdapter().getCount() > 1
				&& results.getAdapter().getItem(0).toString().contains("三国演义"), 20000));

		Steps.input(s).requestFocus();
		Steps.click(s, R.id.search_clear_btn);
		// The last row is the clear tip appended to the end of expected.
		tap(lv, expected.size() - 1);
		// After clearing, getHistory returns null rather than an empty list.
		assertNull(SearchMgr.getIns().getHistory());
		assertEquals(0, lv.getAdapter().getCount());
	}

	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(String.valueOf(a.getItem(i)));
		}
		return out;
	}

	private static void tap(ListView lv, int i) {
		// getView builds a new row view for position i, and i also serves as the item id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		Host.idle();
	}
}
