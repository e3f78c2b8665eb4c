/*
 * Ties each message id to the observer interface that listens under it. Each constant overrides
 * the abstract getObserverClass with its own interface class, so a constant can be turned into the
 * interface type its observers implement.
 */
package cn.zenrevik.offprint.messagemgr;

import cn.zenrevik.offprint.observers.IAppObserver;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.observers.IPlaylistObserver;

public enum MessageID {
	/**
	 * Ordinal 0 is taken by this placeholder, whose class is null, so any caller of
	 * getObserverClass must allow for a null result.
	 */
	OBSERVER_ID_RESERVE{
		@Override
		public Class<? extends IObserverBase> getObserverClass()
		{
			return null;
		}
	},
	OBSERVER_APP {
		@Override
		public Class<? extends IObserverBase> getObserverClass()
		{
			return IAppObserver.class;
		}
	},
	OBSERVER_PLAYER {
		@Override
		public Class<? extends IObserverBase> getObserverClass()
		{
			return IPlayerObserver.class;
		}
	},
	OBSERVER_DOWNLOAD {
		@Override
		public Class<? extends IObserverBase> getObserverClass()
		{
			return IDownloadObserver.class;
		}
	},
	OBSERVER_PLAYLIST {
		@Override
		public Class<? extends IObserverBase> getObserverClass()
		{
			return IPlaylistObserver.class;
		}
	};
	
	/**
	 * Package-private, so only code in the messagemgr package can ask a constant for its interface
	 * class.
	 */
	abstract Class<? extends IObserverBase> getObserverClass();
	
}
