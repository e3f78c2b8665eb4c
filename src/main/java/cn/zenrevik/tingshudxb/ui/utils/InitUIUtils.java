package cn.zenrevik.tingshudxb.ui.utils;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.view.MainActivity;

public class InitUIUtils {
	/**
	 * Returns null when view is null or the id is not found. Throws ClassCastException if the
	 * found view is not a TextView.
	 */
	public static TextView initTextView(View view, int id, String text) {
		TextView textView = null;
		if (view != null) {
			View v = view.findViewById(id);
			if (v != null) {
				textView = (TextView) v;
				textView.setText(text);
			}
		}
		return textView;
	}

	public static void updateListItem(ListView listView, BaseAdapter adapter, int position) {
		if (listView != null && adapter != null) {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			// Adapter positions are shifted by the header count. For example, with 2 headers and
			// position 5, pos is 7; if the first visible row is 6, the child index is 1.
			int pos = listView.getHeaderViewsCount() + position;
			// Off-screen rows are skipped; they are bound again when scrolled into view.
			if (pos < first || pos > last) {
			} else {
				pos = pos - first;
				try {
					// 得到要更新的item的view
					View view = listView.getChildAt(pos);
					if (view != null) {
						// The existing row view is passed as convertView, so the adapter rebinds
						// it in place.
						adapter.getView(position, view, listView);
					}
				} catch (Exception e) {
					AppLog.i("initUI","更新进度失败");
				}
				MainActivity.Instance.setGlobalButtonLayoutParam();
			}
		}
	}
}
