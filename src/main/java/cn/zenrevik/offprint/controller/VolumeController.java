/*
 * Drives the volume pop-up on the main screen, a seek bar whose range is one step longer than the
 * music stream's maximum so that the extra top step switches on a boost mode. Stream volume
 * changes arrive through setCurrentVol, and user drags arrive through onProgressChanged. Drags
 * below the top step set the stream volume. Reaching the top step swaps the thumb state, track
 * drawable and panel background, and raises every equalizer band except the first to its maximum.
 * Leaving it restores the band levels saved from the first equalizer created. A KwTimer hides the
 * panel three seconds after the last change, and touching the panel hides it at once.
 */
package cn.zenrevik.offprint.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.KwTimer;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.tool.KwSeekBar;
import cn.zenrevik.tingshudxb.ui.tool.KwStateListDrawable;

/**
 * 主界面中的音量控制
 */
public class VolumeController implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String TAG = "VolumeController";
    private static FragmentActivity mActivity;
    private static KwSeekBar mProgressBar;
    private KwTimer timer;
    private View view;
    private int mMaxVolume;
    private static AudioManager mMgr;
    private boolean mIsVolPlusOpen = false;
    private KwStateListDrawable mThumbDrawable = null;
    private View mPanel = null;
    private TextView mHintTv;
    private Drawable mNormalDrawable;
    private Drawable mFakeDrawable;
    private SparseArray<Drawable> mDrawableMap = new SparseArray<Drawable>();

    /**
     * Needs MainActivity.Instance with the volume dialog already present; getView caches the
     * dialog view on its first call.
     */
    public VolumeController() {
        mActivity = MainActivity.Instance;
        mMgr = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mPanel = getView().findViewById(R.id.volume_lr);
        View mainPanel = getView();
        if (mainPanel != null) {
            // Any touch on the dialog closes it and is consumed, so it does not pass through to
            // views beneath.
            mainPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    closeView();
                    return true;
                }
            });
        }
        mHintTv = (TextView) getView().findViewById(R.id.vol_indicate_tv);
        mProgressBar = (KwSeekBar) getView().findViewById(R.id.volume_seekbar);
        mProgressBar.setOnSeekBarChangeListener(this);
        // One step above the stream maximum: with a stream max of 15 the bar runs 0..16, and 16 is
        // the boost step.
        initMax(mMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1);
        // The normal track drawable is kept so that openVolPlus(false) can restore it; the other
        // seek bar only lends its drawable for boost mode.
        mNormalDrawable = mProgressBar.getProgressDrawable();

        KwSeekBar fakeSeekBar = (KwSeekBar) getView().findViewById(R.id.fake_volume_seekbar);
        mFakeDrawable = fakeSeekBar.getProgressDrawable();

        // 设置圆点的原始状态
        int thumboffset = mProgressBar.getThumbOffset();
        // The thumb shows its boost look in state_volumn_plus and its normal look otherwise; the
        // offset is read before setThumb and set again after it so the swap keeps the thumb
        // position.
        mThumbDrawable = new KwStateListDrawable();
        mThumbDrawable.addState(new int[] { R.attr.state_volumn_plus }, getDrawable(R.drawable.playing_slider_btn_volume2));
        mThumbDrawable.addState(new int[] { 0 }, getDrawable(R.drawable.playing_slider_btn_volume1));
        mProgressBar.setThumb(mThumbDrawable);
        mProgressBar.setThumbOffset(thumboffset);
    }

    public AudioManager getAudioMgr() {
        return mMgr;
    }

    /**
     * The listener is detached while the max changes, so any progress change that setMax causes
     * does not reach onProgressChanged.
     */
    private void initMax(int max) {
        mMaxVolume = max;
        mProgressBar.setOnSeekBarChangeListener(null);
        mProgressBar.setMax(max);
        mProgressBar.setOnSeekBarChangeListener(this);
    }

    public final void setCurrentVol(int vol) {
        AppLog.e("vol", "setCurVol:" + vol);
        int maxVol = mMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1;
        int oldPro = mProgressBar.getProgress();

        // If the stream maximum has changed, the range is rebuilt and the old position is
        // discarded.
        if (maxVol != mMaxVolume) {
            initMax(maxVol);
            oldPro = 0;
        }

        // Keeps boost showing: when the bar already sits at or above the top normal step and the
        // stream reports its maximum, the bar goes to the boost step instead. With mMaxVolume 16,
        // old progress 16 and vol 15, the result is 16.
        if (oldPro >= mMaxVolume - 1 && vol == mMaxVolume - 1) {
            mProgressBar.setProgress(mMaxVolume);
        } else {
            mProgressBar.setProgress(vol);
        }
        // Every call makes the panel visible and restarts the three-second hide timer.
        openView();
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only normal steps are written to the stream, and only for user moves, so progress set by
        // setCurrentVol does not feed back into the stream.
        if (progress < mMaxVolume) {
            if (fromUser) {
                mMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        }

        // 增益模式
        if (progress >= mMaxVolume && !mIsVolPlusOpen) {
            // The mIsVolPlusOpen check makes boost switch on once per crossing rather than on
            // every move at the top.
            openVolPlus(true);
            mHintTv.setText("增音模式启动");
        } else {
            // The hint otherwise shows the share of mMaxVolume, so 8 of 16 gives 50%; while boost
            // stays on, the boost step shows 100%.
            if (mMaxVolume != 0) {
                mHintTv.setText(String.format("%d%%", (progress * 100 / mMaxVolume)));
            } else {
                mHintTv.setText(String.format("%d", progress));
            }
        }

        // Dropping below the boost step switches boost off, which restores the saved band levels.
        if (progress < mMaxVolume && mIsVolPlusOpen) {
            openVolPlus(false);
        }

        // Any change, from the user or not, restarts the hide timer.
        startTimer();
    }

    public void onStartPlaying() {
        // Re-applies boost so that the equalizer is rebuilt on the current player's audio session.
        if (mIsVolPlusOpen) {
            openVolPlus(true);
        }
    }

    private static boolean isFirst = true;
    /**
     * Filled once from the first equalizer created and used to restore levels when boost turns
     * off; it holds at most six bands.
     */
    public static short[] bandLevel = new short[6];

    private void openVolPlus(boolean open) {
        mIsVolPlusOpen = open;
        if (mIsVolPlusOpen) {
            mThumbDrawable.setConstantState(R.attr.state_volumn_plus);
            mProgressBar.setProgressDrawable(mFakeDrawable);
            mPanel.setBackgroundResource(R.drawable.bg_volumn_panel_plus);
        } else {
            mThumbDrawable.setConstantState(0);
            mProgressBar.setProgressDrawable(mNormalDrawable);
            mPanel.setBackgroundResource(R.drawable.bg_volumn_panel_normal);
        }
        setupEqualizeFxAndUi(open, KwPlayer.getIns().getPlayer());
    }

    private void setDrawableState(Drawable drawable, int state) {
        if (drawable != null) {
            if (drawable instanceof KwStateListDrawable) {
                drawable.setState(new int[] { state });
            }
        }
    }

    private Drawable getDrawable(int resId) {
        // Each drawable is loaded once per resource id and then served from mDrawableMap.
        if (mDrawableMap.get(resId) == null) {
            mDrawableMap.put(resId, mActivity.getResources().getDrawable(resId));
        }
        return mDrawableMap.get(resId);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The panel stays open while the user holds the thumb.
        stopTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        startTimer();
        // When a drag ends on the boost step with boost on, the thumb drawable is put in the boost
        // state.
        if (mProgressBar.getProgress() >= mMaxVolume) {
            if (mIsVolPlusOpen) {
                setDrawableState(mProgressBar.getSeekBarThumb(), R.attr.state_volumn_plus);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_layout:
            closeView();
            break;
        }
    }

    private View getView() {
        if (view == null) {
            view = mActivity.findViewById(R.id.volume_controller_dialog);
        }
        return view;
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.stop();
        }
    }

    // 音量条三秒后关闭。
    private void startTimer() {
        // One KwTimer is created lazily and reused; it is stopped before each start so that only
        // the latest countdown runs.
        if (this.timer != null) {
            this.timer.stop();
        } else {
            this.timer = new KwTimer(new KwTimer.Listener() {
                @Override
                public void onTimer(KwTimer kwTimer) {
                    closeView();
                }
            });
        }
        // Fires once after 3000 ms and calls closeView.
        this.timer.start(3000, 1);
    }

    public int getProgress() {
        // Returns 0 when no seek bar has been bound.
        return mProgressBar != null ? mProgressBar.getProgress() : 0;
    }

    public void openView() {
        getView().setVisibility(View.VISIBLE);
        startTimer();
    }

    private void closeView() {
        // INVISIBLE keeps the dialog's layout space, and the hide timer is stopped along with it.
        getView().setVisibility(View.INVISIBLE);
        stopTimer();
    }

    private Equalizer mEqualizer;

    public void resetEqualizeFxAndUi() {
        // Rebuilds only while boost is on; with boost off, no equalizer is touched.
        if (mIsVolPlusOpen) {
            setupEqualizeFxAndUi(true, KwPlayer.getIns().getPlayer());
        }
    }

    private void setupEqualizeFxAndUi(boolean open, MediaPlayer mMediaPlayer) {
        // Nothing happens without a player; any failure in the block is logged, and the equalizer
        // is left in whatever state it reached.
        if (mMediaPlayer != null) {
            try {
                // A new Equalizer with priority 0 is created on the current player's session on
                // every call; the one before it is released first.
                if (mEqualizer != null) {
                    mEqualizer.release();
                }
                mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
                mEqualizer.setEnabled(true);
                short bands = mEqualizer.getNumberOfBands();
                final short maxEQ = mEqualizer.getBandLevelRange()[1];
                // Band levels are captured only from the very first equalizer, before this call
                // changes any band, and they serve as the baseline for every later restore.
                if (isFirst) {
                    isFirst = false;
                    for (short i = 0; i < bands; i++) {
                        try {
                            bandLevel[i] = mEqualizer.getBandLevel(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                for (short i = 0; i < bands; i++) {
                    final short band = i;
                    if (open) {
                        // Band 0 keeps its current level, while the other bands go to the top of
                        // the level range.
                        if (band != 0) {
                            mEqualizer.setBandLevel(band, maxEQ);
                        }
                    } else {
                        mEqualizer.setBandLevel(band, bandLevel[band]);
                    }
                }
            } catch (IllegalStateException illegalStaEx) {
                // Each caught exception type is logged under TAG with its message.
                AppLog.e(TAG, (null == illegalStaEx) ? "IllegalStateException" : illegalStaEx.getMessage());
            } catch (IllegalArgumentException illegalArgEx) {
                AppLog.e(TAG, (null == illegalArgEx) ? "IllegalArgumentException" : illegalArgEx.getMessage());
            } catch (UnsupportedOperationException unsupportEx) {
                AppLog.e(TAG, (null == unsupportEx) ? "UnsupportedOperationException" : unsupportEx.getMessage());
            } catch (RuntimeException runtimeEx) {
                AppLog.e(TAG, (null == runtimeEx) ? "RuntimeException" : runtimeEx.getMessage());
            } catch (Throwable thEx) {
                AppLog.e(TAG, (null == thEx) ? "Throwable" : thEx.getMessage());
            }
        }
    }
}
