/*
 * Checks cover loading in the lists. Icons on the home list load, rows scrolled into view during a
 * drag wait for their icons until the finger lifts and the fling ends, and a book list shows
 * covers, with the default drawable for a book that has none. Touch events are built by hand with
 * increasing event times, and the main looper is idled to let the fling finish.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cn.zenrevik.offprint.R;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	@Test
	public void coversLoadDefaultWithoutAndPauseWhileScrolling() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));
		// Child 1's icon at 64 px confirms that images load at all, before the drag is tested.
		ImageView first = home.getChildAt(1).findViewById(R.id.album_cover);
		assertTrue(Host.waitFor(() -> Screens.shown(first) == 64, 20000));

		// a finger drags the list up: rows scrolled into view wait for their icons until it lets go
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px above the list's bottom edge and moves up to y = 10, scrolling
		// later rows into view.
		int x = home.getWidth() / 2, y = home.getHeight() - 10;
		home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 30, 0));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 10, 0));
		Host.idle();
		ImageView late = rowIcon(home, "儿童故事");
		// While the finger is still down, the newly shown row must not get its 64 px icon within
		// 1.5 s.
		assertFalse(Host.waitFor(() -> Screens.shown(late) == 64, 1500));
		home.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the fling it let go with ends
		// After the finger lifts and the fling ends, the same row must get its icon.
		assertTrue(Host.waitFor(() -> Screens.shown(late) == 64, 20000));

		Screens.tap(home, 2); // 有声小说
		ListView lv = Screens.list(Screens.page(main, R.id.app_child_layout));
		assertTrue(Host.waitFor(() -> lv.getChildCount() > 1, 20000));
		ImageView cover = lv.getChildAt(0).findViewById(R.id.album_cover);
		// A book-list cover is the 120 px image, unlike the 64 px category icons.
		assertTrue(Host.waitFor(() -> Screens.shown(cover) == 120, 20000));
		ImageView none = rowIcon(lv, "牡丹亭");
		// A book with no cover keeps the drawable built from detail_img_default.
		assertEquals(R.drawable.detail_img_default, shadowOf(none.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Finds a visible row by its album_name text and returns that row's cover view; rows without
	 * an album_name view are skipped.
	 */
	private static ImageView rowIcon(ListView lv, String name) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView tv = row.findViewById(R.id.album_name);
			if (tv != null && name.contentEquals(tv.getText())) {
				return row.findViewById(R.id.album_cover);
			}
		}
		// Only visible children are searched, so a row scrolled off screen also ends here.
		throw new AssertionError(name + " not on screen");
	}
}
