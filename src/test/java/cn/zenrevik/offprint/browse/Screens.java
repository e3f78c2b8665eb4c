package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.stubserver.Host;

/** What the tests look at on the main screen: the page in a container, its list, a tap on a row. */
final class Screens {
	private Screens() {
	}

	static Fragment page(Activity main, int container) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(container);
	}

	static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.list_lv);
	}

	/** Taps data row i as a finger does: the list position counts the header rows. */
	static void tap(ListView lv, int i) {
		int pos = lv.getHeaderViewsCount() + i;
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, 0);
		Host.idle();
	}

	static boolean shows(Fragment page, String text) {
		return page != null && page.getView() != null && Host.visibleTexts(page.getView()).contains(text);
	}

	/** The width of the bitmap an image view shows: the server's images are 64 (icons), 120 (covers), 240. */
	static int shown(ImageView iv) {
		Drawable d = iv.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}
}
