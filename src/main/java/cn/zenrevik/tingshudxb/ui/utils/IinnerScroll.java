package cn.zenrevik.tingshudxb.ui.utils;

import android.view.MotionEvent;

/**
 * Declares three boolean methods, one of which takes a MotionEvent to handle.
 */
public interface IinnerScroll {
	public abstract boolean isNotStartPos();
	public abstract boolean handlEvent(MotionEvent event);
	public abstract boolean isScrolled();
}
