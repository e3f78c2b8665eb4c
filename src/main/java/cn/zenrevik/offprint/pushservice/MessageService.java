/*
 * Runs a background thread that wakes every ten minutes, advances a server-time counter, and polls
 * for book updates through PushServiceUtils. It polls only when the push preference is on, the
 * network is reachable, and a stored next-update time has passed. After each poll it stores a new
 * next-update time, pushed back by the delay in the reply. Static helpers write the next push and
 * update times to preferences. The notification code shows one notification at a time, and
 * destroying the service restarts it.
 */
package cn.zenrevik.offprint.pushservice;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.NotificationUtils;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.offprint.welcome.WelcomeActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;

/**
 * 推送服务
 */
public class MessageService extends Service {
    /**
     * Set only inside createNotification, so cancelNotification does nothing until a notification
     * has been shown.
     */
    private static NotificationManager mNotificationManager;
    private static String TAG = "MessageService";
    public static MessageService Instance;
    /**
     * Grows by one after each notification, so NOTIFICATION_ID - 1 is always the id of the last
     * one shown.
     */
    private static int NOTIFICATION_ID = 1000;

    /**
     * Minutes since midnight, compared against hours * 60 + minutes: 420 is 07:00, 720 is 12:00
     * and 1260 is 21:00.
     */
    private static final int[] PushSet = {420, 720, 1260};

    /**
     * Stored under the "type" extra of the intent that a notification opens.
     */
    public static final int MSG_TYPE = 1000;

    /**
     * Volatile so that clearing it in onDestroy on the main thread is seen by the loop in
     * MessageThread.
     */
    private volatile MessageThread messageThread = null; // 通知线程

    private Intent messageIntent = null;
    private PendingIntent messagePendingIntent = null;

    private final long mIntervalTime = 1000 * 60 * 10; // 10mins
    /**
     * Set by every start command and cleared by the thread, so the first tick after a start
     * re-syncs server time instead of adding to it.
     */
    private boolean mIsFirstTick = false;
    private PushServiceUtils utils = new PushServiceUtils();

    private Handler mHandler = new Handler() {
        public void handleMessage(Message m) {

        }
    };

    /**
     * 页面间跳转
     */
    private final String MAIN_ACT_NAME = "cn.zenrevik.offprint.view.MainActivity";

    /**
     * The thread starts before Instance is assigned, so Instance may still be null for a short
     * time after the thread starts.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        messageThread = new MessageThread();
        messageThread.start(); // 线程开启
        Instance = this;
    }

    /**
     * A restart from onDestroy also comes through here, so it too triggers a fresh server-time
     * sync.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIsFirstTick = true;
        AppLog.e(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 执行所有的动作
     */
    private void doWork() {
        // A null result covers both no subscribed books and a missing or unreadable reply; a delay
        // of 0 means the next attempt is one hour from now.
        PushResult result = utils.updateBook();
        // 如果服务器没有返回，应该尝试1小时后重新连接
        if (result == null) {
            initNextUpdateTime(0);
        } else {
            initNextUpdateTime(result.Delay_Time);
        }
    }

    /**
     * 判断是否到了更新时间
     */
    private boolean isTimeForUpdate() {
        String time = AppSPUtils.loadPrefString(Constants.UPDATE_TIME, StringUtil.Empty);
        boolean result = false;
        // On the first run there is no stored time, so an update is due now; doWork then
        // overwrites the time written here.
        if (StringUtil.isNullOrEmpty(time)) {
            // 还没有设置更新时间,立即更新
            initNextUpdateTime(0);
            result = true;
        } else {
            KwDate update = new KwDate(time);
            KwDate now = new KwDate();
            result = now.after(update);
        }
        return result;
    }

    /**
     * Example: at 08:30, now is 510, and the first set point above it is 720, so 210 minutes are
     * added, giving 12:00. At 22:00 (1320) no point matches, so the time becomes 07:00 the next
     * day. At exactly 12:00 the test is strict, so the next push is 21:00.
     */
    public static KwDate initNextPushTime() {
        // 下次推送时间
        KwDate next = new KwDate();
        int h_now = next.getHours();
        int m_now = next.getMinutes();

        int now = h_now * 60 + m_now;
        boolean match = false;
        for (int t : PushSet) {
            if (t > now) {
                next.increase(60, t - now);
                match = true;
                break;
            }
        }
        if (!match) { // 当天不在推送时间设置点
            next.setHours(PushSet[0] / 60);
            next.setMinutes(0);
            next.increase(86400, 1);
        }

        AppSPUtils.savePrefString(Constants.PUSH_TIME, next.toDateTimeString());
        return next;
    }

    /**
     * The delay is in minutes: a delay of 1440 gives now plus one hour plus one day.
     */
    public static KwDate initNextUpdateTime(int delay) {
        // 下次进行更新操作的时间： 当前时间加上1小时 + delay分钟（如果有的话）
        KwDate next = new KwDate();

        next.increase(3600, 1);
        next.increase(60, delay);
        AppSPUtils.savePrefString(Constants.UPDATE_TIME, next.toDateTimeString());
        return next;
    }

    /**
     * A null list, or a single null book, gives an empty string. One book gets its title with its
     * new-episode count. Two or more books get their titles joined by "、" with no counts.
     */
    private String getContent(List<BookBean> booklist) {
        String msg;
        if (booklist == null) {
            msg = StringUtil.Empty;
        } else if (booklist.size() == 1) {
            BookBean book = booklist.get(0);
            if (book == null) {
                msg = StringUtil.Empty;
            } else {
                msg = String.format(Locale.getDefault(), "你订阅的%s更新了%d集", book.mTitle,
                        book.mIncreaseCount);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("你订阅的");
            sb.append(booklist.get(0).mTitle);
            for (int i = 1; i < booklist.size(); i++) {
                sb.append("、");
                sb.append(booklist.get(i).mTitle);
            }
            sb.append("更新了");
            msg = sb.toString();
        }
        return msg;
    }

    /*
     * 进行通知栏创建，通知栏参数更改，通知栏声音调用等操作
     */

    private void createNotification(List<BookBean> bookList) {
        try {
            // In Android vibration-pattern form: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate
            // 500 ms.
            long[] vbrt = new long[]{0, 100, 200, 500};
            // 如果app在运行的话，不启动Welcome开场白界面
            if (isActiveOfMainActivity()) {
                messageIntent = new Intent(this, MainActivity.class);
            } else {
                messageIntent = new Intent(this, WelcomeActivity.class);
            }
            String title = getContent(bookList);
            messageIntent.putExtra(Constants.PUSH_MESSAGE, Constants.OPEN_DETAIL);

            Bundle mBundle = new Bundle();
            mBundle.putInt("type", MSG_TYPE);
            messageIntent.putExtras(mBundle);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // extras just set are the ones delivered.
            messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_logo_small).setContentTitle("酷我听书更新通知").setVibrate(vbrt)
                    .setContentText(title);
            mBuilder.setAutoCancel(true);

            // 显示左下角
            mBuilder.setTicker(title);

            // The large icon is set only when the logo bitmap can be loaded.
            if (NotificationUtils.getBitmap(getResources(), R.drawable.app_logo) != null) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.app_logo));
            }
            mBuilder.setContentIntent(messagePendingIntent);
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification is posted under a new id and then the previous id is cancelled, so
            // only the newest notification stays visible.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
            /*
            * 如果更新太过频繁,只保留最新的一个通知
            */
            mNotificationManager.cancel(NOTIFICATION_ID - 1);
            NOTIFICATION_ID += 1;
            MobclickAgent.onResume(getApplicationContext());
        } catch (Exception e) {
            /*
			 * 可能出现mNotificationManager通知栏为空的情况，所以catch一下
			 */
            e.printStackTrace();
        }
    }

    /**
     * 清除通知栏通知
     */
    public static void cancelNotification() {
        if (mNotificationManager != null) {
            try {
                mNotificationManager.cancel(NOTIFICATION_ID - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 服务被销毁时重新启动自身
    @Override
    public final void onDestroy() {
        // The loop runs only while it is this service's thread; the interrupt cuts its sleep short,
        // so it ends instead of living on beside the one the restarted service starts.
        MessageThread thread = messageThread;
        messageThread = null;
        thread.interrupt();

        // The new instance's onCreate starts a fresh thread, and its onStartCommand marks a first
        // tick.
        startService(new Intent(this, MessageService.class));
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Returns true if the top activity of any running task has MainActivity's class name.
     */
    private boolean isActiveOfMainActivity() {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningTaskInfo> rti = am.getRunningTasks(Integer.MAX_VALUE);
            if (rti != null) {
                for (ActivityManager.RunningTaskInfo task : rti) {
                    String className = task.topActivity.getClassName();

                    if (MAIN_ACT_NAME.equals(className)) {

                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Owns the polling loop; it keeps running for as long as the service's messageThread field
     * refers to it.
     */
    class MessageThread extends Thread {

        @Override
        public void run() {

            while (messageThread == this) {
                try {
                    // The first tick after a start re-syncs server time; every later tick adds
                    // 600, one interval's worth.
                    if (mIsFirstTick) {
                        mIsFirstTick = false;
                        KwLimitUtils.getIns().updateServerTime();
                    } else {
                        KwLimitUtils.getIns().increaseServerTime(600);
                    }

                    // The preference defaults to enabled. While it is disabled, the server-time
                    // counter still advances but no network work is done.
                    boolean ENABLE = AppSPUtils.loadPrefBoolean("sp_push_service_control", true);
                    if (!ENABLE) {
                        Thread.sleep(mIntervalTime);
                        continue;
                    }

                    // 检查网络
                    if (NetworkStateUtil.isRealAvalible()) {

                        if (isTimeForUpdate()) {
                            // tick的时机大概是这样的：程序启动后进行一次tick 然后根据每次tick的结果调用initNextUpdateTime
                            doWork();
                        }
                    }
                    Thread.sleep(mIntervalTime);// 休眠十分钟
                } catch (InterruptedException e) {
                    // An interrupt ends the current sleep early; the loop ends once onDestroy has
                    // let go of this thread.
                    e.printStackTrace();
                    UMengUtil.sendUMengEvent("PushNotification", "exp_sleep");
                } catch (Throwable e) {
                    // 这里CatchThrowable仅用来防止crash，理论上不会出现任何异常
                    UMengUtil.sendUMengEvent("PushNotification", "exp_unknown");
                }

            }
        }
    }
}
