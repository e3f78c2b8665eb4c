/*
 * Outer scroll view that shares a vertical drag with an inner scrollable registered through
 * setInnerScroll, which must be set before touches arrive. It scrolls itself until its scroll
 * position reaches the header height. After that it forwards upward drags to the inner view,
 * cancelling its own gesture and sending the inner view a synthetic down. Downward drags return to
 * it once the inner view reports it is at its start. mIsInnerHandleEv records which view owns the
 * gesture, and mLastX and mLastY hold the previous event's raw coordinates.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.tingshudxb.ui.utils.IinnerScroll;

public class KwScrollView extends ScrollView {

	private static final String TAG = "KwScrollView";

	/* 是否要交给子类处理的滚动事件 */
	private boolean mIsInnerHandleEv;

	/* InnerScroll scroll view 级别 */
	private IinnerScroll mInnerScroll;

	/* 滚动布局头部的高度 */
	private int mHeaderHeight = 0;

	/* 最后一次的触点 */
	private float mLastX, mLastY;

	/* 最短滚动距离 */
	private int mTouchSlop = 3;
    public KwScrollView(Context context) {
        super(context);
    }

    public KwScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * 如果截取了事件，需要交给子控件处理，那先要先终止该事件
	 *
	 * @param ev
	 */
	private void turnToSelf(MotionEvent ev) {
		if (mIsInnerHandleEv) {
			// 如果当前是由子类处理事件，则终止
			mIsInnerHandleEv = false;
			postInnerEv(ev, MotionEvent.ACTION_CANCEL);
		}
	}

	/**
	 * 开始交给子类处理事件
	 *
	 * @param ev
	 */
	private void turnToInner(MotionEvent ev) {
		// The flag turns repeat calls into no-ops until turnToSelf runs or a new down arrives.
		if (!mIsInnerHandleEv) {
			mIsInnerHandleEv = true;

			// 取消当前SCrollView自身的行为
			postSelfEv(ev, MotionEvent.ACTION_CANCEL);

			// 交给子类处理该事件
			postInnerEv(ev, MotionEvent.ACTION_DOWN);
		}
	}

	private void postInnerEv(MotionEvent ev, int action) {
		// 交给子类处理该事件
		MotionEvent newEv = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action, ev.getX(), ev.getY(),
				0);
		try {
			mInnerScroll.handlEvent(newEv);
			newEv.recycle();
		} catch (Exception e) {
			AppLog.e(TAG, e);
		}
	}

	private void postSelfEv(MotionEvent ev, int action) {
		MotionEvent newEv = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action,
				ev.getX(), ev.getY(), 0);
		try {
			super.dispatchTouchEvent(newEv);
			newEv.recycle();
		} catch (Exception e) {
			AppLog.e(TAG, e);
		}
	}

	public int getScrHeaderHeight() {
		return mHeaderHeight;
	}

	/**
	 * 设置滚动布局头部高度<br/>
	 * <b>注意：<b>只有在滚动头部滚没了才需要处理该事件！
	 *
	 * @param hegiht
	 */
	public void setScrHeaderHegiht(int hegiht) {
		mHeaderHeight = hegiht;
	}

	public void setInnerScroll(IinnerScroll innerSv) {
		mInnerScroll = innerSv;
	}

	/**
	 * 事件分派，选择用父类处理或者子类处理
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;

		// A positive raw Y difference means the finger moved down since the last event.
		if (ev.getRawY() - mLastY > 0 && ev.getAction() == MotionEvent.ACTION_MOVE) {
			// 向下滑动，而且是move事件，
			if (!mInnerScroll.isNotStartPos()) {
				// 当列表已经滚动到最顶部的时候，处理向下move就要交给自己处理了
				turnToSelf(ev);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// 如果是down事件，清除各种标记，一切都回到一个起点，等待事件交给事件去分配
			mIsInnerHandleEv = false;
		}
		result = super.dispatchTouchEvent(ev); // 交给父类或子类处理
		// These are updated only after super, so onInterceptTouchEvent and onTouchEvent, which run
		// during it, compare against the previous event.
		mLastX = ev.getRawX();
		mLastY = ev.getRawY();

		return result;
	}

	/**
	 * 只有两种情况需要返回true，那就是自己需要处理的才返回true
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float ex = ev.getRawX();
			float ey = ev.getRawY();

			// Moves that are mostly horizontal, or less than 3 pixels vertical, stay with the
			// children; for example, dx 10 and dy 4 is not intercepted.
			if (Math.abs(ex - mLastX) > Math.abs(ey - mLastY) || Math.abs(ey - mLastY) < mTouchSlop) {
				result = false; // 交给子类处理
			} else {
				result = super.onInterceptTouchEvent(ev);
				// super still sees the move so its own state stays current, but the result is
				// forced to true.
				result = true;
			}
		} else {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;

		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			int ey = (int) ev.getRawY();

			// With the default header height of 0, the second test holds whenever getScrollY() is
			// not negative.
			if ((ey > mLastY && mInnerScroll.isNotStartPos()) // 向下，且滚动条没到头部
					|| (ey < mLastY && getScrollY() >= mHeaderHeight)) // 或者，向上且scview已经越过headerview，而完全滚没的情况
			{
				// 只能交给子类处理
				turnToInner(ev);
				try {
					result = mInnerScroll.handlEvent(ev);
				} catch (Exception e) {
				}

			} else {
				// 这种情况可能是重来没有交给过子类处理
				turnToSelf(ev);
				// 交给父类处理
				scrollTo(getScrollX(), (int) (mLastY - ey) + getScrollY());

				result = true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mIsInnerHandleEv) {
			// 当前有子类来处理滚动，那么，SCrollView的UP就也要交给Scroll
			if (mInnerScroll.isScrolled()) {
				// 如果当前有过移动，那么还是回归到UP事件
				postInnerEv(ev, MotionEvent.ACTION_UP);
			} else {
				// 如果未发生过滚动，那么由于在Dispatch事件中，已经Down在了ScrollView中，所以有必要把Idown干掉
				postInnerEv(ev, MotionEvent.ACTION_CANCEL);
			}
			// super.onTouchEvent never sees this up.
			result = true;
		} else {
			// 正常处理滚动操作
			try {
				result = super.onTouchEvent(ev);
			} catch (Exception e) {
				AppLog.e(TAG, e);
				result = false;
			}
		}
		return result;
	}
}
