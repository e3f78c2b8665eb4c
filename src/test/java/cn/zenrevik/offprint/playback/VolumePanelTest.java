/*
 * Drives the volume keys during playback and checks the stream volume, the panel's seek bar and
 * hint text, boost mode past the maximum, and the panel closing after three idle seconds. Boost is
 * verified by reading the controller's private mVol object and its mEqualizer through reflection.
 * Switching boost off and on must build a new Equalizer and release the old one, which shows when
 * the old one throws IllegalStateException.
 */
package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.controller.MainPlayController;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.tool.KwSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VolumePanelTest {

	@Test
	public void volumeKeysSetTheVolumeOpenThePanelBoostPastMaxAndItClosesByItself() {
		Activity main = Steps.start();
		Steps.openBook(main, "历史演义", "三国演义");
		Steps.tapRow(main, "第1回 宴桃园豪杰三结义");
		Steps.await(() -> Steps.playing(100101));
		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Half the maximum leaves room to step up; with a maximum of 15, before is 7.
		int before = max / 2;
		am.setStreamVolume(AudioManager.STREAM_MUSIC, before, 0);

		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		View panel = main.findViewById(R.id.volume_controller_dialog);
		KwSeekBar bar = main.findViewById(R.id.volume_seekbar);
		TextView hint = main.findViewById(R.id.vol_indicate_tv);
		assertEquals(before + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(before + 1, bar.getProgress());
		// The hint divides by max + 1 because the bar has one step more than the stream. With max
		// 15 and volume 8, integer division 8 * 100 / 16 gives "50%".
		assertEquals((before + 1) * 100 / (max + 1) + "%", hint.getText().toString());

		// at the maximum one more press switches to the boost mode: an Equalizer on the player's session
		for (int i = before + 1; i <= max; i++) {
			// Runs max - before times. With max 15 and before 7, seven presses take the volume
			// from 8 to 15, and the eighth switches to boost.
			key(main, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Boost shows as bar progress max + 1, while the stream itself stays at max.
		assertEquals(max + 1, bar.getProgress());
		assertEquals("增音模式启动", hint.getText().toString());
		assertEquals(R.drawable.bg_volumn_panel_plus, shadowOf(main.findViewById(R.id.volume_lr).getBackground()).getCreatedFromResId());
		Object vol = field(MainPlayController.instance(null), "mVol");
		Equalizer eq = (Equalizer) field(vol, "mEqualizer");
		assertTrue(eq.getEnabled());
		// Band 0 is not checked; every later band must sit at the top of the allowed level range.
		for (short band = 1; band < eq.getNumberOfBands(); band++) {
			assertEquals(eq.getBandLevelRange()[1], eq.getBandLevel(band));
		}
		// boost off and on again: each switch builds a new Equalizer, and the one before is released
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("增音模式启动", hint.getText().toString());
		assertTrue(((Equalizer) field(vol, "mEqualizer")).getEnabled());
		// The Equalizer read before the switch has been released, so any call on it now throws.
		assertThrows(IllegalStateException.class, eq::getEnabled);

		// three seconds without a change close the panel
		Steps.elapse(3);
		// Moving the main looper's clock runs the panel's delayed close.
		assertTrue(panel.getVisibility() != View.VISIBLE);
	}

	/** The controller keeps its Equalizer to itself: read it as the audio system would see it. */
	private static Object field(Object owner, String name) {
		// Any reflection failure, such as a renamed field, becomes an AssertionError, so it fails
		// the test like an assertion.
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void key(Activity main, int code) {
		// Sends the whole press, down then up, and idles so anything the handlers posted runs
		// before the next assertion.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Host.idle();
	}
}
