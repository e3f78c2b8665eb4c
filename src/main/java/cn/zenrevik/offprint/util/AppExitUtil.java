/*
 * Ends the app by calling App.Exit, clearing notifications, finishing MainActivity.Instance and
 * killing the process, in that order.
 */
package cn.zenrevik.offprint.util;

import android.content.Context;
import android.os.Process;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.view.MainActivity;

/**
 * @desc 应用后退出类
 */
public class AppExitUtil {

    private static Context mContext = null;

    private static AppExitUtil mAppExitUtil = null;

    private AppExitUtil() {

    }

    /**
     * The context is kept only from the first call; later arguments are ignored.
     */
    public static AppExitUtil instance(Context pContext) {

        if (mAppExitUtil == null) {
            mAppExitUtil = new AppExitUtil();
            mContext = pContext;
        }

        return mAppExitUtil;
    }

    @SuppressWarnings("deprecation")
    public void exit() {
        // Any exception skips the remaining steps, so a null MainActivity.Instance leaves the
        // process alive.
        try {
            App.Exit();
            NotificationUtils.clear(mContext);
            MainActivity.Instance.finish();

            Process.killProcess(Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
