/*
 * Maps combinations of the CACHE and DOWNLOAD bit flags to a single enum value, and back again.
 */
package cn.zenrevik.offprint.download;

import java.util.EnumSet;
import java.util.Set;

public enum DLoadType {
	Cache(1), Download(2), CAndD(3);

	/**
	 * 类型的值
	 */
	private int _value;

	/**
	 * 根据整数确定实例
	 */
	public static DLoadType getIns(int value) {
		// Unmatched values, including 0 from an empty set, fall back to Download.
		return value == 1 ? Cache : value == 2 ? Download : value == 3 ? CAndD : Download;
	}

	public static DLoadType getIns(Set<DownloadType> list) {
		int value = 0;
		for (DownloadType type : list) {
			// OR-ing flags: {CACHE, DOWNLOAD} gives 1|2 = 3, which is CAndD.
			value |= type.getValue();
		}
		return getIns(value);
	}

	/**
	 * 得到类型代表的值
	 */
	public long getValue() {
		return _value;
	}

	/**
	 * 是否包含该类型
	 */
	public boolean contains(DownloadType type) {
		final int flagValue = type.getValue();
		return (_value & flagValue) == flagValue;
	}

	/**
	 * 获取所有标记
	 */
	public EnumSet<DownloadType> getFlags() {
		final EnumSet<DownloadType> downloadflags = EnumSet.noneOf(DownloadType.class);
		for (DownloadType downloadflag : DownloadType.values()) {
			final byte flagValue = downloadflag.getValue();
			// A flag counts only if all its bits are set, so CAndD (3) yields both flags.
			if ((_value & flagValue) == flagValue) {
				downloadflags.add(downloadflag);
			}
		}
		return downloadflags;
	}

	private DLoadType(int value) {
		_value = value;
	}
}
