/*
 * Declares the download agent's operations: starting, pausing and deleting tasks by rid or by
 * book, adding downloads and cache entries, querying records and finish counts, clearing the
 * cache, and exiting.
 */
package cn.zenrevik.offprint.download;

import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.offprint.entity.DownloadBean;

import java.util.List;

public interface IDownloadAgent {
	public void startTask(int rid);
    public void pauseTask(int rid);
    public void deleteTask(int rid);
    public List<DirBean> getDirList();
    public String clearCache();
    public int getFinishCount(int bookId);
    public void exit();
    public boolean addDownload(DownloadBean record,boolean isTryStart, int orderType);
    public void deleteAllTask(int bookId);
    public boolean isDownloaded(int rid);
    void pauseAllTask(int bookId);
    void startAllTask(int bookId);
    int getDownloadingBookId();
    public DownloadBean getDownload(int rid);
    public List<DownloadBean> getDownloadByBook(int bookId);
    /**
     * Bulk form of adding; one order type applies to every bean.
     */
    public void addDownloads(List<DownloadBean>beans,int orderType);
    public void addCache(DownloadBean record, int orderType);
    public DownloadBean getCacheOrDownload(int rid);
}
