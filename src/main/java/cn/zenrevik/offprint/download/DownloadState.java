package cn.zenrevik.offprint.download;

/**
 * Lifecycle states of a task; CacheDownloader treats WAITING specially when it stops caching.
 */
public enum DownloadState {
	WAITING, // 等待下载
	PREPARING, // 下载初始化
	COMPELETED, // 下载完毕
	DOWNLODING, // 下载中
	FAILED, // 下载失败
	PAUSE, // 下载暂停
	DELET, // 下载删除
}
