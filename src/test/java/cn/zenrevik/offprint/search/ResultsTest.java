/*
 * Searches through the keyboard's search key. A blank keyword only shows the search tip toast and
 * opens no results fragment. "张守义" lists three books: the first row shows name, artist and chapter
 * count, and its cover loads as a bitmap 120 pixels wide.
 */
package cn.zenrevik.offprint.search;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.SearchFragment;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	@Test
	public void imeSearchListsMatchingBooksAndEmptyInputSearchesNothing() {
		MainActivity m = Steps.start();
		SearchFragment s = Steps.openSearch(m);
		Steps.search(s, "  ");
		// Two spaces are treated as empty input: only the tip toast appears.
		assertEquals(Constants.TIP_SEARCH_TIP, ShadowToast.getTextOfLatestToast());
		assertNull(Steps.at(m, R.id.search_result_layout));

		Steps.search(s, "张守义");
		ListView lv = (ListView) Steps.at(m, R.id.search_result_layout).getView().findViewById(R.id.search_result_lv);
		// Results come from the stub server after the search, so the count is awaited rather than
		// read at once.
		assertTrue(Host.waitFor(() -> lv.getAdapter().getCount() == 3, 20000));
		// getView with a null view builds a new row from the adapter, so its texts can be read
		// without laying the list out.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(Arrays.asList("三国演义", "张守义", "共3回"), Arrays.asList(text(row, R.id.album_name),
				text(row, R.id.album_artist), text(row, R.id.album_count)));
		assertEquals("七侠五义", text(lv.getAdapter().getView(1, null, lv), R.id.album_name));
		ImageView cover = (ImageView) row.findViewById(R.id.album_cover);
		// The cover arrives after the texts; the test waits until it is a bitmap exactly 120
		// pixels wide.
		assertTrue(Host.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120, 20000));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
