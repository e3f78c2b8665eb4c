/*
 * Displays the current book's summary from BookDetailAdapter in a scroll view, and through
 * IinnerScroll lets an outer container forward touches to that scroll view and ask whether it has
 * left its top position.
 */
package cn.zenrevik.offprint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.tingshudxb.ui.utils.IinnerScroll;
import cn.zenrevik.tingshudxb.ui.utils.InitUIUtils;

public class BookInfoTabFrg extends BaseFragment implements
		IinnerScroll {
	private ScrollView mScrollView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_detail_info_tab, container,
				false);
		mScrollView = (ScrollView) view.findViewById(R.id.book_summary_sv);
		InitUIUtils.initTextView(view, R.id.book_summary, BookDetailAdapter.getIns()
				.getSummary());
		return view;
	}

	public boolean handlEvent(MotionEvent ev) {
		// Returns false until onCreateView has found the scroll view.
		return (this.mScrollView == null) ? false : this.mScrollView
				.dispatchTouchEvent(ev);
	}

	public boolean isScrolled() {
		return (this.mScrollView != null) && (this.mScrollView.getScrollY() > 0);
	}

	public boolean isNotStartPos() {
		// Differs from isScrolled only for a negative scroll offset.
		return (this.mScrollView != null)
				&& (this.mScrollView.getScrollY() != 0);
	}
}
