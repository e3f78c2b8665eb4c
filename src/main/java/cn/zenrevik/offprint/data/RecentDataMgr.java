/*
 * Wraps the recent-play operations of DbManager behind a lazily built singleton. After each
 * successful delete, or an update that replaces the time, it asks MessageManager to tell playlist
 * observers that the history list changed. Queries pass straight through and notify no one.
 * manager is only assigned inside instance(), so the instance methods rely on instance() having
 * run first.
 */
package cn.zenrevik.offprint.data;

import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlaylistObserver;
import cn.zenrevik.offprint.observers.PlaylistObserver;

import java.util.List;

public class RecentDataMgr {

	private static RecentDataMgr mController = null;
	private static DbManager manager;

	public static RecentDataMgr instance() {
		// Rebuilds both the singleton and the DbManager reference when either one is missing.
		if (mController == null || manager == null) {
			mController = new RecentDataMgr();
			manager = DbManager.instance();
		}
		return mController;
	}

	public final boolean deleteRecents(List<Integer> bIds) {
		if (manager.deleteRecents(bIds)) {
			sendBroadcast();
			return true;
		}
		return false;
	}

	public final boolean deleteRecentByTid(int tid) {
		if (manager.deleteRecentByTid(tid)) {
			sendBroadcast();
			return true;
		}
		return false;
	}

	public final boolean deleteAllRecents() {
		if (manager.deleteAllRecents()) {
			sendBroadcast();
			return true;
		}
		return false;
	}

	public final RecentBean queryRecentByTid(int tid) {
		return manager.queryRecentByTid(tid);
	}

	public final List<RecentBean> queryRecents() {
		return manager.queryRecents();
	}

	/**
	 * Only a successful update with isReplaceTime true notifies observers; with false the row is
	 * written silently and true is still returned.
	 */
	public final boolean update(RecentBean info, boolean isReplaceTime) {
		if (manager.updateRecent(info, isReplaceTime)) {
			if (isReplaceTime) {
				sendBroadcast();
			}
			return true;
		}
		return false;
	}

	/**
	 * Tells playlist observers the list changed, passing TYPE_HISTORY to onListChanged.
	 */
	private void sendBroadcast() {
		MessageManager.getInstance().asyncNotify(
				MessageID.OBSERVER_PLAYLIST,
				new MessageManager.Caller<IPlaylistObserver>() {

					@Override
					public void call() {
						ob.onListChanged(PlaylistObserver.TYPE_HISTORY);
					}
				});
	}

}
