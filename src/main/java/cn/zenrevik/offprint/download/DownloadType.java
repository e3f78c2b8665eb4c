/*
 * Single-bit flags, 1 and 2, that DLoadType combines into cache/download masks.
 */
package cn.zenrevik.offprint.download;

enum DownloadType {
	CACHE((byte) 1), 
	DOWNLOAD((byte) 2);

	/**
	 * 类型的值
	 */
	private final byte _value;

	private DownloadType(byte value) {
		_value = value;
	}

	/**
	 * 得到类型DownloadType代表的值
	 */
	public byte getValue() {
		return _value;
	}
}
