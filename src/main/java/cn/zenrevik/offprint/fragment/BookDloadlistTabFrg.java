/*
 * Shows a book's chapters in grid batches and queues them for download, either one batch per tap
 * after a confirm dialog or a typed chapter range from a batch-download dialog. Chapters come from
 * the BookDetailAdapter download adapter and the current book from BookDetailAdapter.getIns().
 * Both paths end in insertDownloads, which hands chapters to DownloadManager, marks them cached,
 * refreshes the grid and reports the event. The range dialog is created once and reused; its two
 * EditTexts re-run dealRange(0) on every edit to refresh the count and limit tip.
 */
package cn.zenrevik.offprint.fragment;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.offprint.adapter.BookDloadlistAdapter;
import cn.zenrevik.offprint.analysis.UserActionTracker;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBatch;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;
import cn.zenrevik.tingshudxb.ui.utils.DensityUtils;
import cn.zenrevik.tingshudxb.ui.utils.KwDialogUtils;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookDloadlistTabFrg extends BaseTitleFrg implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String TAG = "BookDloadlistFrg";
	private EditText mEndPosEt = null;
	private EditText mStartPosEt = null;
	private Dialog mDialog = null;
	private GridView mGridView = null;
	/**
	 * Taken from BookDetailAdapter.getDloadAdapter(); insertDownloads notifies the adapter
	 * returned by that same call.
	 */
	private BookDloadlistAdapter mAdapter = BookDetailAdapter.getDloadAdapter();

	@Override
	protected String getHeaderTitle() {
		return "批量下载";
	}

	@Override
	protected View initView() {
		View view = getInflater().inflate(R.layout.book_detail_dload_tab, null);
		mGridView = ((GridView) view.findViewById(R.id.book_dload_list));
		if (this.mGridView != null) {
			mGridView.setAdapter(this.mAdapter);
			mGridView.setOnItemClickListener(this);
		}

		Button btn = (Button) view.findViewById(R.id.book_loadall_btn);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		return view;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.book_dload_list:
			batchItemClick(position);
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.book_loadall_btn:
			// Shows the lazily created range dialog; its sure and cancel buttons route back into
			// this same onClick.
			getDlDialog().show();
			break;
		case R.id.dialog_btn_sure:
			// Type 1 validates the typed range and starts the download; type 0, from the text
			// watcher, only refreshes the tips.
			dealRange(1);
			break;
		case R.id.dialog_btn_cancel:
			if (this.mDialog != null)
				this.mDialog.cancel();
			break;
		}
	}

	private Dialog getDlDialog() {
		// Built once; later opens reuse it, so the proposed start and end are filled in only on
		// first creation.
		if (this.mDialog == null) {
			this.mDialog = new Dialog(MainActivity.Instance,
					R.style.dialog_dload_all);
			initDloadDlg(this.mDialog);
		}
		return this.mDialog;
	}

	private void initDloadDlg(Dialog dlg) {
		if (dlg != null) {
			this.mDialog.setContentView(R.layout.dialog_dload_all);

			WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
			// 300dp wide and as tall as its content.
			params.width = DensityUtils.dip2px(MainActivity.Instance, 300.0F);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dlg.getWindow().setAttributes(params);

			this.mDialog.findViewById(R.id.dialog_btn_sure)
					.setOnClickListener(this);
			this.mDialog.findViewById(R.id.dialog_btn_cancel)
					.setOnClickListener(this);
			this.mDialog.setCanceledOnTouchOutside(false);

			if (this.mAdapter != null) {
				List<ChapterBean> list = this.mAdapter.getDetailList();
				initTextView(
						dlg,
						R.id.dialog_chapter_count,
						String.format("共%d集", list == null ? 0 : list.size()));

				initStartEndPos(dlg);
			}
		}
	}

	/**
	 * Proposes the last contiguous run of chapters whose mCacheState is 0, as 1-based positions.
	 * Scanning backwards, the first uncached chapter found sets end, and the next cached one
	 * before it sets start just after it. With states [1,1,0,0,0], index 4 gives end 5, indexes 3
	 * and 2 are skipped, index 1 gives start 3, so the range is 3 to 5. With no uncached chapter
	 * the range stays 1 to size.
	 */
	private void initStartEndPos(Dialog dlg) {
		if ((this.mAdapter == null) || (this.mAdapter.getDetailList() == null))
			return;
		List<ChapterBean> list = this.mAdapter.getDetailList();

		int start = 1;
		int end = list.size();

		boolean startFlag = false;
		for (int i = list.size() - 1; i >= 0; i--) {
			if (!startFlag) {
				if (list.get(i).mCacheState == 0) {
					startFlag = true;
					end = i + 1;
				}
			} else {
				if (list.get(i).mCacheState == 0)
					continue;
				start = i + 2;

				break;
			}
		}

		// Reached only for an empty list (start 1, end 0), making both 0.
		if (start > end)
			start = end;
		// Caps the proposal at 100 chapters: start 3 with end 250 yields end 102.
		end = Math.min(start + 99, end);

		initTextView(
				dlg,
				R.id.already_dload_tv,
				String.format("已下载至%d集,请选择下载范围：", start - 1));

		this.mStartPosEt = ((EditText) dlg.findViewById(R.id.dload_start_pos));
		this.mStartPosEt.setText(String.valueOf(start));
		// Listeners are added after setText, so filling in the defaults does not trigger
		// dealRange.
		this.mStartPosEt.addTextChangedListener(this.mEtWatcher);
		this.mEndPosEt = ((EditText) dlg.findViewById(R.id.dload_end_pos));
		this.mEndPosEt.setText(String.valueOf(end));
		this.mEndPosEt.addTextChangedListener(this.mEtWatcher);
		initRangeTips(dlg, end - start + 1);
	}

	private TextView initTextView(Dialog dlg, int rid, String title) {
		TextView countTv = (TextView) dlg.findViewById(rid);
		if (countTv != null)
			countTv.setText(title);
		return countTv;
	}

	/**
	 * Count is clamped to 0 for display because a reversed range gives a negative count; the limit
	 * tip appears only when KwLimitUtils reports the limit open and the count exceeds its limited
	 * count.
	 */
	private void initRangeTips(Dialog dlg, int count) {
		String selectedStr = String.format(Locale.getDefault(), "已选%d集",
				Math.max(count, 0));
		initTextView(dlg, R.id.tv_selected_count, selectedStr);

		TextView tips = (TextView) dlg.findViewById(R.id.tv_limit_tips);
		if ((tips != null) && (KwLimitUtils.getIns().isLimitedOpen())
				&& (count > KwLimitUtils.getIns().getLimitedCount())) {
			tips.setText(String.format(Locale.getDefault(), "每日最多下载%d集哦",
					KwLimitUtils.getIns().getLimitedCount()));
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads both fields as 1-based positions; a blank field exits silently and a non-numeric or
	 * overflowing one is caught and logged. An out-of-range start becomes 1 and an out-of-range
	 * end becomes at most 100 positions from start, each written back into its field. Writing back
	 * fires mEtWatcher, which re-enters this method with type 0 and now valid text, so it recurses
	 * only once.
	 */
	private void dealRange(int type) {
		if ((this.mDialog == null) || (this.mStartPosEt == null)
				|| (this.mEndPosEt == null))
			return;
		Editable startEdit = this.mStartPosEt.getText();
		Editable endEdit = this.mEndPosEt.getText();
		if ((startEdit == null) || (startEdit.length() == 0)
				|| (endEdit == null) || (endEdit.length() == 0))
			return;
		try {
			int startPos = Integer.parseInt(startEdit.toString());
			int endPos = Integer.parseInt(endEdit.toString());
			List<ChapterBean> allList = this.mAdapter.getDetailList();
			if ((startPos <= 0) || (startPos > allList.size())) {
				startPos = 1;
				this.mStartPosEt.setText(String.valueOf(startPos));
			}
			if ((endPos <= 0) || (endPos > allList.size())) {
				// For example, start 5 with end 0 in a 60-chapter list gives min(104, 60) = 60.
				endPos = Math.min(startPos + 99, allList.size());

				String endStr = String.valueOf(endPos);
				this.mEndPosEt.setText(endStr);
				this.mEndPosEt.setSelection(endStr.length());
			}
			switch (type) {
			case 0:
				initRangeTips(this.mDialog, endPos - startPos + 1);
				break;
			case 1:
				// With no network only a toast is shown, yet the dialog still closes below.
				if (!NetworkStateUtil.isAvaliable()) {
					AppUtils.showToast(Constants.TIP_NO_NETWORD);
				} else {
					if (allList == null)
						return;
					if ((startPos <= 0) || (startPos > allList.size())) {
						startPos = 1;
					}
					if ((endPos <= 0) || (endPos > allList.size())) {
						endPos = Math.min(startPos + 100, allList.size());
					}
					List<ChapterBean> list = new ArrayList<ChapterBean>();
					// Converts the 1-based inclusive range to list indices: 3 to 5 copies indices
					// 2, 3 and 4; a start past the end copies nothing.
					for (int i = startPos - 1; i < endPos; i++) {
						list.add(allList.get(i));
					}
					if ((list.size() > 0) && (getCurBook() != null))
						insertDownloads(list);
				}
				if (this.mDialog != null)
					this.mDialog.dismiss();
				break;

			}
		} catch (Exception e) {
			AppLog.e("BookDloadListFrg", "初始化已选集数出差哦");
		}
	}

	/**
	 * Batch Start and End are 0-based chapter indices, shown to the user plus one; a batch already
	 * marked IsDLoaded is ignored.
	 */
	private void batchItemClick(final int position) {
		ChapterBatch cbatch = this.mAdapter.getItem(position);
		if ((cbatch == null) || (cbatch.IsDLoaded))
			return;
		if (!NetworkStateUtil.isAvaliable()) {
			AppUtils.showToast(Constants.TIP_NO_NETWORD);
			return;
		}
		String msg;
		if (cbatch.Start == cbatch.End) {
			msg = "您确定要下载" + (cbatch.Start + 1) + "集吗？";
		} else {
			msg = "您确定要下载" + (cbatch.Start + 1) + "-" + (cbatch.End + 1)
					+ "集吗？";
		}
		KwDialogUtils.Ins().showDialog("提示", msg, new KwDlgBtnConfig("确定",
				new View.OnClickListener() {
					public void onClick(View v) {
						// Re-reads the batch by position at confirm time, marks it downloaded so
						// later taps are ignored, and redraws its cell before queuing.
						ChapterBatch b = BookDloadlistTabFrg.this.mAdapter
								.getItem(position);
						b.IsDLoaded = true;
						BookDloadlistTabFrg.this.updateView(position);
						List<ChapterBean> allList = BookDloadlistTabFrg.this.mAdapter
								.getDetailList();
						List<ChapterBean> list = new ArrayList<ChapterBean>();
						int size = allList.size();
						for (int j = b.Start; j <= b.End; j++) {
							// Indices outside the current chapter list are skipped rather than
							// failing.
							if ((j < 0) || (j >= size))
								continue;
							list.add(allList.get(j));
						}
						BookDloadlistTabFrg.this.insertDownloads(list);
					}
				}), new KwDlgBtnConfig("取消", null));
	}

	protected void insertDownloads(List<ChapterBean> list) {
		mobileNetTip();
		DownloadManager.getIns().addDownloads(getCurBook(), list);
		for (ChapterBean bean : list) {
			// Setting the state to 1 means these chapters no longer count as uncached in the range
			// proposal.
			bean.mCacheState = 1;
		}

		BookDetailAdapter.getDloadAdapter().notifyDataSetChanged();

		AppUtils.showToast(Constants.TIP_START_DOWNLOAD);

		sendDloadEvent();
	}

	private void sendDloadEvent() {
		BookBean book = getCurBook();
		// Source and category come from the enclosing fragment, which must be a BaseFragment;
		// without a parent or current book nothing is reported.
		BaseFragment frg = (BaseFragment) getParentFragment();
		if ((frg == null) || (book == null))
			return;
		UMengUtil.sendUMengEvent("DownloadSrc", frg.mSource);
		UMengUtil.sendUMengEvent("CategorySrc", frg.mCategory);
		UserActionTracker.postUserAction("download", frg.mCategory,
				book.mBookId, frg.mSource);
	}

	private void mobileNetTip() {
		// The mobile-network toast shows only while GlobalData.PLAY_MOBILE_TIP is false; setting
		// it suppresses later tips.
		if ((!GlobalData.PLAY_MOBILE_TIP) && (NetworkStateUtil.isMobile())) {
			AppUtils.showToast(Constants.TIP_NOTICE_NET);
			GlobalData.PLAY_MOBILE_TIP = true;
		}
	}

	private void updateView(int index) {
		int first = this.mGridView.getFirstVisiblePosition();
		int last = this.mGridView.getLastVisiblePosition();

		// Only visible cells are redrawn; off-screen ones pick up the change when the grid next
		// binds them.
		if ((index < first) || (index > last)) {
			return;
		}
		try {
			// Child views are indexed from the first visible position, so adapter position 12 with
			// first 10 is child 2; getView rebinds it in place as its convert view.
			View view = this.mGridView.getChildAt(index - first);
			if (view != null)
				this.mAdapter.getView(index, view, this.mGridView);
		} catch (Exception e) {
			AppLog.i("BookDloadlistFrg", "更新进度失败");
		}
	}

	protected BookBean getCurBook() {
		return BookDetailAdapter.getIns().getBook();
	}

	private TextWatcher mEtWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			BookDloadlistTabFrg.this.dealRange(0);
		}
	};

	@Override
	protected void initLeftBtn() {
		mIvLeftIcon.setImageResource(R.drawable.page_back_selector);
		mIvLeftIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLeftBtnClick() {
		NavigationUtils.pageBack();
	}

	@Override
	protected void initRightBtn() {
		mIvRightIcon.setImageResource(R.drawable.page_manage_selector);
		mIvRightIcon.setContentDescription("下载");
		mIvRightIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRightBtnClick() {
		GlobalData.IS_CLICK_BOOKDETAIL_DOWNLOAD = true;
		NavigationUtils.navigate(R.id.app_child_layout, new DownloadFragment());
	}
}
