/*
 * Runs the sleep timer with a single handler message. When that message is delivered, it exits the
 * app through MainController.appExit, provided a sleep mode in GlobalData is still active. Time
 * mode delays the message by the given minutes, chapter mode posts it at once, and cancelSleep
 * removes any pending one. The singleton keeps the activity passed on its first creation.
 */
package cn.zenrevik.offprint.controller;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;

public final class MainSleepController {

    private static final int SLEEP_TIMER_MSG = 134217881;

    private static MainSleepController mController;
    private static FragmentActivity mActivity;
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SLEEP_TIMER_MSG:
                    // A message that arrives after both modes have been set to -1 does nothing,
                    // because the modes are checked at delivery time and not when the message is
                    // posted.
                    if (GlobalData.SLEEP_TIME_MODE != -1 || GlobalData.SLEEP_CHP_MODE != -1) {
                        AppLog.e("appexit", "mainsleep");
                        MainController.appExit(mActivity);
                    }
                    break;
            }
        }
    };

    private MainSleepController() {
    }


    /**
     * Later calls return the first instance and ignore their activity argument.
     */
    public static MainSleepController instance(FragmentActivity activity) {
        if (mController == null) {
            mController = new MainSleepController();
            mActivity = activity;
        }
        return mController;
    }

    /**
     * 取消睡眠定时
     */
    public void cancelSleep() {
        // Only the remaining time is cleared; SLEEP_TIME_MODE and SLEEP_CHP_MODE keep their
        // values.
        GlobalData.SLEEP_TIME_LEFT = 0;
        mUIHandler.removeMessages(SLEEP_TIMER_MSG); // 取消定时器
    }

    /**
     * 按时间关闭模式
     *
     * @param Sleep_Time_Left
     */
    public void resetTimeMode(int Sleep_Time_Left) {
        mUIHandler.removeMessages(SLEEP_TIMER_MSG);// 取消定时器
        // Chapter mode is switched off so that only the time countdown remains active.
        GlobalData.SLEEP_CHP_MODE = -1;
        GlobalData.SLEEP_TIME_LEFT = Sleep_Time_Left;
        AppLog.e("sleep", "sendSleepMode:" + GlobalData.SLEEP_TIME_LEFT);
        AppUtils.showToast(Constants.TIP_CANCEL_SLEEP_BEFORE + Sleep_Time_Left + Constants.TIP_CANCEL_SLEEP_END);
        // Minutes become milliseconds in long arithmetic: 30 gives 60*1000*30 = 1800000 ms.
        Message msg = mUIHandler.obtainMessage(SLEEP_TIMER_MSG);
        // 每次进来，重设关闭时间
        mUIHandler.sendMessageDelayed(msg, 60 * 1000 * (long) Sleep_Time_Left);
    }

    /**
     * 按听完本集
     */
    public void resetChpMode() {
        // The old message is removed first so only one is pending; the new one is posted without
        // delay, and whether it exits depends on the GlobalData modes when the handler runs.
        mUIHandler.removeMessages(SLEEP_TIMER_MSG);// 取消定时器
        Message msg = mUIHandler.obtainMessage(SLEEP_TIMER_MSG);
        mUIHandler.sendMessage(msg);
    }
}
