package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	@Test
	public void notificationMediaButtonsHeadsetCallsAndFocus() {
		Activity main = Steps.start();
		Steps.openBook(main, "历史演义", "三国演义");
		Steps.tapRow(main, "第1回 宴桃园豪杰三结义");
		Steps.await(() -> Steps.playing(100101));
		Steps.await(() -> Steps.cached(100102));

		// the notification's buttons
		broadcast(main, new Intent("PlayPauseBtn_Broadcast"));
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		broadcast(main, new Intent("PlayPauseBtn_Broadcast"));
		Steps.await(() -> Steps.playing(100101));
		broadcast(main, new Intent("NextBtn_Broadcast"));
		Steps.await(() -> Steps.playing(100102));
		broadcast(main, new Intent("PreBtn_Broadcast"));
		Steps.await(() -> Steps.playing(100101));

		// the headset button: one press pauses, a double press plays again then goes next, a long press goes back
		press(main, 1000, 1100);
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		press(main, 2000, 2100);
		press(main, 2300, 2400);
		Steps.await(() -> Steps.playing(100102));
		press(main, 4000, 5200);
		Steps.await(() -> Steps.playing(100101));

		// unplugging the headset pauses
		broadcast(main, new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		broadcast(main, new Intent("PlayPauseBtn_Broadcast"));
		Steps.await(() -> Steps.playing(100101));

		// a call pauses while it rings or is taken, and playback goes on when it ends
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Host.idle();
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Steps.await(() -> Steps.playing(100101));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.idle();
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Steps.await(() -> Steps.playing(100101));

		// audio focus lost for a while pauses, and gained back resumes
		AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Host.idle();
		assertFalse(KwPlayer.getIns().getPlayer().isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Steps.await(() -> Steps.playing(100101));
	}

	private static void broadcast(Activity main, Intent intent) {
		main.sendBroadcast(intent);
		Host.idle();
	}

	/** The headset key, down at {@code down} and up at {@code up} (event times in ms). */
	private static void press(Activity main, long down, long up) {
		for (KeyEvent key : new KeyEvent[] {
				new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0),
				new KeyEvent(down, up, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0) }) {
			main.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key), null);
			Host.idle();
		}
	}
}
