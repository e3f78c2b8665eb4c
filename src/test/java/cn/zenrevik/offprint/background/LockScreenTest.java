/*
 * With the lock-screen preference on and a local chapter playing, a screen-off broadcast must
 * start LockScreenActivity. Built from that intent, the activity shows over the lock screen and
 * shows the book and chapter titles. Its play button pauses playback and switches to the start
 * icon, and leaving the activity finishes it.
 */
package cn.zenrevik.offprint.background;

import android.app.Application;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.lockscreen.LockScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

	@Test
	public void screenOffWhilePlayingShowsLockScreen() throws Exception {
		// Set before launch, so the receiver is active when the screen goes off.
		AppSPUtils.savePrefBoolean("sp_screen_lock", true);
		Host.launch();
		LocalChapter.play("锁屏之书", "第一回.mp3");

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());

		// Built from the intent the receiver started, so the activity gets whatever extras that
		// intent carries.
		ActivityController<LockScreenActivity> lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
		LockScreenActivity act = lock.get();
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		List<String> texts = Host.visibleTexts(act.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("锁屏之书") && texts.contains("第一回.mp3"));

		act.findViewById(R.id.lock_play_btn).performClick();
		assertTrue(Host.waitFor(() -> !KwPlayer.getIns().isPlaying(), 5000));
		// Once playback is paused, the button's drawable comes from player_start_selector.
		assertEquals(R.drawable.player_start_selector,
				shadowOf(((android.widget.ImageView) act.findViewById(R.id.lock_play_btn)).getDrawable()).getCreatedFromResId());

		// Simulates the user leaving, for example by pressing Home, after which the activity must
		// be finishing.
		lock.userLeaving();
		assertTrue(act.isFinishing());
	}
}
