package cn.zenrevik.offprint.downloads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.fragment.BookDloadlistTabFrg;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a user's finger and eyes do on the download screens. */
final class Screens {
	private Screens() {
	}

	/** Taps the shown text: as a list or grid item when it sits in one, else as a click. */
	static void tap(View root, String text) {
		click(root, text);
		Host.idle();
	}

	/** A tap so quick that the app's main thread runs nothing meanwhile. */
	static void click(View root, String text) {
		View v = findScrolling(root, text);
		assertTrue("not on screen: " + text + " in " + Host.visibleTexts(root), v != null);
		View child = v;
		while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
			child = (View) child.getParent();
		}
		if (child.getParent() instanceof AdapterView && !v.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) child.getParent();
			int pos = list.getPositionForView(child);
			list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
		} else {
			while (!v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			v.performClick();
		}
	}

	/** The list row that shows the text. */
	static View row(View root, String text) {
		View child = findScrolling(root, text);
		while (!(child.getParent() instanceof AdapterView)) {
			child = (View) child.getParent();
		}
		return child;
	}

	/** A second passes (the app's double-tap guards read the wall clock); the main thread runs nothing. */
	static void later() {
		try {
			Thread.sleep(1100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Long-presses the list item that shows the text. */
	static void longPress(View root, String text) {
		View child = find(root, text);
		while (!(child.getParent() instanceof AdapterView)) {
			child = (View) child.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) child.getParent();
		int pos = list.getPositionForView(child);
		list.getOnItemLongClickListener().onItemLongClick(list, child, pos, list.getItemIdAtPosition(pos));
		Host.idle();
	}

	/** Finds the shown text, scrolling the lists to their start and then their end if need be. */
	static View findScrolling(View root, String text) {
		View v = find(root, text);
		for (int end = 0; v == null && end < 2; end++) {
			scroll(root, end == 1);
			v = find(root, text);
		}
		return v;
	}

	/** Scrolls every shown list to its start or end. */
	static void scroll(View v, boolean toEnd) {
		if (v instanceof AdapterView && v.isShown()) {
			((AdapterView<?>) v).setSelection(toEnd ? ((AdapterView<?>) v).getCount() - 1 : 0);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				scroll(((ViewGroup) v).getChildAt(i), toEnd);
			}
		}
		Host.idle();
	}

	static boolean shows(View root, String text) {
		return find(root, text) != null;
	}

	static void waitText(View root, String text, long ms) {
		assertTrue("never shown: " + text + " in " + Host.visibleTexts(root),
				Host.waitFor(() -> shows(root, text), ms));
	}

	static View find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Opens the batch download screen of the book page on screen, as the app's screens open. */
	static void openBatches() {
		NavigationUtils.navigate(R.id.app_child_layout, new BookDloadlistTabFrg());
		Host.idle();
	}

	/** Taps a batch and confirms it. */
	static void downloadBatch(View root, String batch) {
		tap(root, batch);
		tap(root, "确定");
	}

	/**
	 * Opens 杨家将's batch screen and taps {@code batch} just as the connection drops, before the
	 * OS tells the app: its ten tasks end FAILED.
	 */
	static View failBatch(Activity main, String batch) {
		View root = openBook(main, "第1折", "戏曲曲艺", "杨家将");
		openBatches();
		network(NONE, false);
		downloadBatch(root, batch);
		waitAll(1009, 10, DownloadState.FAILED, 10000);
		return root;
	}

	static Fragment top(Activity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.app_child_layout);
	}

	/** From the home screen through the named items to a book page whose first chapter shows. */
	static View openBook(Activity main, String firstChapter, String... path) {
		View root = main.getWindow().getDecorView();
		for (String item : path) {
			assertTrue("never shown: " + item, Host.waitFor(() -> findScrolling(root, item) != null, 20000));
			tap(root, item);
		}
		waitText(root, firstChapter, 20000);
		return root;
	}

	/** The title bar's left (back) or right button of the screen on top. */
	static void titleButton(Activity main, boolean right) {
		top(main).getView().findViewById(right ? R.id.iv_right_btn : R.id.iv_left_btn).performClick();
		Host.idle();
	}

	/** The device's network: none, mobile or Wi-Fi; with the broadcast the OS sends, if asked. */
	static void network(int type, boolean broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		cm.setActiveNetworkInfo(type == ConnectivityManager.TYPE_WIFI ? wifi : type == ConnectivityManager.TYPE_MOBILE ? mobile : null);
		if (broadcast) {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Host.idle();
		}
	}

	static final int NONE = -1;

	private static NetworkInfo info(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Waits until every task of the book is in the state. */
	static void waitAll(int bookId, int count, DownloadState state, long ms) {
		assertTrue("tasks of " + bookId + " never all " + state, Host.waitFor(() -> {
			List<DownloadBean> list = DownloadManager.getIns().getAllDownloadByBook(bookId);
			if (list == null || list.size() != count) {
				return false;
			}
			for (DownloadBean b : list) {
				if (b.mStatus != state) {
					return false;
				}
			}
			return true;
		}, ms));
	}
}
