/*
 * Static helpers that report user actions to one fixed log URL as form posts. Each call starts its
 * own thread, builds appid, ver, uid, act and data fields, logs them, and posts with
 * HttpUtils.syncPost. Only postData looks at the result, and it shows a toast. The first two
 * postUserAction overloads pack the category, book id, a count of 1, the source and optionally a
 * cid into a pipe-separated data string. The third sends the caller's data unchanged. postData
 * uses a separate appid string and the current year and month as ver.
 */
package cn.zenrevik.offprint.analysis;

import android.text.TextUtils;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class UserActionTracker
{
    private static final String TAG = "UserActionTracker";
    
    /** 日志URL */
    private static String URL = "http://log.tracker.example/log/log.php";
    /**
     * The private constructor keeps the class from being instantiated; every entry point is
     * static.
     */
    private UserActionTracker()
    {
        
    };
    
    /**
     * 用户操作运营统计
     * @param action --操作
     * @param catid --分类id
     * @param bookId --有声读物id
     * @param src  --来源
     */
    public static void postUserAction(final String action, final String catid, final int bookId,
            final String src)
    {
        // Logged on the caller's thread before the worker thread starts.
        AppLog.e("hahha", "action:"+action+",catid:"+catid+",bookId:"+bookId+",src:"+src);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", CommonUtil
                        .getString(R.string.app_tracker_appid)));
                params.add(new BasicNameValuePair("ver", AppContext.VERSION_NAME));
                // Uses DEVICE_ID exactly as it is, unlike the overloads below that fall back to
                // AppContext.getDeviceId().
                params.add(new BasicNameValuePair("uid", AppContext.DEVICE_ID));
                params.add(new BasicNameValuePair("act", action));
                // For catid "5", bookId 42 and src "home", data becomes
                // "cat:5|bid:42|cnt:1|src:home".
                String data = "cat:"+catid+"|bid:"+bookId+"|cnt:1|src:"+src;
                params.add(new BasicNameValuePair("data", data));
                
                AppLog.d("UserActionTracker", params.toString());
                HttpUtils.syncPost(URL, params);
            }
        }).start();
    }
    
    /**
     * 用户操作运营统计
     * @param action --操作
     * @param catid --分类id
     * @param bookId --有声读物id
     * @param src  --来源
     * @param cId --cid
     */
    public static void postUserAction(final String action, final String catid, final int bookId,
            final String src, final int cId)
    {
        AppLog.e("hahha", "action:"+action+",catid:"+catid+",bookId:"+bookId+",src:"+src+",cid:"+cId);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", CommonUtil
                        .getString(R.string.app_tracker_appid)));
                params.add(new BasicNameValuePair("ver", AppContext.VERSION_NAME));
                String uId = AppContext.DEVICE_ID;
                // TextUtils.isEmpty covers both null and "", so either case triggers the fallback
                // lookup.
                if (TextUtils.isEmpty(uId))
                {
                    uId = AppContext.getDeviceId();
                }
                params.add(new BasicNameValuePair("uid", uId));
                params.add(new BasicNameValuePair("act", action));
                // Same format as the shorter overload with the cid appended; a cId of 7 adds
                // "|cid:7".
                String data = "cat:"+catid+"|bid:"+bookId+"|cnt:1|src:"+src+"|cid:"+cId;
                params.add(new BasicNameValuePair("data", data));
                AppLog.d("UserActionTracker", params.toString());
                HttpUtils.syncPost(URL, params);
            }
        }).start();
    }
    
    /**
     * 用户操作运营统计
     * @param action --操作
     * @param data --数据
     */
    public static void postUserAction(final String action, final String data)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", CommonUtil
                        .getString(R.string.app_tracker_appid)));
                params.add(new BasicNameValuePair("ver", AppContext.VERSION_NAME));
                String uId = AppContext.DEVICE_ID;
                if (TextUtils.isEmpty(uId))
                {
                    uId = AppContext.getDeviceId();
                }
                params.add(new BasicNameValuePair("uid", uId));
                params.add(new BasicNameValuePair("act", action));
                // The caller's data goes out unchanged, with no count or source fields added.
                params.add(new BasicNameValuePair("data", data));
                
                AppLog.d("UserActionTracker", params.toString());
                HttpUtils.syncPost(URL, params);
            }
        }).start();
    }
    
    public static void postData(final String action, final String data)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // This uses a different appid resource from the other methods, so these posts are
                // attributed separately.
                params.add(new BasicNameValuePair("appid", CommonUtil
                        .getString(R.string.app_tracker_data_appid)));

                Date currentTime = new Date();
                // The yyyyMM pattern gives six digits, the four-digit year followed by the
                // two-digit month, using the default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
                String dateString = formatter.format(currentTime);

                params.add(new BasicNameValuePair("ver", dateString));
                // No fallback here: an empty DEVICE_ID is sent as it is.
                params.add(new BasicNameValuePair("uid", AppContext.DEVICE_ID));
                params.add(new BasicNameValuePair("act", action));
                params.add(new BasicNameValuePair("data", data));

                AppLog.d("UserActionTracker", params.toString());
                // This is the only method here that reports the outcome, showing a success or
                // failure toast after the post.
                if (HttpUtils.syncPost(URL, params)) {
                    AppUtils.showToast("提交成功");
                } else {
                    AppUtils.showToast("提交失败，请稍后重试！");
                }
            }
        }).start();
    }
}
