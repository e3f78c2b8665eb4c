/*
 * Draws the floating play/pause bubble shown in a system window, moves it as the user drags, and
 * turns short taps into a play/pause request. BubbleService inflates it and then supplies the
 * WindowManager and LayoutParams that every move writes into. A player observer swaps the icon as
 * playback state changes. Each release saves the final position to preferences for the next start.
 */
package cn.zenrevik.offprint.bubble;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.CommonUtil;

public class BubbleLayout extends RelativeLayout implements View.OnClickListener
{
	private static final String TAG = "BubbleLayout";
	
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	
	private float x;
	private float y;
	/**
	 * 状态栏高度
	 */
	private int statusBarHeight = (int) (25 * getResources()
			.getDisplayMetrics().density);
	// 记录手指按下时的横坐标。
	private float mTouchX;
	// 记录手指按下时的纵坐标。
	private float mTouchY;
	// 记录手指按下时y的坐标
	private float mStartY;
	private int mWidthPx = getResources().getDisplayMetrics().widthPixels;
	private int mHeightPx = getResources().getDisplayMetrics().heightPixels;

	private PlayerObserver onPlayerObserver = new PlayerObserver()
	{

		@Override
		public void onStateChanged(final PlayState oldState, final PlayState newState)
		{
			// Playing or preparing shows the pause image, so a tap pauses. Stopped or paused shows
			// the start image, and other states keep the current one.
			switch (newState)
			{
				case PLAYING:
				case PREPAREING:
					mImgBubble.setImageResource(R.drawable.bubble_pause_selector);
					break;
				case STOPPED:
				case PAUSED:
					mImgBubble.setImageResource(R.drawable.bubble_start_selector); 
					break;
				default:
					break;
			}
		}

	};

	public BubbleLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.zenrevik.tingshugb.bubble.playing");
		filter.addAction("cn.zenrevik.tingshugb.bubble.stop");
		
	}

	public final void setParams(WindowManager.LayoutParams params)
	{
		this.mParams = params;
	}

	public final void setWindowManager(WindowManager windowManager)
	{
		this.mWindowManager = windowManager;
	}

	/**
	 * Reached through performClick from onTouchEvent, because onInterceptTouchEvent keeps touches
	 * away from the image. Sends com.play.controller to BubbleService, whose onStartCommand
	 * toggles playback.
	 */
	public final void onClick(View v)
	{
		Log.d(TAG, "onClick()");
		KwService.connect();
		Intent i = new Intent(getContext(), BubbleService.class);
		i.setAction("com.play.controller");
		getContext().startService(i);
	}

	@Override
	protected final void onFinishInflate()
	{
		Log.d(TAG, "onFinishInflate()");
		super.onFinishInflate();
		mImgBubble = (ImageView) findViewById(R.id.icon);
		mImgBubble.setContentDescription(CommonUtil.getString(R.string.app_name)+"播放暂停");
		mImgBubble.setOnClickListener(this);
	}

	/**
	 * BubbleService removes the bubble from the window manager when it is destroyed; the player
	 * observer attached in the constructor goes with it.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
		super.onDetachedFromWindow();
	}

	/**
	 * Returning true routes every gesture, even one that starts on the image, to onTouchEvent.
	 */
	public final boolean onInterceptTouchEvent(MotionEvent event)
	{
		// 拦截触类事件,让onTouch自己处理
		return true;
	}

	public final boolean onTouchEvent(MotionEvent event)
	{
		// 获取相对屏幕的坐标，即以屏幕左上角为原点
		x = event.getRawX();
		// The status bar height is 25 dp in pixels, e.g. 50 px at density 2, so a raw y of 300
		// becomes 250.
		y = event.getRawY() - statusBarHeight;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// 获取相对View的坐标，即以此View左上角为原点
			mTouchX = event.getX();
			mTouchY = event.getY();
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			updatePosition();
			break;
		case MotionEvent.ACTION_UP:
			// Snapping runs before the final update, so the saved x and y are the snapped window
			// position, not where the finger lifted.
			referanceImg((int)x,(int)y);
			updatePosition();
			// 保存坐标
			AppSPUtils.savePrefInt("sp_bubble_y", mParams.y);
			AppSPUtils.savePrefInt("sp_bubble_x", mParams.x);
			mTouchY = mTouchX = 0;
			// Only vertical travel is compared, so a release less than 5 px above or below the
			// press counts as a tap. For example, a press at y 250 and a release at 253 give 3.
			if (y - mStartY < 5 && y - mStartY > -5)
			{
				// 移动范围不大，当成点击处理
				mImgBubble.performClick();
			}
			break;
		}
		return true;
	}

	/**
	 * Keeps the finger's offset inside the bubble from the press, e.g. raw x 400 with offset 30
	 * gives params.x 370. Needs setParams and setWindowManager called first.
	 */
	private void updatePosition()
	{

		mParams.x = (int) (x - mTouchX);
		mParams.y = (int) (y - mTouchY);

		mWindowManager.updateViewLayout(this, mParams);
	}

	private ImageView mImgBubble;

	/**
	 * Snaps to an edge: x past (width minus bubble width)/2 becomes the full width, otherwise 0
	 * with y kept. With width 1080 and a 120 px bubble the split is 480, so x 700 goes to 1080.
	 */
	public final void referanceImg(int x, int y)
	{
		if (x == -1 && y == -1)
		{
			this.y = (mHeightPx - mImgBubble.getMeasuredHeight()) / 2;
			this.x = 0;
		}
		
		// 根据位置自动贴边
		if (x > (mWidthPx - mImgBubble.getMeasuredWidth())/2)
		{
			this.x = mWidthPx;			
		} else
		{
			this.y = y;
			this.x = 0;
		}
	}

}
