package cn.zenrevik.offprint.media;

/**
 * 播放的状态枚举
 *
 */
public enum PlayState {

	/**
	 * 停止播放
	 */
	STOPPED,
	/**
	 * 暂停播放
	 */
	PAUSED,
	/**
	 * 正在播放
	 */
	PLAYING,
	/**
	 * 正在缓冲
	 */
	BUFFERING,
	/**
	 * 构造 prepare中
	 */
	PREPAREING,
	/**
	 * 构造完成
	 */
	PREPARED,
	/**
	 * 当前尾音轨道播放完成
	 */
	TRACKEND,
	/**
	 * 定位中
	 */
	SEEKING,

	/**
	 * 当次下载完成
	 */
	DLOADCOMPELETE,

	/**
	 * 播发结束文件不完整
	 */
	ERROR,
	/**
	 * 播放结束并且是完整的
	 */
	COMPLETED
}
