/*
 * Shows the lock-screen activity when the screen turns off while audio is playing. It does this
 * through one static screen-off receiver that register and unregister add and remove exactly once,
 * guarded by the isRegist flag.
 */
package cn.zenrevik.offprint.receiver.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.tingshudxb.ui.lockscreen.LockScreenActivity;

public class LockScreenReceiver {
	private static boolean isRegist = false;

	/**
	 * A single shared instance, so that unregister removes the same object that register added.
	 */
	private static BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The player state is read for every broadcast. Any exception from checking the state
			// or starting the activity is swallowed.
			boolean isPlaying = KwPlayer.getIns().isPlaying();
			try {
				if (Intent.ACTION_SCREEN_OFF.equals(action)&&isPlaying) {
					StartLock(context);
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Returns false and registers nothing on an old MIUI build or when the receiver is already
	 * registered. It returns true only when it actually registers.
	 */
	public static boolean register(final Context ctx) {
		if (LockScreenCompatibilityUtil.isBadSysRom(ctx))
			return false;
		
		if (isRegist)
			return false;
		// 屏幕关闭广播
		IntentFilter mScreenOffFilter = new IntentFilter();
		mScreenOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenOffFilter.setPriority(Integer.MAX_VALUE);
		mScreenOffFilter.addAction("com.kuwo.player.intent.action.SCREEN_OFF");
		// Screen-off broadcasts reach only receivers registered in code, so this receiver cannot
		// be declared statically.
		ctx.registerReceiver(mScreenOffReceiver, mScreenOffFilter);

		isRegist = true;
		return true;
	}
	public static void unregister(final Context ctx) {
		// The flag check avoids unregistering a receiver that is not registered, which Android
		// rejects with an exception.
		if (isRegist) {
			ctx.unregisterReceiver(mScreenOffReceiver);
			isRegist = false;
		}
	}
	private static void StartLock(Context context) {
		Intent lockscreen = new Intent(context, LockScreenActivity.class);
		// NEW_TASK is required because the context here is usually not an Activity.
		lockscreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(lockscreen);
	}
}
