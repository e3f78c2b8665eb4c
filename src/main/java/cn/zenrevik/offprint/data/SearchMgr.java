/*
 * Eagerly created singleton that forwards reading, saving and clearing of search-keyword history
 * to DbManager, returning its results unchanged.
 */
package cn.zenrevik.offprint.data;

import cn.zenrevik.offprint.db.DbManager;

import java.util.List;

public class SearchMgr {

	private DbManager _mgr;

	public final List<String> getHistory() {
		return _mgr.queryHistorys();
	}

	public final boolean saveHistory(final String keyword) {
		return _mgr.insertHistory(keyword);
	}

	public final boolean clearHistory() {
		return _mgr.deleteAllHistory();
	}

	/**
	 * Built during class initialization, so getIns never returns null.
	 */
	private static SearchMgr _ins = new SearchMgr();

	public static SearchMgr getIns() {
		return _ins;
	}

	private SearchMgr() {
		_mgr = DbManager.instance();
	}
}
