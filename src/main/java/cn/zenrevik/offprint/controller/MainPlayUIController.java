/*
 * Keeps the main screen's playback bar in step with the player. Player callbacks feed file length,
 * duration, position and buffer values into static fields, and these are scaled onto a SeekBar
 * whose range is fixed at PROGRESS_MAX steps. The SeekBar listener callbacks follow the user's
 * drag, turn the released thumb position back into a media position and ask KwPlayer to seek. Two
 * flags keep the two directions apart: while the user drags, position updates leave the bar alone,
 * and after an accepted seek they are ignored until the player reports PLAYING. The single
 * instance is built when the class loads, and it binds views only if MainActivity.Instance is
 * already set.
 */
package cn.zenrevik.offprint.controller;

import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

/**
 * Main 页面中 播放的Ui 控制
 */
public class MainPlayUIController implements SeekBar.OnSeekBarChangeListener {

    //常量
    public static long mCurrentPosition = 0; // 当前播放文件的位置
    public static long mDuration = 0; // 播放文件的总长度
    public static long mTotalBuffer = 0; // 当前已加载的数据量
    public static long mBuffer = 0;  // 初始网络缓冲进度
    public static final int PROGRESS_MAX = 200; // 因为 seekBar 的 progress 是 int 型的，而我们需要支持的数据量有可能超过 int 最大值
                                                // 所以这里将 int.MAX_VALUE 再除以一个值。
                                                // 当然，这个值越小，拖动进度条的精度越低。

    //变量
    public FragmentActivity mActivity;
    public boolean mLogglePause = false;
    /**
     * Set only when KwPlayer.seekTo accepts a request and cleared when the state becomes PLAYING;
     * while it is set, onPositionChanged leaves the bar untouched so it does not jump back to the
     * old position.
     */
    private boolean mIsSeeking = false; // 表示当次Seek操作正在进行
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; onPositionChanged then skips the
     * progress update so the player's position does not fight the user's drag.
     */
    private boolean mTracking = false; // 表示拖动进度条
    private final String DEFAULT_TIME_STR = "00:00/00:00";
    
    //Ui 元素
    public TextView mBookTitle; // 顶部播放显示
    public SeekBar mProgressBar; // 显示播放进度




    ////////////////////////////////// Initialization Operations start ////////////////////////////////////
    private static MainPlayUIController _ins = new MainPlayUIController(MainActivity.Instance);
    public static MainPlayUIController getIns(){
        return _ins;
    }

    private MainPlayUIController(FragmentActivity activity) {
        mActivity = activity;
        // Before the main activity exists there is nothing to bind; MainPlayController.init binds
        // the views of each main activity it is given.
        if (activity != null) {
            setupViews();
        }
    }

    /**
     * Replays a full snapshot in dependency order: length and duration are stored first so that
     * the position and buffer ratios that follow are computed against them. The second argument is
     * also passed as the duration to onPositionChanged.
     */
    public final void initData(long totalbuffer, long currentduration, long position, long bufferedLength) {
        onFilelengthChanged(totalbuffer);
        onDurationChanged(currentduration);
        onPositionChanged(currentduration, position);
        onBufferChanged(totalbuffer, bufferedLength);
    }


	protected final void setupViews() {
    	//播放进度和时间
    	mBookTitle = (TextView) mActivity.findViewById(R.id.play_title_tv);
    	mProgressBar = (SeekBar) mActivity.findViewById(R.id.player_seekbar);
    	mCover = (ImageView) mActivity.findViewById(R.id.play_cover);
    	
    	// Sets the max before any progress so that later values fall in the 0..PROGRESS_MAX range.
    	resetViews();

        // 监听进度条拖动
        mProgressBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Restores an empty 0..PROGRESS_MAX bar and clears the four shared counters; onPositionChanged
     * calls it whenever the duration is zero.
     */
    protected final void resetViews() {    	
        mProgressBar.setMax(PROGRESS_MAX);

        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);

        mCurrentPosition = 0;
        mDuration = 0;
        mTotalBuffer = 0;
        mBuffer = 0;
    }



    ////////////////////////////////// Player Operations start ////////////////////////////////////
    public void onStateChanged(PlayState oldState, PlayState newState) {
        if (newState == PlayState.PLAYING) {
            // A seek counts as finished once playback resumes, so position updates may move the
            // bar again.
            mIsSeeking = false;
        }
    }

    private ImageView mCover;
    public void setCover(String imgUrl) {
        ImageLoaderUtils.displayImage(imgUrl, mCover);
    }

    public final void onFilelengthChanged(long length) {
        mTotalBuffer = length;
    }

    public final void onDurationChanged(long duration) {
        if (mDuration != duration) {
            mDuration = duration;
        }
    }

    /**
     * 更新网络状态显示 <br>
     */
    public void refreshNetState() {
        // 根据网络的状态显示不同的提示
        KwPlayer mPlayer = KwPlayer.getIns();
        boolean isLocal = false;
        // Local books count as available offline; for other books the current chapter counts only
        // when DownloadManager reports it downloaded.
        if (mPlayer.getCurBookType() == ListType.LOCAL_LIST) {
            isLocal = true;
        } else {
            isLocal = DownloadManager.getIns().isDownloaded(mPlayer.getCurrentChapterRid());
        }
        if (isLocal || !NetworkStateUtil.getNetworkTypeName().equals("UNKNOWN")) {
        } else {
        }
    }
    
    
    public void refreshTitle() {
        refreshNetState();
        String chpTitle = KwPlayer.getIns().getCurChapterTitle();
        setTitle(chpTitle, KwPlayer.getIns().getChapterArtist());
    }
    
    /**
     * Joins the text as "title-artist" when the artist is non-empty; otherwise the chapter title
     * is shown alone.
     */
    private void setTitle(String cTitle, String artist) {
        if (!StringUtil.isNullOrEmpty(artist)) {
            cTitle += "-" + artist;
        }
        mBookTitle.setText(cTitle);
    }
    
    public void onBookChanged(BookBean book) {
        // 更新播放信息状态
        setCover(book.mImgUrl);
    }
    
    /**
     * Updates the played part of the bar unless a seek is pending or the user is dragging; a zero
     * duration resets the whole bar instead.
     */
    public final void onPositionChanged(long duration, long curPos) {
        onDurationChanged(duration);
        if (mDuration >= 0L) {
            if (!mIsSeeking) {
                if (mDuration == 0) {
                    resetViews();
                }
                // 更新seekbar的进度
                else {
                    if (!mTracking) {
                        // A position past the reported duration is drawn as 0 rather than beyond
                        // the end.
                        mCurrentPosition = curPos > duration ? 0 : curPos;
                        if (mDuration > 0 && mCurrentPosition >= 0) {
                            // Multiplies before dividing in long arithmetic to keep precision:
                            // position 150000 of duration 600000 gives 150000*200/600000 = 50.
                            int curPrg = (int) (mCurrentPosition * PROGRESS_MAX / mDuration);
                            mProgressBar.setProgress(curPrg);
                        } else {
                            mProgressBar.setProgress(0);
                        }
                    }
                }
            }
        }
    }

    public final void onBufferChanged(long length, long bufferedLength) {
        onFilelengthChanged(length);

        // 避免出现负数
        mBuffer = Math.max(mBuffer, bufferedLength);
        // mBuffer only grows through Math.max and is cleared only in resetViews, so a smaller
        // later report never shrinks the buffered bar; reports of 3000 then 2000 keep 3000.
        if (mTotalBuffer > 0 && mBuffer >= 0) {
            // 这种情况一般不会发生
            if (mTotalBuffer == mBuffer) {
                mProgressBar.setSecondaryProgress(PROGRESS_MAX);
            }
            // 更新seekbar的二级进度
            else {
                // With 4000 of 10000 buffered, this gives 4000*200/10000 = 80 of 200 steps.
                int secPrg = (int) (mBuffer * PROGRESS_MAX / mTotalBuffer);
                mProgressBar.setSecondaryProgress(secPrg);
            }
        } else {
            mProgressBar.setSecondaryProgress(0);
        }
    }
    //////////////////////////////////////////// Player Operations end ////////////////////////////////////////////


    
    //////////////////////////////////////////// Controller Operations start ////////////////////////////////////////////
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves with a known duration are mapped back; while dragging, mCurrentPosition
        // follows the thumb, so progress 100 of duration 600000 gives 300000.
        if (mDuration > 0 && fromUser) {
            if (mTracking) {
                mCurrentPosition = (progress * mDuration / PROGRESS_MAX);
            } else {
                if (mCurrentPosition > 0) {
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        mTracking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // The seek request is gated by MultiOperationUtil.CanExcute with this key and 1000; when
        // that returns false no seek is sent, but mTracking is still cleared below.
        if (MultiOperationUtil.CanExcute("MainPlayUIController-onStopTrackingTouch", 1000)) {
            int progress = seekBar.getProgress();
            long pos = (progress * mDuration) / PROGRESS_MAX;
            sendSeekEvent((int) pos);
        }
        // Cleared after the seek request so that position updates resume, unless the seek has set
        // mIsSeeking.
        mTracking = false;
    }

    private void sendSeekEvent(int pos) {
        if (KwPlayer.getIns() != null) {
            // mIsSeeking is set only when seekTo reports acceptance; otherwise position updates
            // continue at once.
            if(KwPlayer.getIns().seekTo(pos)) mIsSeeking = true;
        }
    }
    //////////////////////////////////////////// Controller Operations end ////////////////////////////////////////////
}
