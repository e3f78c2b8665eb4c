/*
 * Downloads an installer APK into the public Downloads directory and hands it to the system
 * package installer, unless the target package is already installed, in which case it opens that
 * app instead. The static loading flag lets only one download run at a time. It is cleared when a
 * download starts and while bytes arrive. It is set again after a failure or once the install
 * intent has been sent.
 */
package cn.zenrevik.offprint.simplenetwork;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.UMengUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownloadAPK {

    /**
     * True means a new download may start; being static, it is shared by every caller and is
     * written both by the caller's thread and by the download callbacks.
     */
    private static boolean loading = true;

    /**
     * @return true 表示已开始下载
     */
    public static boolean downloadAPk(final String umID) {
        boolean isdown = false;
        String url = "http://apk.download.example/android/" + CommonUtil.getString(R.string.kwts_url);
        // The remote setting "DownloadAPK_Url" replaces the built-in address when present; the
        // built-in value is only the default.
        url = UMengUtil.getSetting("DownloadAPK_Url", url);
        HttpUtils http = new HttpUtils();
        // Checked before downloading so an installed app is opened rather than fetched again.
        final boolean isInstallTS = CommonUtil.checkApkExist(App.getContext(), CommonUtil.getString(R.string.app_tingsu_package));

        final String apkPath = buildApkFilePath(CommonUtil.getString(R.string.app_tingsu_package));
        // If a download is already running and the app is not installed, neither branch runs and
        // false is returned with no message.
        if (loading && !isInstallTS) {
            loading = false;
            http.download(url, apkPath,
                    new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            AppUtils.showToast("安装即有更多精彩");
                            UMengUtil.sendUMengEvent("DownloadTS_Success", umID);
                            // intallAPK sets loading back to true, so a later call can download
                            // again.
                            intallAPK(apkPath);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            AppUtils.showToast("获得更多精彩失败了，是不是没联网络？");
                            // Reset so the user can retry after a failed download.
                            loading = true;
                            UMengUtil.sendUMengEvent("DownloadTS_Error", umID);
                        }

                        @Override
                        public void onLoading(long total, long current,
                                              boolean isUploading) {
                            super.onLoading(total, current, isUploading);
                            // Keeps the guard cleared for as long as progress events keep coming.
                            loading = false;
                        }
                    });
            // True only means the download was queued, not that it finished.
            isdown = true;
        } else if (isInstallTS) {
            AppUtils.showToast("已下载过酷我听书了，更多精彩尽在酷我听说中。");
            CommonUtil.openApp("cn.zenrevik.tingshu");
        }
        return isdown;
    }

    /**
     * For a name "pkg" this gives the public Downloads directory path followed by the separator
     * and "pkg.apk".
     */
    public static String buildApkFilePath(String apkFile) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + apkFile + ".apk";
    }


    /**
     * The ACTION_VIEW intent with the package-archive MIME type lets the system installer open the
     * file. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an activity. loading ends up true whether or not the start throws.
     */
    public static void intallAPK(String path) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri base_file_uri = Uri.fromFile(new File(path));
            intent.setDataAndType(base_file_uri, "application/vnd.android.package-archive");
            App.getContext().startActivity(intent);
        } catch (Exception e) {
            loading = true;
            e.printStackTrace();
        }
        loading = true;
    }
}
