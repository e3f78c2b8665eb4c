/*
 * Base for popups: subclasses build with the (View, w, h) constructor and then call onCreate,
 * which sets focus and outside-touch behavior, hooks dismissal to onHideWnd and hands the content
 * view to onMyCreateView. showWnd shows the popup, then runs initViews and onShowWnd, in that
 * order.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import cn.zenrevik.offprint.view.MainActivity;

public abstract class BaseWnd extends PopupWindow {

	
	
	protected void onCreate() {
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// A non-null background, here a 1x1 bitmap, is what lets outside touches dismiss the
		// popup.
		this.setBackgroundDrawable(new BitmapDrawable(MainActivity.Instance.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				onHideWnd();
			}

		});
		this.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets every touch reach the popup as usual.
				return false;
			}

		});
		onMyCreateView(getContentView());
	}

	protected abstract void onMyCreateView(View v);

	public BaseWnd(Context context) {
		super();
	}

	public BaseWnd(View v, int w, int h) {
		super(v, w, h);
	}

	protected void onShowWnd() {

	}

	protected void onHideWnd() {

	}

	public void showWnd(View v) {
		this.show(v);
		initViews();
		onShowWnd();
	}

	protected void show(View v) {
		showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	protected void initViews() {

	}
}
