/*
 * Checks how browsing copes with server failures. A category list fetched while the server is
 * stopped shows its failure layout and recovers through the reload button. A list reopened while
 * the server is down keeps its last answer. Book pages whose chapter fetch fails show the failure
 * layout and a toast. Host.stopServer and Host.server are switched between steps, so where those
 * calls sit decides which fetch fails. Two small cases feed the reply translaters directly.
 */
package cn.zenrevik.offprint.browse;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.datatranslater.JsonTranslater;
import cn.zenrevik.offprint.datatranslater.UnzipTranslater;
import cn.zenrevik.offprint.fragment.BookPlaylistTabFrg;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

	@Test
	public void serverDownListFailsAndReloadsEmptyBookFails() {
		Host.server();
		Activity main = Host.launch();
		ListView home = Screens.list(Screens.page(main, R.id.main_layout));
		assertTrue(Host.waitFor(() -> home.getAdapter().getCount() > 3, 20000));

		// The server stops before the tap, so the list's first fetch is the one that fails.
		Host.stopServer();
		Screens.tap(home, 2); // 有声小说
		Fragment list = Screens.page(main, R.id.app_child_layout);
		View failed = list.getView().findViewById(R.id.load_failed_layout);
		assertTrue(Host.waitFor(() -> failed.isShown(), 30000));

		Host.server();
		// The server comes back before the reload click, so the same fragment fetches again; its
		// failure layout must then be hidden.
		list.getView().findViewById(R.id.btn_reload).performClick();
		assertTrue(Host.waitFor(() -> Screens.shows(list, "牡丹亭"), 20000));
		assertFalse(failed.isShown());

		// opened again while the server is down: the list kept from the last answer stays on screen
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.stopServer();
		Host.waitFor(() -> false, 600); // a second tap, past the list's 500 ms guard
		Screens.tap(home, 2);
		Fragment again = Screens.page(main, R.id.app_child_layout);
		// The back key popped the earlier list, so the second tap must build a fresh fragment.
		assertTrue(again != list);
		View failedAgain = again.getView().findViewById(R.id.load_failed_layout);
		// assertFalse on a 3 s wait means the failure layout must stay hidden for the whole wait,
		// while the title from the earlier answer is still shown.
		assertFalse(Host.waitFor(() -> failedAgain.isShown(), 3000));
		assertTrue(Screens.shows(again, "牡丹亭"));

		// The server is up here, yet a book with no chapters must still show the failure layout
		// and the failure toast, the same as a fetch that failed.
		Host.server();
		Screens.tap(Screens.list(again), 1); // 牡丹亭 has no chapters yet
		Fragment book = Screens.page(main, R.id.app_child_layout);
		assertTrue(book instanceof BookPlaylistTabFrg);
		View bookFailed = book.getView().findViewById(R.id.load_failed_layout);
		assertTrue(Host.waitFor(() -> bookFailed.isShown(), 20000));
		assertEquals("获取列表失败", ShadowToast.getTextOfLatestToast());

		// a book opened while the server is down (the device still online): its page says it failed
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.stopServer();
		// The toast is cleared so that the final check can only pass on a toast raised by this
		// second book page.
		ShadowToast.reset();
		Host.waitFor(() -> false, 600);
		Screens.tap(Screens.list(again), 0); // 白蛇传, never opened
		Fragment other = Screens.page(main, R.id.app_child_layout);
		assertTrue(other instanceof BookPlaylistTabFrg && other != book);
		View otherFailed = other.getView().findViewById(R.id.load_failed_layout);
		assertTrue(Host.waitFor(() -> otherFailed.isShown(), 30000));
		assertEquals("获取列表失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tinyJsonReplyIsRead() {
		// The smallest JSON object must come back from getData with Data printing as "{}".
		assertEquals("{}", JsonTranslater.getIns().getData("{}".getBytes()).Data.toString());
	}

	@Test
	public void zippedReplyCutShortAfterItsSigLineIsRejected() {
		// The reply holds a sig line and four bytes of body; getData must return null for it.
		assertNull(UnzipTranslater.getIns().getData("sig=1\r\n1234".getBytes()));
	}
}
