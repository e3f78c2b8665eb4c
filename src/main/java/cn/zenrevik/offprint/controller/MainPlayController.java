/*
 * Drives an activity's main playback bar. One shared controller binds the play/pause, previous and
 * next buttons and a loading animation. It listens to player events and mirrors them into the
 * buttons, the shared MainPlayUIController, the status notification and a wake lock. instance must
 * be called first, since it records the activity, and init then binds views and attaches the
 * observers. onDestroy detaches the app observer and clears the bound flag so the next init
 * rebinds. Book playback comes through startPlayBook, which plays at once or waits until the app
 * observer reports that initialisation has finished.
 */
package cn.zenrevik.offprint.controller;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.data.ChapterListMgr;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.AppObserver;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NotificationUtils;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.tool.KwImageView;

public final class MainPlayController {
	private static final String TAG = MainPlayController.class.getSimpleName();
	/**
	 * Static and replaced on every instance call, so views are looked up in the most recently
	 * passed activity.
	 */
	private static FragmentActivity mActivity = null;
	private static MainPlayController mMainPlayController = null;

	private boolean mInitView = false;
	/**
	 * These four static values seed MainPlayUIController.initData; in this class only mDuration is
	 * ever written, in initView when the player is already playing.
	 */
	private static long mTotalBuffer = 0;
	private static long mDuration = 0;
	private static long mCurrentPosition = 0;
	private static long mBuffer = 0;
	private KwImageView mPlayPauseBtn = null;
	private ImageView mLoadingView = null;
	private VolumeController mVol;
	private AudioManager mgr;
	private BookBean mBook;
	private boolean mIsLoading = false;
	private MainPlayUIController mMainPlayUIController = MainPlayUIController.getIns();
	private Boolean mFlag = true;
	/**
	 * Set when startPlayBook gets a book while KwService is not connected, and consumed once by
	 * the app observer's init-finished callback.
	 */
	private Boolean mIsNeedPlay;
	private NotificationManager notiManager;
	/**
	 * Every call stores the given activity, even when the single instance already exists; the
	 * constructor runs only on the first call, so KwPlayer.mActivity keeps the first activity.
	 */
	public static MainPlayController instance(FragmentActivity activity) {
		mActivity = activity;
		if (null == mMainPlayController) {
			mMainPlayController = new MainPlayController();
		}
		return mMainPlayController;
	}

	private MainPlayController() {
		KwPlayer.mActivity = mActivity;
	}

	public void init() {
		// The views are bound and the player observer is attached once per activity: onDestroy
		// clears mInitView, so a recreated activity binds its own views. The UI data and the app
		// observer are set up again on every init, including from onResume.
		if (!mInitView) {
			initView();
		}
		initUIController();
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, ob);
	}

	public void onResume() {
		init();
	}
	public void onDestroy() {
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_APP, ob);
		mInitView = false;
	}

	private void initView() {
		mInitView = true;
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
		mActivity.findViewById(R.id.play_next_btn).setOnClickListener(myOnClickListener);
		mActivity.findViewById(R.id.play_pre_btn).setOnClickListener(myOnClickListener);
		mPlayPauseBtn = (KwImageView) mActivity.findViewById(R.id.play_pause_btn);
		KwPlayer player = KwPlayer.getIns();
		// Reflects playback already under way, for example after the activity is recreated, so the
		// button shows pause and the duration is cached for the UI controller.
		if (null != player && player.isPlaying()) {
			setPlayPause(true);
			mDuration = player.getDuration();
		} else {
			setPlayPause(false);
		}
		mPlayPauseBtn.setOnClickListener(myOnClickListener);
		mLoadingView = (ImageView) mActivity.findViewById(R.id.play_loading);
		// showLoading acts only when this image's drawable is an AnimationDrawable, so the
		// animation resource is set here.
		mLoadingView.setImageResource(R.anim.anim_playctr_loading);
	}

	private void showLoading(boolean bshow) {
		// Does nothing when the requested state equals the current one or the views are not bound
		// yet; mIsLoading changes only if the drawable is an animation, so a call that found none
		// is retried by the next call.
		if (mIsLoading != bshow && null != mLoadingView) {
			Drawable tempdrawable = mLoadingView.getDrawable();
			if (tempdrawable instanceof AnimationDrawable) {
				mIsLoading = bshow;
				if (bshow) {
					AnimationDrawable anim = (AnimationDrawable) mLoadingView.getDrawable();
					// Stopping first makes start replay the animation from its first frame, and
					// the spinner takes the play/pause button's place.
					anim.stop();
					anim.start();
					mLoadingView.setVisibility(View.VISIBLE);
					mPlayPauseBtn.setVisibility(View.INVISIBLE);
				} else {
					AnimationDrawable anim = (AnimationDrawable) mLoadingView.getDrawable();
					anim.stop();
					mLoadingView.setVisibility(View.GONE);
					mPlayPauseBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	private class CustomClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.play_next_btn:
				// Repeated taps are filtered by MultiOperationUtil under this class's tag; with no
				// playable data a tip is shown, and a false return from next shows the end-of-list
				// tip.
				if (MultiOperationUtil.CanExcute(TAG)) {
					if (!KwPlayer.getIns().isDataAvaliable()) {
						AppUtils.showToast(Constants.TIP_PLAYING_NONE);
						break;
					}
					if (!KwPlayer.getIns().next()) {
						AppUtils.showToast(Constants.TIP_PLAYING_END);
					}
				}
				break;
			case R.id.play_pre_btn:
				if (MultiOperationUtil.CanExcute(TAG)) {
					if (!KwPlayer.getIns().isDataAvaliable()) {
						AppUtils.showToast(Constants.TIP_PLAYING_NONE);
						break;
					}
					if (!KwPlayer.getIns().previous()) {
						AppUtils.showToast(Constants.TIP_PLAYING_FIRST);
					}
				}
				break;
			case R.id.play_pause_btn:
				if (MultiOperationUtil.CanExcute(TAG)) {
					// Without a current chapter there is nothing to resume, so the button is
					// forced back to the start image.
					if(KwPlayer.getIns().getCurrentChapter() == null){
						AppUtils.showToast(Constants.TIP_PLAYING_NONE);
						setPlayPause(false);
						break;
					}
					KwPlayer.getIns().pauseOrResume();
				}
				break;
			}

		}

	}

	/**
	 * Moves the music stream by one step without sound or vibration, then reads the resulting
	 * level back so the volume view shows what the system applied; at the maximum, a raise leaves
	 * the level unchanged.
	 */
	public void onSysVolChanged(boolean isVolUp) {
		getAudioMgr().adjustStreamVolume(AudioManager.STREAM_MUSIC, isVolUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		setVol(getAudioMgr().getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public void openVol() {
		getVolCtr().openView();
	}

	private VolumeController getVolCtr() {
		if (null == mVol) {
			mVol = new VolumeController();
		}
		return mVol;
	}

	public void setVol(int value) {
		if (null == mVol)mVol = getVolCtr();
		mVol.setCurrentVol(value);
	}

	private AudioManager getAudioMgr() {
		if (null == mgr) {
			// Reuses the VolumeController's AudioManager, creating that controller if needed, and
			// caches it.
			mgr = getVolCtr().getAudioMgr();
		}
		return mgr;
	}
	private View.OnClickListener myOnClickListener = new CustomClickListener();

	private class CustomPlayerObserver implements IPlayerObserver {

		@SuppressLint("NewApi")
		@Override
		public void onStateChanged(PlayState oldState, PlayState newState) {
			// Fetched on every state change from the current activity. The wake lock is held only
			// while the state is PLAYING and released on any other state.
			notiManager = (NotificationManager)mActivity.getSystemService(Context.NOTIFICATION_SERVICE); 
			// 设置WAKE_LOCK使CPU在播放时保持活跃
			if(newState == PlayState.PLAYING)
				App.getContext().acquireWakeLock();
			else
				App.getContext().releaseWakeLock();
			// PLAYING and PAUSED swap the notification's play/pause icon and re-post it; on API 14
			// and 15 only the compact layout is changed, and the expanded layout is updated only
			// above API 15.
			switch (newState) {
			case PLAYING:
				showLoading(false);
				setPlayPause(true);
				getVolCtr().resetEqualizeFxAndUi();
				mMainPlayUIController.onStateChanged(oldState, newState);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					NotificationUtils.noti.contentView.setImageViewResource(R.id.paly_pause_music, R.drawable.player_pause_selector);
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					    NotificationUtils.noti.bigContentView.setImageViewResource(R.id.paly_pause_music, R.drawable.player_pause_selector);
					}
					notiManager.notify(NotificationUtils.NOTIFICATION_ID, NotificationUtils.noti);
				}
				break;
			case BUFFERING:
			// Buffering and seeking share the loading spinner; PLAYING, PAUSED or an error hides
			// it again.
			case SEEKING:
				showLoading(true);
				break;
			case PAUSED:
				showLoading(false);
				setPlayPause(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					NotificationUtils.noti.contentView.setImageViewResource(R.id.paly_pause_music, R.drawable.player_start_selector);
					if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					    NotificationUtils.noti.bigContentView.setImageViewResource(R.id.paly_pause_music, R.drawable.player_start_selector);
					}
					notiManager.notify(NotificationUtils.NOTIFICATION_ID, NotificationUtils.noti);
				}
				break;
			case STOPPED:
				resetUICtr();
				setPlayPause(false);
				break;
			case PREPAREING:
				if (null != mMainPlayUIController)
					mMainPlayUIController.refreshTitle();
				// Shows the pause image while a chapter prepares, before PLAYING arrives.
				setPlayPause(true);
				break;
			case COMPLETED:
				// A finished chapter counts toward the chapter-based sleep timer.
				isSetsSleepFinish();
				break;
			default:
				break;
			}
		}

		@Override
		public void onPlayProgressChanged(long duration, long value) {
			mMainPlayUIController.onPositionChanged(duration, value);
			// The skip check below runs only while playing, so progress updates while paused only
			// move the UI.
			if (!KwPlayer.getIns().isPlaying())
				return;
			int bookID = KwPlayer.getIns().getCurrentBookId();
			if (bookID != -1) {
				// A per-book preference keyed "<bookId>_end" sets a tail length to skip, and -1
				// means none. For example, duration 600000 and position 590000 give a gap of
				// 10000; with end 15000 the next chapter starts and the sleep count advances.
				long end = AppSPUtils.loadPrefLong(bookID + "_end", -1);
				long gap = (duration - value);
				if (end != -1 && gap > 0 && gap < end) {
					KwPlayer.getIns().next();
					isSetsSleepFinish();
				}
			}
		}

		@Override
		public void onDownloadProgressChanged(long totalLength, long value) {
			mMainPlayUIController.onBufferChanged(totalLength, value);
		}

		@Override
		public void onError(PlayError code, DownloadError dlcode) {
			showLoading(false);
			setPlayPause(false);
			// Download errors are consulted only for network play errors; a network error with no
			// download code falls to the generic network message in the else branch.
			if (code == PlayError.Network_Error && dlcode != null) {
				switch (dlcode) {
				case FILE_NOT_FOUND:
					AppUtils.showToast("本地缓存文件出错，请尝试清除缓存");
					break;
				case PARAM_ERROR:
					AppUtils.showToast("该章节信息不全，无法播放");
					break;
				case GET_NETSTREAM_ERROR:
					AppUtils.showToast("服务器忙，请稍后重试");
					break;
				case URL_GET_ERROR:
					AppUtils.showToast("服务器忙,资源连接失败，请稍后重试");
					break;
				case URL_PARSE_ERROR:
					AppUtils.showToast("资源连接解析失败，请稍后重试");
					break;
				case OPEN_CONNECTION_ERROR:
					AppUtils.showToast("服务器忙，无法建立连接，请稍后重试");
					break;
				case NETWORK_DISCONNECTED:
					AppUtils.showToast("网络连接失败，请检查网络或wifi设置");
					break;
				case DOWNLOAD_WEB_ERROR:  
					AppUtils.showToast("网络不稳定，请稍后重试");
					break;
				case PROTOCOL_ERROR:
					AppUtils.showToast("服务协议错误,请稍后重试");
					break;
				case DOWNLOAD_IO_ERROR:
					AppUtils.showToast("资源无法缓冲至本地，请检查sd卡");
					break;
				case FILE_IO_ERROR:
					AppUtils.showToast("资源无法缓冲至本地，请检查本地读写权限设置");
					break;
				case UNKOWN_FILE_LENGTH:
					AppUtils.showToast("服务器忙,返回数据不完整，请稍后重试");
					break;
				case NOT_ENOUGH_SPACE:
					AppUtils.showToast(Constants.TIP_NO_SPACE);
					break;
				case NET_ERROR_404:
					AppUtils.showToast("该资源未找到，或已被移除");
					break;
				default:
					break;
				}
			} else {
				switch (code) {
				case MediaPlayer_Error:
					AppUtils.showToast("播放出现问题，无法正常播放~");
					break;
				case Network_Error:
					AppUtils.showToast("网络有问题，请检查是否有可用网络~");
					break;
				case File_NotFound:
					AppUtils.showToast("您播放的文件不存在，请重新下载~");
					break;
				case FileType_NotSupported:
					AppUtils.showToast("不支持此音频文件，请重新下载~");
					break;
				case SD_Error:
						AppUtils.showToast(Constants.TIP_NO_SDCARD_PLAY);
					break;
				case Not_Enough_Space:
						AppUtils.showToast(Constants.TIP_NO_SPACE);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onBookChanged(BookBean book) {
			// A null book is ignored; otherwise the UI controller takes the new book and its title
			// is redrawn.
			if (book != null && mMainPlayUIController != null) {
				mMainPlayUIController.onBookChanged(book);
				mMainPlayUIController.refreshTitle();
			}
		}
	}
	private IPlayerObserver onPlayerObserver = new CustomPlayerObserver();

	private void initUIController() {
		// Rebinds the shared UI controller to the current activity and re-seeds it from the static
		// progress values. This runs on every init, including from onResume.
		mMainPlayUIController.mActivity = mActivity;
		mMainPlayUIController.setupViews();
		mMainPlayUIController.initData(mTotalBuffer, mDuration, mCurrentPosition, mBuffer);
	}

	private void resetUICtr() {
		mMainPlayUIController.initData(mTotalBuffer, mDuration, mCurrentPosition, mBuffer);
	}

	private boolean isSetsSleepFinish() {
		// A SLEEP_CHP_MODE of -1 disables the chapter sleep timer. Otherwise each call counts one
		// finished chapter and resets the mode when the count reaches the target; for example,
		// mode 3 resets after the third call. Both the completion event and the tail skip call
		// this.
		if (GlobalData.SLEEP_CHP_MODE != -1) {
			GlobalData.SLEEP_CHP_LEFT++;
			AppLog.e("playend", GlobalData.SLEEP_CHP_LEFT + "");
			if (GlobalData.SLEEP_CHP_LEFT == GlobalData.SLEEP_CHP_MODE) {
				MainSleepController.instance(MainActivity.Instance).resetChpMode();
				return true;
			}
		}
		return false;
	}

	/**
	 * Switches the button image by resource name; before initView the button is null and this does
	 * nothing.
	 */
	private void setPlayPause(boolean isPlaying) {
		if (null != mPlayPauseBtn) {
			if (isPlaying)
				mPlayPauseBtn.setStatusImage("omplayer_pause", mActivity);
			else
				mPlayPauseBtn.setStatusImage("omplayer_start", mActivity);
		}
	}

	/**
	 * 开始播放
	 * 
	 * @param intent
	 *            数据intent
	 */
	public void startPlayBook(Intent intent) {
		if (null != intent) {
			// A book that is already playing is not restarted. If the service is not connected
			// yet, the request is remembered and replayed from IAppObserver_InitFinished.
			mBook = BookParser.Local.parseFmIntent(intent);
			if (null != mBook) {
				if(KwService.isConnected()){
					if (!KwPlayer.getIns().isPlayingBook(mBook.mBookId))
						playBook();
				}else{
					mIsNeedPlay = true;
				}
			}
		}
	}

	private void playBook() {
		if (null != mBook) {
			ChapterListMgr.getIns().getChapters(mBook, new IDataGet<ChapterList>() {
				@Override
				public void onError(String code) {
					AppUtils.showToast("获取列表失败");
				}
				@Override
				public void complete(ChapterList list) {
					// An empty list is ignored, and so is a list whose first chapter belongs to a
					// book other than mBook.
					if ((null != list) && (list.size() != 0)) {
						ChapterBean bean = list.get(0);
						if (bean != null && bean.mBookId == mBook.mBookId) 
							KwPlayer.getIns().play(mBook, list);
					}
				}

			}, true);
		}
	}

	private AppObserver ob = new AppObserver() {
		public void IAppObserver_InitFinished() {
			try {
				// Plays the deferred book once and clears the flag so later init events do not
				// replay it; any exception here is swallowed.
				if (mIsNeedPlay) {
					mIsNeedPlay = false;
					playBook();
				}
			} catch (Exception e) {
			}
		};

		public void IAppObserver_NetworkStateChanged(boolean onLine, boolean isWifi) {
			// Network changes only refresh the UI controller's network state display.
			mMainPlayUIController.refreshNetState();
		};

	};

}
