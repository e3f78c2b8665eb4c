/*
 * Turns a directory id into a path under a fixed app folder in external storage, creating the
 * folder on each lookup.
 */
package cn.zenrevik.offprint.util;

import android.os.Environment;

import java.io.File;

/**
 * Maps directory ids to folders under the app's folder on external storage.
 */
public class DirUtils {

	public static final int CONFIG = 1;
	public static final int DOWNLOAD = 2;
	public static final int FILE_CACHE = 3;
	/**
	 * Ids are not contiguous; any unlisted id, such as 4, falls to the default and maps to the app
	 * root.
	 */
	public static final int TEMP_CACHE = 7;
	public static final int CRASH = 8;

	private static final String APP_DIR = "AudioBook";

	public static String getDirectory(int id) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + APP_DIR;
		String dir;
		switch (id) {
		case CONFIG:
			dir = root + File.separator + "config";
			break;
		case DOWNLOAD:
			dir = root + File.separator + "download";
			break;
		case FILE_CACHE:
			dir = root + File.separator + "cache";
			break;
		case TEMP_CACHE:
			dir = root + File.separator + "temp";
			break;
		case CRASH:
			dir = root + File.separator + "crash";
			break;
		default:
			dir = root;
			break;
		}
		// The result of mkdirs is ignored, so the path is returned even when the folder could not
		// be made.
		File f = new File(dir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return dir;
	}
}
