/*
 * Runs one audio download on a background thread, resuming into a cache file and reporting length,
 * progress, state and errors through the bean, the database and an optional Handler. start()
 * spawns a thread running KwRunnable, which checks network, space and the download limit, then
 * either builds a resource URL or fetches one in getDownloadUrl. downloadFile opens the cache file
 * at the resume offset via getFileAccess and a connection via getConnection, then copies the body
 * in chunks until the total is reached or _cancelDownload is set. Retryable errors pass through
 * sendError into retry(), and completion runs allDone.
 */
package cn.zenrevik.offprint.download;

import android.os.Handler;

import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.FileUtils;
import cn.zenrevik.offprint.util.IOUtils;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class Downloader {
    private static final String TAG = "下载";
    /**
     * The control methods (start, pause, resume, stop, markFailed, forceresume) dereference this
     * without a null check; only the getters handle a null bean.
     */
    private DownloadBean _bean;
    /**
     * Snapshot filled from _bean before each database write; this one instance is passed as obj in
     * every handler message.
     */
    private DownloadBean _bufBean = new DownloadBean();
    /**
     * Serves as both the busy flag and the stop signal: true means idle. The loop checks it before
     * each read, and any state except PREPARING or DOWNLODING sets it back to true.
     */
    private volatile boolean _cancelDownload = true;
    /**
     * Kept across retries, so the first retry reuses it; from the second retry on retry() clears
     * it and KwRunnable must rebuild or re-fetch it.
     */
    private String _url;
    /**
     * Consecutive retries, reset whenever a chunk is written to the file; _totalRetryTimes counts
     * every retry since start().
     */
    private int _retryTimes = 0;
    private int _totalRetryTimes = 0;
    private Handler _handler;
    private static String FORMAT = "aac";
    private static String BITRATE = "48k";
    private static int DEFAULE_BITRATE = 48;

    /**
     * Chunk size, 32 KB for Cache beans and 64 KB otherwise. While this rid plays it is doubled or
     * halved within MIN_BUFFER_LEN..MAX_BUFFER_LEN, and because every value is a power of two it
     * lands exactly on those limits.
     */
    private int BUFFER_DOWNLOADER_LEN;
    private static int MAX_BUFFER_LEN = 1024 * 256;
    private static int MIN_BUFFER_LEN = 1024 * 32;

    private static String CUR_HOST = "";
    private static String DB_REPORT_PROGRESS = "db_report_progress_func";

    /**
     * Consumed by notifyStateChanged, which turns one repeated PAUSE into WAITING and then clears
     * the flag.
     */
    private boolean _forceResume = false; // 强制用下一次的resume

    /**
     * The single task body, run by the thread from start() and synchronously by retry().
     */
    private Runnable _startDownloadFile = new KwRunnable();

    public Downloader(DownloadBean bean, Handler handler) {
        _handler = handler;
        _bean = bean;
        if (bean != null && bean.mDType == DLoadType.Cache) {
            this.BUFFER_DOWNLOADER_LEN = 1024 * 32;
        } else {
            this.BUFFER_DOWNLOADER_LEN = 1024 * 64;
        }

    }

    public DownloadBean getBean() {
        return _bean;
    }

    /**
     * Retries only when the network is really available: three consecutive or ten total retries at
     * most, after which it returns false and sendError marks the task failed. The retry runs on
     * this same stack, nested inside the failing downloadFile, whose finally closes its file and
     * connection only after the retry returns.
     */
    private boolean retry() {
        boolean reDwonload = false;
        AppLog.mustNotMainThread();
        if (NetworkStateUtil.isRealAvalible()) {// 判断是否已联网
            AppLog.e(TAG, "retry time:" + _retryTimes);
            AppLog.e(TAG, "network is avaliable");
            _retryTimes++;
            _totalRetryTimes++;
            if (_retryTimes > 3 || _totalRetryTimes > 10) {
            } else {
                if (_retryTimes > 1) {
                    _url = null;
                }
                _cancelDownload = false;
                AppLog.i(TAG, _bean.mTitle + "  重试：" + _retryTimes);
                _startDownloadFile.run();
                reDwonload = true;
            }
        }
        return reDwonload;
    }



    public DownloadState getState() {
        return _bean == null ? DownloadState.FAILED : _bean.mStatus;
    }

    public boolean isBusy() {
        return !_cancelDownload;
    }

    public int getRid() {
        return _bean == null ? 0 : _bean.mRid;
    }

    public int getBookId() {
        return _bean == null ? 0 : _bean.mBookId;
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the busy check. A non-empty file
     * already at the download path counts as finished: its size becomes both lengths and
     * COMPELETED is reported with no network access. Otherwise the counters reset and PREPARING is
     * published before the thread starts.
     */
    public synchronized void start() {
        if(isBusy()){
            AppLog.i(TAG, "不要重复开始");
            return;
        }
        if(StringUtil.isNullOrEmpty(_bean.mDownloadPath)){
            _bean.mDownloadPath = DownloadAgentImpl.getIns().getDownloadFilePath(_bean);
        }
        // 判断是否下载过
        if (FileUtils.isExits(_bean.mDownloadPath)) {
           final long length = FileUtils.getFileLength(_bean.mDownloadPath);
            if (length != 0) {
                _bean.mDownloadLen = length;
                _bean.mTotalLen = length;
                _bean.mProgress = 100;
                this.notifyFileLength((int) length);
                notifyStateChanged(DownloadState.COMPELETED);
                return;
            }
        }
        _cancelDownload = false;
        _retryTimes = 0;
        _totalRetryTimes = 0;
        notifyStateChanged(DownloadState.PREPARING);
        final Thread thread = new Thread(_startDownloadFile);
        thread.setName("DownloadTask-" + _bean.mRid);
        thread.start();
    }

    /**
     * Decides by the busy flag, not the bean status.
     */
    public void pauseOrResume(boolean force) {
        if (!_cancelDownload) {
            pause(force);
        } else {
            resume(force);
        }

    }

    /**
     * With force false the status becomes PAUSE immediately, so the loop's later PAUSE
     * notification matches it and nothing is persisted or posted. With force true on a running
     * task the status is left alone, so that notification goes through. A PAUSE status also makes
     * sendError drop later errors.
     */
    public void pause(boolean force) { // 真实pause
        AppLog.i(TAG, "用户暂停");
        if(_bean.mStatus == DownloadState.COMPELETED){
            return;
        }
        if (!_cancelDownload) {
            if (!force) {
                _bean.mStatus = DownloadState.PAUSE;
            }
            _cancelDownload = true;
        } else {
            if (force) {
                notifyStateChanged(DownloadState.PAUSE);
            } else {
                _bean.mStatus = DownloadState.PAUSE;
            }
        }
    }
    /**
     * Sets the status only; it does not stop the loop, persist or post.
     */
    public void markFailed() {
        _bean.mStatus = DownloadState.FAILED;
    }

    public void stop() {
        AppLog.i(TAG, "用户stop");
        _cancelDownload = true;
        notifyStateChanged(DownloadState.DELET);
    }

    /**
     * Does not start anything; it only marks an idle task WAITING, publishing that when force is
     * true.
     */
    public void resume(boolean force) {
        if(_bean.mStatus == DownloadState.COMPELETED){
            return;
        }
        if (_cancelDownload) {
            if (force) {
                notifyStateChanged(DownloadState.WAITING);
            } else {
                _bean.mStatus = DownloadState.WAITING;
            }
        }
    }
    
    /**
     * The status is preset to PAUSE, so when the loop notifies PAUSE, notifyStateChanged sees the
     * match with _forceResume set and publishes WAITING instead.
     */
    public void forceresume() {
        if (_bean.mStatus == DownloadState.COMPELETED) {
            return;
        }
        _bean.mStatus = DownloadState.PAUSE;
        _forceResume = true;
        _cancelDownload = true;
    }

    /**
     * The reply is CRLF-separated key=value lines; url, format, sig and bitrate fill _url and the
     * bean, and other keys are ignored. A later duplicate key overwrites an earlier one, and a
     * non-numeric bitrate is skipped. A reply with no url line gives URL_PARSE_ERROR and a failed
     * request gives URL_GET_ERROR; sendError retries both.
     */
    private void getDownloadUrl() {
        if(_bean == null){
            sendError(DownloadError.PARAM_ERROR);
            return;
        }
        String url = UrlManager.getSongUrl(_bean.mRid, FORMAT, BITRATE);
        HttpSession session = new HttpSession();
        session.setTimeout(10000L);
        AppLog.i(TAG, "防盗链url:" + url);
        HttpResult httpResult = session.get(url);
        if (httpResult != null && httpResult.isOk()) {
            String result = httpResult.dataToString();
            AppLog.i(TAG, "防盗链数据：" + result);
            if (!StringUtil.isNullOrEmpty(result)) {
                String[] pieces = result.split("\r\n");
                for (String str : pieces) {
                    if (str.startsWith("url=")) {
                        _url = str.substring(4);

                    }
                    if (str.startsWith("format=")) {
                        _bean.mFormat = str.substring(7);

                    }
                    if (str.startsWith("sig=")) {
                        _bean.mSig = str.substring(4);
                    }
                    if (str.startsWith("bitrate=")) {
                        try {
                            _bean.mBitrate = Integer.parseInt(str.substring(8));
                        } catch (Throwable e) {
                        }

                    }
                }
                if (_url != null) {
                    _bean.mCachePath = DownloadAgentImpl.getIns().getCachePath(_bean.mRid, _bean.mFormat);
                    // Clamping to the cache file's size keeps mDownloadLen equal to the position
                    // getFileAccess seeks to.
                    _bean.mDownloadLen = Math.min(_bean.mDownloadLen, FileUtils.getFileLength(_bean.mCachePath));
                    downloadFile(_url, _bean.mCachePath);
                    UMengUtil.sendUMengEvent("Request_Anti", "SUCCESS");
                    return;
                }
            }
            _bean.mExp = new Exception("防盗链解析失败");
            UMengUtil.sendUMengEvent("Request_Anti", "Data Parse Error");
            sendError(DownloadError.URL_PARSE_ERROR);
        } else {
            if (httpResult != null && !StringUtil.isNullOrEmpty(httpResult.errorDescribe)) {
                UMengUtil.sendUMengEvent("Request_Anti", httpResult.errorDescribe);
            } else {
                UMengUtil.sendUMengEvent("Request_Anti", "Network Error");
            }
            sendError(DownloadError.URL_GET_ERROR);
        }
    }

    private final boolean checkParam(String dstUrl, String cacheFilePath) {
        boolean checkOK = false;
        if (StringUtil.isNullOrEmpty(dstUrl)) {
            _bean.mExp = new Exception("Url is null");
            sendError(DownloadError.PARAM_ERROR);
        } else if (StringUtil.isNullOrEmpty(cacheFilePath)) {
            _bean.mExp = new Exception("cacheFilePath is null");
            sendError(DownloadError.PARAM_ERROR);
        } else {
            checkOK = true;
        }
        return checkOK;
    }

    /**
     * Resumes from the smaller of the recorded length and the cache file's size. If that equals a
     * known nonzero total, the task completes and null stops downloadFile. Otherwise the file
     * opens in rwd mode, and an unknown total or an offset past it restarts at 0 with both lengths
     * zeroed. Example: recorded 200000, file 250000, total 1000000 seeks to 200000.
     */
    private RandomAccessFile getFileAccess(String cacheFilePath) {
        RandomAccessFile mFile = null;
        try {// 创建文件
            long startPos = Math.min(_bean.mDownloadLen, FileUtils.getFileLength(cacheFilePath));
            if (startPos == _bean.mTotalLen && startPos != 0) {// 已经下载完成
                _bean.mDownloadLen = _bean.mTotalLen;
                _bean.mProgress = 100;
                notifyStateChanged(DownloadState.COMPELETED);
            } else {
                mFile = new RandomAccessFile(new File(cacheFilePath), "rwd");
                if (startPos > _bean.mTotalLen && _bean.mTotalLen > 0 || (_bean.mTotalLen <= 0)) {
                    // 下载长度大于原始长度 错误
                    _bean.mTotalLen = 0;
                    _bean.mDownloadLen = 0;
                    mFile.seek(0L);
                } else {
                    mFile.seek(startPos);
                }
            }
        } catch (FileNotFoundException e) {
            AppLog.e(TAG, e);
            sendExpMsg(DownloadError.FILE_NOT_FOUND, e);
            sendError(DownloadError.FILE_NOT_FOUND);
        } catch (IOException e) {
            IOUtils.closeQuietly(mFile);
            mFile = null;
            sendError(DownloadError.FILE_IO_ERROR);
        }
        return mFile;
    }

    private void sendExpMsg(DownloadError downloadError, Exception e) {
    }

    /**
     * Returns null, after reporting why, whenever the download should not go on. With an unknown
     * total the response supplies it: 404 fails without retry, a length of 5120 or less (including
     * -1) gives a retryable UNKOWN_FILE_LENGTH, and a length equal to the cache or download file
     * completes the task. A known total sends a Range request from startPos.
     */
    private HttpURLConnection getConnection(String dstUrl, long startPos) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(dstUrl).openConnection();
        } catch (IOException e) {
            sendError(DownloadError.OPEN_CONNECTION_ERROR);
            UMengUtil.sendUMengEvent("CurPosition_Duration", CUR_HOST + ":" + DownloadError.OPEN_CONNECTION_ERROR);
            return null;
        }
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        // Asks for no compression, so the reported length counts the raw bytes written.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            connection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            sendError(DownloadError.PROTOCOL_ERROR);
            connection.disconnect();
            return null;
        }
        // No Range header is sent here, so the body starts at byte 0, matching the seek to 0 that
        // getFileAccess does when the total is unknown.
        if (_bean.mTotalLen <= 0) {
            int code;
            try {
                code = connection.getResponseCode();
                AppLog.i(TAG, "Response code: " + code);
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    sendError(DownloadError.NET_ERROR_404);
                    connection.disconnect();
                    return null;
                }
            } catch (IOException e) {
                AppLog.e(TAG, e);
            }
            try {
                _bean.mTotalLen = connection.getContentLength();
            } catch (IllegalStateException e) {
                return null;
            }

            AppLog.i(TAG, "文件总大小：" + _bean.mTotalLen);
            long length = 5120L;
            notifyFileLength((int) (_bean.mTotalLen));
            if (_bean.mTotalLen > length) {// 文件有效
                boolean orignalOverd = _bean.mTotalLen == FileUtils.getFileLength(_bean.mCachePath);
                boolean isOverd = _bean.mTotalLen == FileUtils.getFileLength(_bean.mDownloadPath);
                if (isOverd || orignalOverd) {
                    notifyStateChanged(DownloadState.COMPELETED);
                    connection.disconnect();
                    connection = null;
                }
            } else {
                connection.disconnect();
                _bean.mTotalLen = 0;
                sendError(DownloadError.UNKOWN_FILE_LENGTH);
                UMengUtil.sendUMengEvent("CurPosition_Duration", CUR_HOST + ":" + DownloadError.UNKOWN_FILE_LENGTH);
                return null;
            }

        } else {
            connection.setRequestProperty("Range", "bytes=" + startPos + "-" + _bean.mTotalLen);
        }
        return connection;
    }

    /**
     * Errors go to sendError, which may retry on this thread before the finally block runs.
     */
    private final void downloadFile(String dstUrl, String cacheFilePath) {
        if (!checkParam(dstUrl, cacheFilePath))
            return;
        RandomAccessFile mFile = getFileAccess(cacheFilePath);
        if (mFile == null)
            return;
        // This equals the seek position because callers clamp mDownloadLen to the cache file and
        // getFileAccess zeroes it when seeking to 0.
        long startPos = _bean.mDownloadLen;
        AppLog.e("dev_trace", dstUrl);
        HttpURLConnection connection = getConnection(dstUrl, startPos);
        if (connection == null) {
            IOUtils.closeQuietly(mFile);
            return;
        }
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            IOUtils.closeQuietly(mFile);
            connection.disconnect();
            sendExpMsg(DownloadError.GET_NETSTREAM_ERROR, e);
            sendError(DownloadError.GET_NETSTREAM_ERROR);
            return;
        }

        int len = 0;
        int cacheLen = 0;
        try {
            // 服务器忽略Range时回200和完整内容，文件从头写起
            if (startPos > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                mFile.seek(0L);
                startPos = 0;
            }
            byte[] bt = new byte[BUFFER_DOWNLOADER_LEN];
            long totalDownload = startPos;
            do {
                // NETWORK_DISCONNECTED is never retried, so the task fails here.
                if (!NetworkStateUtil.isAvaliable()) {
                    _bean.mExp = new Exception("无网络连接");
                    sendError(DownloadError.NETWORK_DISCONNECTED);
                    break;
                }
                // A pause, stop or forceresume from another thread ends the loop here;
                // notifyStateChanged may drop this PAUSE or turn it into WAITING.
                if (_cancelDownload) {
                    notifyStateChanged(DownloadState.PAUSE);
                    break;
                }
                // Reads fill the buffer from cacheLen onward, so data is written only as full
                // buffers or as one final partial buffer at end of stream.
                len = inputStream.read(bt, cacheLen, BUFFER_DOWNLOADER_LEN - cacheLen);
                cacheLen += len == -1 ? 0 : len;
                if (cacheLen >= BUFFER_DOWNLOADER_LEN || len == -1 && cacheLen > 0) {
                    _retryTimes = 0;
                    mFile.write(bt, 0, cacheLen);
                    totalDownload += cacheLen;
                    // Reaching the total skips the progress report; allDone sets 100%.
                    if (totalDownload >= _bean.mTotalLen) {
                        break;
                    }
                    notifyDownloadProgress((int) totalDownload);
                    // The chunk size doubles when the Download_IO_TICK check with 300 refuses and
                    // halves when the check with 1000 allows. Replacing bt is harmless because
                    // cacheLen is reset just below, so no buffered bytes are pending.
                    if (KwPlayer.getIns().isPlaying(_bean.mRid)){
                        if (BUFFER_DOWNLOADER_LEN < MAX_BUFFER_LEN
                                && !MultiOperationUtil.CanExcute("Download_IO_TICK", 300)) {
                            BUFFER_DOWNLOADER_LEN *= 2;
                            bt = new byte[BUFFER_DOWNLOADER_LEN];
                        } else if (BUFFER_DOWNLOADER_LEN > MIN_BUFFER_LEN
                                && MultiOperationUtil.CanExcute("Download_IO_TICK", 1000)) {
                            BUFFER_DOWNLOADER_LEN /= 2;
                            bt = new byte[BUFFER_DOWNLOADER_LEN];
                        }
                    }
                    cacheLen = 0;
                }
            } while (len != -1);
            // A pause or network break leaves the total unreached with len not -1, so nothing more
            // is reported. Only non-Cache downloads count toward the limit.
            if (totalDownload >= _bean.mTotalLen) {
                if(_bean.mDType!=DLoadType.Cache){
                    KwLimitUtils.getIns().increaseDl(1);
                }
                notifyStateChanged(DownloadState.COMPELETED);
            } else if (len == -1) {
                // The body ended short of the file's length: reported (and retried) like a broken
                // stream.
                sendError(DownloadError.DOWNLOAD_IO_ERROR);
            }
            _cancelDownload = true;

        } catch (IOException ioe) {
            sendExpMsg(DownloadError.DOWNLOAD_IO_ERROR, ioe);
            sendError(DownloadError.DOWNLOAD_IO_ERROR);
        } catch (Exception e) {
            sendError(DownloadError.DOWNLOAD_WEB_ERROR);

        } finally {// 收尾工作
            IOUtils.closeQuietly(inputStream);

            if (connection != null) {
                connection.disconnect();
            }
            IOUtils.closeQuietly(mFile);
        }
    }

    /**
     * Errors arriving while the task is paused or completed are dropped. The five listed errors
     * fail at once; any other error tries retry() first. A final failure sets FAILED and the error
     * code, persists the snapshot and posts ERROR with the error's ordinal as arg1.
     */
    private void sendError(DownloadError error) {
        if (_bean.mStatus == DownloadState.PAUSE || _bean.mStatus == DownloadState.COMPELETED) {
            return;
        }
        AppLog.e(TAG, error.toString());

        boolean reDownload = false;
        if (error == DownloadError.NETWORK_DISCONNECTED || error == DownloadError.PARAM_ERROR
                || error == DownloadError.NOT_ENOUGH_SPACE || error == DownloadError.NET_ERROR_404
                || error == DownloadError.LIMITED) {
            reDownload = false;
        } else {// 可以重试
            reDownload = retry();
        }
        if (!reDownload) {
            _cancelDownload = true;
            _bean.mStatus = DownloadState.FAILED;
            _bean.mErrorCode = error;
            _bufBean.copy(_bean);
            DbManager.instance().updateDownload(_bufBean);
            UMengUtil.sendUMengEvent("Download", error.toString());
            if (_handler != null) {
                _handler.sendMessage(_handler.obtainMessage(DownloadEvent.ERROR.ordinal(), error.ordinal(), 0,
                        _bufBean));
            }
        }

    }

    /**
     * Ignored while paused. Progress is a whole percent capped at 100, e.g. 262144 of 1048576
     * bytes gives 25; a zero total leaves it unchanged. Every call posts PROGRESS_REPORT, but the
     * database is written only when the 5000 check allows or progress is 100.
     */
    private void notifyDownloadProgress(int downloadLength) {
        if (_bean.mStatus != DownloadState.PAUSE) {
            _bean.mDownloadLen = downloadLength;
            if (_bean.mTotalLen != 0) {
                int progress = (int) ((_bean.mDownloadLen * 100.0) / _bean.mTotalLen);
                if (progress > 100)
                    progress = 100;
                _bean.mProgress = progress;
            }
            _bufBean.copy(_bean);
            if (MultiOperationUtil.CanExcute(DB_REPORT_PROGRESS, 5000) || _bufBean.mProgress == 100) {
                DbManager.instance().updateDownload(_bufBean);
            }
            if (_handler != null) {
                _handler.sendMessage(_handler.obtainMessage(DownloadEvent.PROGRESS_REPORT.ordinal(), 0, 0, _bufBean));
            }
        }
    }

    /**
     * Repeating the current state does nothing, except a repeated PAUSE with _forceResume set,
     * which becomes WAITING. COMPELETED runs allDone before the status is stored; the snapshot is
     * then persisted and STATE_CHANGED is posted with the state's ordinal as arg1.
     */
    private void notifyStateChanged(DownloadState state) {
        AppLog.i(TAG, "notifyStateChanged: " + state.toString());
        if (state != DownloadState.PREPARING && state != DownloadState.DOWNLODING) {
            _cancelDownload = true;
        }
        if (state == _bean.mStatus) {
            if (state == DownloadState.PAUSE && _forceResume) {
                _forceResume = false;
                state = DownloadState.WAITING;
            } else {
                return;
            }
        }
        if (state == DownloadState.COMPELETED) {
            allDone();
        }
        _bean.mStatus = state;
        _bufBean.copy(_bean);
        DbManager.instance().updateDownload(_bufBean);
        if (_handler != null) {
            _handler.sendMessage(_handler.obtainMessage(DownloadEvent.STATE_CHANGED.ordinal(), state.ordinal(), 0,
                    _bufBean));
        }
    }

    /**
     * For types containing DOWNLOAD, an existing cache file is copied to the recomputed download
     * path.
     */
    private void allDone() {
        _bean.mDownloadPath = DownloadAgentImpl.getIns().getDownloadFilePath(_bean);
        UMengUtil.sendUMengEvent("Download", Constants.SUCCESS);
        _bean.mDownloadLen = _bean.mTotalLen;
        _bean.mProgress = 100;
        _bean.mStatus = DownloadState.COMPELETED;
        if (_bean.mDType.contains(DownloadType.DOWNLOAD)) {
            if (FileUtils.isExits(_bean.mCachePath)) { // 拷贝缓存到lib
                FileUtils.copyFile(_bean.mCachePath, _bean.mDownloadPath);
                // 不是正在放删缓存 防止后续人为操作流写到一半，文件被删 导致程序异常
                if (!KwPlayer.getIns().isPlaying(_bean.mRid)
                        && FileUtils.isExist(_bean.mDownloadPath)) {
                    FileUtils.deleteFile(_bean.mCachePath);
                }
            }
        }
    }

    /**
     * Callers pass the long total cast to int; the database receives only the length.
     */
    private void notifyFileLength(int value) {
        _bean.mTotalLen = value;
        _bufBean.copy(_bean);
        DbManager.instance().updateFilelength(_bean.mRid, value);
        if (_handler != null) {
            _handler.sendMessage(_handler.obtainMessage(DownloadEvent.FILELENGTH_REPORT.ordinal(), value, 0, _bufBean));
        }
    }

    @Override
    public String toString() {
        return "Downloader [_handler=" + _handler + ", _bean=" + _bean + ", _bufBean=" + _bufBean
                + ", _cancelDownload=" + _cancelDownload + ", _url=" + _url + ", _retryTimes=" + _retryTimes
                + ", _totalRetryTimes=" + _totalRetryTimes + ", BUFFER_DOWNLOADER_LEN=" + BUFFER_DOWNLOADER_LEN
                + ", _forceResume=" + _forceResume + ", _startDownloadFile=" + _startDownloadFile + "]";
    }

    /**
     * Each check fails without retry: real network first, then at least 15 of free space as
     * AppUtils measures it, then the limit for Download beans.
     */
    private class KwRunnable implements Runnable {

        @Override
        public void run() {
            if (!NetworkStateUtil.isRealAvalible()) {
                sendError(DownloadError.NETWORK_DISCONNECTED);
                return;
            }
            if (AppUtils.getAvailableSpace() < 15) {
                sendError(DownloadError.NOT_ENOUGH_SPACE);
                return;
            }
            // 下载的就直接在这里判断
            if (_bean.mDType == DLoadType.Download && KwLimitUtils.getIns().isDlLimited()) {
                sendError(DownloadError.LIMITED);
                return;
            }
            // A resource path skips the lookup. Format comes from the text after the last dot,
            // e.g. track.mp3 gives mp3, falling back to aac if there is no dot. Bitrate defaults
            // to 48, and the URL is built from book id and path.
            if (!StringUtil.isNullOrEmpty(_bean.mResPath)) {
                if(_bean.mBitrate==0){
                    _bean.mBitrate = DEFAULE_BITRATE;
                }
                int index = _bean.mResPath.lastIndexOf(".");
                int lenth = _bean.mResPath.length();
                if (index < lenth && index >= 0) {
                    _bean.mFormat = _bean.mResPath.substring(index + 1);
                } else {
                    _bean.mFormat = "aac";
                }
                _bean.mCachePath = DownloadAgentImpl.getIns().getCachePath(_bean.mRid, _bean.mFormat);
                _bean.mDownloadLen = Math.min(_bean.mDownloadLen, FileUtils.getFileLength(_bean.mCachePath));
                _url = UrlManager.getResUrl(_bean.mBookId, _bean.mResPath);
                AppLog.e(TAG, "url:" + _url);
            }
            notifyStateChanged(DownloadState.DOWNLODING); // 状态必须先切换
            // getDownloadUrl calls downloadFile itself once it finds a URL.
            if (StringUtil.isNullOrEmpty(_url)) {
                 getDownloadUrl();
            } else {
                downloadFile(_url, _bean.mCachePath);
            }
        }
    }
}
