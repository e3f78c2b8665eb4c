/*
 * Application subclass that keeps a static reference to itself, the main thread's id and Handler,
 * and exit and running flags for the rest of the app. onCreate stores the instance before init()
 * runs, so getContext() is usable by the helpers init() sets up. init() installs a crash handler,
 * then initialises the context, image loader, network state, local data and file cache in that
 * order. The crash handler writes a timestamped report into the crash directory and then kills the
 * process. A partial wake lock is created on first use and kept for reuse.
 */
package cn.zenrevik.offprint;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.data.LocalDataMgr;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class App extends Application {

	/**
	 * Set true only as the last step of init(), after every helper call has returned; isRuning
	 * reads it.
	 */
	private static boolean inited;
	private static App instance;

	/**
	 * 主线程的ID
	 */
	private static long mainThreadID = Thread.currentThread().getId();
	/**
	 * Created during class initialisation, so it binds to the Looper of the thread that first
	 * loads App; mainThreadID is taken from that same thread.
	 */
	private static Handler mainThreadHandler = new Handler();

	private static boolean _isExiting = false;
	private static String TAG = "App";

	private PowerManager.WakeLock _wakeLock = null;

	public static App getContext() {
		return instance;
	}

	/**
	 * 使应用退出时的一些标记 使用此方法后主程序将不再运行
	 */
	public static void Exit() {
		_isExiting = true;
	}

	public static boolean isExiting(){
		return _isExiting;
	}

	public static long getMainThreadID() {
	    return mainThreadID;
	}

	/**
	 * Exit() takes precedence: once it is called this returns false, even though inited stays
	 * true.
	 */
	public static boolean isRuning() {
		if(_isExiting){
			return false;
		}else{
		    return inited;
		}
	}

	public static Handler getMainHandler() {
		return mainThreadHandler;
	}

	/**
	 * Installed as the default handler by init(); it never returns to normal handling and always
	 * ends the process after writing a report.
	 */
	private class KuwoExceptionHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread t, Throwable ex) {
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);

			logCrash(sw.toString());
			try {
				// Waits one second after the report is written, then kills the process;
				// System.exit runs only if killProcess returns.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		// 记录异常日志
		private void logCrash(String expMsg) {

			// The same timestamp heads the report and names the file, as yyyy-MM-dd-HH-mm-ss.txt
			// inside the crash directory.
			String crashtime = new KwDate().toFormatString("yyyy-MM-dd-HH-mm-ss");
			StringBuilder buffer = new StringBuilder();
			buffer.append("CRASH time:" + crashtime);
			buffer.append("\nU:" + AppContext.DEVICE_ID);
			buffer.append("\nV:" + AppContext.VERSION_CODE);
			buffer.append("\nSRC:" + AppContext.INSTALL_SOURCE);
			buffer.append("\nDEV:" + android.os.Build.MODEL);
			buffer.append("\nSYSVER:" + android.os.Build.VERSION.RELEASE);
			buffer.append("\nEXCEPTION:\n" + expMsg);

			File rootFile = new File(DirUtils.getDirectory(DirUtils.CRASH));
			if (!rootFile.exists()) {
				// The mkdirs result is not checked; if the directory cannot be made, opening the
				// stream fails and the report only reaches printStackTrace.
				rootFile.mkdirs();
			}
			File crashFile = new File(rootFile, crashtime+".txt");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(crashFile);
				// getBytes uses the platform default charset.
				fos.write(buffer.toString().getBytes());
				fos.flush();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		instance = this;
		init();
	}

	@Override
	public void onLowMemory() {
		AppLog.e(TAG, "lowMemory");
		super.onLowMemory();
		// Logs the event and then asks the VM for a garbage collection after the framework
		// callback.
		System.gc();
	}

	public void acquireWakeLock() {
		// Created once and reused; if creation or the first acquire throws, the field is reset to
		// null so the next call tries again.
		if (_wakeLock == null) {
			try {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				_wakeLock.acquire();
			} catch (Exception e) {
				_wakeLock = null;
			}
		} else {
			// Wake locks are reference counted by default, so each acquire adds a hold that needs
			// its own release.
			_wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		// Releases one hold per call and does nothing when no lock exists or it is not held.
		if (_wakeLock != null && _wakeLock.isHeld()) {
			_wakeLock.release();
		}
	}

	private void init() {
		// The handler goes in first so that exceptions from the following init calls also produce
		// crash reports.
		Thread.setDefaultUncaughtExceptionHandler(new KuwoExceptionHandler());
		AppContext.init(this);
		ImageLoaderUtils.init(this);
		NetworkStateUtil.init();
		LocalDataMgr.getIns().init();
		FileCache.getIns().init();
		initUmMsg();
		inited = true;
	}

	public void initUmMsg() {
	}

	/** 检查应用程序是否处于前台运行 **/
	private boolean isForeground() {

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		String packageName = getPackageName();
		boolean isForeground = false;
		if (activityManager != null && packageName != null) {
			// Compares the package of the most recent task's top activity with this app's package.
			List<ActivityManager.RunningTaskInfo> taskList = activityManager
					.getRunningTasks(1);
			if (taskList != null && taskList.get(0) != null) {
				ComponentName componentInfo = taskList.get(0).topActivity;
				if (componentInfo != null) {
					isForeground = packageName.equals(componentInfo
							.getPackageName());
				}
			}
		}
		return isForeground;
	}
}
