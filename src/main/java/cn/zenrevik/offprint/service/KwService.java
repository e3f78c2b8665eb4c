/*
 * Runs the foreground audio service and the static binding logic that creates the shared player
 * and download proxies. connect() starts and binds the service, and the first onServiceConnected
 * builds both proxies, notifies app observers asynchronously and marks the state CONNECTED. While
 * the service is alive, it pauses playback for phone calls and for headset unplugging, registers
 * the media-button receiver and, if the preference is set, the lock-screen receiver. onDestroy
 * releases all of these and then exits the whole app.
 */
package cn.zenrevik.offprint.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.download.DownloadAgentImpl;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.media.AudioPlayerImpl;
import cn.zenrevik.offprint.media.MediaBtnReceiver;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IAppObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.receiver.lockscreen.LockScreenReceiver;
import cn.zenrevik.offprint.util.AppExitUtil;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.NotificationUtils;
import cn.zenrevik.offprint.view.MainActivity;

/*********************************************************
 * 该Service组件用于耳机控制
 *
 ********************************************************/
public class KwService extends Service {
    private static final String TAG = "AudioPlayerService";
    /**
     * One shared connection object, so unbindService is given the same instance that was used to
     * bind.
     */
    private static KwServiceConnection connection = new KwServiceConnection();
	private static ConnectStatus status = ConnectStatus.NO_CONNECT;
	private BroadcastReceiver _headsetPlugReceiver = new HeadsetPlugReceiver();
	private PhoneStateListener _callListener = new MyPhoneStateListener();
	
	/**
	 * Binding moves NO_CONNECT to BINDING, or DISCONNECTED to REBINDING, and both end at
	 * CONNECTED. A CONNECTED service goes to DISCONNECTED through disconnect() or a system
	 * disconnect.
	 */
	private enum ConnectStatus {
		NO_CONNECT, 
		BINDING, 
		CONNECTED, 
		DISCONNECTED, 
		REBINDING
	}
	
	/**
	 * Acts only from NO_CONNECT or DISCONNECTED, so repeated calls while binding or connected do
	 * nothing. If bindService fails, the status is left unchanged and a later call retries.
	 */
	public static final void connect() {
		if (status == ConnectStatus.NO_CONNECT
				|| status == ConnectStatus.DISCONNECTED) {
			Context ctx = App.getContext().getApplicationContext();
			Intent intent = new Intent(ctx, KwService.class);
			ctx.startService(intent);
			if (ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				if (status == ConnectStatus.NO_CONNECT) {
					status = ConnectStatus.BINDING;
				} else {
					status = ConnectStatus.REBINDING;
				}
			}
		}
	}

	public static final void disconnect() {
		// The status is changed first, so a second call returns early. The proxies are shut down
		// before the service is unbound and stopped.
		if (status == ConnectStatus.CONNECTED) {
			status = ConnectStatus.DISCONNECTED;
			
			_downloadAgent.onDestroy();
			_playerAgent.onDestoy();
			
			Context ctx = App.getContext().getApplicationContext();
			App.getContext().getApplicationContext().unbindService(connection);
			Intent intent = new Intent(ctx, KwService.class);
			App.getContext().getApplicationContext().stopService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent i) {
		// The returned binder carries no interface. The connection callback serves only as a
		// readiness signal.
		return new Binder();
	}
	
	public static boolean isConnected() {
		return status == ConnectStatus.CONNECTED;
	}
	
	/**
	 * Null until the first onServiceConnected has run.
	 */
	public static KwPlayer getPlayProxy() {
		return _playerAgent;
	}

	public static DownloadManager getDownloadProxy() {
		return _downloadAgent;
	}
	
	private static class KwServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			status = ConnectStatus.DISCONNECTED;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The proxies are built only on the first bind. A rebind from REBINDING keeps the
			// existing instances.
			if (status == ConnectStatus.BINDING) {
				AppLog.e("hah", "serviceConnected");
				_playerAgent = new KwPlayer(AudioPlayerImpl
						.getIns());
				_downloadAgent = new DownloadManager(DownloadAgentImpl.getIns());
			}
			// Observers are notified on every connect, including rebinds.
			MessageManager.getInstance().asyncNotify(MessageID.OBSERVER_APP, new MessageManager.Caller<IAppObserver>() {

				@Override
				public void call() {
					ob.IAppObserver_InitFinished();
				}
			});
			status = ConnectStatus.CONNECTED;
		}
	}
	
	private static KwPlayer _playerAgent;
	private static DownloadManager _downloadAgent;

	@Override
	public final void onCreate() {
        // 监听打电话，用于电话事件暂停音乐
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telMgr.listen(_callListener, PhoneStateListener.LISTEN_CALL_STATE);
        // 监听耳机事件，拔出耳机暂停播放
        registerReceiver(_headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerMediaBtn();
        // 是否锁屏
        boolean isOn = AppSPUtils.loadPrefBoolean("sp_screen_lock", false);
        // The lock screen is enabled only if the preference is true when the service is created.
        if (isOn) LockScreenReceiver.register(getApplicationContext());
    }

	private void registerMediaBtn() {
		// 强制实现媒体按钮响应
		 IntentFilter mMediaBtnFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		 // Maximum priority lets this receiver handle ordered media-button broadcasts before
		 // others.
		 mMediaBtnFilter.setPriority(Integer.MAX_VALUE);
			mMediaBtnFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
			// 将播放、暂停、停止按钮广播消息注册为最高优先级
			registerReceiver(MainActivity.mediaBtnReceiver, mMediaBtnFilter);
			MediaBtnReceiver.toggleEnable(App.getContext(), true);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
        // Each startService call, including the one from connect(), re-posts the empty foreground
        // notification.
        Notification notification = NotificationUtils.createNotification("", "", "");
        startForeground(NotificationUtils.NOTIFICATION_ID, notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public final void onDestroy() {
		AppLog.e(TAG, "Service onDestroy()");
		LockScreenReceiver.unregister(getApplicationContext());
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(_callListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(_headsetPlugReceiver);
		try {
			unregisterReceiver(MainActivity.mediaBtnReceiver);
		} catch (IllegalArgumentException e) {
			// MainController.appExit may have unregistered it already.
		}
		// Playback, downloads, the foreground state and the wake lock are all released before the
		// app-wide exit, so destroying the service ends the app.
		AudioPlayerImpl.getIns().onDestroy();
        DownloadAgentImpl.getIns().exit();
		stopForeground(true);
		// 释放所有资源，app退出
		App.getContext().releaseWakeLock();
		AppExitUtil.instance(App.getContext().getApplicationContext()).exit();
	}
	
    // 耳机线插拔监听器
    private class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Headset handling is on by default when the preference has never been saved.
			boolean hasSet = AppSPUtils.loadPrefBoolean("sp_headphone_pause", true);
			if (hasSet && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// The default of 4 matches neither branch, so an intent without a state extra is
				// ignored. A value of 0 means unplugged and pauses playback; 1 means plugged in
				// and re-registers media buttons.
				int state = intent.getIntExtra("state", 4);
				if (state == 0) {
					// 拔出耳机
					AudioPlayerImpl.getIns().pause();
				} else if (state == 1) {
					AppLog.e("MediaButtonReceiver", "耳机插入");			
					registerMediaBtn();
				}
			}
		}
    }

	// 电话监听器
	private class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * Records that this listener paused playback, so that on IDLE it resumes only playback it
		 * paused itself. For example, while audio is playing, RINGING pauses it and sets the flag,
		 * OFFHOOK finds nothing playing and does nothing, and IDLE toggles playback back on.
		 */
		private boolean isCalling = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			AppLog.v(TAG, "onCallStateChanged: " + state);
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (isCalling && _playerAgent != null) {
					_playerAgent.pauseOrResume();
					isCalling = false;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (_playerAgent != null && _playerAgent.isPlaying()) {
					isCalling = true;
					_playerAgent.pauseOrResume();
				}
				break;
			default:
				break;
			}
		}
	}
	
}
