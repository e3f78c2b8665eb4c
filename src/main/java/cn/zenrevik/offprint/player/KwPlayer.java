/*
 * KwPlayer acts as a facade over an IAudioPlayer. Book and chapter requests become a CurrentPlay
 * (book, chapter list, index, start position) that is handed to the audio player, and getters read
 * state back from the player's current playlist, falling back to null, -1, an empty string, 0 or
 * false when no player or playlist exists. With a real player, the constructor restores the latest
 * recent record asynchronously through ChapterListMgr and subscribes a nested observer to player
 * messages. The observer maintains the static set of chapter ids whose playback failed and queues
 * a pre-cache download once the current chapter is fully downloaded.
 */
package cn.zenrevik.offprint.player;

import android.app.Activity;
import android.media.MediaPlayer;

import cn.zenrevik.offprint.data.ChapterListMgr;
import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.delegate.ICallback;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.delegate.IPredicate;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.media.IAudioPlayer;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KwPlayer {
	/**
	 * Built with a null player, so the constructor skips restore and subscription; on this
	 * instance every play call returns false and every getter returns its default.
	 */
	private static KwPlayer _ins = new KwPlayer(null);
	private static String TAG = "KwPlayer";

	private IAudioPlayer _player;
	private IPlayerObserver onPlayerObserver = new CustomPlayerObserver();
	public static Activity mActivity;
	/**
	 * Holds chapter ids whose last playback reported an error. onError adds to it and PLAYING
	 * removes from it, and it is static, so all instances share it.
	 */
	public static HashSet<Integer> mErrorList = new HashSet<Integer>();

	/**
	 * Records ids already passed to addCache, so each rid is queued for pre-caching at most once
	 * in this instance's lifetime.
	 */
	private HashSet<Integer> mPreCacheIds = new HashSet<Integer>();

	public static KwPlayer getIns() {
		// Until the service has created its proxy, callers get the inert static instance.
		if (KwService.getPlayProxy() == null) {
			AppLog.e(TAG, "还没有初始化好");
			return _ins;
		} else {
			return KwService.getPlayProxy();
		}
	}

	public KwPlayer(IAudioPlayer plauer) {
		if (plauer != null) {
			_player = plauer;
			// _player is assigned before initByRecent runs, because initByRecent does nothing
			// while _player is null.
			RecentBean bean = DbManager.instance().queryLattestRecent();
			initByRecent(bean);
			MessageManager.getInstance().attachMessage(
					MessageID.OBSERVER_PLAYER, onPlayerObserver);
		}
	}

	public MediaPlayer getPlayer() {
		return _player != null ? _player.getPlayer() : null;
	}

	public boolean isDataAvaliable() {
		return _player != null && _player.getPlaylist() != null
				&& _player.getPlaylist().isDataAvaliable();
	}

	/**
	 * Returns false when there is no player at all; it returns true only when a player exists and
	 * its playlist is missing or empty.
	 */
	public boolean isEmpty() {
		return _player != null && (_player.getPlaylist() == null
				|| _player.getPlaylist().isEmpty());
	}

	public boolean isLastPlayError(int rid) {
		return mErrorList.contains(rid);
	}

	/**
	 * Resumes at the saved chapter and position for this book, or starts at chapter 0 when none is
	 * saved or the saved index is past the end of the list, as in initByRecent.
	 */
	public boolean play(BookBean book, List<ChapterBean> list) {
		RecentBean bean = DbManager.instance().queryRecentByTid(book.mBookId);
		if (bean != null && list != null && bean.mIndex < list.size()) {
			return playByIndex(book, list, bean.mIndex, bean.mPosition);
		} else {
			return playByIndex(book, list, 0, 0);
		}
	}

	public boolean play(final BookBean book, final List<ChapterBean> list,
			final int rid) {
		return play(book, list, rid, 0);
	}

	public boolean play(final BookBean book, final List<ChapterBean> list,
			final int rid, int startPos) {
		// Resolves the rid to its position in the list; a rid that is not in the list makes this
		// call return false.
		int index = ListUtils.findIndex(list, new IPredicate<ChapterBean>() {

			@Override
			public boolean isOk(ChapterBean data) {
				return data.mRid == rid;
			}
		});
		if (index == -1) {
			return false;
		} else {
			return play(new CurrentPlay(book, ListUtils.copy(list), index),
					startPos);
		}
	}

	public void play(final BookBean book, final int rid,
			final ICallback callback) {
		RecentBean bean = DbManager.instance().queryRecentByTid(book.mBookId);
		if (bean != null) {
			// Resumes at the saved position only when the requested rid is the saved one. For
			// example, if rid 7 was saved at 30000 ms, playing rid 7 starts at 30000 and playing
			// rid 8 starts at 0.
			play(book, rid, rid == bean.mRid ? bean.mPosition : 0, callback);
		} else {
			play(book, rid, 0, callback);
		}
	}

	public void play(final BookBean book, final int rid, final int position,
			final ICallback callback) {
		// The chapter list arrives asynchronously, so this method returns before playback starts
		// and the result reaches the caller only through the callback.
		ChapterListMgr.getIns().getChapters(book, new IDataGet<ChapterList>() {

			@Override
			public void onError(String code) {
				AppLog.e(TAG, code);
				if (callback != null) {
					// -1 reports a failed fetch, while 0 below reports a list with nothing to
					// play: empty, or without the chapter asked for.
					callback.failed(-1);
				}
			}

			@Override
			public void complete(final ChapterList list) {
				if (list == null || list.size() == 0) {
					if (callback != null) {
						callback.failed(0);
					}
				} else {
					int playRid = rid;
					// A rid of -1 means start with the first chapter of the fetched list.
					if (rid == -1) {
						playRid = list.get(0).mRid;
					}
					// This can still fail when the requested rid is not in the fetched list, which
					// is reported as failed(0).
					boolean played = play(book, list, playRid, position);
					if (callback != null) {
						if (played) {
							callback.success();
						} else {
							callback.failed(0);
						}
					}
				}
			}
		}, true);

	}

	public boolean playByIndex(BookBean book, List<ChapterBean> list, int index) {
		return playByIndex(book, list, index, 0);
	}

	public boolean playByIndex(int index) {
		// Reuses the current book and playlist; with no playlist the list is null and this returns
		// false.
		return playByIndex(getCurrentBook(), getPlaylist(), index, 0);
	}

	private boolean playByIndex(BookBean book, List<ChapterBean> list,
			int index, int startPos) {
		// Valid indexes run from 0 to size-1; with 5 chapters, index 5 or -1 returns false.
		if (list == null || (list.size() <= index || index <= -1)) {
			return false;
		} else {
			list = ListUtils.copy(list);
			return play(new CurrentPlay(book, list, index), startPos);
		}

	}

	public boolean previous() {
		// Unlike isDataAvaliable, this guard only needs a non-null playlist, so prev and next are
		// delegated even when the playlist reports no usable data.
		return isDataAvalible() ? _player.prev() : false;
	}

	public boolean next() {
		return isDataAvalible() ? _player.next() : false;
	}

	public void pauseOrResume() {
		if (isDataAvalible()) {
			_player.pauseOrResume();
		}
	}

	public void stop() {
		if (_player != null) {
			_player.stop();
		}
	}

	public boolean seekTo(int milsec) {
		return isDataAvalible() ? _player.seek(milsec) : false;
	}

	public BookBean getCurrentBook() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? null : curplay.getBook();
	}

	public String getBookTitle() {
		return _player == null ? StringUtil.Empty : _player.getPlaylist()==null?StringUtil.Empty :_player.getPlaylist().getBookTitle();
	}

	public int getCurrentBookId() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? -1 : curplay.getBookId();
	}

	public int getDuration() {
		return _player == null ? 0 : _player.getDuration();
	}

	public int getCurBookType() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? -1 : curplay.getType();
	}

	public List<ChapterBean> getPlaylist() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? null : curplay.getChapters();
	}

	public ChapterBean getCurrentChapter() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? null : curplay.getCurrentChapterBean();
	}

	public String getCurChapterTitle() {
		return _player == null ? StringUtil.Empty : _player.getPlaylist()==null?StringUtil.Empty:_player.getPlaylist().getChapterName();
	}

	public int getCurrentIndex() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? -1 : curplay.getCurrentIndex();
	}

	public String getChapterArtist() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return _player == null ? StringUtil.Empty : curplay == null ? StringUtil.Empty
				: curplay.getChapterArtist();
	}

	public boolean isPlaying() {
		return _player == null ? false : _player.isPlaying();
	}

	/**
	 * Compares only the current chapter id, not whether audio is running; with no playlist the id
	 * is -1, so isPlaying(-1) returns true.
	 */
	public boolean isPlaying(int rid) {
		return getCurrentChapterRid() == rid;
	}

	public boolean isPlayingBook(int bookid) {
		return getCurrentBookId() == bookid;
	}

	public void delAllSong(int bookId) {
		// Only the book currently loaded is affected: playback stops and its chapters are replaced
		// by an empty list.
		if (_player != null && getCurrentBookId() == bookId) {
			_player.stop();
			CurrentPlay clist = _player.getPlaylist();
			if (clist != null) {
				clist.updateCurrentPlay(new ArrayList<ChapterBean>());
			}
		}

	}

	public void delSongByRid(int bookid, int rid) {
		CurrentPlay cPlay = null;
		if (getCurrentBookId() == bookid) {
			// Moving to the next chapter first keeps playback off the chapter that is about to be
			// removed.
			if (getCurrentChapterRid() == rid) {
				next();
			}
			if (_player != null) {
				cPlay = _player.getPlaylist();
				cPlay.delete(rid);
			}

		}
	}

	public int getCurrentChapterRid() {
		CurrentPlay curplay = _player != null ? _player.getPlaylist() : null;
		return curplay == null ? -1 : curplay.getCurrentRid();
	}

	/**
	 * After this, every getter returns its default and control calls do nothing, and player events
	 * no longer reach this instance.
	 */
	public void onDestoy() {
		if (_player != null) {
			MessageManager.getInstance().detachMessage(
					MessageID.OBSERVER_PLAYER, onPlayerObserver);
			_player.onDestroy();
			_player = null;
		}
	}

	private boolean play(CurrentPlay currentPlay, int startPos) {
		if (_player == null || currentPlay == null) {
			return false;
		}
		// If the same chapter is already playing, this returns true without restarting and without
		// applying startPos.
		if (this.isPlaying() && isPlaying(currentPlay.getCurrentRid())) {
			return true;
		}
		// The start position is set on the playlist before it is handed over, so the player begins
		// there instead of at 0.
		currentPlay.mPosition = startPos;
		if (currentPlay.isDataAvaliable()) {
			_player.play(currentPlay);
			return true;
		}
		return false;
	}

	private boolean isDataAvalible() {
		return _player != null && _player.getPlaylist() != null;
	}

	private void initByRecent(final RecentBean recent) {
		if (recent != null && _player != null) {
			ChapterListMgr.getIns().getChapters(recent,
					new IDataGet<ChapterList>() {

						@Override
						public void onError(String code) {
							AppLog.e(TAG, code);
						}

						@Override
						public void complete(final ChapterList list) {
							if (list != null && list.size() > 0) {
								// A saved index past the end of a shorter list falls back to the
								// first chapter at position 0.
								if (list.size() <=recent.mIndex) {
									recent.mIndex=0;
									recent.mPosition=0;
								} 
									CurrentPlay playlist = new CurrentPlay(
											recent, list, recent.mIndex);
									playlist.mPosition = recent.mPosition;
									// Only loads the restored playlist into the player; playback
									// does not start here.
									_player.setPlaylist(playlist);
								
							} else {
								AppLog.e(TAG, "Empty list");
							}
						}
					}, true);
		}
	}

	private class CustomPlayerObserver extends PlayerObserver {

		@Override
		public void onStateChanged(PlayState oldState, PlayState newState) {
			switch (newState) {
			case PLAYING:
				// Reaching PLAYING clears the error mark for the chapter now playing, so
				// isLastPlayError returns false for it afterwards.
				CurrentPlay CPlay = _player.getPlaylist();
				if (CPlay != null) {
					mErrorList.remove(CPlay.getCurrentRid());
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onDownloadProgressChanged(long totalLength, long value) {
			// A download counts as finished when value reaches totalLength; a zero total is
			// excluded, so an empty or unknown length never triggers pre-caching.
			if (_player != null && totalLength == value && totalLength != 0) {
				CurrentPlay mCurrentPlay = _player.getPlaylist();
				if (mCurrentPlay != null) {
					BookBean book=getCurrentBook();
					// Pre-caching is skipped for books of type LOCAL_LIST and whenever the network
					// check fails.
					if(book!=null&&book.mType!=ListType.LOCAL_LIST){
						if (NetworkStateUtil.isRealAvalible()) {
							DownloadBean preCache = mCurrentPlay.getPreDOwnloadBean();
							if (preCache != null
									&& !mPreCacheIds.contains(preCache.mRid)) {
								DownloadManager.getIns().addCache(preCache,
										book.mOrderType);
								mPreCacheIds.add(preCache.mRid);
							}
						} 
					}
				}
			}
		}

		@Override
		public void onError(PlayError code, DownloadError dlcode) {
			// Marks whichever chapter is current when the error arrives; with no playlist this
			// adds -1.
			mErrorList.add(getCurrentChapterRid());
		}

	}
}
