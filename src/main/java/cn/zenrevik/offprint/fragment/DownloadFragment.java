/*
 * Shows the per-book download list kept by DownloadManager inside LoadableFrg's loading, loaded
 * and failed page states. onCreate subscribes an observer to download messages and records which
 * book is downloading now, and onDestroy unsubscribes the same observer, so the two must stay
 * paired. initDataView builds the list and adapter, then initData fills the list or switches to
 * the failed view, whose text serves as the "no downloads" hint. Tapping a row opens that book's
 * detail page, and a long press asks for confirmation, deletes all of that book's tasks and
 * reloads the list. The observer repaints a single row when a non-Cache download completes, and
 * moves the downloading marker when another book starts preparing.
 */
package cn.zenrevik.offprint.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.DownloadAdapter;
import cn.zenrevik.offprint.delegate.IPredicate;
import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.DownloadObserver;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;
import cn.zenrevik.tingshudxb.ui.utils.InitUIUtils;
import cn.zenrevik.tingshudxb.ui.utils.KwDialogUtils;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

public class DownloadFragment extends LoadableFrg implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Carries the long-pressed row index from the long press into the dialog's confirm listener,
	 * which runs later. It is -1 until a row is pressed.
	 */
	private int deletePos = -1;
	private ListView mLView;
	private DownloadAdapter mAdapter;
	/**
	 * Id of the book being downloaded, handed to the adapter whenever it changes. It is -1 until
	 * one is known.
	 */
	private int mDownloadingBookId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/***
		 * 加入监听观察者
		 */
		MessageManager.getInstance().attachMessage(
				MessageID.OBSERVER_DOWNLOAD, mDownloadObserver);
		// Read before initDataView creates the adapter, so the adapter can be given the current
		// value when it is built.
		mDownloadingBookId = DownloadManager.getIns().getDownloadingBookId();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MessageManager.getInstance().detachMessage(
				MessageID.OBSERVER_DOWNLOAD, mDownloadObserver);
	}

	@Override
	protected View initDataView() {
		View v = getInflater().inflate(R.layout.dir_fragment, null);
		mLView = (ListView) v.findViewById(R.id.dir_lv);
		mAdapter = new DownloadAdapter();
		mAdapter.setDownloadingBookId(mDownloadingBookId);
		mLView.setAdapter(mAdapter);
		mLView.setOnItemLongClickListener(this);
		mLView.setOnItemClickListener(this);
		return v;
	}

	@Override
	protected String getHeaderTitle() {
		return "下载管理";
	}

	@Override
	protected View getFailedView() {
		TextView v = (TextView) getInflater().inflate(
				R.layout.loading_failed_textview, null);
		v.setText("您还没有下载作品");
		v.setFocusable(true);
		return v;
	}

	@Override
	protected void initData() {
		List<DirBean> dirList = DownloadManager.getIns().getDirList();
		// Both null and empty lead to STATE_FAILED rather than STATE_EMPTY, because getFailedView
		// supplies the "no downloads" text.
		if (dirList == null || dirList.size() == 0) {
			// 没有下载任务时显示失败页面中的提示文字
			setPageState(STATE_FAILED);
		} else {
			mAdapter.setList(dirList);
			setPageState(STATE_LOADED);
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		deletePos = position;
		KwDialogUtils.Ins().showDialog(
				"提示",
				"真的要删除'" + mAdapter.getItem(deletePos).mTitle + "'的全部下载任务吗？",
				new KwDlgBtnConfig("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 删除该书的所有下载任务
						DownloadManager.getIns().deleteAllTask(
								mAdapter.getItem(deletePos).mBookId);
						// initData re-reads the list from DownloadManager. If the deleted book was
						// the last one, the page switches to the failed view and its hint text.
						initData();
					}
				}), new KwDlgBtnConfig("取消", null));

		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		DirBean dirBean = mAdapter.getItem(position);
		NavigationUtils.navigate(R.id.app_child_layout,
				new DownloadDetailFragment(dirBean));
	}

	/**
	 * Created during field initialization so it exists before onCreate attaches it. The same
	 * instance must reach detachMessage.
	 */
	private IDownloadObserver mDownloadObserver = new CustomDownloadObserver();

	private class CustomDownloadObserver extends DownloadObserver {

		@Override
		public void onReport_State(final DownloadBean bean,
				DownloadState state) {
			// mAdapter is null until initDataView runs, so any report that arrives earlier is
			// dropped.
			if (bean == null || mAdapter == null) {
				return;
			}
			// The row is found by book id. For example, a bean with mBookId 42 refreshes the row
			// whose DirBean has mBookId 42, and nothing happens if no row matches.
			if (state == DownloadState.COMPELETED
					&& bean.mDType != DLoadType.Cache) {

				int index = ListUtils.findIndex(mAdapter.getList(),
						new IPredicate<DirBean>() {

							@Override
							public boolean isOk(DirBean data) {
								return bean.mBookId == data.mBookId;
							}
						});
				if (index != -1) {
					InitUIUtils.updateListItem(mLView, mAdapter, index);
				}
			} else if (state == DownloadState.PREPARING) {
				// Repeated PREPARING reports for the same book cause no repaint.
				if (bean != null && mDownloadingBookId != bean.mBookId) {
					mDownloadingBookId = bean.mBookId;
					mAdapter.setDownloadingBookId(mDownloadingBookId);
					mAdapter.notifyDataChanged();
				}
			}
		}

		@Override
		public void onReport_DataChanged(int bookId) {
			// Only the id -1 makes this re-read the downloading book from DownloadManager; any
			// other id is ignored here.
			if (bookId == -1 && mAdapter != null) {
				mDownloadingBookId = DownloadManager.getIns()
						.getDownloadingBookId();
				mAdapter.setDownloadingBookId(mDownloadingBookId);
				mAdapter.notifyDataChanged();
			}
		}
	}

}
