/*
 * Finds once which audio format the device can play and stores the answer in preferences.
 * initSupport skips all work when "sp_support_media" is already saved; otherwise it needs mounted
 * external storage, then tries the bundled test.aac, test.mp3 and test.wma in that order through
 * play and records the first that works with its format and bitrate. play copies an asset into the
 * temp cache directory and has the shared KwMediaPlayer try it, with retries. initSupport must set
 * mAssetManager before play can succeed.
 */
package cn.zenrevik.offprint.media;

import android.content.res.AssetManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.DirUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CapabilitiesTest
{
    /**
     * Size of the copy buffer, 128 KiB; play writes the asset to disk in chunks of this size.
     */
    public static int BUFFER_DOWNLOADER_LEN = 131072;
    /**
     * Total playTest attempts per file, counting the first one.
     */
    public static int PLAY_RETRY_TIMES = 3;

    private static final String TAG = "CapabilitiesTest";
    private static AssetManager mAssetManager = null;
    /**
     * Shared player; release sets it to null, so play may need to recreate it.
     */
    private static KwMediaPlayer mPlayer = new KwMediaPlayer();

    public static boolean initSupport(FragmentActivity act)
    {
        boolean isready = true;
        // The default -1 means no result is stored yet; any stored code, including the one for no
        // supported format, skips the test.
        if (AppSPUtils.loadPrefInt("sp_support_media", -1) == -1)
        {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                AppLog.v(TAG, "SD卡未挂载");
                AppSPUtils.savePrefString("sp_support_format", "aac");
                AppSPUtils.savePrefString("sp_support_bitrate", "24k");
                AppUtils.showToast(Constants.TIP_NO_SDCARD_INIT);
                // The only path returning false: format and bitrate get defaults, but the media
                // code stays unsaved, so the test runs again on the next call.
                isready = false;
            }
            else
            {
                mAssetManager = act.getAssets();
                if (play("test.aac"))
                {
                    AppSPUtils.savePrefInt("sp_support_media", 134217729);
                    AppSPUtils.savePrefString("sp_support_format", "aac");
                    AppSPUtils.savePrefString("sp_support_bitrate", "24k");
                    AppLog.v(TAG, "系统支持音频格式 aac");
                }
                else if (play("test.mp3"))
                {
                    AppSPUtils.savePrefInt("sp_support_media", 134217730);
                    AppSPUtils.savePrefString("sp_support_format", "mp3");
                    AppSPUtils.savePrefString("sp_support_bitrate", "32k");
                    AppLog.v(TAG, "系统支持音频格式 mp3");
                }
                else if (play("test.wma"))
                {
                    AppSPUtils.savePrefInt("sp_support_media", 134217731);
                    AppSPUtils.savePrefString("sp_support_format", "wma");
                    AppSPUtils.savePrefString("sp_support_bitrate", "32k");
                    AppLog.v(TAG, "系统支持音频格式 wma");
                }
                else
                {
                    // Nothing played, yet a code is still saved so the test is not repeated, and
                    // mp3 at 32k becomes the default.
                    AppLog.v(TAG, "系统不支持任何音频格式");
                    AppSPUtils.savePrefInt("sp_support_media", 134217732);
                    AppSPUtils.savePrefString("sp_support_format", "mp3");
                    AppSPUtils.savePrefString("sp_support_bitrate", "32k");
                }
            }
        }

        return isready;
    }

    public static boolean play(String fileName)
    {
        boolean isPlaying = false;
        // Returns false without reading anything if initSupport has not set the asset manager or
        // the name is null or empty.
        if (mAssetManager != null && fileName != null && !fileName.equals(""))
        {
            try
            {
                InputStream is = mAssetManager.open(fileName);

                File savedfile = new File(new File(DirUtils.getDirectory(DirUtils.TEMP_CACHE)), fileName);
                // "rwd" makes each content write reach the storage device synchronously.
                RandomAccessFile raf = new RandomAccessFile(new File(savedfile.getAbsolutePath()), "rwd");

                byte[] bt = new byte[BUFFER_DOWNLOADER_LEN];
                int cacheLen = 0;
                int len;

                // The buffer fills across reads and only full chunks are written; a 300000-byte
                // asset is written as 131072 and 131072 bytes here, then the 37856-byte tail after
                // the loop.
                while ((len = is.read(bt, cacheLen, BUFFER_DOWNLOADER_LEN - cacheLen)) != -1)
                {
                    cacheLen += len;
                    if (cacheLen == BUFFER_DOWNLOADER_LEN)
                    {
                        raf.write(bt, 0, cacheLen);
                        cacheLen = 0;
                    }
                }

                if (cacheLen != 0)
                {
                    raf.write(bt, 0, cacheLen);
                }

                is.close();
                raf.close();
                // the player is released after each test, so create it again for the next format
                if (mPlayer == null)
                {
                    mPlayer = new KwMediaPlayer();
                }
                // With PLAY_RETRY_TIMES of 3, a format gets the first attempt plus at most two
                // retries.
                int playCount = 1;
                isPlaying = mPlayer.playTest(savedfile.getAbsolutePath());

                while (!isPlaying && playCount < PLAY_RETRY_TIMES)
                {
                    playCount++;
                    AppLog.v(TAG, "播放重试 " + fileName + " " + playCount + "次");
                    isPlaying = mPlayer.playTest(savedfile.getAbsolutePath());
                }
                release();
            }
            catch (Exception e)
            {
                // A failure to open the asset, copy it or play it counts as the format not being
                // supported.
                AppLog.printStackTrace(e);
                isPlaying = false;
            }
        }
        return isPlaying;
    }

    private static void release()
    {
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
