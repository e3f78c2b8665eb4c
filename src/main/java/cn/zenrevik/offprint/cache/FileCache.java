/*
 * Gives the app one shared file cache and passes every call to a FileCacheImpl it owns. Storing,
 * reading, deleting, cleanOutOfDate and cleanCategory are synchronized on the single instance.
 * Existence, path and expiry lookups, cleanDelayDeletFile, init and onDestroy are not. Stored
 * expiry dates are read back only by init, so it should run before expiry checks or
 * cleanOutOfDate, and onDestroy writes them out again.
 */
package cn.zenrevik.offprint.cache;

import android.os.Handler;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.KwDate;

public class FileCache
{

	private static FileCache _ins;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static FileCache getIns()
	{
		if (_ins == null)
			_ins = new FileCache();
		return _ins;
	}

	private FileCacheImpl mgr = new FileCacheImpl();

	private FileCache()
	{
	}

	public synchronized void cache(String category, int timeGranu, int timeValue, String key, String data)
	{
		mgr.cache(category, timeGranu, timeValue, key, data);
	}

	public synchronized void cache(String category, int timeGranu, int timeValue, String key, byte[] data)
	{
		mgr.cache(category, timeGranu, timeValue, key, data);
	}

	/**
	 * Returns the path of the cached copy, or null when copying fails.
	 */
	public synchronized String cacheFile(String category, int timeGranu, int timeValue, String key, String strFile)
	{
		return mgr.cacheFile(category, timeGranu, timeValue, key, strFile);
	}

	public synchronized String read(String category, String key)
	{
		return mgr.read(category, key);
	}

	public synchronized byte[] readBytes(String category, String key)
	{
		return mgr.readBytes(category, key);
	}

	public String getFile(String category, String key)
	{
		return mgr.getFile(category, key);
	}

	public boolean isOutOfTime(String category, String key)
	{
		return mgr.isOutOfTime(category, key);
	}

	public KwDate getExpireDate(String category, String key)
	{
		return mgr.getExpireDate(category, key);
	}

	public boolean isExist(String category, String key)
	{
		return mgr.isExist(category, key);
	}

	public synchronized void delete(String category, String key)
	{
		mgr.delete(category, key);
	}

	/**
	 * Deletes every cached file, across all categories, that has no in-memory expiry date or a
	 * past one.
	 */
	public synchronized void cleanOutOfDate()
	{
		AppLog.d("CacheMgr", "[cleanCategory] clean all category");
		mgr.cleanOutOfDate();
	}

	/**
	 * A null or empty category removes the whole cache root.
	 */
	public synchronized void cleanCategory(String category)
	{
		AppLog.d("CacheMgr", "[cleanCategory] clean " + category);
		mgr.cleanCategory(category);
	}

	/**
	 * 异步获取缓存大小，当前未实现
	 * 
	 * @param categoryNames
	 *            缓存类别
	 * @param l
	 *            回调函数
	 * @param tarHandler
	 *            线程句柄
	 */
	public void asyncGetCategorySize(final String[] categoryNames, final GetCategorySizeListener l, Handler tarHandler)
	{

	}

	/**
	 * 清理删除失败后被改名延迟删除的文件
	 */
	public void cleanDelayDeletFile()
	{
		mgr.cleanDelayDeletFiles();
	}

	/** 初始化过期时间缓存 */
	public void init()
	{
		mgr.init();
	}

	/** 保存过期时间缓存 */
	public void onDestroy()
	{
		mgr.onDestroy();
	}

	/**
	 * 获取缓存大小的回调接口
	 */
	public interface GetCategorySizeListener
	{
		void onGetCategorySizeListener(String[] categoryName, long[] sizeKB);
	}

}
