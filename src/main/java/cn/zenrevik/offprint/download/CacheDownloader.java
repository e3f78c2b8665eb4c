/*
 * Holds one Downloader together with the state recorded for it, so that reset can stop that
 * downloader and then forget it. After a reset, getRid reports 0 and isAvalible reports false.
 */
package cn.zenrevik.offprint.download;

class CacheDownloader {

	private Downloader mDownloader;
	private DownloadState mLastState = DownloadState.PAUSE;

	public CacheDownloader() {
	}

	public CacheDownloader(Downloader downloader, DownloadState lastDownloadState) {
		mLastState = lastDownloadState;
		mDownloader = downloader;
	}

	private void stopCache() {
		if (mDownloader != null) {
			// A downloader recorded as WAITING gets forceresume instead of pause(true).
			if (mLastState == DownloadState.WAITING) {
				mDownloader.forceresume();
			} else {
				mDownloader.pause(true);
			}
		}
	}

	public int getRid() {
		return mDownloader != null ? mDownloader.getRid() : 0;
	}

	public Downloader getDownloader() {
		return mDownloader;
	}

	public void reset() {
		stopCache();
		mLastState = DownloadState.PAUSE;
		mDownloader = null;
	}

	public boolean isAvalible() {
		return mDownloader != null;
	}
}
