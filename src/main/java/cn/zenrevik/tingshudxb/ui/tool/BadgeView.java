package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.zenrevik.tingshudxb.ui.utils.DensityUtils;

/**
 * 显示在目标控件右上角的未读消息提示框
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setGravity(Gravity.CENTER);
		int padding = DensityUtils.dip2px(context, 4);
		setPadding(padding, 0, padding, 0);
		setVisibility(View.GONE);
		applyTo(context, target);
	}

	/**
	 * The target is wrapped in a FrameLayout that takes its place and layout params in the parent,
	 * so the badge can sit over the target's top right corner. A target without a parent gets no
	 * badge on screen.
	 */
	private void applyTo(Context context, View target) {
		ViewParent parent = target.getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			group.removeView(target);

			FrameLayout container = new FrameLayout(context);
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
			group.addView(container, index, lp);
		}
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * @param color ARGB, e.g. 0xffff0000 for opaque red
	 */
	public void setBadgeBackgroundColor(int color) {
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(DensityUtils.dip2px(getContext(), 8));
		setBackground(bg);
	}
}
