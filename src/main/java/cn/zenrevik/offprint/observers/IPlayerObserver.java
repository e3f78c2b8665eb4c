/*
 * Callbacks for player events: state transitions with the old and new state, play progress,
 * buffering download progress, errors and book changes.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.IObserverBase;

public interface IPlayerObserver extends IObserverBase {
	public abstract void onStateChanged(PlayState oldState, PlayState newState);

	public abstract void onPlayProgressChanged(long duration,
			long position);
	
	public abstract void onDownloadProgressChanged(long totalLength,
			long dataLength);

	/**
	 * One callback carries both a play error and a download error, so an implementation receives
	 * both kinds of failure in a single call.
	 */
	public abstract void onError(PlayError playError, DownloadError downloadError);

	public abstract void onBookChanged(BookBean newBook);
	
}
