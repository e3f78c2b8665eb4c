/*
 * Enum whose three constants each hold one log endpoint URL; every post method of a constant sends
 * to that URL. The map and JSON variants add uid from AppContext.DEVICE_ID, and ver except in the
 * WithoutVer variant. They then serialize the data to JSON and hand it to the string post, which
 * sends act and data as form fields on a new thread and reports to an optional callback.
 * post(String) instead sends raw bytes through HttpSession on the calling thread.
 */
package cn.zenrevik.offprint.analysis;

import cn.zenrevik.offprint.delegate.ICallback;
import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public enum AppMsgTracker
{
    /** 播放记录 */
    PlayLog("http://log.tracker.example/log/playlog.php"),
    /** 客户端日志 */
    Log("http://log.tracker.example/log/log.php"),
    /** 另一日志服务器 */
    KuwoLog("http://203.0.113.10/log.php");
    
    /** 收藏标记 */
    public static final String EVENT_MARK_FAV = "fav";
    
    /** 取消收藏标记 */
    public static final String EVENT_MARK_UFAV = "ufav";
    
    /** 上传收藏记录 */
    public static final String EVENT_UPLOAD_FAVS = "favset";
    
    private final String TAG = "AppMsgTracker";
    
    /**
     * Set once by the constructor; each constant keeps its own endpoint.
     */
    private String URL = null;
    
    /**
     * Copied from AppContext.VERSION_CODE when each constant is initialized.
     */
    private final String VER = AppContext.VERSION_CODE;
    
    AppMsgTracker(String url)
    {
        URL = url;
    }
    
    /** 提交日志，在参数里不包含版本信息 */
    public void postUserActionWithoutVer(String action, HashMap<String, String> paramMap,
            ICallback callback)
    {
        // A null map is ignored and the callback is never invoked.
        if (null != paramMap)
        {
            // Writes into the caller's own map, so the caller sees the uid entry afterwards.
            paramMap.put("uid", AppContext.DEVICE_ID);
            JSONObject jObject = new JSONObject(paramMap);
            post(action, jObject, callback);
        }
    }
    
    public void postUserAction(String action, HashMap<String, String> paramMap)
    {
        if (null != paramMap)
        {
            paramMap.put("ver", VER);
            paramMap.put("uid", AppContext.DEVICE_ID);
            JSONObject jObject = new JSONObject(paramMap);
            post(action, jObject);
        }
    }
    
    public void postUserAction(String action, JSONObject json)
    {
        if (null != json)
        {
            try
            {
                // Adds the fields to the caller's JSON object. If a put throws, the error is
                // logged and nothing is sent.
                json.put("ver", VER);
                json.put("uid", AppContext.DEVICE_ID);
            }
            catch (JSONException e)
            {
                AppLog.e(TAG, e);
                return;
            }
            post(action, json);
        }
    }
    
    public void postJustData(String action, String data, ICallback callback)
    {
        post(action, data, callback);
    }
    
    private void post(String action, JSONObject data)
    {
        post(action, data, null);
    }
    
    private void post(String action, JSONObject data, ICallback callback)
    {
        post(action, data.toString(), callback);
    }
    
    /**
     * Starts a new thread for each call, and the callback runs on that worker thread. success()
     * follows a true result from syncPost and failed(0) a false one. An exception inside the
     * thread leaves the callback uncalled.
     */
    private void post(final String action, final String data, final ICallback callback)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("act", action));
                    params.add(new BasicNameValuePair("data", data));
                    
                    if (HttpUtils.syncPost(URL, params))
                    {
                        if (callback != null)
                        {
                            callback.success();
                        }
                    }
                    else if (callback != null)
                    {
                        callback.failed(0);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }).start();
    }
    
    /**
     * Runs on the caller's thread and sends no act field. The string is encoded with the platform
     * default charset because getBytes has no charset argument.
     */
    public void post(String data)
    {
        HttpSession session = new HttpSession();
        session.post(URL, data.getBytes());
    }
}
