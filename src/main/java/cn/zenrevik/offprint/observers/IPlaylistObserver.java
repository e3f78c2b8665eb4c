/*
 * Single callback fired when a playlist changes, given its type.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.messagemgr.IObserverBase;

public interface IPlaylistObserver extends IObserverBase{
	public abstract void onListChanged(int playlistType);

}
