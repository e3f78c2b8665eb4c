/*
 * Kinds of download notifications: state change, progress, file length, error.
 */
package cn.zenrevik.offprint.download;

enum DownloadEvent {
	STATE_CHANGED,
	PROGRESS_REPORT,
	FILELENGTH_REPORT,
	ERROR
}
