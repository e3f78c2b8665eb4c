/*
 * Decides whether the device runs an older MIUI build by reading the version name of the "miui"
 * package and comparing its first three numeric parts against "4.1.0". Once that package has been
 * found, the answer is cached in static fields and later calls reuse it without querying again.
 */
package cn.zenrevik.offprint.receiver.lockscreen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class LockScreenCompatibilityUtil {
	static PackageInfo info = null;
	static final String enableSdkVersion = "4.1.0";
	static final String enableMiuiVersion = "3.5.3";
	static boolean isBadSystem = false;
	public static boolean isBadSysRom(Context ctx) {
		if(null == info){
			PackageManager p = ctx.getPackageManager();
			try {
				info = p.getPackageInfo("miui", PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// The version name must have exactly two dash-separated parts, the numeric version
			// first. Anything else falls through and is treated as not bad.
			if(info != null && !TextUtils.isEmpty(info.versionName)){
				String[] sdkmiui_version = info.versionName.split("-");
				if(sdkmiui_version.length == 2){
					String miuiVersionName = sdkmiui_version[0];
					boolean isGlobal = sdkmiui_version[1].startsWith("ICS");
					String[] miuiVersionNum = miuiVersionName.split("\\.");
					String[] enableVersionNum = enableSdkVersion.split("\\.");
					// Parts are compared from left to right, and the first part that differs
					// decides. For example, "4.0.9-x" gives 4=4, then 0<1, so it is bad. "4.2.0-x"
					// gives 4=4, then 2>1, so the loop breaks and the result is not bad. A part
					// that is missing or not numeric throws, and that position is skipped.
					for(int i=0;i<3;i++){
						try{
							if(Integer.parseInt(miuiVersionNum[i]) < Integer.parseInt(enableVersionNum[i])){
								isBadSystem = true;
								return isBadSystem;
							}
							// a higher component means the version is new enough
							if(Integer.parseInt(miuiVersionNum[i]) > Integer.parseInt(enableVersionNum[i])){
								break;
							}
						}catch(Exception e){
							
						}
					}
				}
			}
			isBadSystem = false;
		}
		return isBadSystem;
	}
}
