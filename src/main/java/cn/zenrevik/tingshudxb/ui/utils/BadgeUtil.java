package cn.zenrevik.tingshudxb.ui.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import cn.zenrevik.tingshudxb.ui.tool.BadgeView;

/**
 * 
* @ClassName: BadgeUtil
* @Description: 未读消息提示框
 */
public class BadgeUtil {
	/**
	 * Badges are keyed by the target view's id, so a badge set on a view replaces the entry of any
	 * other view with the same id, including views with no id.
	 */
	private static SparseArray<BadgeView> _map = new SparseArray<BadgeView>();

	/**
	 * 
	* @Title: hideBadge
	* @Description: 隐藏未读消息提示框
	* @param context
	* @param targetView    
	* @return void
	 */
	public static void hideBadge(Context context, View targetView) {
		// Unlike setBadge, this expects a non-null targetView.
		int id = targetView.getId();
		BadgeView badge = _map.get(id);
		if (badge != null) {
			badge.hide();
		}
	}
	
	/**
	 * 
	* @Title: clearBadge
	* @Description: 清除未读消息提示框
	* @param context
	* @param targetView    
	* @return void
	 */
	public static void clearBadge(Context context, View targetView) {
		int id = targetView.getId();
		hideBadge(context, targetView);
		// The badge is hidden before its entry is dropped, so no visible badge is left without a
		// map entry.
		_map.delete(id);
	}

	/**
	 * 
	* @Title: setBadge
	* @Description: 设置未读消息提示框
	* @param context
	* @param targetView
	* @param msg
	* @return void
	 */
	public static void setBadge(Context context, View targetView, String msg) {
		// The colours are ARGB: opaque white text on an opaque red background.
		setBadge(context, targetView, msg, 2, 0xffffffff, 0xffff0000);
	}

	public static void setBadge(Context context, View targetView, String msg, int position, int textColor, int badgeBackgroud) {
		if (targetView != null) {
			int id = targetView.getId();

			BadgeView badge = _map.get(id);
			// The first call for an id creates a badge; later calls for the same view reuse it and
			// ignore context. A new view with that id (a recreated screen) gets a new badge.
			if (badge == null || badge.getParent() != targetView.getParent()) {
				badge = new BadgeView(context, targetView);
				_map.append(id, badge);
			}
			badge.setText(msg);
			badge.setTextColor(textColor);
			badge.setBadgeBackgroundColor(badgeBackgroud);
			badge.setTextSize(12);
			badge.show();
		}
	}
}
