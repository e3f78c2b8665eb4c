/*
 * Checks that leaving through the exit dialog stores the playing book, chapter and position in the
 * recent table, and that a freshly built player restores them without starting playback. The test
 * plays chapter 100102 of book 1001 and moves the device clock four seconds. It then backs out to
 * the exit dialog, confirms, and reads the saved row. Building a new KwPlayer makes
 * AudioPlayerImpl hold a new playlist, which must carry the saved position while nothing plays.
 */
package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.media.AudioPlayerImpl;
import cn.zenrevik.offprint.player.CurrentPlay;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

	@Test
	public void exitSavesBookAndPositionAndTheNextStartRestoresThemWithoutPlaying() {
		Activity main = Steps.start();
		Steps.openBook(main, "历史演义", "三国演义");
		Steps.tapRow(main, "第2回 张翼德怒鞭督邮");
		Steps.await(() -> Steps.playing(100102));
		Steps.elapse(4);
		CurrentPlay played = AudioPlayerImpl.getIns().getPlaylist();
		// The position must reach at least 4000 after the four elapsed seconds, so the saved row
		// below has a non-zero position to restore.
		Steps.await(() -> played.mPosition >= 4000);

		// back to the home screen, then the exit dialog's 确定
		for (int i = 0; i < 6 && !exitShown(main); i++) {
			// At most six presses, each followed by idling. The loop stops as soon as the dialog's
			// 确定 is on screen, and a screen that never shows it cannot loop forever.
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Host.idle();
		}
		Steps.tap(main, "确定");
		RecentBean saved = DbManager.instance().queryLattestRecent();
		assertEquals(1001, saved.mBookId);
		assertEquals(100102, saved.mRid);
		// Index 1 is the tapped second chapter counted from zero, next to its rid 100102.
		assertEquals(1, saved.mIndex);
		assertTrue(saved.mPosition >= 4000);

		// next start: the service's first bind builds the player, which reads the recent table
		KwPlayer next = new KwPlayer(AudioPlayerImpl.getIns());
		// The constructor's restore may finish later. Waiting until the playlist object differs
		// from the old one ensures it is read only after the restore.
		Steps.await(() -> AudioPlayerImpl.getIns().getPlaylist() != played);
		CurrentPlay restored = AudioPlayerImpl.getIns().getPlaylist();
		assertEquals(100102, next.getCurrentChapterRid());
		assertEquals("第2回 张翼德怒鞭督邮", next.getCurChapterTitle());
		assertEquals(saved.mPosition, restored.mPosition);
		assertFalse(next.isPlaying());
		// Either no MediaPlayer exists yet, or the one that exists is not playing: restoring must
		// not start audio.
		assertTrue(next.getPlayer() == null || !next.getPlayer().isPlaying());
		assertNotSame(played, restored);
	}

	private static boolean exitShown(Activity main) {
		return Host.visibleTexts(main.getWindow().getDecorView()).contains("确定");
	}
}
