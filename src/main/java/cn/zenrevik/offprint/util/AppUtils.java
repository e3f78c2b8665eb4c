/*
 * Static helpers for the app: time and duration formatting, toasts from any thread,
 * external-storage checks, soft-keyboard control, audio size estimates in megabytes, shared
 * request parameters and listener-count display. The methods keep no state of their own; they read
 * App.getContext(), MainActivity.Instance and AppContext fields at call time. Some helpers build
 * on others, such as getMediaLength estimating a size with getKib and formatting it with getMib,
 * and makeTimeString(long) turning milliseconds into seconds before the int overload renders
 * mm:ss.
 */
package cn.zenrevik.offprint.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.view.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** 
 * 通用工具类-APP
 * ClassName: AppUtils 
 */
public class AppUtils {
	/**
	 * 格式化时间
	 * @param pattern "YYYY-MM-DD"
	 * @param times 毫秒
	 */
	@SuppressLint("SimpleDateFormat")
	public static String formatTime(String pattern,long times){
		Date data = new Date(times); 
		SimpleDateFormat sdf = new SimpleDateFormat(pattern); 
		// The zone is pinned to Asia/Shanghai, so the same instant formats identically whatever
		// the device's own zone is.
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return sdf.format(data);  
	}
	/**
	 * 获取格式化的时间
	 * @param longTime 需要格式化的时间值
	 * @return yyyy-MM-dd kk:mm:ss
	 */
	public static String getFormatedTime(long longTime) {
		// Uses Android's DateFormat in the device's default zone; kk is the 1-24 hour field, so
		// the hour after midnight shows as 24 rather than 00.
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", longTime).toString();
	}
	
	/**
	 * 根据时长（秒） ，返回显示的时间
	 * @param time  时长单位秒
	 */
	public static String getTime(long time){
		String minute ;
		String second ;
		// Minutes are not folded into hours: 125 s gives 02:05 and 3725 s gives 62:05; parts under
		// 10 get a leading zero.
		if ((int) (time / 60) < 10) {
			minute = "0"+(int) (time / 60);
		}else{
			minute = ""+(int) (time / 60);
		}
		
		if ((int) (time % 60) < 10) {
			second = "0"+(int) (time % 60);
		}else{
			second = ""+(int) (time % 60);
		}
		return minute+":"+second;
	}
	
	/**
	 * 快速显示Toast
	 * @param tip
	 */
	public static void showToast(final String tip){
		try 
		{
			// The UI thread is recognised only by its thread name being main.
			boolean isMainThread =  "main".equals(Thread.currentThread().getName());
			if(isMainThread)
			{
				Toast toast =Toast.makeText(App.getContext(), tip, Toast.LENGTH_SHORT);
				 toast.show();
			}
			else
			{
				// Off the UI thread the toast is posted through MainActivity.Instance; if that is
				// null the message is dropped without notice.
				if(MainActivity.Instance!= null)
				{
					MainActivity.Instance.runOnUiThread(new Runnable() {
						@Override
						public void run() 
						{
							Toast toast =Toast.makeText(App.getContext(), tip, Toast.LENGTH_SHORT);
							 toast.show();
						}
					});
				}
			}
			
		}catch(Exception e)
		{
			// Any exception from building or showing the toast is only printed, never passed to
			// the caller.
			e.printStackTrace();
		}
		
	}
	/**
	 * 快速显示Toast
	 * @param tip
	 */
	public static void showLongToast(final String tip){
		// Unlike showToast this makes no thread check, so it should be called on a thread with a
		// Looper, normally the UI thread.
		Toast toast =Toast.makeText(App.getContext(), tip, Toast.LENGTH_LONG);
		 toast.show();
	}
	
	/*** 
	 * 检测外部SD卡存储是否存在
	 */
	public static boolean getSDstatus() {
	    boolean sdCardExist = Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED);
	    return sdCardExist;
	}
	
	/**
	 * 获取SDCard的可用空间大小，返回MB
	 */
	@SuppressWarnings("deprecation")
	public static int getAvailableSpace() {
	    int MB_available_size = 0;

	    // Returns 0 both when external storage is not mounted and when StatFs rejects the path.
	    boolean hasSDCard = Environment.getExternalStorageState().equals(
	            Environment.MEDIA_MOUNTED);
	    if (hasSDCard) {
	        File file = Environment.getExternalStorageDirectory();
	        try{
		        StatFs statFs = new StatFs(file.getPath());  
		        //获取block的SIZE  
		        long blocSize = statFs.getBlockSize();  
		        //可使用的Block的数量  
		        long availaBlock = statFs.getAvailableBlocks();  
		        // Example: 4096-byte blocks with 262144 free give 1073741824 bytes, then 1048576
		        // KB and 1024 MB; the product is taken in long before dividing.
		        long available = availaBlock * blocSize/1024 ;//单位Kb  
		        long mb = (available/1024);//单位M 
	        	MB_available_size = (int)mb;
	        }catch(IllegalArgumentException e){
	        }
	    }

	    return MB_available_size;
	}
	
	/**
	 * 根据毫秒值返回播放时间 如 23:09
	 * @param milliSecs
	 */
	public static String makeTimeString(long milliSecs){
		// The cast binds before the division, so milliSecs is narrowed to int first; 83000 ms
		// gives 83 s and then 01:23.
		int second = (int)milliSecs/1000;
		return makeTimeString(second);
	}
	
	
	public static String makeTimeString(int second){
		
		StringBuffer buffer = new StringBuffer();
		
		// As in getTime, minutes are not folded into hours, so 3725 gives 62:05.
		int minute = second/60;
		buffer.append(minute<10?"0":"").append(minute);
		buffer.append(":");
		second = second%60;
		buffer.append(second<10?"0":"").append(second);
		
		
		return buffer.toString();
	}
	
	public static void hideSoftInputFromWindow(FragmentActivity activity,View view)
	{
		InputMethodManager imm =  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public static void showSoftInputFromWindow(FragmentActivity activity,View view)
	{
		InputMethodManager imm =  (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public static boolean isTestChannel(){
		return true;
	}
	
	/**
	 * 根据播放时长获取音频大小
	 * @param duration
	 */
	public static long getKib(int duration){
		// Linear estimate from the duration; the long cast truncates the float result toward zero.
		return (long)(3066f *duration - 2197f) ;
		
	}
	
	/**
	 * 根据时长得到Mb
	 * @param duration
	 */
	public static String getMediaLength(int duration){
		// Negative durations give an empty string instead of a size.
		if(duration>=0){
			return getMib(
					getKib(duration));
		}else{
			return "";
		}
		
	}

	
	/** 获取kb換算單位 為 mb*/
	public static String getMib(long totalKib){
		double s1 = totalKib;
		 // Divides by 1024 twice and prints two decimals with an M suffix, so 2097152 gives 2.00M;
		 // String.format uses the default locale, so the decimal separator follows the device.
		 s1 = s1/1024/1024;
		
		return String.format("%.2f", s1)+"M";
	}
	
	/** 獲取下載進度 換算格式為 固定 */ 
	public static String getMib(long totalKib, int percent) {
		double s1 = totalKib;
		double s2 = percent;
		 
		// Takes the percentage of the total before scaling: 2097152 at 50 gives 1.00M / 2.00M.
		s2 = s1 * s2 / 100 / 1024 / 1024;
		
		
		return String.format("%.2f", s2) + "M / " + getMib(totalKib);
	}
	
	/** 公共请求参数*/
	public static CharSequence getCommonParams(){
	
		StringBuffer sb = new StringBuffer();
		// Builds user, prod, corp and source pairs joined by &, and returns the StringBuffer
		// itself as the CharSequence.
		sb.append("user=").append(AppContext.DEVICE_ID);
		sb.append("&prod=").append(AppContext.VERSION_NAME);
		sb.append("&corp=acme");
		sb.append("&source=").append(AppContext.INSTALL_SOURCE);
		return sb;
	}
	
	/** 格式化收听人数*/
	public static String formatLisCount(int lisCount){
		// Only counts above 10000 switch to the 万 form: 10000 stays 10000, and 123456 becomes
		// 12.35万.
		return lisCount>10000?String.format(Locale.getDefault(), "%.2f万", lisCount*1.0d/10000):String.valueOf(lisCount);
	}
	

}
