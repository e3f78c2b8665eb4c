/*
 * Keeps cached data as files and their expiry dates in memory. Every public method finds its file
 * by rebuilding the path from the category and the key's hashCode. Expiry entries are keyed by the
 * hashCode alone, so the same key in two categories shares one date, and keys with equal hashCodes
 * in one category share one file. Until init runs, the map holds only dates set since startup.
 * Deletions go through safeDelete, whose leftover .delay files are cleared by
 * cleanDelayDeletFiles.
 */
package cn.zenrevik.offprint.cache;

import android.util.SparseArray;

import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.offprint.util.FileUtils;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * 这是一个低速强有力的缓存，使用文件方式存储。<br>
 * <b>实现：</b><br>
 * 目录规则是：fileCacheRootDir+category。文件名是由key的hashCode生成的数值加上扩展名.dat。
 * 过期时间保存在内存中，并在onDestroy时写入expireTime缓存。<br>
 */
public class FileCacheImpl
{

	/** 缓存文件存储范围 */
	private static String pathPrefBase = DirUtils.getDirectory(DirUtils.FILE_CACHE) + File.separator;

	/** 缓存文件扩展名 */
	private static String cacheFileExt = ".dat";
	/** 缓存标视:在删除时无法删掉的文件改变扩展名，通过这个文件扩展名来辅助删除 */
	private static String delayDeleteFileExt = ".delay";
	/** 缓存文件的文件过滤条件 */
	private static String[] cacheFileFilter = new String[] { cacheFileExt };
	/**
	 * 用来处理无法删除文件的文件过滤条件 现在的处理办法是先修改扩展名，到下次发生清理事件的时候再完全清理
	 */
	private static String[] delayDeleteFileFilter = new String[] { delayDeleteFileExt };

	/** 缓存过期时刻缓存文件的存储范围 */
	private static String expireCat = "expireTime";
	/** 缓存文件名：在expireCat范围内，所有时间的列表缓存文件名 */
	private static String expireKey = "expireTime";
	/** 缓存的过期时刻缓存 */
	private SparseArray<KwDate> expireMap = new SparseArray<KwDate>();

	/**
	 * Seeded from the clock; used only to pick rename targets in safeDelete.
	 */
	private Random rand = new Random(System.currentTimeMillis());

	/** 初始化过期时间缓存 */
	public void init()
	{
		byte[] data = readBytes(expireCat, expireKey);
		if ((data != null) && (data.length != 0))
		{
			// Each line is read as hash*date text, e.g. 96354, a '*', then toDateTimeString
			// output. Lines without '*' and lines whose hash or date fail to parse are skipped.
			String[] group = (new String(data)).split("\r\n");

			if (group != null)
			{
				for (String s : group)
				{
					String[] atts;
					try
					{
						atts = s.split("\\*");
					} catch (Exception e)
					{
						continue;
					}
					if (atts.length > 1)
					{
						try
						{
							int key = 0;
							if (atts[0] != null)
								key = Integer.parseInt(atts[0]);
							expireMap.put(key, new KwDate(atts[1]));
						} catch (Exception e)
						{
						}
					}
				}
			}
		}
	}

	/** 保存过期时间缓存 */
	public void onDestroy()
	{
		// With nothing to save, the stored list is left as it was rather than overwritten with an
		// empty one.
		if (expireMap.size() == 0)
		{
			return;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < expireMap.size(); i++)
		{
			int key = expireMap.keyAt(i);
			KwDate date = expireMap.get(key);
			if (date != null)
			{
				sb.append(key);
				sb.append("*");
				sb.append(date.toDateTimeString());
				sb.append("\r\n");
			}
		}

		cache(expireCat, 31536000, 2, expireKey, sb.toString().getBytes());
	}

	/**
	 * 把String放入缓存
	 * 
	 * @param key
	 *            缓存key，唯一索引
	 * @param data
	 *            数据
	 */
	public void cache(String category, int timeGranu, int timeValue, String key, String data)
	{
		try
		{
			// Encodes with the platform default charset, the same one read() decodes with, so text
			// round-trips. An OutOfMemoryError while encoding drops the write silently.
			cache(category, timeGranu, timeValue, key, data.getBytes());
		} catch (OutOfMemoryError e)
		{
		}
	}

	/**
	 * 把数据放入缓存
	 * 
	 * @param key
	 *            缓存key，唯一索引
	 * @param data
	 *            数据
	 */
	public void cache(String category, int timeGranu, int timeValue, String key, byte[] data)
	{
		FileUtils.mkdir(pathPrefBase + category);
		// 删除原有缓存
		File oldFile = getFileByKey(category, key);
		if (oldFile != null)
		{
			if (FileUtils.isExist(oldFile.getPath()))
			{
				safeDelete(oldFile.getPath());
			}
		}

		String filePath = createSavePath(category, key);
		File f = new File(filePath);
		try
		{
			// The expiry is recorded only after the write succeeds: now advanced by timeGranu and
			// timeValue through KwDate.increase.
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			try
			{
				fos.write(data);
			} finally
			{
				fos.close();
			}

			// 更新过期时间
			expireMap.put(key.hashCode(), (new KwDate()).increase(timeGranu, timeValue));
		} catch (IOException e)
		{
			e.printStackTrace();
			// A failed write removes the partial file and leaves the key's earlier expiry date in
			// the map.
			safeDelete(filePath);
		}

	}

	public String cacheFile(String category, int timeGranu, int timeValue, String key, String strFile)
	{
		FileUtils.mkdir(pathPrefBase + category);
		// 删除原有缓存
		File oldFile = getFileByKey(category, key);
		if (oldFile != null)
		{
			if (FileUtils.isExist(oldFile.getPath()))
			{
				safeDelete(oldFile.getPath());
			}
		}

		String filePath = createSavePath(category, key);
		// When the copy fails null is returned, and any earlier entry for the key is already gone.
		if (!FileUtils.fileCopy(strFile, filePath))
		{
			return null;
		}

		// 更新过期时间
		expireMap.put(key.hashCode(), (new KwDate()).increase(timeGranu, timeValue));
		return filePath;
	}

	/**
	 * 根据key读取缓存的String数据
	 * 
	 * @param key
	 * @return 没找到则返回null
	 */
	public String read(String category, String key)
	{
		String data = null;
		byte[] rawData = readBytes(category, key);
		if (rawData != null)
		{
			try
			{
				data = new String(rawData);
			} catch (OutOfMemoryError e)
			{
			}
		}
		return data;
	}

	/**
	 * 根据key读取缓存的数据
	 * 
	 * @param key
	 * @return 没找到则返回null
	 */
	public byte[] readBytes(String category, String key)
	{
		byte[] data = null;
		File f = getFileByKey(category, key);
		if (f != null)
		{
			if (FileUtils.isExist(f.getPath()))
			{
				try
				{
					FileInputStream fis = new FileInputStream(f.getPath());
					try
					{
						// Reads the file into a buffer sized from available(). Any Throwable,
						// including running out of memory, yields null.
						int len = fis.available();
						data = new byte[len];
						fis.read(data);
					} finally
					{
						fis.close();
					}

				} catch (Throwable e)
				{
					e.printStackTrace();
					data = null;
				}
			}
		}

		return data;
	}

	public String getFile(String category, String key)
	{
		String ret = null;

		File f = getFileByKey(category, key);
		if (f != null)
		{
			if (FileUtils.isExist(f.getPath()))
			{
				ret = f.getPath();
			}
		}

		return ret;
	}

	/**
	 * 是否过期，以下情况返回true 1.过期 2.无文件 3.无过期时间记录
	 * 
	 * @param category
	 * @param key
	 * @return
	 */
	public boolean isOutOfTime(String category, String key)
	{
		// Starts as expired. It becomes false only when the file exists and its date is not before
		// now, so a date equal to now still counts as fresh.
		boolean outOfTime = true;
		File f = getFileByKey(category, key);
		if (f != null && f.exists())
		{
			KwDate expireDate = getExpireDate(key);
			KwDate date = new KwDate();
			if (expireDate != null && !expireDate.before(date))
			{
				outOfTime = false;
			}
		}

		return outOfTime;
	}

	public KwDate getExpireDate(String category, String key)
	{
		KwDate expireDate = null;

		File f = getFileByKey(category, key);
		if (f != null)
		{
			if (FileUtils.isExist(f.getPath()))
			{
				// 过期时间以key的hashCode为索引
				expireDate = getExpireDate(key);
			}
		}

		return expireDate;
	}

	/**
	 * 根据key是否存在缓存
	 * 
	 * @param key
	 * @return
	 */
	public boolean isExist(String category, String key)
	{
		boolean ret = false;

		File f = getFileByKey(category, key);
		if (f != null)
		{
			if (FileUtils.isExist(f.getPath()))
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 根据key删除缓存
	 * 
	 * @param key
	 */
	public void delete(String category, String key)
	{
		File f = getFileByKey(category, key);
		if (f != null)
		{
			if (FileUtils.isExist(f.getPath()))
			{
				safeDelete(f.getPath());
			}
		}
	}

	public void cleanOutOfDate()
	{
		ArrayList<File> allCatDirs = FileUtils.getDirs(pathPrefBase);
		for (File dir : allCatDirs)
		{
			File[] allCacheFiles = FileUtils.getFiles(dir.getPath(), cacheFileFilter);
			for (File f : allCacheFiles)
			{
				// 过期时间以key的hashCode为索引，也就是文件名去掉扩展名
				String mKey = f.getName().replace(cacheFileExt, "");
				// The file name without .dat is the key's hashCode, e.g. '-42.dat' parses back to
				// -42 for the lookup. A file with no entry is removed too.
				KwDate expireDate = expireMap.get(Integer.parseInt(mKey));

				if (expireDate == null)
				{
					safeDelete(f.getPath());
				} else
				{
					KwDate date = new KwDate();
					if (expireDate.before(date))
					{
						safeDelete(f.getPath());
					}

				}
			}
		}
	}

	public void cleanCategory(String category)
	{
		// A null or empty category leaves the root itself as the target, removing every category
		// including the stored expiry list.
		String dirName = pathPrefBase;
		if (!StringUtil.isNullOrEmpty(category))
		{
			dirName = dirName + category;
		}
		safeDelete(dirName);
	}

	public void cleanDelayDeletFiles()
	{
		ArrayList<File> allCatDirs = FileUtils.getDirs(pathPrefBase);
		for (File dir : allCatDirs)
		{
			File[] allCacheFiles = FileUtils.getFiles(dir.getPath(), delayDeleteFileFilter);
			for (File f : allCacheFiles)
			{
				// Failures are ignored; such a file is tried again on the next run.
				f.delete();
			}
		}
	}

	// //////////////////////////// 工具方法 ////////////////////////////

	private String createSavePath(String category, String key)
	{
		StringBuilder path = new StringBuilder(pathPrefBase);
		path.append(category).append(File.separator);
		// For key 'abc', whose hashCode is 96354, in HTTP_CACHE this gives the root followed by
		// HTTP_CACHE/96354.dat.
		path.append(key.hashCode()).append(cacheFileExt);
		return path.toString();
	}

	private File getFileByKey(String category, String key)
	{
		File f = null;

		// Returns null when no file exists, so each caller's null check means "not cached".
		f = new File(createSavePath(category, key));

		if (f != null)
		{
			if (!f.exists())
			{
				f = null;
			}
		}

		return f;
	}

	private KwDate getExpireDate(String key)
	{
		return expireMap.get(key.hashCode());
	}

	private void safeDelete(String fileName)
	{
		FileUtils.deleteFile(fileName);
		File file = new File(fileName);
		if (file.exists())
		{
			if (file.isDirectory())
			{
				// A directory that survives the delete is not removed itself; only its .dat files
				// are retried one by one.
				File[] allCacheFiles = FileUtils.getFiles(fileName, cacheFileFilter);
				for (File f : allCacheFiles)
				{
					safeDelete(f.getPath());
				}
			} else
			{
				// 删除失败时改名，等待下次清理
				String currentPath = FileUtils.getFilePath(fileName) + File.separator;
				String destFileName = rand.nextInt() + delayDeleteFileExt;
				// On a name clash another random number is prepended, e.g. a taken '-5512.delay'
				// becomes '88-5512.delay'.
				while (FileUtils.isExist(currentPath + destFileName))
				{
					destFileName = rand.nextInt() + destFileName;
				}

				file.renameTo(new File(currentPath + destFileName));
			}
		}
	}
}
