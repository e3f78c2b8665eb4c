package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the playback tests: the user's taps and the waits they need. */
final class Steps {
	private Steps() {
	}

	/** The device with its SD card, the stub server, and the app started from the launcher. */
	static Activity start() {
		Host.server();
		Host.sdCard(1024);
		return Host.launch();
	}

	/** From the home screen to the book page: 评书 → a sub-category → the book. */
	static void openBook(Activity a, String category, String book) {
		tapRow(a, "评书");
		tapRow(a, category);
		tapRow(a, book);
	}

	/** Waits for a row showing {@code text} in a list on screen and taps it. */
	static void tapRow(Activity a, String text) {
		View v = row(a, text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		Host.idle();
	}

	/** Waits for a row showing {@code text} in a list on screen. */
	static View row(Activity a, String text) {
		View[] found = new View[1];
		await(() -> (found[0] = find(a.getWindow().getDecorView(), text, true)) != null);
		View v = found[0];
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The row of {@code chapter} on the book page shows the playing mark. */
	static boolean playingMark(Activity a, String chapter) {
		return row(a, chapter).findViewById(R.id.chapter_playing_sign).getVisibility() == View.VISIBLE;
	}

	/** The MediaPlayer is playing chapter {@code rid}. */
	static boolean playing(int rid) {
		MediaPlayer mp = KwPlayer.getIns().getPlayer();
		return KwPlayer.getIns().getCurrentChapterRid() == rid && mp != null && mp.isPlaying();
	}

	/** Chapter {@code rid} is wholly in the cache folder. */
	static boolean cached(int rid) {
		DownloadBean bean = DownloadManager.getIns().getCacheOrDownload(rid);
		return bean != null && bean.mStatus == DownloadState.COMPELETED;
	}

	static void await(BooleanSupplier done) {
		assertTrue(Host.waitFor(done, 20000));
	}

	/** MultiOperationUtil debounces taps on the wall clock: lets 500 ms pass. */
	static void pastDebounce() {
		Host.waitFor(() -> false, 600);
	}

	/** Moves the device clock (media progress, timers). */
	static void elapse(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Records what the player tells its observers. */
	static final class Events extends PlayerObserver {
		final List<PlayState> states = new ArrayList<>();
		final List<String> errors = new ArrayList<>();

		Events() {
			MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, this);
		}

		@Override
		public void onStateChanged(PlayState oldState, PlayState newState) {
			states.add(newState);
		}

		@Override
		public void onError(PlayError playError, DownloadError downloadError) {
			errors.add(playError + "/" + downloadError);
		}
	}

	/** Taps the button (or any view) on screen showing {@code text}. */
	static void tap(Activity a, String text) {
		View[] found = new View[1];
		await(() -> (found[0] = find(a.getWindow().getDecorView(), text, false)) != null);
		found[0].performClick();
		Host.idle();
	}

	private static View find(View v, String text, boolean inList) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && (!inList || inList(v))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text, inList);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static boolean inList(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (p instanceof AdapterView) {
				return true;
			}
		}
		return false;
	}
}
