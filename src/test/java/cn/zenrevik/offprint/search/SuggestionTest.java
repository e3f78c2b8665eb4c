/*
 * Typing into the search box, without pressing search, lists catalogue suggestions. Tapping one
 * fills the input, hides the list and runs the search. With the server stopped, typing again shows
 * the "数据错误" toast and hides the list.
 */
package cn.zenrevik.offprint.search;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {

	@Test
	public void typingShowsCatalogueSuggestionsAndServerErrorHidesThem() {
		MainActivity m = Steps.start();
		SearchFragment s = Steps.openSearch(m);
		ListView lv = Steps.suggestions(s);
		Steps.input(s).requestFocus();
		Steps.input(s).setText("演义");
		// Only setText is used, so the suggestions come from the text change itself; the test
		// waits for the list to show and hold three items.
		assertTrue(Host.waitFor(() -> lv.isShown() && lv.getAdapter().getCount() == 3, 20000));
		assertEquals(Arrays.asList("三国演义", "隋唐演义", "封神演义"),
				Arrays.asList(lv.getAdapter().getItem(0), lv.getAdapter().getItem(1), lv.getAdapter().getItem(2)));

		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		Host.idle();
		// Picking a suggestion hides the list, and the results then load for the picked title.
		assertFalse(lv.isShown());
		assertEquals("封神演义", Steps.input(s).getText().toString());
		ListView results = (ListView) Steps.at(m, R.id.search_result_layout).getView().findViewById(R.id.search_result_lv);
		assertTrue(Host.waitFor(() -> results.getAdapter().getCount() == 2, 20000));

		// The server stops before the new text, so the next suggestion request fails.
		Host.stopServer();
		Steps.input(s).requestFocus();
		// Focusing the input alone shows the list again, before any new text is typed.
		assertTrue(lv.isShown());
		Steps.input(s).setText("西游");
		assertTrue(Host.waitFor(() -> "数据错误".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(lv.isShown());
	}
}
