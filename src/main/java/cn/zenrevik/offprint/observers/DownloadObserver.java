/*
 * No-op implementation of IDownloadObserver. Every callback has an empty body, so a subclass needs
 * to override only the reports it cares about.
 */
package cn.zenrevik.offprint.observers;

import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;

public class DownloadObserver implements IDownloadObserver{

	@Override
	public void onReport_State(DownloadBean book, DownloadState state) {
		
	}

	@Override
	public void onReport_FileLength(DownloadBean book, int length) {
	
	}

	@Override
	public void onReport_Progress(DownloadBean book, int progress) {
	
	}

	@Override
	public void onReport_DataChanged(final int bookId) {
	}

}
