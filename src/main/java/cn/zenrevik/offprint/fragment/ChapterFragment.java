/*
 * Title fragment for a book's chapters that delegates its content view to a ChapterController. The
 * controller gets the inflated view, the activity, the book and the fromBtn flag, plus a
 * back-reference to this fragment. onDestroy gives the controller a chance to clean up before the
 * base fragment is torn down.
 */
package cn.zenrevik.offprint.fragment;

import android.annotation.SuppressLint;
import android.view.View;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.controller.ChapterController;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.StringUtil;

/**
 * ValidFragment is suppressed because of the argument constructors. When Android re-creates the
 * fragment through the empty constructor, mBook is null and mFromBtn is false.
 */
@SuppressLint("ValidFragment")
public class ChapterFragment extends BaseTitleFrg {

	private ChapterController mChapterController;
	private BookBean mBook;
	private boolean mFromBtn;
	
	public ChapterFragment(){
		
	}

	public ChapterFragment(final BookBean book) {
		this.mBook = book;
		this.mFromBtn = false;
	}

	public ChapterFragment(final BookBean book, boolean fromBtn) {
		this.mBook = book;
		this.mFromBtn = fromBtn;
	}
	
	@Override
	protected View initView() {
		final View _view = this.getInflater().inflate(
				R.layout.chapter_fragment, null);

		// The controller is rebuilt every time initView inflates a new view.
		this.mChapterController = new ChapterController(_view, this.getActivity(), this.mBook, this.mFromBtn);
		this.mChapterController.mFragment = this;

		return _view;
	}

	@Override
	protected String getHeaderTitle() {
		return mBook != null ? mBook.mTitle : StringUtil.Empty;
	}

	@Override
	public final void onDestroy() {
		if (this.mChapterController != null) {
			// The controller exists only after initView has run, hence the null check.
			this.mChapterController.onDestroy();
		}
		super.onDestroy();
	}

}
