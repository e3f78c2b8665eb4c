/*
 * Runs the floating bubble as a system overlay window and carries out the play/pause and stop
 * requests it receives as start commands. onCreate builds the window parameters, restores the
 * saved position, adds the inflated BubbleLayout and broadcasts whether the player is playing.
 * While the sp_buble_control preference is true, a handler checks once a second whether a home
 * screen is in front and shows the bubble only then. Taps on the bubble come back as
 * com.play.controller, which toggles the player. com.bubble.stop hides the bubble and ends the
 * service.
 */
package cn.zenrevik.offprint.bubble;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.MultiOperationUtil;

import java.util.ArrayList;
import java.util.List;

public class BubbleService extends Service
{
	private static final String TAG = "BubbleService";

	private WindowManager mWindowManager;
	private BubbleLayout mBubbleLayout;
	private final WindowManager.LayoutParams mBubbleLayoutParams = new WindowManager.LayoutParams();

	private static final int HANDLE_CHECK_ACTIVITY = 100011;
	private ActivityManager mActivityManager = null;

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLE_CHECK_ACTIVITY:

					// When the preference is false the check is not scheduled again, so the loop
					// stays stopped until onCreate runs in a new service instance.
					if (AppSPUtils.loadPrefBoolean(
							"sp_buble_control", false))
					{
						if (isHome())
						{
							mBubbleLayout.setVisibility(View.VISIBLE);
						} else
						{
							mBubbleLayout.setVisibility(View.GONE);
						}
						mHandler.sendEmptyMessageDelayed(
								HANDLE_CHECK_ACTIVITY, 1000);
					}
					break;
			}
		}
	};

	public final IBinder onBind(Intent intent)
	{
		return null;
	}

	public final void onCreate()
	{
		Log.d(TAG, "onCreate()");
		super.onCreate();
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// sendEmptyMessage only queues the check on this thread's handler, so it runs after
		// onCreate returns, by which time mBubbleLayout has been inflated.
		mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);// 定时检查当前是否在桌面

		mBubbleLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// NOT_TOUCH_MODAL lets touches outside the bubble reach the windows behind it, and
		// NOT_FOCUSABLE keeps key input away from it.
		mBubbleLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mBubbleLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mBubbleLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mBubbleLayoutParams.format = PixelFormat.RGBA_8888;
		// Top-left gravity makes x and y offsets from the screen's top-left corner, matching the
		// coordinates BubbleLayout computes from raw touch points.
		mBubbleLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		// 初始化左边和上边的位置
		mBubbleLayoutParams.x = AppSPUtils.loadPrefInt(
				"sp_bubble_x", mWindowManager.getDefaultDisplay().getWidth());
		// Without saved values the bubble starts at x equal to the display width and 220 px above
		// the display's bottom.
		mBubbleLayoutParams.y = AppSPUtils.loadPrefInt(
				"sp_bubble_y", mWindowManager.getDefaultDisplay().getHeight()-220);

		if (mBubbleLayout == null)
		{
			mBubbleLayout = (BubbleLayout) LayoutInflater.from(this).inflate(
					R.layout.bubble, null);
		}
		// Both must be set before the first touch, since BubbleLayout moves the window through
		// them.
		mBubbleLayout.setWindowManager(mWindowManager);
		mBubbleLayout.setParams(mBubbleLayoutParams);
		try
		{
			Log.i(TAG, "addView()");
			// If adding the window or sending the broadcast throws, the service stops itself.
			mWindowManager.addView(mBubbleLayout, mBubbleLayoutParams);
			
			if(KwPlayer.getIns().isPlaying()){
				Intent intent = new Intent();
				intent.setAction("cn.zenrevik.tingshugb.bubble.playing");
				sendBroadcast(intent);
			}
			else{
				Intent intent = new Intent();
				intent.setAction("cn.zenrevik.tingshugb.bubble.stop");
				sendBroadcast(intent);
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// 当注入失败后停止自身
			stopSelf();
		}
	}

	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStartCommand()");
		if (intent == null)
		{
			// A restart with no intent carries no action, so nothing else is done.
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if ("com.play.controller".equals(action))
		{
			Log.d(TAG, "onStartCommand()==>>com.play.controller");
			mBubbleLayout.setVisibility(View.VISIBLE);
			// Both branches end in pauseOrResume, except when there is no current chapter and no
			// recent book, where only a toast is shown. The book found is not passed to the
			// player.
			if (MultiOperationUtil.CanExcute("BubbleService"))
			{
				if (KwPlayer.getIns().getCurrentChapter()==null)
				{					
					Log.d(TAG, "onStartCommand()==>>com.play.controller-->Chapter==null");
					// 从最近阅读获取书本
					DbManager mDbManager = DbManager.instance();
					BookBean book = mDbManager.queryLattestRecent();
					if (book!=null)
					{		
						Log.d(TAG, "onStartCommand()==>>com.play.controller-->book!=null");
						KwPlayer.getIns().pauseOrResume();
					}else
					{
						AppUtils.showToast(Constants.TIP_PLAYING_NONE);
					}
				}else
				{	
					Log.d(TAG, "onStartCommand()==>>com.play.controller-->pause");				
					KwPlayer.getIns().pauseOrResume();
				}
			}

		}
		if ("com.bubble.stop".equals(action))
		{
			Log.d(TAG, "onStartCommand()==>>com.kw.bubble.stop");
			mBubbleLayout.setVisibility(View.GONE);
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public final void onDestroy()
	{
		// Ends the one-second check, which would otherwise show the bubble again on the home screen,
		// and takes the bubble off the screen if addView put it there.
		mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
		if (mBubbleLayout.getParent() != null)
		{
			mWindowManager.removeView(mBubbleLayout);
		}
		super.onDestroy();
	}

	/*
	 * 获取所有桌面应用的包名
	 */
	private List<String> getHomes()
	{
		// Collects the package of each activity that answers the MAIN/HOME intent, so any
		// installed launcher counts as home. This query repeats on every one-second check.
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo)
		{
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	/**
	 * 判断当前界面是否是桌面 true活动切换到后台进入到手机桌面
	 */
	private boolean isHome()
	{
		if (mActivityManager == null)
		{
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
		List<String> homeList = getHomes();
		// Only the top task matters. An empty list, with no task this app may see, is not home.
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return !rti.isEmpty() && homeList.contains(rti.get(0).topActivity.getPackageName());
	}

}
