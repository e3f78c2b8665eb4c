/*
 * Represents a file-browser entry that sorts by name. It also offers a helper that tells whether a
 * folder holds any visible subfolder.
 */
package cn.zenrevik.offprint.entity;

import cn.zenrevik.offprint.util.StringUtil;

import java.io.File;

public class FileDirBean implements Comparable<FileDirBean> {
	public String name;
	public boolean isDir;
	public boolean checked;
	public File file;

	@Override
	public final int compareTo(FileDirBean other) {
		// Non-empty names use String order, and a null other.name then throws. An empty or null
		// name sorts before any named entry and equals another empty one.
		if (!StringUtil.isNullOrEmpty(name)) {
			return name.compareTo(other.name);
		} else {
			return StringUtil.isNullOrEmpty(other.name) ? 0 : -1;
		}
	}

	/** 判断该文件夹下是否有文件夹 */
	public static boolean hasFolder(File file) {
		if (file == null) {
			return false;
		}

		// listFiles returns null for a non-directory or unreadable path, which leads to false.
		File[] lists = file.listFiles();

		if (lists != null) {
			for (File f : lists) {
				/** 去除隐藏文件 */
				if (!f.getName().startsWith(".")) {
					if (f.isDirectory()) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
