/*
 * Turns headset and media button broadcasts into commands on the KwPlayer singleton when the
 * headphone-control preference is on. onReceive pairs each key down with its up, and playKeyAction
 * classifies the press by how long it was held. Long presses go to the previous item, a second
 * quick press within the span goes to the next, and other presses toggle play and pause through
 * playOrPause.
 */
package cn.zenrevik.offprint.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;

import java.lang.reflect.Method;

public class MediaBtnReceiver extends BroadcastReceiver {
	
	private final String mTAG = "MediaButtonReceiver";
	// 是否是按下状态
	private static boolean mDown = false;
	// 上一次点击的时间（毫秒）
	private static long mLastClickTime;
	// 上一次地快速播放的时间
	private static long mLastQuickPressTime = 0;
	// 快速按下的次数
	private static int mQuickPressNum = 0;
	// 两次快速按下的时间间隔（毫秒）
	private static final int CONTINUOUS_QUICK_PRESS_SPAN = 500;
	// 长按下时间（毫秒）
	private static final int LONG_PRESS_DELAY = 1000;
	// 快速按下时间（毫秒）
	private static final int QUICK_PRESS_DELAY = 250;

	/**
	 * 注册和取消监听方法
	 * 
	 * @param context
	 *            上下文
	 * @param enabled
	 *            要注册true或者取消false
	 */
	public static void toggleEnable(Context context, boolean enabled) {
		// The AudioManager methods are looked up by name through reflection, and any Throwable
		// from the lookup or the call is caught, so the caller sees no failure.
		try {
			AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
			ComponentName mbr = new ComponentName(context, MediaBtnReceiver.class);
			if (enabled) {
				Method registermethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver",
						ComponentName.class);
				registermethod.invoke(am, mbr);
			} else {
				Method unRegisterMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
						ComponentName.class);
				unRegisterMethod.invoke(am, mbr);
			}
		} catch (Throwable t) {
			t.getMessage();
		}
	}

	public final void onReceive(Context context, Intent intent) {
		AppLog.e(mTAG, "shoudao");
		boolean control = AppSPUtils.loadPrefBoolean(
				"sp_headphone_control", true);
		// With the preference off nothing is done; with it on (the default), abortBroadcast stops
		// an ordered broadcast from reaching lower-priority receivers.
		if (control) {
			abortBroadcast();
			GlobalData.SEND_HEADSET_MSG = true;
			// 获得KeyEvent对象
			KeyEvent keyEvent = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (keyEvent == null)
				return;
			AppLog.e(mTAG, "Action ---->");
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

				// 获得按键字节码
				int keyCode = keyEvent.getKeyCode();
				// 获得按键动作(按下/松开)
				int keyAction = keyEvent.getAction();
				// 获得事件产生时间
				long downtime = keyEvent.getEventTime();

				switch (keyCode) {
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// Repeated DOWN events while the key is held are ignored, so mLastClickTime
					// keeps the first press time and the UP handler measures the full hold; an UP
					// without a recorded DOWN is dropped.
					if (keyAction == KeyEvent.ACTION_DOWN) {
						// 按下动作控制变量设为true,记录按下时间
						if (!mDown) {
							mDown = true;
							mLastClickTime = downtime;
						}
					} else if (keyAction == KeyEvent.ACTION_UP && mDown) {
						// 判断是否已经按下状态
						downtime = keyEvent.getEventTime();
						// 松开动作控制变量设为false,作下一轮判断
						AppLog.e(mTAG, "up+"+downtime);
						mDown = false;
						playKeyAction(downtime, context);
					}
					break;
				// Toggles pause and resume directly, skipping the checks in playOrPause.
				case KeyEvent.KEYCODE_MEDIA_STOP:
					KwPlayer.getIns().pauseOrResume();
					break;
				}
			}

		}

	}

	/**
	 * 播放的事件处理方法
	 * 
	 * @param downtime
	 *            long
	 * @param context
	 *            Context
	 */
	private void playKeyAction(long downtime, Context context) {
		// 计算与上次点击时间的间隔
		long elpased = downtime - mLastClickTime;
		AppLog.e(mTAG, "elpased"+elpased);
		// A hold of 1000 ms or more means previous and clears the quick-press count.
		if (elpased >= LONG_PRESS_DELAY) {
			// 播放前一首

			mQuickPressNum = 0;
			AppLog.e(mTAG, "playpre");
			KwPlayer.getIns().previous();
		} else {
			// A hold of at most 250 ms counts as quick; the count restarts unless the previous
			// quick release was at most 500 ms earlier. For example, releases at 10000 and 10400
			// ms give counts 1 then 2, so the first toggles play and pause and the second calls
			// next.
			if (elpased <= QUICK_PRESS_DELAY) {
				// 如果当前时间与上一次快速按下时间间隔过大, 重置快速按下次数
				if (downtime - mLastQuickPressTime > CONTINUOUS_QUICK_PRESS_SPAN) {
					mQuickPressNum = 0;
				}

				// 累加快速按下次数
				mQuickPressNum++;
				// 更新上次快速按下时间
				mLastQuickPressTime = downtime;

				if (mQuickPressNum >= 2) {
					AppLog.e(mTAG, "playnext");
					KwPlayer.getIns().next();
				} else {
					AppLog.e(mTAG, "playorstop");
					playOrPause();
				}

			} else {
				// 快速按下次数重置为0
				mQuickPressNum = 0;
				// 更新上次快速按下时间
				mLastQuickPressTime = downtime;
				// A hold between 250 and 1000 ms resets the count, so it cannot pair with a later
				// quick press.
				AppLog.e(mTAG, "playorstop");
				playOrPause();
			}
		}
	}

	/**
	 * 播放暂停事件处理方法
	 */
	private void playOrPause() {
		// The checks run in order and only the first failure's toast is shown; the toggle happens
		// only when the SD card is available, space exceeds 10 and a book is loaded.
		if (!AppUtils.getSDstatus()) {
			AppUtils.showToast(Constants.TIP_NO_SDCARD_PLAY);
		} else if (AppUtils.getAvailableSpace() <= 10) {
			AppUtils.showToast(Constants.TIP_NO_SPACE);
		} else if (KwPlayer.getIns().getCurrentBook() == null) {
			AppUtils.showToast(Constants.TIP_PLAYING_NONE);
		} else {
			KwPlayer.getIns().pauseOrResume();
		}
	}

}
