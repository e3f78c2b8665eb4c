/*
 * Turns download state reports into notification tickers: one when a non-cache download starts
 * preparing and one when it completes. The observer and the activity used for notifications are
 * static. Creating an instance attaches the observer, and onDestroy detaches it. Progress, data
 * and length reports are received but ignored.
 */
package cn.zenrevik.offprint.controller;

import android.support.v4.app.FragmentActivity;

import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.util.NotificationUtils;

/**
 * 	封装整个下载状态管理类
 */
public final class MainDownloadController {

	/**
	 * Set by each instance call and read by the observer when posting notifications.
	 */
	private static FragmentActivity mActivity;
	private static MainDownloadController mainDownloadController;
	
	private static IDownloadObserver downloadObserver = new IDownloadObserver() {

        @Override
        public void onReport_State(DownloadBean downBean, DownloadState state) {
            switch (state) {
                case PREPARING:{
					// Cache-type downloads produce no notification, either at start or at
					// completion.
					if(downBean.mDType != DLoadType.Cache){
						NotificationUtils.notifyDownloadTicker(mActivity,downBean.mTitle + "开始下载~",true);
					}
                    break;
                }
                case COMPELETED:{
					if(downBean.mDType != DLoadType.Cache){
						NotificationUtils.notifyDownloadTicker(mActivity,downBean.mTitle + "下载完成~",false);
					}
                    break;
                }
				default:
					break;
            }
        }

        @Override
        public void onReport_Progress(DownloadBean downBean, int progress) {
        }

        @Override
        public void onReport_DataChanged(int bookId) {

        }

        @Override
        public void onReport_FileLength(DownloadBean downBean, int fileLength) {
        }
    };


    private MainDownloadController() {

        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_DOWNLOAD, downloadObserver);
    }

    /**
     * Each call builds a new controller, which attaches the observer again, and then replaces the
     * shared activity. Calls should be paired with onDestroy.
     */
    public static MainDownloadController instance(FragmentActivity activity) {
    	
        mainDownloadController = new MainDownloadController();
        mActivity = activity;
        return mainDownloadController;
    }

    public void onDestroy() {
        
        // Detaches the shared static observer, so notifications stop for every instance, not just
        // this one.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_DOWNLOAD, downloadObserver);
    }

	
}
