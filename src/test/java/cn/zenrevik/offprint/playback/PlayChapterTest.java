package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.offprint.util.NotificationUtils;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayChapterTest {

	@Test
	public void tappedChapterIsCachedThenPlayedWithBarMarkAndNotification() {
		Activity main = Steps.start();
		Steps.openBook(main, "历史演义", "三国演义");
		Steps.Events events = new Steps.Events();
		Steps.tapRow(main, "第1回 宴桃园豪杰三结义");
		Steps.await(() -> Steps.playing(100101));

		// convert_url2 gave the audio URL; the WAV (44 + 8000 bytes a second, 12 s) went into the cache folder
		File cached = new File(DirUtils.getDirectory(DirUtils.TEMP_CACHE), "100101.aac.ktmp");
		assertEquals(44 + 8000 * 12, cached.length());
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(KwPlayer.getIns().getPlayer()).getDataSource());
		assertTrue(events.states.indexOf(PlayState.BUFFERING) < events.states.indexOf(PlayState.PLAYING));
		assertTrue(events.states.indexOf(PlayState.BUFFERING) >= 0);

		// mini-player bar: title, pause icon, seek bar moving with the playback
		assertEquals("第1回 宴桃园豪杰三结义-张守义", ((TextView) main.findViewById(R.id.play_title_tv)).getText().toString());
		ImageView pause = main.findViewById(R.id.play_pause_btn);
		assertEquals(R.drawable.omplayer_pause_normal, shadowOf(pause.getDrawable().getCurrent()).getCreatedFromResId());
		Steps.elapse(3);
		SeekBar bar = main.findViewById(R.id.player_seekbar);
		Steps.await(() -> bar.getProgress() > 0);
		ImageView cover = main.findViewById(R.id.play_cover); // the book's cover in place of the default
		Steps.await(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.detail_img_default);

		// the playing mark is on the tapped row only
		Steps.await(() -> Steps.playingMark(main, "第1回 宴桃园豪杰三结义"));
		assertTrue(!Steps.playingMark(main, "第2回 张翼德怒鞭督邮"));

		// the playback notification shows the chapter and the artist
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		View shown = shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_ID).contentView.apply(main, null);
		assertEquals("第1回 宴桃园豪杰三结义", ((TextView) shown.findViewById(R.id.notify_chapter_name)).getText().toString());
		assertEquals("张守义", ((TextView) shown.findViewById(R.id.notify_artist)).getText().toString());

		// turned on its side on the home screen: the new activity's bar moves with the playback and pauses it
		((FragmentActivity) main).getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		main.recreate();
		Host.idle();
		Activity turned = MainActivity.Instance;
		assertNotSame(main, turned);
		SeekBar turnedBar = turned.findViewById(R.id.player_seekbar);
		int restored = turnedBar.getProgress(); // from the saved state
		Steps.elapse(2);
		Steps.await(() -> turnedBar.getProgress() > restored);
		turned.findViewById(R.id.play_pause_btn).performClick();
		Host.idle();
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
	}
}
