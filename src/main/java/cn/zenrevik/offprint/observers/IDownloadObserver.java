/*
 * Callbacks that report a download's state, file length and progress, each with the DownloadBean
 * concerned.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.IObserverBase;

public interface IDownloadObserver extends IObserverBase{

	public abstract void onReport_State(DownloadBean book,DownloadState state);

	public abstract void onReport_FileLength(DownloadBean book,int length);

	public abstract void onReport_Progress(DownloadBean book,int progress);
	
	/**
	 * Unlike the other reports, this passes only the book's int id, not its DownloadBean.
	 */
	public void onReport_DataChanged(int bookId);
}
