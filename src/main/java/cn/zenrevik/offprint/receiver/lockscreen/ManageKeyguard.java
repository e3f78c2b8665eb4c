package cn.zenrevik.offprint.receiver.lockscreen;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

@SuppressWarnings("deprecation")
public class ManageKeyguard {
	 public static final String TAG = "kuwo";
		/**
		 * This static state is shared by all callers and guarded by the class lock, since every
		 * method is static synchronized.
		 */
		private static KeyguardManager myKM = null;
		private static KeyguardManager.KeyguardLock myKL = null;

		/**
		 * The first context supplied fixes the cached manager until release().
		 */
		public static synchronized void initialize(Context context) {
			if (myKM == null) {
				myKM = (KeyguardManager) context
						.getSystemService(Context.KEYGUARD_SERVICE);
			}
		}

		/**
		 * Drop the keyguard manager and lock references
		 */
		public synchronized static final void release(Context context) {
			// Set to null
			myKM = null;
			// Dropping myKL does not re-enable the keyguard. Call reenableKeyguard() first if it
			// is still disabled.
			myKL = null;
		}

		/**
		 * Disable the keyguard
		 */
		public static synchronized void disableKeyguard(Context context) {
			initialize(context);
			// Each call replaces the previous lock reference, so reenableKeyguard() only affects
			// the latest one. Without the DISABLE_KEYGUARD permission, the SecurityException is
			// swallowed and the keyguard stays on.
			myKL = myKM.newKeyguardLock(TAG);
			try {
				myKL.disableKeyguard();
			} catch (SecurityException e) {
			}
		}

		/**
		 * Whether a secure lock is set
		 */
		@SuppressLint("NewApi")
		public synchronized static boolean isKeyguardSecure(Context context) {
			initialize(context);
			boolean pattern = false;
			try {
				// A value of 1 here means secure. KeyguardManager is consulted only when the
				// setting is absent. On platforms lacking isKeyguardSecure the result is false.
				int lockPatternEnable = Settings.Secure.getInt(
						context.getContentResolver(), "lock_pattern_autolock");
				
				if (lockPatternEnable == 1) {
					pattern = true;
				} else {
					pattern = false;
				}
			} catch (Settings.SettingNotFoundException e) {
				try {
					pattern = myKM.isKeyguardSecure();
				} catch (NoSuchMethodError e2) {
					pattern = false;
				}
				
			}
			return pattern;
		}

		public synchronized static boolean inKeyguardRestrictedInputMode() {
			// Returns false until initialize() has run.
			if (myKM != null) {
				return myKM.inKeyguardRestrictedInputMode();
			}
			return false;
		}

		/**
		 * Enable the keylock from android
		 */
		public synchronized static void reenableKeyguard() {
			// Clearing myKL makes a repeated call a no-op.
			if (myKM != null && myKL != null) {
				myKL.reenableKeyguard();
				myKL = null;
			}
		}

		/**
		 * Exit the keyguard securely
		 *
		 * The Callback has to implement an action, to launch the app after a
		 * successful exit
		 */
		public synchronized static void exitKeyguardSecurely(
			final LaunchOnKeyguardExit callback) {
			try {
				Log.v(TAG, "--Trying to exit keyguard securely");
				// With no manager, nothing happens and the callback is never invoked.
				if (myKM != null) {
					myKM.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
						public void onKeyguardExitResult(boolean success) {
							// The keyguard is re-enabled whether or not the exit succeeded.
							reenableKeyguard();
							if (success) {
								Log.v(TAG, "--Keyguard exited securely");
								callback.LaunchOnKeyguardExitSuccess();
							} else {
								Log.v(TAG, "--Keyguard exit failed");
							}
						}
					});
				}
			} catch (Throwable t) {
			};
		}

		/**
		 * Callback interface to be implemented, to launch some Action after
		 * exitkeyguard securely
		 */
		public interface LaunchOnKeyguardExit {
			public void LaunchOnKeyguardExitSuccess();
		}
	
}
