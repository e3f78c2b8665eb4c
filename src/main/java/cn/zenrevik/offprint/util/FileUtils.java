/*
 * Provides static file helpers on path strings. Each first checks the path with isExist, so a null
 * or empty path gives false, 0 or an empty result instead of an exception. copyFile and moveFile
 * share target, which rejects a missing source and creates the destination's parent folders. I/O
 * errors are logged through AppLog and returned as false.
 */
package cn.zenrevik.offprint.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static file helpers on String paths; failures are logged, never thrown.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Null or empty paths count as missing without touching the file system.
	 */
	public static boolean isExist(String path) {
		return !StringUtil.isNullOrEmpty(path) && new File(path).exists();
	}

	public static boolean isExits(String path) {
		return isExist(path);
	}

	/**
	 * A missing file and an empty file both give 0.
	 */
	public static long getFileLength(String path) {
		if (!isExist(path)) {
			return 0;
		}
		return new File(path).length();
	}

	/**
	 * Lists only the immediate subfolders, not deeper ones; an unreadable or non-folder path gives
	 * an empty list.
	 */
	public static ArrayList<File> getDirs(String dir) {
		ArrayList<File> dirs = new ArrayList<File>();
		if (StringUtil.isNullOrEmpty(dir)) {
			return dirs;
		}
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					dirs.add(f);
				}
			}
		}
		return dirs;
	}

	public static File[] getFiles(String dir, String[] extFilter) {
		ArrayList<File> result = new ArrayList<File>();
		File[] files = StringUtil.isNullOrEmpty(dir) ? null : new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isFile()) {
					continue;
				}
				// A null or empty filter keeps every regular file.
				if (extFilter == null || extFilter.length == 0) {
					result.add(f);
					continue;
				}
				for (String ext : extFilter) {
					// Endings are matched case-sensitively: ".mp3" does not match "A.MP3". A file
					// matching several endings is added once.
					if (f.getName().endsWith(ext)) {
						result.add(f);
						break;
					}
				}
			}
		}
		return result.toArray(new File[result.size()]);
	}

	public static String getFilePath(String file) {
		String parent = new File(file).getParent();
		// A bare name such as "a.txt" has no parent and gives the empty string.
		return parent == null ? StringUtil.Empty : parent;
	}

	public static boolean deleteFile(String path) {
		if (!isExist(path)) {
			return false;
		}
		return delete(new File(path));
	}

	/**
	 * Deletes children depth-first but ignores their results; the return value tells only whether
	 * f itself went, so a folder fails if any child was left.
	 */
	private static boolean delete(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					delete(c);
				}
			}
		}
		return f.delete();
	}

	public static boolean deleteEmptyDir(String dir) {
		if (!isExist(dir)) {
			return false;
		}
		File f = new File(dir);
		String[] children = f.list();
		// Only an existing folder with no entries is removed; a file or non-empty folder returns
		// false.
		if (f.isDirectory() && children != null && children.length == 0) {
			return f.delete();
		}
		return false;
	}

	/** The File for {@code dst} with its folders made, or null when {@code src} is missing or {@code dst} empty. */
	private static File target(String src, String dst) {
		if (!isExist(src) || StringUtil.isNullOrEmpty(dst)) {
			return null;
		}
		File dstFile = new File(dst);
		File parent = dstFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return dstFile;
	}

	/**
	 * Overwrites an existing destination. After a read or write error, a partly written file may
	 * remain, and false is returned.
	 */
	public static boolean copyFile(String src, String dst) {
		File dstFile = target(src, dst);
		if (dstFile == null) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dstFile);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			AppLog.e(TAG, e);
			return false;
		} finally {
			// Both streams are closed on every path, including when opening the output threw after
			// the input opened.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	public static boolean fileCopy(String src, String dst) {
		return copyFile(src, dst);
	}

	public static boolean moveFile(String src, String dst) {
		File dstFile = target(src, dst);
		if (dstFile == null) {
			return false;
		}
		// A rename is tried first; it fails across file systems, so the fallback copies and then
		// deletes the source.
		if (new File(src).renameTo(dstFile)) {
			return true;
		}
		// Returns false if the source cannot be deleted, even though the copy already exists at
		// dst.
		return copyFile(src, dst) && new File(src).delete();
	}

	public static boolean mkdir(String dir) {
		if (StringUtil.isNullOrEmpty(dir)) {
			return false;
		}
		File f = new File(dir);
		// Returns true for a folder that already exists.
		return f.isDirectory() || f.mkdirs();
	}
}
