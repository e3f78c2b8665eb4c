/*
 * Shows a book's chapter playlist and starts playback or downloads from it. getList asks
 * ChapterListMgr for the chapters and drives the page state (loading, loaded, failed or empty)
 * from the answer. The loaded list goes to the shared BookDetailAdapter instance, while the list
 * view shows the adapter from BookDetailAdapter.getPlayAdapter. A download observer is attached in
 * onCreate and a player observer in initDataView, and both are detached in onDestroy. Row taps
 * play a chapter, and the download buttons open a KwDialogLink dialog. Download completions and
 * player state changes are written back onto the ChapterBean rows and redrawn.
 */
package cn.zenrevik.offprint.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.offprint.adapter.BookPlaylistAdapter;
import cn.zenrevik.offprint.analysis.UserActionTracker;
import cn.zenrevik.offprint.data.ChapterListMgr;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.delegate.IPredicate;
import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.DownloadObserver;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.tingshudxb.ui.dialog.KwDialogLink;
import cn.zenrevik.tingshudxb.ui.utils.InitUIUtils;

import java.util.List;

public class BookPlaylistTabFrg extends LoadableFrg implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "BookPlaylistTabFrg";

	private ListView mListView = null;

	/**
	 * Both adapters are taken from BookDetailAdapter's static accessors when the fragment is
	 * constructed, so the fragment shares them rather than owning them.
	 */
	private BookPlaylistAdapter mPlayAdapter = BookDetailAdapter
			.getPlayAdapter();
	private BookDetailAdapter mAdapter = BookDetailAdapter.getIns();

	private BookBean mBook;
	private ChapterList mList;

	public BookPlaylistTabFrg() {

	}

	/**
	 * mBook is only set here, so a fragment built with the empty constructor loads nothing and
	 * shows an empty title.
	 */
	public BookPlaylistTabFrg(BookBean book) {
		mBook = book;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Download reports are received from creation on, before the view exists. The observer
		// checks the adapter for null, but redraws go through mListView, which is set in
		// initDataView.
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD,
				mDownloadObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_DOWNLOAD,
				mDownloadObserver);
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
	}

	@Override
	protected String getHeaderTitle() {
		return mBook != null ? mBook.mTitle : StringUtil.Empty;
	}

	private View getHeaderView() {
		View view = this.getInflater().inflate(
				R.layout.header_bookdetail_playlist, null);
		Button btn = (Button) view.findViewById(R.id.btn_go_download);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		return view;
	}

	@Override
	protected View initDataView() {
		View view = this.getInflater().inflate(R.layout.booklist_fragment,
				null);
		this.mListView = (ListView) view.findViewById(R.id.list_lv);
		View headerView = getHeaderView();
		// The header is passed as not selectable, so it never reaches onItemClick as a chapter
		// tap.
		this.mListView.addHeaderView(headerView, null, false);
		// The book is stored in the shared adapter before any data arrives, because getCurBook
		// reads the book back from there rather than from mBook.
		mAdapter.setBook(mBook);
		if (this.mListView != null) {
			this.mListView.setAdapter(this.mPlayAdapter);
			this.mPlayAdapter
					.setOnClickListener(this);
			this.mListView.setOnItemClickListener(this);
		}

		// The player observer is attached here, not in onCreate, and is detached only in
		// onDestroy.
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);

		return view;
	}

	@Override
	protected void initData() {
		// A load runs when nothing has been loaded yet or when a non-empty list is already held.
		// If a list is held but has size zero, no request is made.
		if (mList == null || mList.size() != 0) {
			getList(false, false);
		}
	}

	/**
	 * isAutoPlay starts KwPlayer on the whole list once chapters arrive. isCacheOk is forwarded
	 * unchanged to ChapterListMgr.
	 */
	private final void getList(boolean isAutoPlay, boolean isCacheOk) {
		if (mBook == null) {
			return;
		}
		// Loading while the request runs. complete() moves to loaded on data, failed on a null list
		// and empty on an empty one. onError moves to failed only when nothing is shown.
		setPageState(STATE_LOADING);

		ChapterListMgr.getIns().getChapters(mBook,
				new IDataGet<ChapterList>() {
					@Override
					public void onError(final String code) {
						AppLog.e("lxpmoon", "Error:" + code);
						// The "get list failed" toast and the failed state appear only when no
						// chapters are shown yet. If chapters are shown but fewer than
						// mBook.mCount, only the "update list failed" toast appears; otherwise the
						// error is silent.
						if (BookPlaylistTabFrg.this.mList == null
								|| BookPlaylistTabFrg.this.mList.size() == 0) {
							AppUtils.showToast("获取列表失败");
							BookPlaylistTabFrg.this.mAdapter.setData(null);
							setPageState(STATE_FAILED);
						} else if (BookPlaylistTabFrg.this.mList.size() < BookPlaylistTabFrg.this.mBook.mCount) {
							AppUtils.showToast("更新列表失败");
						}
					}

					@Override
					public void complete(final ChapterList list) {
						if (list != null && list.size() != 0) {
							BookPlaylistTabFrg.this.mList = list;
							if (isAutoPlay) {
								KwPlayer.getIns().play(
										BookPlaylistTabFrg.this.mBook,
										BookPlaylistTabFrg.this.mList);
							}
							setPageState(STATE_LOADED);
							BookPlaylistTabFrg.this.mAdapter
									.setData(BookPlaylistTabFrg.this.mList);
							// The list's summary and order type are copied onto the book, and the
							// book is handed to the adapter again so that it sees the updated
							// fields.
							BookPlaylistTabFrg.this.mBook.mSummary = BookPlaylistTabFrg.this.mList
									.getSummary();
							BookPlaylistTabFrg.this.mBook.mOrderType = BookPlaylistTabFrg.this.mList
									.getOrder();
							BookPlaylistTabFrg.this.mAdapter
									.setBook(BookPlaylistTabFrg.this.mBook);
						} else if (list == null) {
							setPageState(STATE_FAILED);
						} else if (list.size() == 0) {
							setPageState(STATE_EMPTY);
						}
					}
				}, isCacheOk, true);
	}

	/**
	 * Reacts only while KwPlayer is playing this fragment's book (isAvaliable). It uses KwPlayer's
	 * current index into mList and ignores indexes outside the list.
	 */
	private class CustomPlayerObserver extends PlayerObserver {

		@Override
		public void onStateChanged(final PlayState oldState,
				final PlayState newState) {
			if (this.isAvaliable()) {
				int index = KwPlayer.getIns().getCurrentIndex();
				if (index >= 0 && index < mList.size()) {
					final ChapterBean data = mList.get(index);
					// Only PREPAREING and STOPPED reach the flag reset after the switch; every
					// other state returns without touching the chapter.
					switch (newState) {
					case PREPAREING:
						data.mIsPlaying = true;
						mAdapter.playlistChanged();
						break;
					case STOPPED:
						break;
					default:
						return;
					}
					data.mIsPlaying = false;
				}
			}
		}

		@Override
		public void onDownloadProgressChanged(final long totalLength,
				final long value) {
		}

		@Override
		public void onError(final PlayError code, final DownloadError dlcode) {
			if (this.isAvaliable()) {
				int index = KwPlayer.getIns().getCurrentIndex();
				// A playback error flags the chapter at the current player index with mIsError and
				// redraws the playlist.
				if (index >= 0 && index < mList.size()) {
					final ChapterBean data = mList.get(index);
					data.mIsError = true;
					mAdapter.playlistChanged();
				}
			}
		}

		private boolean isAvaliable() {
			return mBook != null && mList != null
					&& KwPlayer.getIns().isPlayingBook(mBook.mBookId);
		}
	}

	private IPlayerObserver onPlayerObserver = new CustomPlayerObserver();

	private class CustomDownloadObserver extends DownloadObserver {
		@Override
		public void onReport_State(final DownloadBean bean,
				final DownloadState state) {
			if (bean != null && mPlayAdapter != null) {
				// Only finished downloads count, and cache-type downloads are skipped. The chapter
				// is found by rid in the play adapter's list. mCacheState goes to 2 here, while
				// insertDownloads sets 1 when a download is queued.
				if (state == DownloadState.COMPELETED
						&& bean.mDType != DLoadType.Cache) {
					int index = ListUtils
							.findIndex(mPlayAdapter.getList(),
									new IPredicate<ChapterBean>() {
										@Override
										public boolean isOk(
												final ChapterBean data) {
											return data.mRid == bean.mRid;
										}
									});
					if (index != -1) {
						mPlayAdapter.getItem(index).mCacheState = 2;
						// Only the one affected row is redrawn, not the whole list.
						InitUIUtils.updateListItem(mListView, mPlayAdapter,
								index);
					}
				}
			}
		}
	}

	private IDownloadObserver mDownloadObserver = new CustomDownloadObserver();

	/**
	 * 作品列表的item 点击播放
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 单选处理
		if (parent.getId() == R.id.list_lv) {
			// MultiOperationUtil throttles repeated taps under this fragment's TAG.
			if (MultiOperationUtil.CanExcute(TAG)) {
				// 提示通知移动网络下客户自行手动下载播放
				mobileNetTip();
				InitUIUtils.updateListItem(mListView, mPlayAdapter,
						position);
				// The adapter position is passed straight to playByIndex together with the play
				// adapter's list and the book from getCurBook.
				KwPlayer.getIns().playByIndex(getCurBook(),
						this.mPlayAdapter.getList(), position);
				sendPlayEvent();
			}
		}
	}

	/**
	 * Each play sends two analytics events: one with this fragment's source and category, and one
	 * with the parent fragment's. The parent must be a BaseFragment or null, or the cast throws.
	 */
	private void sendPlayEvent() {
		BookBean book = getCurBook();
		if (book != null) {
			UMengUtil.sendPlayEvent(mSource, mCategory, book.mBookId);
		}
		BaseFragment frg = (BaseFragment) getParentFragment();
		if (frg != null && book != null) {
			UMengUtil.sendPlayEvent(frg.mSource, frg.mCategory, book.mBookId);
		}
	}

	/**
	 * Download analytics are sent only when a parent fragment and a current book both exist. Two
	 * UMeng events go out plus one UserActionTracker "download" action, all using the parent's
	 * source and category.
	 */
	private void sendDloadEvent() {
		BookBean book = getCurBook();
		BaseFragment frg = (BaseFragment) getParentFragment();
		if (frg != null && book != null) {
			UMengUtil.sendUMengEvent("DownloadSrc", frg.mSource);
			UMengUtil.sendUMengEvent("CategorySrc", frg.mCategory);
			UserActionTracker.postUserAction("download", frg.mCategory,
					book.mBookId, frg.mSource);
		}
	}

	@Override
	public void onClick(final View v) {
		// Both buttons open the same dialog and differ only in the tag, single versus batch. Both
		// read mBook.mTitle, so mBook must be non-null.
		if (v.getId() == R.id.chapter_load_btn) {
			new KwDialogLink(CommonUtil.getString(R.string.download_stop_cont),
					"DownloadSingle", "下载《" + mBook.mTitle + "》完整版", null);
		} else if (v.getId() == R.id.btn_go_download) {
			new KwDialogLink(CommonUtil.getString(R.string.download_stop_cont),
					"DownloadBatch", "下载《" + mBook.mTitle + "》完整版", null);
		}
	}

	/**
	 * A null chapter means batch: every chapter in downs is marked 1 and the whole list is redrawn.
	 * Otherwise only row pos is marked and redrawn.
	 */
	protected void insertDownloads(List<ChapterBean> downs, ChapterBean chapter,
			int pos) {
		mobileNetTip();
		if (chapter == null) {
			for (ChapterBean c : downs) {
				c.mCacheState = 1;
			}
			// The whole list is redrawn at once because batch rows may be anywhere in it.
			mPlayAdapter.notifyDataSetChanged();
			// 批量下载
			DownloadManager.getIns().addDownloads(getCurBook(), downs);
		} else {
			chapter.mCacheState = 1;
			InitUIUtils.updateListItem(mListView, mPlayAdapter,
					pos);
			// 单次下载
			DownloadManager.getIns().addDownload(getCurBook(), chapter);
		}

		AppUtils.showToast(Constants.TIP_START_DOWNLOAD);
		sendDloadEvent();
	}

	/**
	 * GlobalData.PLAY_MOBILE_TIP is a process-wide flag, so the tip shows at most once until
	 * something resets it, across every screen that checks it.
	 */
	private void mobileNetTip() {
		if (!GlobalData.PLAY_MOBILE_TIP
				&& NetworkStateUtil.isMobile()) {
			AppUtils.showToast(Constants.TIP_NOTICE_NET);
			GlobalData.PLAY_MOBILE_TIP = true;
		}
	}

	/**
	 * Returns the book last given to the shared BookDetailAdapter, which may differ from mBook if
	 * another screen sets it.
	 */
	protected BookBean getCurBook() {
		return BookDetailAdapter.getIns().getBook();
	}

}
