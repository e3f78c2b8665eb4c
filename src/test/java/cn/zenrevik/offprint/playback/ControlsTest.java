/*
 * Plays chapter 1 of a book and works the mini-player bar: pause and resume, next and previous
 * with one tap dropped inside the debounce window, and a seek by dragging the bar. It also covers
 * the move to chapter 2 at the end and a stop at the end once sp_auto_next_play is false.
 * Steps.pastDebounce comes before each tap that must count.
 */
package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	@Test
	public void barButtonsSeekAutoNextAndPreCache() {
		Activity main = Steps.start();
		Steps.openBook(main, "历史演义", "三国演义");
		Steps.tapRow(main, "第1回 宴桃园豪杰三结义");
		Steps.await(() -> Steps.playing(100101));
		// once chapter 1 is downloaded, chapter 2 (15 s) is cached ahead
		File next = new File(DirUtils.getDirectory(DirUtils.TEMP_CACHE), "100102.aac.ktmp");
		// 44 + 8000 × 15 = 120044 bytes, a 44-byte header plus 8000 bytes a second for 15 s.
		// Waiting for the full size ensures the pre-cache finished before any chapter switch.
		Steps.await(() -> next.length() == 44 + 8000 * 15);

		ImageView playPause = main.findViewById(R.id.play_pause_btn);
		playPause.performClick();
		Host.idle();
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		// The icon is identified by the resource id its current drawable was created from.
		assertEquals(R.drawable.omplayer_start_normal, shadowOf(playPause.getDrawable().getCurrent()).getCreatedFromResId());
		Steps.pastDebounce();
		playPause.performClick();
		Steps.await(() -> Steps.playing(100101));

		Steps.pastDebounce();
		main.findViewById(R.id.play_next_btn).performClick();
		main.findViewById(R.id.play_pre_btn).performClick(); // within 500 ms of the last tap: dropped
		Steps.await(() -> Steps.playing(100102));
		// Checks that the playing mark moved in the list, not only that the player switched.
		Steps.await(() -> Steps.playingMark(main, "第2回 张翼德怒鞭督邮") && !Steps.playingMark(main, "第1回 宴桃园豪杰三结义"));
		Steps.pastDebounce();
		main.findViewById(R.id.play_pre_btn).performClick();
		Steps.await(() -> Steps.playing(100101));

		// once the bar shows the progress, dragging it to its middle seeks to half the duration
		SeekBar bar = main.findViewById(R.id.player_seekbar);
		Steps.elapse(1);
		Steps.await(() -> bar.getProgress() > 0);
		// Half the duration is taken before the drag so the position check below has a fixed
		// target.
		int half = KwPlayer.getIns().getDuration() / 2;
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is driven in the order a finger drag produces: start, progress change,
		// stop.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(bar.getMax() / 2);
		drag.onStopTrackingTouch(bar);
		Steps.await(() -> Steps.playing(100101) && KwPlayer.getIns().getPlayer().getCurrentPosition() >= half);

		// at the end it moves on to chapter 2; with sp_auto_next_play off it stops at the end
		Steps.elapse(10);
		Steps.await(() -> Steps.playing(100102));
		// Set only after chapter 2 is playing, so only chapter 2's end is affected.
		AppSPUtils.savePrefBoolean("sp_auto_next_play", false);
		Steps.Events events = new Steps.Events();
		Steps.elapse(20);
		Steps.await(() -> events.states.contains(PlayState.STOPPED));
		MediaPlayer mp = KwPlayer.getIns().getPlayer();
		// The end is reported as COMPLETED before the player reports STOPPED.
		assertTrue(events.states.indexOf(PlayState.COMPLETED) < events.states.indexOf(PlayState.STOPPED));
		assertEquals(100102, KwPlayer.getIns().getCurrentChapterRid());
		// The player may be null once stopped; null counts as not playing.
		assertFalse(mp != null && mp.isPlaying());
	}
}
