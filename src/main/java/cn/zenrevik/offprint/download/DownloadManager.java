/*
 * Forwards cache and download requests to an IDownloadAgent. Every call is guarded against a
 * missing agent: with none, it does nothing or returns a neutral value (null, 0, -1, false, "").
 * Chapter lists are wrapped as DownloadBean entries and, for reverse-ordered books, reversed
 * before being handed over. Adds and deletes that change the download list are followed by a
 * synchronous playlist-observer notification. getIns returns the service's proxy, or an agent-less
 * instance whose calls do nothing. onDestroy exits the agent and drops it, so any later call
 * becomes a no-op.
 */
package cn.zenrevik.offprint.download;

import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlaylistObserver;
import cn.zenrevik.offprint.observers.PlaylistObserver;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadManager {

    private static String TAG = "DownloadManager";
    /**
     * Null after onDestroy, or when getIns runs before the service's proxy exists; every method
     * checks it.
     */
    private IDownloadAgent _agent;

    public DownloadManager(IDownloadAgent agent) {
        _agent = agent;
    }

    /**
     * 添加缓存任务
     *
     * @param orderType 顺序排列
     */
    public void addCache(DownloadBean ob, int orderType) {
        // Unlike the download adds, caching sends no list-changed notification.
        if (ob == null || _agent == null) {
            return;
        }
        _agent.addCache(ob, orderType);
    }

    /**
     * 添加下载任务并会通知更新下载列表
     */
    public void addDownloads(BookBean book, List<ChapterBean> oblist) {
        if (book == null || oblist == null || oblist.size() == 0) {
            return;
        }
        final List<DownloadBean> loadlist = new ArrayList<DownloadBean>();
        for (ChapterBean chapter : oblist) {
            // Each chapter becomes one DownloadBean bound to the same book.
            loadlist.add(new DownloadBean(book, chapter));
        }
        addDownloads(loadlist, book.mOrderType);
    }

    private void addDownloads(List<DownloadBean> list, int orderType) {
        if (list == null || list.size() == 0 || _agent == null) {
            return;
        }
        // Reversal is in place on the list passed in: chapters [c3, c2, c1] reach the agent as
        // [c1, c2, c3].
        if (orderType == BookBean.ORDER_TYPE_REVERSE) {
            //如果是倒序的，需要将list反向
            Collections.reverse(list);
        }
        _agent.addDownloads(list, orderType);
        // Observers are notified after the agent call whatever it did, since addDownloads returns
        // nothing.
        onDownloadListChanged();
    }

    /**
     * 添加下载任务并会通知更新下载列表
     */
    public boolean addDownload(BookBean book, ChapterBean chapter) {

        if (book == null || chapter == null) {
            return false;
        }
        DownloadBean dlBean = new DownloadBean(book, chapter);
        // On success the private overload has already notified once, so observers hear of this add
        // twice.
        if (addDownload(dlBean, book.mOrderType)) {
            onDownloadListChanged();
            return true;
        }
        return false;
    }

    private boolean addDownload(DownloadBean ob, int orderType) {
        if (ob == null || _agent == null) {
            return false;
        }
        // Observers hear only of adds the agent reports as accepted.
        boolean ret = _agent.addDownload(ob, true, orderType);
        if (ret) {
            onDownloadListChanged();
        }
        return ret;
    }

    public List<DownloadBean> getAllDownloadByBook(int bookId) {
        // Natural order, so the agent's list comes back unreversed.
        return getAllDownloadByBook(bookId, BookBean.ORDER_TYPE_ORDER);
    }

    public List<DownloadBean> getAllDownloadByBook(int bookId, int orderType) {
        if (_agent == null) {
            return null;
        }
        List<DownloadBean> dlList = _agent.getDownloadByBook(bookId);
        // The list the agent returned is reversed in place and then handed to the caller.
        if (dlList != null && dlList.size() > 0 && orderType == BookBean.ORDER_TYPE_REVERSE) {
            //如果是倒序的，需要将list反向
            Collections.reverse(dlList);
        }
        return dlList;
    }

    /**
     * 获取有几个目录
     */
    public int getDirCount() {
        // Zero both when there is no agent and when the agent returns null.
        List<DirBean> dirList = getDirList();
        return dirList == null ? 0 : dirList.size();
    }

    public int getDownloadingBookId() {
        return _agent == null ? -1 : _agent.getDownloadingBookId();
    }

    public List<DirBean> getDirList() {
        return _agent == null ? null : _agent.getDirList();
    }

    public DownloadBean getDownload(int rid) {
        return _agent == null ? null : _agent.getDownload(rid);
    }

    public DownloadBean getCacheOrDownload(int rid) {
        return _agent == null ? null : _agent.getCacheOrDownload(rid);
    }

    public String clearCache() {
        return _agent == null ? "" : _agent.clearCache();
    }

    public void deleteTask(int rid) {
        if (_agent == null) {
            return;
        }
        _agent.deleteTask(rid);
        // Deletion changes the list, so observers are told; the pause and start calls send no
        // notification.
        onDownloadListChanged();
    }

    public void pauseTask(int rid) {
        if (_agent == null) {
            return;
        }
        _agent.pauseTask(rid);
    }

    public void startTask(int rid) {
        if (_agent == null) {
            return;
        }
        _agent.startTask(rid);
    }

    public void startAllTask(int tid) {
        if (_agent == null) {
            return;
        }
        _agent.startAllTask(tid);
    }

    public void deleteAllTask(int tid) {
        if (_agent == null) {
            return;
        }
        _agent.deleteAllTask(tid);
        onDownloadListChanged();
    }

    public void pauseAllTask(int tid) {
        if (_agent == null) {
            return;
        }
        _agent.pauseAllTask(tid);
    }

    public void onDestroy() {
        if (_agent == null) {
            return;
        }
        // exit runs before the reference is cleared, so later calls on this manager do nothing.
        _agent.exit();
        _agent = null;
    }

    public boolean isDownloaded(int rid) {
        return _agent == null ? false : _agent.isDownloaded(rid);
    }

    public int getFinishCount(int bId) {
        return _agent == null ? 0 : _agent.getFinishCount(bId);
    }

    private void onDownloadListChanged() {
        // The Caller supplies ob; each delivered IPlaylistObserver is told that the download list
        // changed.
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYLIST, new MessageManager.Caller<IPlaylistObserver>() {
            @Override
            public void call() {
                ob.onListChanged(PlaylistObserver.TYPE_DOWNLOAD);
            }
        });
    }

    public static DownloadManager getIns() {
        DownloadManager manager;
        // Until the service has a proxy, each call builds a new agent-less manager and logs that
        // initialization is unfinished.
        if (KwService.getDownloadProxy() == null) {
            AppLog.e(TAG, "还没有初始化完，不应该调用这里");
            manager = new DownloadManager(null);
        } else {
            manager = KwService.getDownloadProxy();
        }

        return manager;
    }

}
