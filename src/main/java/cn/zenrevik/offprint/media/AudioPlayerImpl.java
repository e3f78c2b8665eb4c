/*
 * A single shared audio player that plays book chapters either from local files or from a file
 * that is still downloading. It listens to download reports, starts the media player once enough
 * bytes lie ahead of the play position, and feeds the player further pieces as the cache grows.
 * Play state lives in mCurrentPlayState, and every change, error, progress tick and book switch
 * goes to player observers through MessageManager. A one-second timer drives progress updates and
 * resumes playback after buffering or seeking. Audio focus changes and phone calls pause and later
 * resume playback through KwPlayer.
 */
package cn.zenrevik.offprint.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.data.RecentDataMgr;
import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.player.CurrentPlay;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.FileUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.NotificationUtils;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class AudioPlayerImpl implements IAudioPlayer {
	private static String TAG = "播放";
	/**
	 * Created lazily by getIns, which is synchronized so concurrent first calls get the same
	 * instance.
	 */
	private static AudioPlayerImpl _ins;
	/**
	 * Each empty message's what field carries the play position in milliseconds, which the handler
	 * forwards as a progress event.
	 */
	private Handler progressHandler;

	// 从网络下载的临时缓存文件打开
	private long mFileLength;
	/**
	 * Set once InnerPlayFile hands a file to the player, so download reports do not start a second
	 * playback. Cleared only by resetVar.
	 */
	private boolean mHasStarted;
	/**
	 * Bytes of the current chapter downloaded so far; compared with mCurrentLength to decide
	 * whether enough data lies ahead.
	 */
	private long mDownloadLength;
	/**
	 * Becomes true when the player first reports PLAYING; the timer only appends a new piece after
	 * that.
	 */
	private boolean mRealStarted;
	/**
	 * Position in milliseconds to use when playback can finally start or continue; set to 0 once a
	 * start or piece append consumes it.
	 */
	private long mSeekPosition;
	/**
	 * Estimated byte offset of the current play or seek position, derived from time by proportion
	 * or by bitrate.
	 */
	private long mCurrentLength;
	/**
	 * Download length at the moment the last piece was handed to the player. Seeks well below it
	 * can be served by the player directly; local files set it to the full length.
	 */
	private long mNextPieceSavePosition;
	private boolean mIsDLComplete;
	/**
	 * Bytes that must be downloaded beyond mCurrentLength before playing; initially 491520.
	 * Static, so updateLens and sendError change it for every later chapter too.
	 */
	public static long BUFFER_START_LEN = 49152 * 10;

	/**
	 * True while progress reports arrive; lets sendError enlarge the buffer instead of reporting
	 * some player errors.
	 */
	private boolean mIsDownloading;

	private PlayState mCurrentPlayState = PlayState.STOPPED;
	private KwMediaPlayer mMediaPlayer;
	private CurrentPlay mPlaylist;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private IDownloadObserver downloadObserver;

	/**
	 * Retries since the last real PLAYING, capped at 2; AllRetryCount counts retries since
	 * resetVar and is capped at 10.
	 */
	private int RetryCount = 0;
	private int AllRetryCount = 0;
	// 来电时，播放器数据
	private static boolean isCalling = false;

	private OnAudioFocusChangeListener mAudioFocusChangeListener;
	private AudioManager mAudioManager;

	/**
	 * Lazy singleton accessor; the constructor is private, so this is the only way to get the
	 * player.
	 */
	public static synchronized AudioPlayerImpl getIns() {
		if (_ins == null) {
			_ins = new AudioPlayerImpl();

		}
		return _ins;
	}

	/**
	 * The listeners must exist before KwMediaPlayer is built because it receives playerListener.
	 * Focus and call-state setup run through MessageManager.asyncRun, not inline in the
	 * constructor.
	 */
	private AudioPlayerImpl() {
		progressHandler = new CustomHandler();
		playerListener = new CustomPlayerListener();
		downloadObserver = new CustomDownloadObserver();
		mMediaPlayer = new KwMediaPlayer(playerListener);
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD, downloadObserver);
		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {

			@Override
			public void call() {
				requestAudioFocus();
				attachEvent();

			}
		});

	}

	/**
	 * Receives player callbacks and maps them onto this class's state, retry and error handling.
	 */
	private class CustomPlayerListener implements KwMediaPlayer.OnPlayerListener {

		@Override
		public void onStateChanged(PlayState state) {
			// PAUSED from the player is ignored because pause paths set PAUSED themselves.
			if (state != PlayState.PAUSED) {

				setPlayState(state);
				if (state == PlayState.ERROR) {
					sendError(PlayError.MediaPlayer_Error);
				}
			}

			// Reaching PLAYING proves the data is playable, so the per-start retry counter is
			// cleared here.
			if (state == PlayState.PLAYING) {// 说明真正已经播放了

				AppLog.i(TAG, "PLAYING");
				mRealStarted = true;
				// 真正开始播放了清空
				RetryCount = 0;

			}
		}

		@Override
		public void onError(Exception e) {
			String s = e == null ? "" : e.getMessage();
			AppLog.i(TAG, "onError1" + s);
			// Only when retryPlay declines does the error reach observers.
			if (retryPlay()) {

			} else {
				AppLog.i(TAG, "onError(Exception e)");
				sendError(PlayError.MediaPlayer_Error);
			}

		}

		@Override
		public boolean onError(int what, int extra) {
			// Returns true when the error was explained by storage or network and reported.
			// Returns false to leave the error to the player, for example when the SD card is
			// fine, space is above 15 and the network is up.
			if (!AppUtils.getSDstatus()) {// 本地文件播放，检测状态
				sendError(PlayError.SD_Error);
			} else if (AppUtils.getAvailableSpace() <= 15) {
				sendError(PlayError.Not_Enough_Space);
			} else if (!NetworkStateUtil.isRealAvalible()) {
				sendError(PlayError.Network_Error, DownloadError.NETWORK_DISCONNECTED);
			} else {
				return false;
			}

			return true;
		}

	}

	/**
	 * Turns queued position messages into synchronous progress notifications that pair getDuration
	 * with the position.
	 */
	private class CustomHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {

				@Override
				public void call() {
					ob.onPlayProgressChanged(getDuration(), msg.what);
				}
			});
		}
	}

	@Override
	public CurrentPlay getPlaylist() {
		return mPlaylist;
	}

	@Override
	public void setPlaylist(CurrentPlay playlist) {
		if(playlist==null){
			sendMsgTo();
		}else{
			// For lists other than LOCAL_LIST, the saved position and any cached download lengths
			// are restored so observers see progress before playback starts.
			if (playlist.getType() != ListType.LOCAL_LIST) {
				mSeekPosition = playlist.mPosition;
				DownloadBean file = DownloadManager.getIns().getCacheOrDownload(playlist.getCurrentRid());
				if (file != null) {
					mDownloadLength = file.mDownloadLen;
					mFileLength = file.mTotalLen;
					sendDownloadProgressEvent(file.mTotalLen, file.mDownloadLen);
				}
			}
			boolean change = false;
			// A book change is announced only when the book id differs, or when there was no
			// previous playlist.
			if (mPlaylist == null || mPlaylist.getBookId() != playlist.getBookId()) {
				change = true;
			}
			mPlaylist = playlist;
			if (change) {
				sendBookChangedEvent(playlist.getBook());
			}
			// Publishes the saved position at once so progress displays match the new playlist.
			progressHandler.sendEmptyMessage(mPlaylist.mPosition);
		}
		
	}
	public void sendMsgTo(){
	}
	@Override
	public MediaPlayer getPlayer() {
		return mMediaPlayer.getPlayer();
	}

	@Override
	public void play(CurrentPlay playlist) {
		// The order matters. The player is released and counters cleared first, then the old
		// book's recent entry is saved before mPlaylist is replaced, because saveRecent reads
		// mPlaylist.
		if (playlist != null) {
			reset();
			if (mPlaylist != null && mPlaylist.getBookId() != playlist.getBookId()) {
				saveRecent(false);
			}
			if (mPlaylist == null || mPlaylist.getBookId() != playlist.getBookId()) {
				sendBookChangedEvent(playlist.getRecentBean());
			}

			mPlaylist = playlist;
			// PREPAREING starts the timer before any data arrives, so it can later trigger
			// playback once buffering completes.
			setPlayState(PlayState.PREPAREING);
			ChapterBean chapter = mPlaylist.getCurrentChapterBean();
			if (chapter != null) {
				playChapter(chapter, playlist.mPosition);
			}
		}
	}

	@Override
	public boolean next() {
		boolean ret = false;
		AppLog.i(TAG, "下一首");
		// Returns false at the end of the list or when no next chapter exists; the new chapter
		// always starts at 0.
		if (mPlaylist != null && !mPlaylist.isLast()) {
			ChapterBean chapter = mPlaylist.getNext();
			if (chapter != null) {
				reset();
				setPlayState(PlayState.PREPAREING);
				playChapter(chapter, 0);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean prev() {
		boolean ret = false;
		AppLog.i(TAG, "上一首");
		if (mPlaylist != null && !mPlaylist.isFirst()) {
			ChapterBean chapter = mPlaylist.getPrev();
			if (chapter != null) {
				reset();
				setPlayState(PlayState.PREPAREING);
				playChapter(chapter, 0);
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void pauseOrResume() {

		// A toggle: active states pause; STOPPED resumes at the saved position; TRACKEND and ERROR
		// restart from 0. Other states, such as PAUSED, resume or replay.
		if (mPlaylist != null) {
			switch (mCurrentPlayState) {
				case PLAYING:
				case BUFFERING:
				case PREPAREING:
				case PREPARED:
				case SEEKING:
					if (mMediaPlayer != null) {
						mMediaPlayer.pause();
					}

					setPlayState(PlayState.PAUSED);
					break;
				case STOPPED:
					resetVar();
					playChapter(mPlaylist.getCurrentChapterBean(), mPlaylist.mPosition);
					break;
				case TRACKEND:
				case ERROR:
					resetVar();
					playChapter(mPlaylist.getCurrentChapterBean(), 0);
					break;
				default: {
					// A pending seek made while paused takes priority, so the chapter is reopened
					// at that position instead of resumed.
					if (mSeekPosition != 0) {
						setPlayState(PlayState.PREPAREING);
						playChapter(mPlaylist.getCurrentChapterBean(), (int) mSeekPosition);
					} else {
						// If the player cannot resume, the chapter is reopened from 0 with fresh
						// counters.
						if (!mMediaPlayer.resume()) {
							resetVar();
							playChapter(mPlaylist.getCurrentChapterBean(), 0);
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void resume() {

	}

	@Override
	public void pause() {
		// Does nothing unless a state counted by isPlaying is current.
		if (mMediaPlayer != null && isPlaying()) {
			mMediaPlayer.pause();
			setPlayState(PlayState.PAUSED);
		}
	}

	@Override
	public void stop() {
		mMediaPlayer.stop();
		setPlayState(PlayState.STOPPED);
	}

	@Override
	public boolean canSeek() {
		return mCurrentPlayState == PlayState.STOPPED || mCurrentPlayState == PlayState.ERROR;
	}

	/**
	 * 本功能是根据播放进度占播放总时间的百分比来计算出精确的播放时间。
	 */
	@Override
	public boolean seek(int milsec) {
		// Refused when the file length is unknown, when canSeek reports STOPPED or ERROR, or when
		// there is no player.
		if (mFileLength == 0 || canSeek() || mMediaPlayer == null) {
			return false;
		}
		AppLog.i(TAG, "seek Time: " + milsec);
		// Time maps to bytes by proportion. For example, seeking to 300000 ms of 600000 ms in a
		// 6000000-byte file gives 3000000.
		long seekLen = (long) ((1.0 * milsec) / getDuration() * mFileLength);
		// Target is inside the piece already given to the player (keeping a buffer margin), or the
		// whole file is loaded, so the player seeks directly.
		if (seekLen < mNextPieceSavePosition - BUFFER_START_LEN || mNextPieceSavePosition == mFileLength) {
			milsec = Math.min(milsec, getDuration());
			mMediaPlayer.seek(milsec);
			AppLog.i("播放", "seek__成功");
		} else if (seekLen < mDownloadLength - BUFFER_START_LEN) {
			stopTimer();
			mMediaPlayer.pause();
			mMediaPlayer.addNextPiece(milsec);
			mNextPieceSavePosition = mDownloadLength;
			progressHandler.sendEmptyMessage(milsec);// seek - 播放下一个片段
			AppLog.i("播放", "seek__播放下一个片段");
		} else if (seekLen < mFileLength) {
			// 先保存好
			mMediaPlayer.pause();
			// Target is not downloaded yet. The position is stored and SEEKING triggers a forced
			// download; the timer appends the piece once enough bytes arrive.
			setPlayState(PlayState.SEEKING);
			mSeekPosition = milsec;
			mCurrentLength = seekLen;

		} else {
			// A target at or past the file length cannot be served.
			AppLog.i("播放", "seek 失败" + seekLen);
			return false;
		}

		return true;
	}

	@Override
	public boolean isPlaying() {
		// Preparing, buffering and seeking count as playing, so pause and call handling treat them
		// like active playback.
		return mCurrentPlayState == PlayState.PLAYING || mCurrentPlayState == PlayState.BUFFERING
				|| mCurrentPlayState == PlayState.PREPAREING || mCurrentPlayState == PlayState.PREPARED
				|| mCurrentPlayState == PlayState.SEEKING;
	}

	@Override
	public void onDestroy() {
		// Saves progress without touching access time, stops the timer and frees the player.
		saveRecent(false);
		stopTimer();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

	private void playLocal(ChapterBean chapter, int pos) {
		try {
			// Local files count as fully downloaded, so lengths and mNextPieceSavePosition equal
			// the file size and observers see 100 percent.
			if (chapter != null && FileUtils.isExits(chapter.mFilePath)) {
				mFileLength = FileUtils.getFileLength(chapter.mFilePath);
				mNextPieceSavePosition = mFileLength;
				sendDownloadProgressEvent(mFileLength, mFileLength);
				// Marks download complete so getDuration trusts the player's duration and
				// isComplete can report the end.
				mIsDLComplete = true;
				InnerPlayFile(chapter.mFilePath, pos);
			} else {
				sendError(PlayError.File_NotFound);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendError(PlayError.FileType_NotSupported);
		}

	}

	private void playRemote(ChapterBean chapter, int pos) {
		// With no download record, it only records the position and buffers; BUFFERING then forces
		// a download.
		DownloadBean file = DownloadManager.getIns().getCacheOrDownload(chapter.mRid);
		if (file == null) {
			mSeekPosition = pos;
			setPlayState(PlayState.BUFFERING);
		} else {
			updateLens(file.mBitrate);
			if (file.mStatus == DownloadState.COMPELETED) {
				chapter.mFilePath = getAvalibleFilePath(file);
				playLocal(chapter, pos);
			} else {
				if (!StringUtil.isNullOrEmpty(file.mCachePath) && FileUtils.isExits(file.mCachePath)) {
					mDownloadLength = FileUtils.getFileLength(file.mCachePath);
					mFileLength = file.mTotalLen;
					// Milliseconds become a byte offset. For example, 60000 ms into a 600-second,
					// 6000000-byte file gives 600000.
					mCurrentLength = pos * mFileLength / file.mDuration / 1000;
					mNextPieceSavePosition = mDownloadLength;
					// Plays from cache only if more than BUFFER_START_LEN bytes lie ahead; the
					// cache download is then queued to continue.
					if (mDownloadLength - mCurrentLength > BUFFER_START_LEN) {
						InnerPlayFile(file.mCachePath, pos);
						int orderType = mPlaylist == null ? BookBean.ORDER_TYPE_NULL : mPlaylist.getOrderType();
						DownloadManager.getIns().addCache(file, orderType);
						sendDownloadProgressEvent(mFileLength, mDownloadLength);
					} else {
						setPlayState(PlayState.BUFFERING);
					}

				} else {
					setPlayState(PlayState.BUFFERING);
				}

			}
		}
	}

	@Override
	public int getDuration() {
		// Returns milliseconds, preferring the chapter's seconds times 1000. After the download is
		// complete, it uses the player's own duration when both are known.
		if (mPlaylist == null) {
			return 0;
		}
		ChapterBean chapter = mPlaylist.getCurrentChapterBean();
		if (chapter == null) {
			return 0;
		}
		int chapterDuration = chapter.mDuration * 1000;
		if (mIsDLComplete) {
			int playerDuration = 0;
			try {
				playerDuration = mMediaPlayer.getDuration();
			} catch (Exception e) {
			}
			// Player durations above 3 hours (10800000 ms) are treated as unknown.
			if (playerDuration > 1000 * 60 * 60 * 3)
				playerDuration = 0;

			// If either value is 0, the sum returns whichever one is known, or 0.
			if (chapterDuration != 0 && playerDuration != 0)
				return playerDuration;
			else
				return chapterDuration + playerDuration;
		}
		return chapterDuration;
	}

	private synchronized void startTimer() {
		// Already running, so a second schedule is skipped.
		if (mTimer != null && mTimerTask != null)
			return;

		if (mTimer == null)
			mTimer = new Timer();

		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {

					// Each second while PLAYING, the position is saved and published and
					// mCurrentLength is recomputed. For example, 120000 of 600000 ms in a
					// 6000000-byte file gives 1200000.
					if (mCurrentPlayState == PlayState.PLAYING) {
						int position = mMediaPlayer.getCurrentPosition();

						// A zero position is skipped so a player that has not started yet does not
						// overwrite the saved position.
						if (position == 0)
							return;
						mPlaylist.mPosition = position;
						progressHandler.sendEmptyMessage(mPlaylist.mPosition);
						double percent;
						if (getDuration() == 0) {
							percent = getSizeByTime(mPlaylist.mPosition);
						} else {
							percent = (mPlaylist.mPosition * 100d) / getDuration();
						}
						mCurrentLength = (long) (mFileLength * percent / 100);
					}

					boolean canNeedPlay = false;
					// After real playback has begun, a buffering or seeking state resumes once
					// enough bytes lie ahead, by handing the player the grown file at
					// mSeekPosition.
					if ((mDownloadLength - mCurrentLength > BUFFER_START_LEN) && mRealStarted) {
						if ((mCurrentPlayState == PlayState.BUFFERING || mCurrentPlayState == PlayState.SEEKING)) {
							canNeedPlay = true;
						}
					}

					if (canNeedPlay) { // 判断有条件播放下一个文件的片断
						setPlayState(PlayState.PREPAREING);
						mMediaPlayer.addNextPiece((int) mSeekPosition);
						mSeekPosition = 0;
						mNextPieceSavePosition = mDownloadLength;
						AppLog.i("播放", "seek 完成，加载下一个文件片段!!!!!!!!!!!!!!!!");
					}
				}

			};
		}

		if (mTimer == null || mTimerTask == null)
			return;

		mTimer.schedule(mTimerTask, 0, 1000);
	}

	private synchronized void stopTimer() {

		// Timer and task are nulled so startTimer builds fresh ones; a cancelled Timer cannot be
		// scheduled again.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	private boolean isComplete() {
		// The end counts as real only when the download is complete and either the position is
		// within 10 seconds of the duration, or the position is 0 outside a seek.
		int position = mMediaPlayer.getCurrentPosition();
		int duration = getDuration();
		AppLog.v(TAG, "isRealComplete, len1:" + position + " len2:" + duration);
		boolean nearEnd = Math.abs(position - duration) < 10 * 1000 ? true : false;
		boolean atStart = position == 0 && mCurrentPlayState != PlayState.SEEKING;
		return mIsDLComplete && (nearEnd || atStart) ? true : false;
	}

	private class CustomDownloadObserver implements IDownloadObserver {

		@Override
		public void onReport_FileLength(final DownloadBean bean, int lengh) {
			// Reports for other chapters are ignored. The buffer size follows the bitrate, and a
			// pending seek is converted to a byte offset.
			if (mPlaylist != null && bean.mRid == mPlaylist.getCurrentRid()) {
				mFileLength = lengh;
				AppLog.e(TAG, "FILELENGTH:" + lengh);
				updateLens(bean.mBitrate);
				if (mSeekPosition != 0) {
					mCurrentLength = calcLens(bean.mBitrate, mSeekPosition);
				}
			}
		}

		/**
		 * 检测是可以播放，进行实际的开始播放。 1.当没有开始播放，2.没有暂停播放，3.当下载超过10（BUFFER_START_LEN）个帧的数据位置，则开始播放缓冲数据
		 */
		@Override
		public void onReport_Progress(final DownloadBean bean, int value) {
			if (mPlaylist != null && bean.mRid == mPlaylist.getCurrentRid()) {
				mIsDownloading = true;
				mDownloadLength = bean.mDownloadLen;
				// Progress is forwarded only once a file length is known.
				if (mFileLength != 0) {
					sendDownloadProgressEvent(bean.mTotalLen, mDownloadLength);
				}

				// This is the first-start path, which is skipped when paused or already started.
				if (!mHasStarted && mCurrentPlayState != PlayState.PAUSED && (mDownloadLength - mCurrentLength) > BUFFER_START_LEN) {
					InnerPlayFile(bean.mCachePath, (int) mSeekPosition);
					mNextPieceSavePosition = mDownloadLength;
				}
			}
		}

		@Override
		public void onReport_State(DownloadBean bean, DownloadState state) {
			if (mPlaylist != null && bean.mRid == mPlaylist.getCurrentRid()) {
				processState(bean, state);
			}
		}

		@Override
		public void onReport_DataChanged(int bookId) {
			// A bookId of -1 matches any book. A failed download reports a network error only
			// while still waiting for data.
			if (mPlaylist != null && (bookId == -1 || mPlaylist.getBookId() == bookId)) {
				DownloadBean bean = DownloadManager.getIns().getCacheOrDownload(mPlaylist.getCurrentRid());
				if (bean != null && bean.mStatus == DownloadState.FAILED) {
					mIsDownloading = false;
					if (mCurrentPlayState == PlayState.BUFFERING || mCurrentPlayState == PlayState.PREPAREING) {
						sendError(PlayError.Network_Error, DownloadError.NETWORK_DISCONNECTED);
					}
				}
			}
		}

	}

	private void processState(final DownloadBean bean, DownloadState state) {
		if ( mPlaylist != null && bean != null && bean.mRid == mPlaylist.getCurrentRid() ) {
			// On completion, a not-yet-started chapter plays the full file, while a started one
			// gets the rest appended. This is skipped when paused.
			if (state == DownloadState.COMPELETED) {
				mIsDLComplete = true;
				mIsDownloading = false;
				if ( mCurrentPlayState != PlayState.PAUSED ) {
					if ( !mHasStarted ) {
						String filePath = getAvalibleFilePath(bean);
						if (filePath != null) {
							AppLog.e(TAG, "compeleted:" + mSeekPosition);
							InnerPlayFile(filePath, (int) mSeekPosition);
							mNextPieceSavePosition = bean.mTotalLen;
						}
					} else {
						mMediaPlayer.addNextPiece((int) mSeekPosition);
						mSeekPosition = 0;
						mNextPieceSavePosition = bean.mTotalLen;
					}
				}

				// Lengths are set to the total regardless of pause, so later seeks treat the whole
				// file as available.
				mFileLength = bean.mTotalLen;
				mDownloadLength = bean.mTotalLen;
				sendDownloadProgressEvent(mDownloadLength, mDownloadLength);
			} else if (state == DownloadState.FAILED) {
				mIsDownloading = false;
				if (mCurrentPlayState == PlayState.BUFFERING || mCurrentPlayState == PlayState.PREPAREING) {
					sendError(PlayError.Network_Error, bean.mErrorCode);
				}
			}
		}
	}

	private void playChapter(ChapterBean bean, int pos) {
		// A null chapter is only reported as an event and nothing plays.
		if (bean == null) {
			UMengUtil.sendUMengEvent("Play", "Chapter Null");
			return;
		}

		// 显示当前正在播放的通知
		NotificationUtils.showNotification(mPlaylist.getImgUrl(), mPlaylist.getChapterName(), mPlaylist.getBookArtist());

		// Load PlayLast After Restart
		int lastpos = (int) AppSPUtils.loadPrefLong("" + mPlaylist.getBookId(), 0);
		// A position saved under the book id wins if it is later than the requested one.
		if (lastpos > pos)
			pos = lastpos;

		// Request audio focus
		requestAudioFocus();

		if (mPlaylist.getType() == ListType.LOCAL_LIST) {
			playLocal(bean, pos);
			UMengUtil.sendUMengEvent("PlayLocalCount");
		} else {
			// Remote chapters restart from 0 near or past the end. For example, a 300-second
			// chapter at 296000 ms has 4000 ms left, which is within 5000.
			if ((bean.mDuration * 1000 - pos <= 5000) || ((bean.mDuration * 1000) < pos)) {
				pos = 0;
			}
			playRemote(bean, pos);
		}
	}

	private void InnerPlayFile(final String filePath, final int position) {

		AppLog.i(TAG, "InnerPlay");
		// The file is checked first, so a missing path becomes File_NotFound instead of a player
		// error.
		if (!FileUtils.isExist(filePath)) {
			sendError(PlayError.File_NotFound);

		} else if (mMediaPlayer == null) {

			sendError(PlayError.MediaPlayer_Error);

		} else {

			// mHasStarted and mSeekPosition change before the thread starts, so download reports
			// arriving meanwhile do not start playback again.
			mHasStarted = true;
			mSeekPosition = 0;
			Thread thread = new Thread() {
				@Override
				public void run() {
					mMediaPlayer.play(filePath, position);
				}
			};

			thread.setName("Player Thread");
			thread.start();

			// Saves the recent entry with an updated access time whenever a file actually starts.
			saveRecent(true);
		}
	}

	private void setPlayState(final PlayState state) {
		AppLog.i(TAG, "播放状态改变：" + state.toString());
		// TRACKEND is resolved here into COMPLETED and the next chapter, STOPPED when auto-next is
		// off, or a retry.
		if (state == PlayState.TRACKEND) {

			if (isComplete()) {
				AppLog.i(TAG, "播放完毕，下一首");
				setPlayState(PlayState.COMPLETED);
				// Auto-advance is on unless the preference is explicitly false.
				if (!AppSPUtils.loadPrefBoolean("sp_auto_next_play", true)) {
					setPlayState(PlayState.STOPPED);
					return;
				}
				next();// 如果下载完毕，播放完毕，自动下一首
			} else {// 下载暂停和错误情况下重试
				if (!retryPlay()) {
					sendError(PlayError.RETRY_FAILED);
				}
			}

		} else if (state == PlayState.PLAYING) {// 只有在真正播放时候
			startTimer();

		} else if (state == PlayState.BUFFERING || state == PlayState.SEEKING) {// 缓冲和SEEK的时候
			// BUFFERING and SEEKING return early, because forceDownload (or sendError) sends the
			// event and sets the state itself.
			forceDownload(mPlaylist.getPlayDownloadBean(), state);
			return;

		} else if (state == PlayState.PREPAREING) {// 当首次播放的时候，PREPARE状态是在TimerTask之后
			startTimer();

		} else if (state == PlayState.STOPPED) {
			stopTimer();

		}

		// The event carries the old state, so the field must be updated only after it is sent.
		sendStateChangedEvent(mCurrentPlayState, state);
		mCurrentPlayState = state;

	}

	private boolean retryPlay() {

		boolean ret = false;

		RetryCount++;
		AllRetryCount++;
		// For example, a third retry without reaching PLAYING, or an eleventh since the chapter
		// started, returns false.
		if (RetryCount <= 2 && AllRetryCount <= 10) {
			if (mDownloadLength - mCurrentLength > BUFFER_START_LEN) {// 如果文件已缓冲，可以续播
				int position = mMediaPlayer.getCurrentPosition();
				// At position 0 the piece is appended at the saved playlist position; otherwise
				// the player continues from where it is.
				if (position == 0) {
					mMediaPlayer.addNextPiece(mPlaylist.mPosition);
				} else {
					mMediaPlayer.addNextPiece();
				}
				mNextPieceSavePosition = mDownloadLength;
				AppLog.i(TAG, "加载下一个文件片段!!!!!!!!!!!!!!!!");

			} else if (!mIsDLComplete && mCurrentPlayState != PlayState.SEEKING && mCurrentPlayState != PlayState.BUFFERING) {
				setPlayState(PlayState.BUFFERING);// 缓冲时，会触发强制下载，并修改状态，但故此处不能先行设置状态
				AppLog.i(TAG, "下载失败过，再重试");
			} else
				return ret;

			// Reached only after a piece was appended or buffering was started; otherwise the
			// method returns false.
			ret = true;
		}
		return ret;
	}

	private void deleteCache() {
		if (mPlaylist != null) {
			DownloadBean bean = DownloadManager.getIns().getDownload(mPlaylist.getCurrentRid());
			// The cache copy is deleted only when a completed download of type CAndD also left a
			// copy at the download path.
			if (bean != null && bean.mStatus == DownloadState.COMPELETED && bean.mDType == DLoadType.CAndD && FileUtils.isExits(bean.mDownloadPath)) {
				AppLog.i(TAG, "播完就删!!!!!!!!");
				FileUtils.deleteFile(bean.mCachePath);
			}
		}
	}

	private void saveRecent(boolean updateAccessTime) {
		if (mPlaylist != null) {
			RecentBean recent = mPlaylist.getRecentBean();
			AppLog.e(TAG, "save recent:" + recent.mTitle + "__" + recent.mRid);
			// updateAccessTime is true only when playback actually starts or had started.
			RecentDataMgr.instance().update(recent, updateAccessTime);
		}
	}

	private void resetVar() {
		// Clears all per-chapter progress and both retry counters; it does not touch the play
		// state or BUFFER_START_LEN.
		mHasStarted = false;
		mRealStarted = false;
		mDownloadLength = 0;
		mFileLength = 0;
		mCurrentLength = 0;
		mSeekPosition = 0;
		mNextPieceSavePosition = 0;
		mIsDLComplete = false;
		mIsDownloading = false;
		RetryCount = 0;
		AllRetryCount = 0;
	}

	private void reset() {
		// Releases the player before clearing counters and deleting the finished cache file of the
		// current chapter.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		resetVar();
		deleteCache();
	}

	// -----------------------------播放---------------------------------------//

	private KwMediaPlayer.OnPlayerListener playerListener;

	// -----------------------------------------------------------------------------------------------------//

	// ----------------------------------Util Methods----------------------------------------//

	private void sendDownloadProgressEvent(final long totalLength, final long value) {
		// Every send helper notifies OBSERVER_PLAYER synchronously; ob is the observer supplied by
		// each Caller call.
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {

			@Override
			public void call() {
				ob.onDownloadProgressChanged(totalLength, value);
			}
		});
	}

	private void sendBookChangedEvent(final BookBean book) {
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {

			@Override
			public void call() {
				ob.onBookChanged(book);
			}
		});
	}

	private void sendStateChangedEvent(final PlayState oldState, final PlayState newState) {
		AppLog.i(TAG, "状态改变：" + newState.toString());
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {

			@Override
			public void call() {
				ob.onStateChanged(oldState, newState);
			}
		});
	}

	private boolean sendError(final PlayError code) {
		return sendError(code, null);

	}

	private boolean sendError(final PlayError code, final DownloadError dError) {
		// While downloading, player and retry failures are absorbed. The buffer doubles (491520 to
		// 983040) or is capped at the file length, and false is returned with no event.
		if ((code == PlayError.MediaPlayer_Error || code == PlayError.RETRY_FAILED) && mIsDownloading) {
			if (BUFFER_START_LEN >= mFileLength && mFileLength != 0) {
				BUFFER_START_LEN = mFileLength;
			} else {
				BUFFER_START_LEN *= 2;
			}
			return false;
		}

		// Stops progress updates, then sets ERROR directly without sending a state event;
		// observers get onError instead.
		stopTimer();

		AppLog.i(TAG, "播放失败：" + code.toString());
		mCurrentPlayState = PlayState.ERROR;
		saveRecent(mHasStarted);

		if (dError == null) {
			UMengUtil.sendUMengEvent("Play", code.toString());
		} else {
			UMengUtil.sendUMengEvent("Play", dError.toString());
		}

		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {

			@Override
			public void call() {
				ob.onError(code, dError);
			}
		});

		return true;
	}

	private void forceDownload(DownloadBean bean, PlayState newState) {
		// Without a network, buffering becomes a network error. Otherwise the download is queued
		// and observers see BUFFERING, while the field stores the requested state, which may be
		// SEEKING.
		if (NetworkStateUtil.isAvaliable()) {
			int orderType = mPlaylist == null ? BookBean.ORDER_TYPE_NULL : mPlaylist.getOrderType();
			DownloadManager.getIns().addCache(bean, orderType);
			sendStateChangedEvent(mCurrentPlayState, PlayState.BUFFERING);
			mCurrentPlayState = newState;
		} else {
			sendError(PlayError.Network_Error);

		}
	}

	/**
	 * 按照24k码率来计算
	 * 
	 * @param duration
	 * @return
	 */
	private long getSizeByTime(int duration) {// 当无用总长度时
		if (mPlaylist == null) {
			return 0;
		}
		return 24 * 1024 * duration / 100;
	}

	private long calcLens(int bitrate, long mils) {
		// Bitrate in kbps, defaulting to 48. For example, 48 and 10000 ms give 48*1024*10000/8000
		// = 61440 bytes.
		if (bitrate == 0)
			bitrate = 48;

		return bitrate * 1024 * mils / (1000 * 8);
	}

	private void updateLens(int bitrate) {
		if (bitrate == 0)
			bitrate = 48;

		// The buffer becomes ten units of bitrate*1024; at the default 48 that is 491520, matching
		// the initial value.
		BUFFER_START_LEN = bitrate * 1024 * 10;
	}

	private String getAvalibleFilePath(DownloadBean bean) {
		String path = null;
		// Prefers the finished download, then the cache; returns null if neither file exists.
		if (FileUtils.isExits(bean.mDownloadPath)) {
			path = bean.mDownloadPath;
		} else if (FileUtils.isExits(bean.mCachePath)) {
			path = bean.mCachePath;
		}
		return path;
	}

	/**
	 * 来电监听
	 */
	private class KwPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Idle ends a call and may resume playback; ringing or off-hook pauses it.
			switch (state) {
			// 电话挂掉的状态
				case TelephonyManager.CALL_STATE_IDLE:
					onGainAudioFocus();
					break;
				// 电话拿起的状态
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					onLostAudioFocus();
					break;
			}

		}

	}

	private void onGainAudioFocus() {
		// Resumes only if playback was paused by a call or focus loss, and clears the flag
		// afterwards.
		if (isCalling && !KwPlayer.getIns().isPlaying()) {
			KwPlayer.getIns().pauseOrResume();
			isCalling = false;
		}
	}

	private void onLostAudioFocus() {
		// isCalling is set before pausing, so only pauses caused here are undone later.
		if (KwPlayer.getIns().isPlaying()) {
			isCalling = true;
			KwPlayer.getIns().pauseOrResume();
		}
	}

	@SuppressLint("NewApi")
	private void requestAudioFocus() {
		// Skipped until MainActivity.Instance exists; playChapter requests focus again on each
		// play.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && MainActivity.Instance != null) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) MainActivity.Instance.getSystemService(Context.AUDIO_SERVICE);
			}
			if (mAudioFocusChangeListener == null) {
				mAudioFocusChangeListener = new OnAudioFocusChangeListener();
			}
			// 请求焦点
			int ret = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				AppLog.i("playhah", "请求焦点失败. " + ret);
			} else {
				AppLog.e("playhah", "竞争资源请求焦点结果." + ret);

			}
		}
	}

	private class OnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only transient focus loss pauses; other focus changes are ignored.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					onGainAudioFocus();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					onLostAudioFocus();
					break;
			}
		}

	};

	private void attachEvent() {
		// 添加电话来电事件
		TelephonyManager tmgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Failures while registering the call listener are logged and otherwise ignored.
			tmgr.listen(new KwPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
