/*
 * Adapts a List to the list-adapter API: getCount and getItem read mList, and setList or
 * notifyDataChanged trigger a refresh, on the main thread when called from elsewhere.
 */
package cn.zenrevik.offprint.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * KwBaseAdapter over a List of items, with an optional list view and click listener.
 */
public abstract class ArrayListAdapter<T> extends KwBaseAdapter {

	protected List<T> mList;

	protected ListView mListView;

	protected View.OnClickListener mListener;

	/**
	 * The list is kept by reference, so later changes to it show only after a notify call.
	 */
	public void setList(List<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	public List<T> getList() {
		return mList;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public void notifyDataChanged() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyDataSetChanged();
		} else {
			// Off the main thread, the refresh is posted to the main looper and runs later, not
			// before this method returns.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public T getItem(int position) {
		// An index outside 0..size-1, or a null list, gives null instead of throwing.
		if (mList == null || position < 0 || position >= mList.size()) {
			return null;
		}
		return mList.get(position);
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}
}
