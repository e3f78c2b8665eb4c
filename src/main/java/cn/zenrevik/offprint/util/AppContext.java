/*
 * Gathers process-wide device, version, channel and screen facts into public static fields that
 * other classes read, such as UrlManager when it builds its common parameters. init fills the
 * device, version, channel and build fields once per process, guarded by inited, and must run
 * before those readers. initUIPart separately records display metrics from an Activity. The device
 * id comes from the telephony service, or else from a ".id" file in the config directory, which
 * gets a random number the first time. Helpers detect a version change, return to the home screen
 * and check the channel against a fixed list.
 */
package cn.zenrevik.offprint.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Random;

public class AppContext {
    public static boolean BUILD_IN = false;// 内建

    public static final boolean DEBUG_SWITCH = false;

    // 系统版本号.
    public static String SYS_VERSION;
    //型号
    public static String MODEL;

    private static final String MODEL_KEY = "model_key";
    // 产商
    public static String PRODUCER;

    // 设备的唯一码，若传入空值，则会被分配一个本地的伪唯一码.
    public static String DEVICE_ID;

    // 当前客户端版本代号
    public static String VERSION_NAME;
    public static String VERSION_CODE;
    public static int VERSION_NUM_CODE;

    public static String INSTALL_SOURCE;

    public static boolean IS_DEBUG;

    // 友盟渠道
    public static String UMENG_CHANNEL_STR;
    public static String UMENG_CHANNEL;

    public static final boolean IS_BUNDLE_APP = true;

    // 输出异常信息
    public static String LOG_DETAIL;

    // 客户端真实IP
    public static String CLIENT_NET_IP;

    public static boolean COVER_INSTALL = false;

    private static boolean inited = false;

    private static final String DEVICE_ID_FILENAME = ".id";
    // 挂在SD卡的安装包名字的后缀
    private static final String INST_SRC_SUFFIX = "_kw.apk";

    // 分辨率密度一大批.
    public static float DENSITY;
    public static int DENSITY_DPI;
    public static int WIDTH;
    public static int HEIGHT;

    private static final String TAG = "AppContext";

    /**
     * inited is set only at the end, so any exception returns false and the next call starts over.
     * Order matters: VERSION_CODE must be set before isCoverInstall compares against it, and
     * VERSION_NAME must be set before INSTALL_SOURCE is built from it.
     */
    public static boolean init(Context pContext) {
        if (inited == true) {
            return true;
        }
        try {
            AppLog.setDebug(DEBUG_SWITCH);
            AppLog.trace(DEBUG_SWITCH);
            AppLog.getLogger().setLevel(android.util.Log.VERBOSE);
            SYS_VERSION = android.os.Build.VERSION.RELEASE;
            TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Only null falls back to the stored id here; getDeviceId also treats an empty string
            // as missing.
            String deviceId = tm.getDeviceId();
            if (deviceId == null) {
                deviceId = readDeviceId();
            }
            DEVICE_ID = deviceId;
            PackageManager pm = pContext.getPackageManager();
            PackageInfo pi = pContext.getPackageManager()
                    .getPackageInfo(pContext.getPackageName(), 0);
            String version = pi.versionName;
            VERSION_CODE = version;
            VERSION_NUM_CODE = pi.versionCode;
            // VERSION_NAME is the app_version_name resource followed by versionName, and
            // INSTALL_SOURCE adds "_kw.apk" to it.
            version = CommonUtil.getString(R.string.app_version_name) + version;
            VERSION_NAME = version;
            INSTALL_SOURCE = VERSION_NAME + INST_SRC_SUFFIX;
            AppLog.v(TAG, "install source:" + INSTALL_SOURCE);

            COVER_INSTALL = isCoverInstall();

            //友盟渠道
            ApplicationInfo appInfo;
            try {
                // Reset first, so missing metadata or a NameNotFoundException leaves an empty
                // string rather than null.
                UMENG_CHANNEL = "";
                appInfo = pm.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null && appInfo.metaData.get("UMENG_CHANNEL") != null) {
                    UMENG_CHANNEL = appInfo.metaData.get("UMENG_CHANNEL").toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
            }

            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                IS_DEBUG = true;
            } else {
                IS_DEBUG = false;
            }

            // 是否为内建apk
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                BUILD_IN = true;
            }

            // A model saved in preferences under MODEL_KEY takes priority over Build.MODEL.
            MODEL = AppSPUtils.loadPrefString(MODEL_KEY);
            if (StringUtil.isNullOrEmpty(MODEL)) {
                MODEL = Build.MODEL;
            }
        } catch (Exception e) {
            AppLog.printStackTrace(e);
            return false;
        }
        inited = true;
        return true;
    }

    /**
     * If anything fails, the exception is printed and WIDTH, HEIGHT and the density fields keep
     * their prior values, which are 0 if never set.
     */
    public static void initUIPart(Activity pMainActivity) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            pMainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            WIDTH = dm.widthPixels;
            HEIGHT = dm.heightPixels;
            DENSITY = dm.density;
            DENSITY_DPI = dm.densityDpi;
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Seeded with the current time and built from two concatenated numbers. The first is
     * nextInt(5), with 0 raised to 1, times 10000, plus nextInt of that value, giving
     * 10000..79999; for example 3 gives 30000 plus [0,30000). The second is 100000*(5..9) plus
     * nextInt of itself, giving 500000..1799999. The result has 11 or 12 digits.
     */
    private static String randDeviceId() {
        Random rand = new Random(System.currentTimeMillis());
        StringBuilder did = new StringBuilder();
        int ri = rand.nextInt(5);
        if (ri == 0) {
            ri = 1;
        }
        ri *= 10000;
        ri += rand.nextInt(ri);
        did.append(ri);
        ri = 100000 * (rand.nextInt(5) + 5);
        ri += rand.nextInt(ri);
        did.append(ri);
        return did.toString();
    }

    /**
     * Does not update DEVICE_ID.
     */
    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) App.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = readDeviceId();
        }
        return deviceId;
    }

    /**
     * Reads the whole file in 1024-byte chunks. A read error gives a fixed fallback id and leaves
     * the file unchanged. A missing file is created empty; id is still null, so a random id is
     * generated and written, and later calls return that value.
     */
    private static String readDeviceId() {
        String id = null;
        File file = new File(DirUtils.getDirectory(DirUtils.CONFIG)
                + File.separator + DEVICE_ID_FILENAME);
        if (file.exists()) {
            byte[] data = new byte[1024];
            int read;
            StringBuilder sb = new StringBuilder();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                while ((read = fis.read(data)) > 0) {
                    sb.append(new String(data, 0, read));
                }
                id = sb.toString();
            } catch (Exception e) {
                id = "111111111111111";
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (id == null) {
            id = randDeviceId();
            // The result of writeDeviceId is ignored, so the id is returned even if saving failed.
            writeDeviceId(file, id);
        }
        return id;
    }

    private static boolean writeDeviceId(File pFile, String pDeviceId) {
        OutputStreamWriter out = null;
        boolean ret = false;
        try {
            out = new OutputStreamWriter(new FileOutputStream(pFile));
            out.write(pDeviceId);
            ret = true;
        } catch (IOException e) {
            AppLog.printStackTrace(e);
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * With nothing stored, it saves VERSION_CODE and returns false. After that it returns true
     * whenever the stored value differs from VERSION_CODE, because the stored value is written
     * only when none exists.
     */
    private static boolean isCoverInstall() {
        boolean result = false;
        String vGuide = ConfigFileUtils.getIns().load(Constants.CONFIG_VERSION_GUIDE, "");
        if (StringUtil.isEmpty(vGuide)) {
            ConfigFileUtils.getIns().save(Constants.CONFIG_VERSION_GUIDE, AppContext.VERSION_CODE);
        } else if (!vGuide.equals(VERSION_CODE)) {
            result = true;
        }
        return result;
    }

    /**
     * 回到桌面
     */
    public static void goDesk(FragmentActivity context) {
        // If no home activity resolves, nothing happens; if the start fails, the exception is only
        // printed.
        PackageManager pm = context.getPackageManager();
        ResolveInfo homeInfo =
                pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        if (homeInfo != null) {
            ActivityInfo ai = homeInfo.activityInfo;
            if (ai != null) {
                Intent startIntent = new Intent(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(startIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 是否在限制渠道
     */
    public static boolean isContainChannal() {
        // 根据具体渠道号进行配置：360,hw,40,mm,228,le
        String str = "360,hw,40,mm,228,le";
        // Each listed code is compared exactly and case-sensitively with UMENG_CHANNEL, so an
        // empty or null channel returns false.
        String[] chlist = str.split(",");
        int size = chlist.length;
        for (int i = 0; i < size; i++) {
            if (chlist[i].equals(AppContext.UMENG_CHANNEL)) {
                return true;
            }
        }
        return false;
    }
}
