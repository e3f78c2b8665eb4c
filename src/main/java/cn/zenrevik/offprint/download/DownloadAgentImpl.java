/*
 * Keeps an in-memory registry of chapter download and cache tasks, grouped by book, mirrors each
 * change into the database through DbManager, and schedules which task runs next. Public add,
 * start, pause and delete calls update three static maps: every task by rid, the set of running
 * rids, and per-book lists kept in chapter order. One cache task is tracked separately, so
 * starting a new cache stops the previous one. Downloaders report back through DownloadHandler; a
 * pause, failure or completion frees the running slot and starts the next waiting download,
 * looking first in the same book and then across directories. Network, space and limit errors mark
 * active tasks failed, and a later Wi-Fi connection resumes them starting from the book that
 * failed.
 */
package cn.zenrevik.offprint.download;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.zenrevik.offprint.comparator.DownloadComparator;
import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.delegate.IAction;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.AppObserver;
import cn.zenrevik.offprint.observers.IAppObserver;
import cn.zenrevik.offprint.observers.IDownloadObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.offprint.util.FileUtils;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadAgentImpl implements IDownloadAgent {
	private static final String TAG = "下载";

	/**
	 * Created lazily by getIns, which also loads saved tasks and books before returning it.
	 */
	private static DownloadAgentImpl _instance;
	// 正在下载中
	private static HashSet<Integer> _downloadingSet = new HashSet<>();
	// 所有任务
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, Downloader> _allTask = new HashMap<>();
	// 按书籍归档
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, List<Downloader>> _bookMap = new HashMap<>();
	// 正在缓冲中
	private CacheDownloader _cacheDownloader = new CacheDownloader();
	// 所有的书籍
	private SparseArray<BookBean> _allBook = new SparseArray<>();
	/**
	 * Book id passed to the last markTaskFailed call; recoverAllTask resumes that book first. It
	 * stays 0 until a failure occurs.
	 */
	private int LAST_FAILD_BOOKID = 0;

	/**
	 * Handed to every Downloader created here. The no-argument Handler constructor binds it to the
	 * Looper of the thread that builds this agent, so downloader reports are handled on that
	 * thread.
	 */
	private Handler downloadHandler = new DownloadHandler();
	/**
	 * 界面对象观察者
	 */
	private IAppObserver appObserver = new AppObserver() {
		// Only Wi-Fi connections trigger recovery; losing the network or connecting on mobile data
		// does nothing here.
		public void IAppObserver_NetworkStateChanged(boolean isConnected,
				boolean isWifi) {
			if (isWifi) {
				recoverAllTask(LAST_FAILD_BOOKID);
			}
		}
	};

	private DownloadAgentImpl() {

	}

	/**
	 * Goes through getDownload, so validate runs first. A completed task whose files have
	 * disappeared reads as false and is also reset to PAUSE in the database.
	 */
	public boolean isDownloaded(int rid) {
		DownloadBean bean = getDownload(rid);
		return bean != null && bean.mStatus == DownloadState.COMPELETED;
	}

	/**
	 * Returns null when the book has no tasks at all, and an empty list when it has only pure
	 * cache tasks. Each bean is validated, which may reset it.
	 */
	public List<DownloadBean> getDownloadByBook(int bookId) {
		List<Downloader> loaderList = _bookMap.get(bookId);
		if (loaderList == null){
			return null;
		}
		
		List<DownloadBean> list = new ArrayList<>();
		for (Downloader loader : loaderList) {
			DownloadBean bean = loader.getBean();
			if (bean != null && bean.mDType.contains(DownloadType.DOWNLOAD)) {
				list.add(validate(bean));
			}
		}
		return list;
	}

	/**
	 * Returns the book of the first running rid whose type is not pure Cache, so CAndD tasks
	 * count. Iteration order is the HashSet's order, and -1 means nothing qualifies.
	 */
	public int getDownloadingBookId() {
		if (_downloadingSet == null || _downloadingSet.size() == 0)
			return -1;
		for (Integer key : _downloadingSet) {
			Downloader loader = _allTask.get(key);
			if (loader == null)
				continue;
			DownloadBean bean = loader.getBean();
			if (bean == null || bean.mDType == DLoadType.Cache) {
				continue;
			}

			return bean.mBookId;
		}
		return -1;
	}

	/**
	 * Counts completed tasks with the DOWNLOAD flag without calling validate, so files are not
	 * checked for existence.
	 */
	public int getFinishCount(int bookId) {
		List<Downloader> loaderList = _bookMap.get(bookId);
		if (loaderList == null){
			return 0;
		}
		int count = 0;
		for (Downloader loader : loaderList) {
			DownloadBean bean = loader.getBean();
			if (bean != null && bean.mDType.contains(DownloadType.DOWNLOAD) && bean.mStatus == DownloadState.COMPELETED) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Pure Cache tasks give null here; getCacheOrDownload returns any type.
	 */
	public DownloadBean getDownload(int rid) {
		DownloadBean bean = null;
		Downloader loader = _allTask.get(rid);
		if (loader != null) {
			DownloadBean taskBean = loader.getBean();
			if (taskBean.mDType.contains(DownloadType.DOWNLOAD)) {
				bean = validate(taskBean);
			}
		}
		return bean;
	}

	public DownloadBean getCacheOrDownload(int rid) {
		Downloader loader = _allTask.get(rid);
		return loader == null ? null : validate(loader.getBean());
	}

	/**
	 * Persists progress of tasks still downloading before dropping the tracked cache task.
	 */
	public void exit() {
		saveloadingTask();

		if (_cacheDownloader != null) {
			_cacheDownloader.reset();
		}
	}

	/**
	 * Cases: a running rid is ignored. A new rid is stored as a WAITING Cache row and started
	 * after the previous cache stops. An existing task whose bean is null is removed and re-added.
	 * A cache already busy is left alone. A completed task whose file still exists only re-reports
	 * progress. Every other task becomes the current cache and is started.
	 */
	public void addCache(DownloadBean bean, int orderType) {
		AppLog.i(TAG, "缓存：" + bean.mTitle);
		if (_downloadingSet.contains(bean.mRid)){
			return;
		}
		
		Downloader loader = _allTask.get(bean.mRid);

		if (loader == null) {
			bean.mDType = DLoadType.Cache;
			bean.mStatus = DownloadState.WAITING;
			DbManager.instance().insertDownload(bean, orderType);
			Downloader loaderBean = new Downloader(bean, downloadHandler);
			innerAddDownloader(loaderBean, orderType);
			// 停止正在缓冲的
			stopCurrentCache();

			// For a brand-new task, PAUSE is recorded as the state handed to CacheDownloader
			// alongside the loader.
			_cacheDownloader = new CacheDownloader(loaderBean, DownloadState.PAUSE);
			innerStartTask(loaderBean);
		} else {
			DownloadBean dbean = loader.getBean();
			if (dbean == null) {
				// After innerDelDownloader the rid is gone from _allTask, so the recursive call
				// takes the new-task branch and recurses only one level.
				innerDelDownloader(loader);
				addCache(bean, orderType);
				return;
			} else if (dbean.mDType.contains(DownloadType.CACHE)
					&& loader.isBusy()) {
				AppLog.i(TAG, "已经开始缓冲，不用重复开启");
				return;
			} else if (loader.getState() == DownloadState.COMPELETED) {
				// When the completed file is missing, control falls through and the task is
				// restarted as a cache.
				if (FileUtils.isExits(dbean.mDownloadPath)){
					AppLog.i(TAG, "已经缓冲完成，不用重复缓冲");

					setProgressChanged(dbean);
					return;
				}
			}

			// A Download-only task is now serving as both cache and download, so it is marked
			// CAndD and persisted.
			if (dbean.mDType == DLoadType.Download) {
				dbean.mDType = DLoadType.CAndD;
				DbManager.instance().updateDownload(dbean);
			}
			// 停止正在缓冲的
			stopCurrentCache();

			// Unlike a new task, the loader's current state is passed along, for example WAITING
			// or PAUSE, before it is restarted as the cache.
			_cacheDownloader = new CacheDownloader(loader, loader.getState());
			innerStartTask(loader);
		}
	}

	/**
	 * Always returns true. A running pure Cache task is upgraded to CAndD in place. A new rid is
	 * inserted as WAITING. An existing Cache task is converted through updateCacheToDownload. With
	 * isTryStart, startDownload starts a task only when no download is running.
	 */
	public boolean addDownload(DownloadBean bean, boolean isTryStart,
			int orderType) {
		if (_downloadingSet.contains(bean.mRid)) {
			// The rid is in the running set, so its loader is expected in _allTask.
			DownloadBean taskBean = _allTask.get(bean.mRid).getBean();
			if (taskBean.mDType == DLoadType.Cache && taskBean.mRid == bean.mRid) {
				taskBean.mDType = DLoadType.CAndD;
				DbManager.instance().updateDownload(taskBean);
			}
			return true;
		}

		Downloader loader = _allTask.get(bean.mRid);
		if (loader == null) {
			bean.mDType = DLoadType.Download;
			bean.mStatus = DownloadState.WAITING;
			DbManager.instance().insertDownload(bean, orderType);
			innerAddDownloader(new Downloader(bean, downloadHandler), orderType);
		} else {
			DownloadBean loadBean = loader.getBean();
			if (updateCacheToDownload(loadBean)) {
				DbManager.instance().updateDownload(loadBean);
			}
		}

		if (isTryStart) {
			startDownload();
		}
		return true;
	}

	/**
	 * Batch form of addDownload: new beans are collected for one insert, and converted cache beans
	 * for one update. After that, startDownload is called unconditionally.
	 */
	public void addDownloads(List<DownloadBean> list, int orderType) {
		List<DownloadBean> insertList = new ArrayList<>();
		List<DownloadBean> updateList = new ArrayList<>();

		for (DownloadBean bean : list) {
			Downloader loader = _allTask.get(bean.mRid);
			if (loader == null) {
				bean.mDType = DLoadType.Download;
				bean.mStatus = DownloadState.WAITING;
				// The path is fixed now so that the inserted database row already carries it.
				bean.mDownloadPath = getDownloadFilePath(bean);
				insertList.add(bean);
			} else {
				DownloadBean loadBean = loader.getBean();
				if (updateCacheToDownload(loadBean)) {
					updateList.add(loadBean);
				}
			}
		}
		// 如果不存在，则插入
		if (list.size() > 0) {
			// Only the first bean's book is registered in _allBook; beans of other books in the
			// same list get no BookBean here.
			int bookId = list.get(0).mBookId;
			if (_allBook.get(bookId) == null) {
				BookBean book = getBookFrDl(list.get(0), orderType);
				_allBook.put(bookId, book);
			}
		}

		// Memory is updated before the database writes. innerAddDownloaders merges the new tasks
		// into each book's list and re-sorts it.
		innerAddDownloaders(insertList);
		DbManager.instance().insertDownloads(insertList, orderType);
		DbManager.instance().updateDownloadBeans(updateList);
		startDownload();
	}

	/**
	 * Only pure Cache entries are cleared, never the playing chapter. Database rows go before
	 * files, the tasks leave memory with them, and only existing regular files are counted.
	 */
	public String clearCache() {
		// A pure Cache task whose rid matches the playing chapter is kept.
		int playingRid = KwPlayer.getIns().getCurrentChapterRid();
		List<DownloadBean> list = new ArrayList<>();
		// This loop only collects beans. Removal happens after iteration, because
		// innerDelDownloader removes from _allTask, and doing that during the entrySet iteration
		// would throw ConcurrentModificationException.
		Iterator<Map.Entry<Integer, Downloader>> iter = _allTask.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Downloader> entry = iter.next();
			Downloader loader = entry.getValue();
			if (loader == null || loader.getBean() == null){
				continue;
			}
			DownloadBean bean = loader.getBean();
			
			System.out.println("DownloadBean====" + bean);
			System.out.println(DLoadType.Cache + "---bean.mDType====" + bean.mDType);
			System.out.println(playingRid + "---bean.mRid====" + bean.mRid);
			
			if (bean != null && bean.mDType == DLoadType.Cache && !(bean.mRid == playingRid)) {
				// A busy cache task is paused before its file is deleted below.
				if (loader.isBusy()) {
					loader.pause(false);
				}
				list.add(bean);
			}
		}

		// Sums File.length(), which is in bytes, and AppUtils.getMib formats the total for the
		// message.
		long totalKib = 0;
		int totalCount = 0;
		DbManager.instance().deleteCaches(list);
		for (DownloadBean bean : list) {
			innerDelDownloader(_allTask.get(bean.mRid));
			_downloadingSet.remove(bean.mRid);
			File file = new File(bean.mCachePath);
			if (file.exists() && !file.isDirectory()) {
				totalKib += file.length();
				totalCount++;
				file.delete();
			}
		}
		return "已清除" + totalCount + "个文件,为您清理"
				+ AppUtils.getMib(totalKib) + "空间";
	}

	/**
	 * Stops the loader, then deletes the cache file, the download file and an emptied directory
	 * when the sp_del_download_with_file preference allows it (default true). It then removes the
	 * database row and the in-memory entries.
	 */
	public void deleteTask(int rid) {
		Downloader loader = _allTask.get(rid);
		if (loader != null) {
			loader.stop();

			if (AppSPUtils.loadPrefBoolean("sp_del_download_with_file", true)) {
				DownloadBean bean = loader.getBean();
				if (bean != null) {
					FileUtils.deleteFile(bean.mCachePath);
					FileUtils.deleteFile(bean.mDownloadPath);

					// getDownloadDirPath creates the folder if it is missing, so deleteEmptyDir
					// then removes it when nothing is left.
					String dirPath = getDownloadDirPath(bean.mDirectory);
					// 如果是空文件夹则删除
					FileUtils.deleteEmptyDir(dirPath);
				}
			}

			DbManager.instance().deleteDownloadByRid(rid);
			innerDelDownloader(loader);
			_downloadingSet.remove(rid);
		}
	}

	/**
	 * Completed or already paused tasks are ignored. Otherwise taskTeminate frees the rid, and for
	 * download tasks it starts the next waiting one.
	 */
	public void pauseTask(int rid) {
		Downloader loader = _allTask.get(rid);
		if (loader != null){
			if (loader.getState() == DownloadState.COMPELETED || loader.getState() == DownloadState.PAUSE){
				return;
			}
			loader.pause(false);
			taskTeminate(loader.getBean());
		}
	}

	/**
	 * If a download is already running, the task is resumed with true instead of started, so it
	 * does not join the running set. Otherwise innerStartTask adds it to the set and starts it.
	 */
	public void startTask(int rid) {
		Downloader loader = _allTask.get(rid);
		if (loader == null || loader.getState() == DownloadState.DOWNLODING
				|| loader.getState() == DownloadState.COMPELETED){
			return;
		}
		if (isBusy()) {
			loader.resume(true);
		} else {
			innerStartTask(loader);
		}
	}

	/**
	 * recoverBook starts one eligible task of the book and resumes the others.
	 */
	public void startAllTask(int bookId) {
		recoverBook(bookId);
		setDataChanged(bookId);
	}

	/**
	 * Only unfinished tasks with the DOWNLOAD flag are paused, and they leave the running set.
	 * startDownload then looks across all books for a waiting task.
	 */
	public void pauseAllTask(int bookId) {
		List<Downloader> list = _bookMap.get(bookId);
		if (list == null){
			return;
		}
		for (Downloader loader : list) {
			if (loader.getState() != DownloadState.COMPELETED && loader.getBean().mDType.contains(DownloadType.DOWNLOAD)) {
				loader.pause(false);
				_downloadingSet.remove(loader.getRid());
			}
		}
		setDataChanged(bookId);
		startDownload();
	}

	/**
	 * Database rows go first, by book id. Each loader is stopped and dropped from memory, and the
	 * book's list entry is removed after the loop.
	 */
	public void deleteAllTask(int bookId) {
		List<Downloader> list = _bookMap.get(bookId);
		if (list == null){
			return;
		}

		DbManager.instance().deleteDownloadsByTid(bookId);
		String dirFile = null;
		boolean findDir = false;
		for (Downloader loader : list) {
			int rid = loader.getRid();
			loader.stop();

			if (AppSPUtils.loadPrefBoolean("sp_del_download_with_file", true)) {
				DownloadBean bean = loader.getBean();
				// Only a non-empty mDirectory is used, so the shared default folder that
				// getDownloadDirPath uses for empty names is never chosen for deletion.
				if (bean != null && !findDir && !StringUtil.isNullOrEmpty(bean.mDirectory)) {
					dirFile = getDownloadDirPath(bean.mDirectory);
					findDir = true;
				}

				if (bean != null) {
					FileUtils.deleteFile(bean.mCachePath);
					FileUtils.deleteFile(bean.mDownloadPath);
				}
			}

			_downloadingSet.remove(rid);
			_allTask.remove(rid);
		}
		_bookMap.remove(bookId);
		// dirFile stays null when the preference is off or no bean named a directory.
		FileUtils.deleteFile(dirFile);
		startDownload();
	}

	/**
	 * Keeps only directories from the database that have at least one DOWNLOAD-flag task in
	 * memory, and sets mCount to that number. Example: book 7 with two Download tasks and one
	 * Cache task gets mCount 2; a book with only Cache tasks is dropped.
	 */
	public List<DirBean> getDirList() {
		List<DirBean> list = DbManager.instance().queryDirs();
		if (list == null){
			return null;
		}
		SparseIntArray bookIdSet = new SparseIntArray();

		Iterator<Map.Entry<Integer, Downloader>> iter = _allTask.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Downloader> entry = iter.next();
			Downloader loader = entry.getValue();
			if (loader == null){
				continue;
			}
			DownloadBean bean = loader.getBean();
			if (bean.mDType.contains(DownloadType.DOWNLOAD)) {
				Integer num = bookIdSet.get(bean.mBookId, 0);
				num++;
				bookIdSet.put(bean.mBookId, num);
			}
		}

		// i advances only when an item is kept, because remove shifts the next item into index i.
		for (int i = 0; i < list.size();) {
			int size = bookIdSet.get(list.get(i).mBookId, 0);
			if (size <= 0) {
				list.remove(i);
			} else {
				list.get(i).mCount = size;
				i++;
			}
		}
		return list;
	}

	/**
	 * Same lookup as getCacheOrDownload: any task type, validated.
	 */
	public DownloadBean getDownloadBean(int rid) {
		Downloader loader = _allTask.get(rid);
		return loader == null ? null : validate(loader.getBean());
	}

	/**
	 * Builds <temp cache dir>/<rid>.<format>.ktmp. Example: rid 123 with format mp3 gives
	 * 123.mp3.ktmp, and an empty format gives 123.aac.ktmp.
	 */
	public String getCachePath(int rid, String format) {
		StringBuilder sb = new StringBuilder(
				DirUtils.getDirectory(DirUtils.TEMP_CACHE));
		sb.append(File.separator);
		sb.append(rid);
		sb.append(".");
		if (StringUtil.isNullOrEmpty(format)){
			sb.append("aac.ktmp");
		}else{
			sb.append(format).append(".ktmp");
		}
		return sb.toString();
	}

	/**
	 * The save_dir preference wins over the default download directory, and an empty folder name
	 * maps to 综合. The folder is created as a side effect.
	 */
	public String getDownloadDirPath(String folderName) {
		String userDir = AppSPUtils
				.loadPrefString("save_dir");
		if (StringUtil.isNullOrEmpty(userDir)) {
			userDir = DirUtils.getDirectory(DirUtils.DOWNLOAD);
		}
		String s = StringUtil.isNullOrEmpty(folderName) ? "综合" : folderName;
		File dirFile = new File(userDir+"/"+s+"/");

		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return dirFile.getAbsolutePath();
	}

	/**
	 * An existing path is returned unchanged. Otherwise an empty mFormat is set to aac on the bean
	 * itself, and the name is title.format inside the book's folder. Example: title Ch1 in folder
	 * X gives <root>/X/Ch1.aac.
	 */
	public String getDownloadFilePath(DownloadBean download) {
		if (download == null){
			return null;
		}
		/* 如果已有路径，则返回 */
		if (!StringUtil.isNullOrEmpty(download.mDownloadPath)) {
			return download.mDownloadPath;
		}

		if (StringUtil.isNullOrEmpty(download.mFormat)){
			download.mFormat = "aac";
		}
		/* 如果不存在，则重新定义 */
		String fileName = String.format("%s.%s", download.mTitle,
				download.mFormat);
		String dirPath = getDownloadDirPath(download.mDirectory);
		File file = new File(new File(dirPath), fileName);
		return file.getAbsolutePath();
	}

	/**
	 * 是否正在下载中
	 */
	private boolean isBusy() {
		// Only tasks with the DOWNLOAD flag count, so a running pure Cache task does not block a
		// download from starting.
		for (int rid : _downloadingSet) {
			Downloader loader = _allTask.get(rid);
			if (loader == null){
				continue;
			}
			DownloadBean bean = loader.getBean();
			if (bean != null && bean.mDType.contains(DownloadType.DOWNLOAD)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 任务失败
	 */
	private void markTaskFailed(int bookId) {
		// Remembered so that a later Wi-Fi recovery can resume this book first.
		this.LAST_FAILD_BOOKID = bookId;

		List<DownloadBean> updateList = new ArrayList<>();
		Iterator<Map.Entry<Integer, Downloader>> iter = _allTask.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Downloader> entry = iter.next();
			Downloader loader = entry.getValue();
			// Every task of every book in WAITING, PREPARING or DOWNLODING is failed, cache tasks
			// included. The running set is then emptied and a refresh is sent with -1 instead of a
			// book id.
			if (loader.getState() == DownloadState.WAITING
					|| loader.getState() == DownloadState.PREPARING
					|| loader.getState() == DownloadState.DOWNLODING) {
				loader.markFailed();
				updateList.add(loader.getBean());
			}
		}
		_downloadingSet.clear();
		setDataChanged(-1);
	}

	/**
	 * 全部恢复
	 * 
	 * @param bookId
	 */
	private void recoverAllTask(int bookId) {
		// Resumes every FAILED task with resume(false) and stops if there were none. Otherwise
		// recoverBook picks one task of the given book to start, the tracked cache task is
		// restarted if still available, and a refresh is sent with -1.
		List<DownloadBean> updateList = new ArrayList<>();
		Iterator<Map.Entry<Integer, Downloader>> iter = _allTask.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Downloader> entry = iter.next();
			Downloader loader = entry.getValue();
			if (loader.getState() == DownloadState.FAILED) {
				loader.resume(false);
				updateList.add(loader.getBean());
			}
		}

		if (updateList.size() == 0){
			return;
		}

		recoverBook(bookId);

		if (_cacheDownloader != null && _cacheDownloader.isAvalible()) {
			innerStartTask(_cacheDownloader.getDownloader());
		}
		setDataChanged(-1);
	}

	/**
	 * 书籍恢复
	 * 
	 * @param bookId
	 */
	private void recoverBook(int bookId) {
		// Returns silently when the book has no tasks. The third enumerator argument is true
		// unless the book's order type is reverse, the same direction choice as getWaitloader.
		// Only RecoverTask.chosen is started; the others were resumed during the walk.
		List<Downloader> list = _bookMap.get(bookId);
		if (list == null){
			return;
		}
		RecoverTask task = new RecoverTask();
		BookBean book = _allBook.get(bookId);
		ListUtils.enumerator(list, task,
				book == null || book.mOrderType != BookBean.ORDER_TYPE_REVERSE);
		if (task.chosen != null) {
			innerStartTask(task.chosen);
		}
	}

	/**
	 * 是否存在该文件
	 * 
	 * @param bean
	 */
	private DownloadBean validate(DownloadBean bean) {
		// Returns the same object, possibly mutated. A completed bean with neither file present is
		// reset. An unfinished bean with a nonzero mDownloadLen but no cache file is also reset:
		// for example, mDownloadLen 5000 becomes 0, with status PAUSE and progress 0 written to
		// the database.
		if (bean == null){
			return null;
		}

		if (bean.mStatus == DownloadState.COMPELETED) {
			if (!FileUtils.isExits(bean.mCachePath) && !FileUtils.isExits(bean.mDownloadPath)) {
				resetBean(bean);
			}
		} else if (bean.mDownloadLen != 0
				&& !FileUtils.isExits(bean.mCachePath)) {
			resetBean(bean);
		}
		return bean;
	}

	/**
	 * 重置下载状态
	 * 
	 * @param bean
	 */
	private void resetBean(DownloadBean bean) {
		// Each reset is written to the database immediately.
		bean.mStatus = DownloadState.PAUSE;
		bean.mDownloadLen = 0;
		bean.mProgress = 0;
		DbManager.instance().updateDownload(bean);
	}

	/**
	 * 启动下一个任务
	 */
	private void startNext(DownloadBean bean) {
		// Does nothing while a download runs. It prefers a waiting task of the same book, and
		// falls back to startDownload across directories.
		if (isBusy()){
			return;
		}

		AppLog.i(TAG, "start next task");
		Downloader nextLoader = getWaitloader(bean.mBookId);
		if (nextLoader == null) {
			startDownload();
		} else {
			innerStartTask(nextLoader);
		}
	}

	/**
	 * 启动下载
	 */
	private void startDownload() {
		// Directory order from the database decides which book goes first. Only the first waiting
		// task found is started.
		if (isBusy()){
			return;
		}
		List<DirBean> list = getDirList();
		if (list == null || list.size() == 0){
			return;
		}
		for (DirBean bean : list) {
			Downloader loader = getWaitloader(bean.mBookId);
			if (loader != null) {
				innerStartTask(loader);
				break;
			}
		}
	}

	/**
	 * Book lists are sorted by chapter index, so a reverse-ordered book is scanned from the end.
	 * The first WAITING task with the DOWNLOAD flag is returned, and null if there is none or the
	 * book has no list.
	 */
	private Downloader getWaitloader(int bookID) {
		BookBean book = _allBook.get(bookID);
		Downloader downloader;
		List<Downloader> list = _bookMap.get(bookID);
		if (list == null){
			return null;
		}

		if (book != null && book.mOrderType == BookBean.ORDER_TYPE_REVERSE) {
			for (int i = list.size() - 1; i >= 0; i--) {
				downloader = list.get(i);
				DownloadBean bean = downloader.getBean();
				if (bean != null
						&& downloader.getState() == DownloadState.WAITING
						&& bean.mDType.contains(DownloadType.DOWNLOAD)){
					return downloader;
				}
			}
		} else {
			for (Downloader fb : list) {
				downloader = fb;
				DownloadBean bean = downloader.getBean();
				if (bean != null
						&& downloader.getState() == DownloadState.WAITING
						&& bean.mDType.contains(DownloadType.DOWNLOAD)){
					return downloader;
				}
			}
		}
		return null;
	}

	/**
	 * 报告下载状态
	 */
	private void setDownloadState(final DownloadBean bean, int state) {
		// state is a DownloadState ordinal. PAUSE, FAILED and COMPELETED free the slot before
		// observers are notified, so the next task can start before observers see this state.
		final DownloadState stateType = DownloadState.values()[state];
		AppLog.i(TAG, bean.mTitle + ":  " + stateType);
		switch (stateType) {
		case PAUSE:
		case FAILED:
		case COMPELETED:
			taskTeminate(bean);
			break;
		default:
			break;
		}

		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_DOWNLOAD,
				new MessageManager.Caller<IDownloadObserver>() {
					public void call() {
						ob.onReport_State(bean, stateType);
					}
				});
	}

	/**
	 * 任务终止
	 * 
	 * @param bean
	 */
	private void taskTeminate(DownloadBean bean) {
		// The cache tracker is reset only when this rid is the current cache. Only beans with the
		// DOWNLOAD flag trigger startNext, so a pure cache ending never starts a download.
		if (bean.mDType.contains(DownloadType.CACHE)
				&& bean.mRid == _cacheDownloader.getRid()) {
			AppLog.i(TAG, "CACHE RELEASE");
			_cacheDownloader.reset();
		}
		_downloadingSet.remove(bean.mRid);
		if (bean.mDType.contains(DownloadType.DOWNLOAD)){
			startNext(bean);
		}
	}

	/**
	 * 下载内部开启
	 * 
	 * @param loader
	 */
	private void innerStartTask(Downloader loader) {
		// The rid joins the running set before start, so isBusy sees it at once. taskTeminate
		// removes it when the task pauses, fails or completes.
		if (loader == null || _downloadingSet == null){
			return;
		}
		_downloadingSet.add(loader.getRid());
		loader.start();
	}

	/**
	 * 设置有效长度
	 * 
	 * @param bean
	 * @param length
	 */
	private void setFileLength(final DownloadBean bean, final int length) {
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_DOWNLOAD,
				new MessageManager.Caller<IDownloadObserver>() {
					public void call() {
						ob.onReport_FileLength(bean, length);
					}
				});
	}

	/**
	 * 报告进度值
	 * 
	 * @param bean
	 */
	private void setProgressChanged(final DownloadBean bean) {
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_DOWNLOAD,
				new MessageManager.Caller<IDownloadObserver>() {
					public void call() {
						ob.onReport_Progress(bean, bean.mProgress);
					}
				});
	}

	/**
	 * 数据全部刷新
	 */
	private void setDataChanged(final int bookId) {
		AppLog.i(TAG, "更新全书：" + bookId);
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_DOWNLOAD,
				new MessageManager.Caller<IDownloadObserver>() {
					public void call() {
						ob.onReport_DataChanged(bookId);
					}
				});
	}

	/**
	 * Returns false for anything but pure Cache, so callers skip the database write; callers
	 * persist the bean when it returns true. A completed cache file is copied while that chapter
	 * is playing and moved otherwise. An unfinished, non-downloading task becomes WAITING so the
	 * scheduler can pick it up.
	 */
	private boolean updateCacheToDownload(DownloadBean loadBean) {
		if (loadBean.mDType != DLoadType.Cache){
			return false;
		}
		
		loadBean.mDType = DLoadType.CAndD;
		loadBean.mDownloadPath = getDownloadFilePath(loadBean);
		if (loadBean.mStatus == DownloadState.COMPELETED) {
			if (KwPlayer.getIns().isPlaying(loadBean.mRid)){
				FileUtils.copyFile(loadBean.mCachePath, loadBean.mDownloadPath);
			}else{
				FileUtils.moveFile(loadBean.mCachePath, loadBean.mDownloadPath);
			}
		} else if (loadBean.mStatus != DownloadState.DOWNLODING) {
			loadBean.mStatus = DownloadState.WAITING;
		}
		return true;
	}

	/**
	 * Keeps each book list ascending by mIndex, and an equal index goes after existing entries.
	 * Example: for [1,3,5], index 4 is inserted at position 2 and the loop breaks; the list size
	 * is then 4, so the i == size check fails and no second add happens. Index 6 ends the loop
	 * with i == 3 == size and is appended.
	 */
	private void innerAddDownloader(Downloader loader, int orderType) {
		if (loader == null){
			return;
		}
		int rid = loader.getRid();
		_allTask.put(rid, loader);

		int bookId = loader.getBookId();
		List<Downloader> list = _bookMap.get(bookId);
		if (list != null) {
			int i = 0, index = loader.getBean().mIndex;
			for (; i < list.size(); i++) {
				DownloadBean bean = list.get(i).getBean();
				if (index < bean.mIndex) {
					list.add(i, loader);
					break;
				}
			}
			if (i == list.size()) {
				list.add(loader);
			}
		} else {
			List<Downloader> newlist = new ArrayList<>();
			newlist.add(loader);
			_bookMap.put(bookId, newlist);
		}

		// 如果不存在，则插入
		if (_allBook.get(bookId) == null) {
			BookBean book = getBookFrDl(loader.getBean(), orderType);
			_allBook.put(bookId, book);
		}
	}

	/**
	 * Groups the new loaders by book, appends that book's existing loaders, sorts with
	 * DownloadComparator, and replaces the map entry.
	 */
	private void innerAddDownloaders(List<DownloadBean> list) {
		if (list == null){
			return;
		}
		SparseArray<List<Downloader>> map = new SparseArray<>();
		for (DownloadBean bean : list) {
			Downloader loader = new Downloader(bean, downloadHandler);
			_allTask.put(bean.mRid, loader);

			List<Downloader> blist = map.get(bean.mBookId);
			if (blist == null) {
				blist = new ArrayList<>();
				blist.add(loader);
				map.put(bean.mBookId, blist);
			} else {
				blist.add(loader);
			}
		}

		for (int i = 0; i < map.size(); i++) {
			List<Downloader> inList = map.valueAt(i);
			if (inList == null || inList.size() == 0){
				continue;
			}
			int bookId = map.keyAt(i);
			List<Downloader> loaderlist = _bookMap.get(bookId);
			if (loaderlist != null) {
				inList.addAll(loaderlist);
			}
			Collections.sort(inList, DownloadComparator.getIns());
			_bookMap.put(bookId, inList);
		}
	}

	/**
	 * A tracked CAndD task goes back to Download and is persisted. The rid leaves the running set,
	 * and the tracker is reset.
	 */
	private void stopCurrentCache() {
		if (_cacheDownloader == null || !_cacheDownloader.isAvalible()){
			return;
		}

		AppLog.i(TAG, "暂停正在缓存：");
		// 将暂停的切换缓冲方式
		int rid = _cacheDownloader.getRid();
		Downloader dloader = _allTask.get(rid);
		if (dloader != null) {
			DownloadBean bean = dloader.getBean();
			if (bean != null && bean.mDType == DLoadType.CAndD) {
				bean.mDType = DLoadType.Download;
				DbManager.instance().updateDownload(bean);
			}
		}

		_downloadingSet.remove(rid);
		_cacheDownloader.reset();
	}

	/**
	 * An emptied book list is removed, so a null from _bookMap means the book has no tasks.
	 * _allBook keeps its entry.
	 */
	private void innerDelDownloader(Downloader loader) {
		if (loader == null){
			return;
		}
		_allTask.remove(loader.getRid());

		int bookId = loader.getBookId();
		if (_bookMap.containsKey(bookId)) {
			List<Downloader> list = _bookMap.get(bookId);
			list.remove(loader);
			if(list.size() == 0){
				_bookMap.remove(bookId);
			}
		}
	}

	/**
	 * Builds a DirBean from one task's fields, using mDirectory as the book title.
	 */
	private BookBean getBookFrDl(DownloadBean download, int orerType) {
		BookBean book = new DirBean();
		book.mTitle = download.mDirectory;
		book.mBookId = download.mBookId;
		book.mArtist = download.mArtist;
		book.mImgUrl = download.mImgUrl;
		book.mSummary = download.mSummary;
		book.mOrderType = orerType;
		return book;
	}

	/* =======================init ================= */
	public static DownloadAgentImpl getIns() {
		if (_instance == null) {
			_instance = new DownloadAgentImpl();
			_instance.initTask();
		}
		return _instance;
	}

	private void initTask() {
		// 初始化下载信息
		List<DownloadBean> list = DbManager.instance().queryDownloads();
		if (list != null) {
			for (DownloadBean bean : list) {
				if (bean.mDType.contains(DownloadType.DOWNLOAD)) {
					if (bean.mStatus != DownloadState.COMPELETED) {
						bean.mStatus = DownloadState.PAUSE;
					}
				}

				if (bean.mTotalLen != 0) {
					int progress = (int) (bean.mDownloadLen * 100.0 / bean.mTotalLen);
					if (progress > 100){
						progress = 100;
					}
					bean.mProgress = progress;
				}
			}

			// 加入下载器
			innerAddDownloaders(list);
		}

		// 初始化书籍信息
		List<DirBean> booklist = DbManager.instance().queryDirs();
		if (booklist != null) {
			for (DirBean dir : booklist) {
				// Books come only from the directory table, because innerAddDownloaders does not
				// fill _allBook.
				_allBook.append(dir.mBookId, dir);
			}
		}

		// 下载网络监听器
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP,
				appObserver);
	}

	/**
	 * Only running beans still in DOWNLODING are written, so their downloaded length survives the
	 * exit.
	 */
	private void saveloadingTask() {
		List<DownloadBean> lists = new ArrayList<>();
		for (Integer rid : _downloadingSet) {
			Downloader loader = _allTask.get(rid);
			if (loader == null){
				continue;
			}
			DownloadBean bean = loader.getBean();
			if (bean != null && bean.mStatus == DownloadState.DOWNLODING) {
				lists.add(bean);
			}
		}
		DbManager.instance().updateDownloadBeans(lists);
	}

	/**
	 * msg.what is a DownloadEvent ordinal and obj is the bean. arg1 carries a file length, a
	 * DownloadState ordinal or a DownloadError ordinal, depending on the event.
	 */
	private class DownloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			final DownloadBean bean = (DownloadBean) msg.obj;
			if (bean == null){
				return;
			}
			final DownloadEvent eventType = DownloadEvent.values()[msg.what];
			switch (eventType) {
			case PROGRESS_REPORT:
				setProgressChanged(bean);
				break;
			case FILELENGTH_REPORT:
				setFileLength(bean, msg.arg1);
				break;
			case STATE_CHANGED:
				setDownloadState(bean, msg.arg1);
				break;
			case ERROR: // 如果有网络
				// With no network, every active task is failed. Online, a space or limit error
				// shows a toast (the space toast only when this chapter is not playing) and also
				// fails every active task. Any other error, including an ordinal out of range that
				// is caught, fails only this bean, which frees its slot.
				if (!NetworkStateUtil.isRealAvalible()) {
					markTaskFailed(bean.mBookId);
				} else {
					try {
						DownloadError error = DownloadError.values()[msg.arg1];
						if (error == DownloadError.NOT_ENOUGH_SPACE) {
							if(!KwPlayer.getIns().isPlaying(bean.mRid)){
								AppUtils.showToast(Constants.TIP_NO_SPACE);
							}
							markTaskFailed(bean.mBookId);
							return;
						}else if (error == DownloadError.LIMITED) {
							AppUtils.showLongToast(String.format(Locale.getDefault(), "今天下载已到%d上限，明天再来哦", KwLimitUtils.getIns().getLimitedCount()));
							markTaskFailed(bean.mBookId);
							return;
						}
					} catch (Exception e) {
						AppLog.e(TAG, e);
					}
					// 通知失败
					setDownloadState(bean, DownloadState.FAILED.ordinal());
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * hasRunning starts as isBusy. The first eligible loader is chosen only when nothing is
	 * running, and later eligible loaders are resumed with resume(false). Completed tasks and
	 * tasks without the DOWNLOAD flag are skipped, and work always returns null.
	 */
	private class RecoverTask implements IAction<Downloader> {
		private boolean hasRunning;
		public Downloader chosen;

		public RecoverTask() {
			chosen = null;
			hasRunning = isBusy();
		}

		@Override
		public Downloader work(Downloader loader, Object source) {
			if (loader.getState() == DownloadState.COMPELETED
					|| !loader.getBean().mDType.contains(DownloadType.DOWNLOAD)) {
				// 跳过
			} else if (!hasRunning) {
				chosen = loader;
				hasRunning = true;
			} else {
				loader.resume(false);
			}
			return null;
		}

	}
}
