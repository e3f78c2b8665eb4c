/*
 * No-op implementation of IPlayerObserver. Each of its five callbacks has an empty body, so a
 * subclass can override just the player events it needs and ignore the rest.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.media.PlayError;
import cn.zenrevik.offprint.media.PlayState;

public class PlayerObserver implements IPlayerObserver{

	@Override
	public void onStateChanged(PlayState oldState, PlayState newState) {
		
	}

	@Override
	public void onPlayProgressChanged(long duration, long position) {
		
	}

	@Override
	public void onDownloadProgressChanged(long totalLength, long dataLength) {
		
	}

	/**
	 * Both error arguments arrive together here, and an override should check which of them it
	 * needs to handle.
	 */
	@Override
	public void onError(PlayError playError, DownloadError downloadError) {

	}

	@Override
	public void onBookChanged(BookBean newBook) {
		
	}
}
