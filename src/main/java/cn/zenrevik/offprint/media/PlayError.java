package cn.zenrevik.offprint.media;

/**
 * 播放的错误枚举
 *
 */
public enum PlayError {
	/**
	 * 文件没有找到
	 */
	File_NotFound,
	/**
	 * 文件格式不支持
	 */
	FileType_NotSupported,
	/**
	 * 网络播发retry失败
	 */
	RETRY_FAILED,
	/**
	 * 播放出错
	 */
	MediaPlayer_Error,
	/**
	 * 网络错误
	 */
	Network_Error,
	/**
	 * SD卡出错
	 */
	SD_Error,
	/**
	 * SD卡空间不足
	 */
	Not_Enough_Space,
}
