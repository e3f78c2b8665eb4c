/*
 * Helpers for working with other installed apps and the system: checking whether a package is
 * present, launching its launcher activity, opening its store page with a browser-download
 * fallback, fetching string resources and reading screen size. openApp starts its activity from
 * App.getContext() and so adds FLAG_ACTIVITY_NEW_TASK, while openMarket and Screen depend on
 * MainActivity.Instance being set. Launch failures are caught and printed or turned into toasts
 * rather than thrown.
 */
package cn.zenrevik.offprint.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.view.MainActivity;

import java.util.List;

public class CommonUtil {
	
	/**
	 * 检查包是否存在
	 * @param packageName
	 */
    public static boolean checkApkExist(Context context, String packageName) {
        // Null or empty names are rejected before any package lookup.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so such
            // a package counts as present.
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    public static void openApp(String packageName)
    {
    	try 
    	{
    	    PackageManager pm = App.getContext().getPackageManager();
    	    // Throws NameNotFoundException for an unknown package, which the outer catch prints.
    	    PackageInfo pi = pm.getPackageInfo(packageName, 0);
    	    Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null); 
    	    resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
    	    resolveIntent.setPackage(pi.packageName); 
    	    List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0); 
    	    // next() throws NoSuchElementException when the package has no launcher activity; the
    	    // catch below absorbs it, so nothing is launched.
    	    ResolveInfo ri = apps.iterator().next(); 
    	    if (ri != null ) { 
    	        String packageNameA = ri.activityInfo.packageName; 
    	        String className = ri.activityInfo.name; 
    

    	        Intent intent = new Intent(Intent.ACTION_MAIN); 
    	    	 intent.putExtra("from", "main");
    	        intent.addCategory(Intent.CATEGORY_LAUNCHER); 
    	        // Needed because the activity is started from the application context rather than
    	        // from an activity.
    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	        ComponentName cn = new ComponentName(packageNameA, className); 

    	        intent.setComponent(cn); 
    	        App.getContext().startActivity(intent); 
    	    } 
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
    public static String getString(int id)
	{
    	return App.getContext().getResources().getString(id);
	}
    
    public static class Screen
	{
		public int mScreenWidth;
		public int mScreenHeight;
		public Screen() {
			// Requires MainActivity.Instance to be set; otherwise construction throws
			// NullPointerException.
			DisplayMetrics dm = MainActivity.Instance.getResources().getDisplayMetrics();
			mScreenWidth = dm.widthPixels;
			// The stored height is the reported display height less a fixed 50 pixels.
			mScreenHeight = dm.heightPixels - 50;
			
		}
		@Override
		public String toString() {
			return "Screen [mScreenWidth=" + mScreenWidth + ", mScreenHeight="
					+ mScreenHeight + "]";
		}
		
	}
    
    /**
     * 打开应用商店
     * @param packageName
     */
    public static void openMarket(String packageName,String umID)
    {
    	 try 
    	 {
    		 // Any failure here, such as no app handling market URIs, falls through to the browser
    		 // download path; the event is sent only after startActivity returns.
    		 Intent uri = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName));
    		 MainActivity.Instance.startActivity(uri);
    		 UMengUtil.sendUMengEvent("OpenMarket", umID);
		} catch (Exception e) 
		{
			e.printStackTrace();
			AppUtils.showToast("未找到合适的应用商店，使用浏览器下载");
			// The fallback has its own handler, so a second failure reports DEFEAT and shows a
			// toast instead of escaping.
			try {
			    Intent intent = new Intent();         
			    intent.setAction("android.intent.action.VIEW");    
			    Uri content_url = Uri.parse("http://downloads.example/android/app.apk");   
			    intent.setData(content_url);  
			    MainActivity.Instance.startActivity(intent);
			    UMengUtil.sendUMengEvent("DownloadLink", "SUCCEED");
			} catch (Exception e1) 
			{
				e1.printStackTrace();
				AppUtils.showToast("使用浏览器下载失败");
				UMengUtil.sendUMengEvent("DownloadLink", "DEFEAT");
			}   
		}
    }
    
    
}
