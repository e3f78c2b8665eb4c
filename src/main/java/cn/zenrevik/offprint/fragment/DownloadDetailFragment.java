/*
 * Lists one book's downloads and lets the user start, pause, delete or play them. initData reloads
 * the full list from DownloadManager, filtered by book id and order type, and sets the page state.
 * Download reports reach an inner observer, which patches single rows through refreshState and
 * refreshProgress, or reloads through refreshPage. The observer is attached in the constructor and
 * detached in onDestroy. Taps on rows and buttons act through DownloadManager and update local
 * status before any report arrives.
 */
package cn.zenrevik.offprint.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.DownloadDetailAdapter;
import cn.zenrevik.offprint.analysis.UserActionTracker;
import cn.zenrevik.offprint.delegate.IPredicate;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;
import cn.zenrevik.tingshudxb.ui.tool.KwMaskButton;
import cn.zenrevik.tingshudxb.ui.utils.InitUIUtils;
import cn.zenrevik.tingshudxb.ui.utils.KwDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadDetailFragment extends LoadableFrg implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "DownloadDetailFragment";

	/**
	 * This is the inner DownloadObserver class below, not a library type.
	 */
	private IDownloadObserver downloadObserver = new DownloadObserver();

	private KwMaskButton _playPauseBtn = null;

	private BookBean _book = null;

	private ListView _listView = null;
	private DownloadDetailAdapter mAdapter = null;
	private View _view = null;

	private List<DownloadBean> mList = new ArrayList<DownloadBean>();

	public DownloadDetailFragment() {
		this(null);
	}

	public DownloadDetailFragment(final BookBean book) {
		this._book = book;
		// The observer is registered at construction, so reports can arrive before initDataView
		// has created mAdapter. The observer drops them until then.
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD,
				this.downloadObserver);
	}

	@Override
	protected View initDataView() {
		this._view = getInflater().inflate(R.layout.download_fragment, null);
		// The loaded state is set up front. Without a book no list or buttons are wired.
		setPageState(STATE_LOADED);
		if (this._book != null) {
			this._playPauseBtn = (KwMaskButton) this._view.findViewById(R.id.download_pause_all_btn);
			if (this._playPauseBtn != null) {
				this._playPauseBtn.setOnClickListener(this);
			}
			this._view.findViewById(R.id.download_delete_all_btn).setOnClickListener(this);
			this.initListView(this._book.mBookId);
		}
		return this._view;
	}

	@Override
	protected String getHeaderTitle() {
		return this._book != null ? this._book.mTitle : StringUtil.Empty;
	}

	@Override
	protected View getFailedView() {
		TextView view = (TextView) getInflater().inflate(
				R.layout.loading_failed_textview, null);
		view.setText("还没有下载的作品");
		return view;
	}

	/**
	 * 加载列表
	 * 
	 * @param bookId
	 */
	private void initListView(final int bookId) {

		// The adapter must exist before initData runs, because initData returns early while
		// mAdapter is null.
		mAdapter = new DownloadDetailAdapter();
		mAdapter.setOnClickListener(this);
		this.initData();
		this._listView = (ListView) this._view.findViewById(R.id.download_lv);

		this._listView.setAdapter(this.mAdapter);
		this._listView.setOnItemClickListener(this);

	}

	@Override
	public final void initData() {
		// A null list from DownloadManager gives the failed view, which reads "no downloads yet".
		// An empty list still counts as loaded.
		if (this._book == null || mAdapter == null) {
			return;
		}
		List<DownloadBean> list = DownloadManager.getIns()
				.getAllDownloadByBook(this._book.mBookId,
						this._book.mOrderType);
		if (list != null) {
			mList = list;
			mAdapter.setList(list);
			setPageState(STATE_LOADED);
		} else {
			setPageState(STATE_FAILED);
		}

		if (this._playPauseBtn != null) {

			// The label reads pause-all while any row is downloading, otherwise start-all.
			this._playPauseBtn.setText(this.isWorking() ? "全部暂停" : "全部开始");
		}
	}

	public void deleteAll() {
		KwDialogUtils.Ins().showDialog("提示", "确定要全部删除？",
				new KwDlgBtnConfig("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The confirm action deletes every task for the book and then reloads the
						// list. The cancel button has no listener.
						DownloadManager.getIns().deleteAllTask(_book.mBookId);
						initData();
					}
				}), new KwDlgBtnConfig("取消", null));

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.download_pause_all_btn:
			startPauseAll();
			break;
		case R.id.download_delete_all_btn:
			deleteAll();
			break;
		// The row's delete button carries its row index in the view tag. Taps are throttled to one
		// per 1000 ms. Any exception, such as a missing tag or a stale index, is swallowed and
		// nothing is deleted.
		case R.id.download_delete_btn:
			if (v.getId() == R.id.download_delete_btn// 单个删除
					&& MultiOperationUtil.CanExcute("DownloadController_delete_Btn", 1000L)) {
				try {
					int index = (Integer) v.getTag();
					DownloadManager.getIns().deleteTask(
							mList.get(index).mRid);
					this.initData();
				} catch (Exception e) {
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Pauses all when anything is downloading. Otherwise it starts all only if some row is not yet
	 * COMPELETED, so a fully downloaded book just gets a toast.
	 */
	public void startPauseAll() {
		if (this.isWorking()) {
			DownloadManager.getIns().pauseAllTask(this._book.mBookId);
		} else {
			if (mList == null || mList.size() == 0) {
				return;
			}
			boolean canDownload = false;
			for (DownloadBean down : mList) {
				if (down.mStatus != DownloadState.COMPELETED) {
					canDownload = true;
					break;
				}
			}
			if (canDownload) {
				DownloadManager.getIns().startAllTask(this._book.mBookId);
			} else {
				AppUtils.showToast("已全部下载完");
			}
		}
	}

	/**
	 * Returns true as soon as one row reports isDownloading; null or empty lists give false.
	 */
	public Boolean isWorking() {
		if (mList == null || mList.size() == 0) {
			return false;
		}
		for (DownloadBean down : mList) {
			if (down.isDownloading()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An id of -1 reloads whatever book is shown; any other id must match this book.
	 */
	public void refreshPage(final int id) {
		if (this._book != null
				&& (this._book.mBookId == id || id == -1)) {
			this.initData();
		}
	}

	/**
	 * Reports for other books are ignored. The row is matched by rid, and only its status changes,
	 * except that COMPELETED also copies the total length and forces progress to 100.
	 */
	public void refreshState(final DownloadBean down, final DownloadState state) {
		if (this._book == null || this._book.mBookId != down.mBookId) {
			return;
		}
		if (mList != null) {
			int index = findIndex(down.mRid);
			if (index != -1) {
				DownloadBean bean = mList.get(index);
				bean.mStatus = state;
				if (state == DownloadState.COMPELETED) {
					bean.mTotalLen = down.mTotalLen;
					bean.mProgress = 100;
				}
				InitUIUtils.updateListItem(_listView, mAdapter, index);
				if (_playPauseBtn != null) {
					_playPauseBtn.setText(this.isWorking() ? "全部暂停" : "全部开始");
				}
			}
		}
	}

	/**
	 * Copies the total and downloaded lengths and the given percent onto the matching row, then
	 * redraws only that row.
	 */
	public void refreshProgress(DownloadBean down, int percent) {
		if (down == null || this._book == null || this._book.mBookId != down.mBookId) {
			return;
		}
		if (mList != null) {
			int index = findIndex(down.mRid);
			if (index != -1) {
				DownloadBean bean = mList.get(index);
				bean.mTotalLen = down.mTotalLen;
				bean.mDownloadLen = down.mDownloadLen;
				bean.mProgress = percent;
				InitUIUtils.updateListItem(_listView, mAdapter, index);
			}
		}
	}

	/**
	 * Callers treat -1 as "no row with this rid".
	 */
	private int findIndex(final int rid) {
		return ListUtils.findIndex(mList,
				new IPredicate<DownloadBean>() {
					@Override
					public boolean isOk(final DownloadBean data) {
						return data.mRid == rid;
					}
				});
	}

	/**
	 * 作品列表的item 点击播放
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The bounds check guards against taps on rows that a reload has just removed. Taps are
		// throttled to one per 1000 ms.
		if (mList.size() > position) {
			DownloadBean down = mList.get(position);
			DownloadState state = down.mStatus;
			if (MultiOperationUtil.CanExcute("DownloadController_OnItemClick", 1000L)) {
				switch (state) {
				// Status is set locally so the row redraws at once; later observer reports
				// overwrite it.
				case FAILED:
				case PAUSE:
					DownloadManager.getIns().startTask(down.mRid);
					down.mStatus = DownloadState.WAITING;
					InitUIUtils.updateListItem(_listView, mAdapter,
							position);
					break;
				case WAITING:
				case DOWNLODING:
					DownloadManager.getIns().pauseTask(down.mRid);
					down.mStatus = DownloadState.PAUSE;
					InitUIUtils.updateListItem(_listView, mAdapter,
							position);
					break;
				case COMPELETED:
					// A finished download is played unless KwPlayer is already playing this rid.
					if (!(KwPlayer.getIns().isPlaying() && KwPlayer
							.getIns().isPlaying(down.mRid))) {
						DownloadBean cdown = DownloadManager.getIns()
								.getDownload(down.mRid);
						// The image URL and summary are copied from the book onto
						// DownloadManager's own bean for this rid before playback starts.
						cdown.mImgUrl = _book.mImgUrl;
						cdown.mSummary = _book.mSummary;
						KwPlayer.getIns().play(this._book,
								cdown.mRid, null);
						UserActionTracker.postUserAction("play", "",
								down.mBookId, "Download");
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		MessageManager.getInstance().detachMessage(
				MessageID.OBSERVER_DOWNLOAD, downloadObserver);
		super.onDestroy();
	}


	/**
	 * Forwards reports to the refresh methods only after mAdapter exists. File-length reports are
	 * ignored. The progress passed on is the bean's mProgress.
	 */
	private class DownloadObserver implements IDownloadObserver {
		@Override
		public void onReport_FileLength(DownloadBean down, int lengh) {
		}

		@Override
		public void onReport_Progress(final DownloadBean bean,
				final int newProgress) {
			if (bean != null && DownloadDetailFragment.this.mAdapter != null) {
				refreshProgress(bean, bean.mProgress);
			}
		}

		@Override
		public void onReport_State(final DownloadBean bean,
				final DownloadState state) {
			if (bean != null && DownloadDetailFragment.this.mAdapter != null) {
				refreshState(bean, state);
			}
		}

		@Override
		public void onReport_DataChanged(int bookId) {
			refreshPage(bookId);
		}
	}

}
