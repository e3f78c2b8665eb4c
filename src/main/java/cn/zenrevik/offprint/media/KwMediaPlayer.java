/*
 * Wraps one Android MediaPlayer at a time and reports its lifecycle to an OnPlayerListener as
 * PlayState values and errors. play and addNextPiece each release the current player, build a new
 * one through getMediaPlayer with their own prepared listener, and prepare it asynchronously. That
 * listener then starts playback or seeks, and the shared seek-complete listener starts playback
 * after any seek. _isReady is cleared for each new player and set on prepare, and it gates stop,
 * seek and the position and duration getters.
 */
package cn.zenrevik.offprint.media;

import android.media.MediaPlayer;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.UMengUtil;

import java.io.IOException;

class KwMediaPlayer {

    private static final String TAG = "播放";

    private MediaPlayer _mediaPlayer;
    private String _filePath;
    /**
     * Cleared by getMediaPlayer and set by a prepared listener; while it is false, stop and seek
     * do nothing and the getters return 0.
     */
    private boolean _isReady = false;

    private OnPlayerListener _listener;
    /**
     * Target in ms for _nextPiecePrepareListener; zero, or a value past a known duration, means
     * start without seeking.
     */
    private int _seekPosition = 0;
    private int _startPosition;

    public MediaPlayer getPlayer() {
        return _mediaPlayer;
    }

    public KwMediaPlayer() {
        super();
    }

    public KwMediaPlayer(OnPlayerListener lister) {
        this();
        _listener = lister;
    }

    public synchronized boolean playTest(String fileName) {
        return true;
    }

    /**
     * A null path is ignored and nothing is reported. This returns before playback begins;
     * PREPARED and PLAYING arrive later through the listener.
     */
    public synchronized void play(String filepath, int position) {
        AppLog.e(TAG, "play!!!");
        if (filepath != null) {
            disposePlayer();
            try {
                Thread.sleep(100);
            } catch (Exception exp) {
            }
            AppLog.e(TAG, "filepath:" + filepath);
            _filePath = filepath;
            // Read by _playPrepareListener, so it must be set before prepareAsync.
            _startPosition = position;

            try {

                _mediaPlayer = getMediaPlayer(_playPrepareListener);

                if (_mediaPlayer == null) {
                    sendError(new Exception("创建播放器失败"));
                } else {
                    _mediaPlayer.setDataSource(filepath);
                    AppLog.i(TAG, "set path:" + filepath);
                    _mediaPlayer.prepareAsync();
                }
            } catch (IllegalArgumentException e) {
                sendError(e);
            } catch (Exception e) {
                sendError(e);
            }
        }
    }

    public synchronized void addNextPiece() {
        AppLog.i(TAG, "ADD NEXT PIECE 0");
        addNextPiece(0);
    }

    /**
     * Rebuilds the player on the path saved by play and resumes at seek ms; 0 takes the live
     * position, which is read before disposePlayer releases the player. For example, at 42000 ms
     * addNextPiece(0) stores 42000, and after preparation the player seeks there and
     * _seekCompleteListener restarts playback.
     */
    public synchronized void addNextPiece(int seek) {
        AppLog.e("lxpmoon", "ADD NEXT PIECE ::" + seek);
        try {
            Thread.sleep(10);
        } catch (Exception e) {

        }

        try {
            if (seek == 0 && _mediaPlayer != null) {
                _seekPosition = _mediaPlayer.getCurrentPosition();
            } else {
                _seekPosition = seek;
            }
            disposePlayer();
            _mediaPlayer = getMediaPlayer(_nextPiecePrepareListener);

            if (_mediaPlayer == null) {
                sendError(new Exception("创建播放器失败"));
            } else {
                _mediaPlayer.setDataSource(_filePath);
                AppLog.i(TAG, "addNextPiece set path:" + _filePath);
                _mediaPlayer.prepareAsync();
            }
        } catch (IllegalArgumentException e) {
            sendError(e);
        } catch (IllegalStateException e) {
            sendError(e);
        } catch (IOException e) {
            sendError(e);
        } catch (Exception e) {
            sendError(e);
        }
    }

    /**
     * Returns true for any existing player that did not throw, even one already paused; PAUSED is
     * sent only on an actual pause.
     */
    public boolean pause() {
        boolean rel = false;
        if (_mediaPlayer != null) {
            try {
                if (_mediaPlayer.isPlaying()) {
                    _mediaPlayer.pause();
                    sendState(PlayState.PAUSED);
                }
                rel = true;
            } catch (Exception exp) {
            }
        }
        return rel;
    }

    public boolean resume() {
        boolean rel = false;
        if (_mediaPlayer != null) {
            try {
                if (!_mediaPlayer.isPlaying()) {
                    _mediaPlayer.start();
                    sendState(PlayState.PLAYING);
                }
                rel = true;
            } catch (Exception exp) {
            }
        }
        return rel;
    }

    /**
     * Before preparation finishes nothing happens; afterwards STOPPED is sent even if stop threw.
     */
    public void stop() {
        if (_mediaPlayer != null && _isReady) {
            try {
                _mediaPlayer.stop();
            } catch (IllegalStateException exp) {
                AppLog.e(TAG, "播放器还没有初始化：" + exp.getMessage());
            }
            sendState(PlayState.STOPPED);
        }
    }

    /**
     * The seek completion reaches _seekCompleteListener, which calls start, so seeking while
     * paused resumes playback.
     */
    public void seek(int msec) {
        if (_mediaPlayer != null && _isReady) {
            try {
                _mediaPlayer.seekTo(msec);
            } catch (IllegalStateException exp) {
                AppLog.e(TAG, "播放器还没有初始化：" + exp.getMessage());
            }
        }
    }

    public int getDuration() {
        try {
            if (_mediaPlayer != null && _isReady) {
                return _mediaPlayer.getDuration();
            }
        } catch (Exception exp) {
            AppLog.e(TAG, exp);
        }
        return 0;
    }

    public int getCurrentPosition() {
        try {
            if (_mediaPlayer != null && _isReady) {
                return _mediaPlayer.getCurrentPosition();
            }
        } catch (Exception exp) {
            AppLog.e(TAG, exp);
        }
        return 0;
    }

    /**
     * Integer percentage: 50000 ms into a 200000 ms track gives 50000 * 100 / 200000 = 25; a
     * duration of 0, including while unready, returns 0 instead of dividing.
     */
    public int getProgress() {
        int duration = getDuration();
        if (duration == 0) {
            return 0;
        } else {
            return (getCurrentPosition() * 100 / duration);
        }
    }

    private synchronized void disposePlayer() {
        if (_mediaPlayer != null) {
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    /**
     * Unlike stop, STOPPED is sent even when no player exists.
     */
    public void release() {
        disposePlayer();
        sendState(PlayState.STOPPED);
    }

    /**
     * A fixed set of codes is returned as handled without telling the listener.
     * MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO returns false, so under MediaPlayer's contract the
     * completion listener runs and TRACKEND is sent. Other codes go to the listener, whose answer
     * decides whether completion follows.
     */
    private MediaPlayer.OnErrorListener _errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AppLog.v(TAG, "onError, what:" + what + " extra:" + extra);

            if ((what == -38 && extra == 0) || (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
                    || (what == Integer.MIN_VALUE)
                    || (what == 44)) {
                return true;
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                return false;
            }
            return sendError(what, extra);
        }
    };

    private MediaPlayer.OnSeekCompleteListener _seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            try {
                AppLog.i(TAG, "after seek");
                _mediaPlayer.start();
                sendState(PlayState.PLAYING);
            } catch (IllegalStateException e) {
                sendError(e);
            } catch (Exception e) {
                sendError(e);
            }

        }
    };
    private MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            sendState(PlayState.TRACKEND);
        }
    };
    private MediaPlayer.OnPreparedListener _playPrepareListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaplayer) {
            AppLog.e(TAG, "after prepare");
            sendState(PlayState.PREPARED);

            // Must come before getDuration, which returns 0 while the flag is false, or the range
            // check below loses the real duration.
            _isReady = true;

            try {
                int duration = getDuration();

                // A positive start inside the track, or any positive start when the duration is
                // unknown (0), is sought to, and playback then begins in _seekCompleteListener;
                // start 30000 with duration 20000 instead plays from the beginning.
                if (_startPosition > 0
                        && (duration == 0 || _startPosition < duration)) {
                    _mediaPlayer.seekTo(_startPosition);
                } else {
                    _mediaPlayer.start();
                    sendState(PlayState.PLAYING);
                }
                UMengUtil.sendUMengEvent("Play", Constants.SUCCESS);
            } catch (Exception e) {
                AppLog.e(TAG, "after prepare error");
                sendError(e);
            }
        }
    };

    /**
     * Makes the same decision as _playPrepareListener using _seekPosition, but sends no PREPARED
     * state and no analytics event.
     */
    private MediaPlayer.OnPreparedListener _nextPiecePrepareListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            _isReady = true;

            try {
                int duration = getDuration();
                if (_seekPosition > 0
                        && (duration == 0 || _seekPosition < duration)) {
                    AppLog.i(TAG, "before seek");
                    _mediaPlayer.seekTo(_seekPosition);
                } else {
                    _mediaPlayer.start();
                    sendState(PlayState.PLAYING);
                }
            } catch (Exception e) {
                sendError(e);
            }
        }
    };

    /**
     * Only MEDIA_INFO_NOT_SEEKABLE returns true as handled; other codes are only logged and return
     * false.
     */
    private MediaPlayer.OnInfoListener _infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_UNKNOWN:
                    AppLog.i(TAG, "MEDIA_INFO_UNKNOWN extar is :" + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    AppLog.i(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING extar is :"
                            + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    AppLog.i(TAG, "MEDIA_INFO_BAD_INTERLEAVING extar is :"
                            + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    AppLog.i(TAG, "MEDIA_INFO_NOT_SEEKABLE extar is :" + extra);
                    return true;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    AppLog.i(TAG, "MEDIA_INFO_METADATA_UPDATE extar is :"
                            + extra);
                    break;
            }
            return false;
        }

    };

    private void sendState(PlayState state) {
        if (_listener != null) {
            _listener.onStateChanged(state);
        }
    }

    private void sendError(Exception e) {

        if (e != null) {
            AppLog.i(TAG, "" + e.getMessage());
        }

        if (_listener != null) {
            _listener.onError(e);
        }
    }

    /**
     * Becomes _errorListener's return value, so with no listener every engine error counts as
     * unhandled.
     */
    private boolean sendError(int what, int extra) {

        if (_listener != null) {
            return _listener.onError(what, extra);
        }
        return false;
    }

    /**
     * Each player gets the same completion, seek, error and info listeners and a prepared listener
     * chosen by the caller. Clearing _isReady first keeps the guarded methods off the new player
     * until it prepares; on failure the error is sent and null is returned.
     */
    private MediaPlayer getMediaPlayer(
            MediaPlayer.OnPreparedListener prepareListener) {
        MediaPlayer player = null;
        try {
            _isReady = false;
            player = new MediaPlayer();
            player.setOnCompletionListener(_completionListener);
            player.setOnPreparedListener(prepareListener);
            player.setOnSeekCompleteListener(_seekCompleteListener);
            player.setOnErrorListener(_errorListener);
            player.setOnInfoListener(_infoListener);
        } catch (Exception e) {
            sendError(e);
            player = null;
        }
        return player;
    }

    /**
     * The two-int onError decides whether an engine error counts as handled; the Exception form
     * reports failures during setup, preparation and seeking.
     */
    public interface OnPlayerListener {
        public void onStateChanged(PlayState state);

        /**
         * 只处理mediaplayer返回的错误
         */
        public boolean onError(int what, int extra);

        /**
         * 播放中报的错误
         */
        public void onError(Exception exp);

    }
}
