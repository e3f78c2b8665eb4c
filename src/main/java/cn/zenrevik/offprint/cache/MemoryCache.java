/*
 * Holds byte arrays in memory by string key, capped at 20 MiB in total, and drops the oldest
 * inserted keys first. A queue keeps insertion order beside the data map, and a running byte total
 * decides when eviction stops. Updating an existing key moves it to the back.
 */
package cn.zenrevik.offprint.cache;

import cn.zenrevik.offprint.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 内存缓存 以内存对象为主的缓存类型通过这个类缓存到内存中去
 * 
 * 这里处理删除最早缓存数据的工作，但是对于过期数据的处理需要外部辅助
 * 
 * 内存缓存这部分容量有最大值配置，需要传入缓存数据的请传入：key，data
 * 
 */
public class MemoryCache
{
	private static MemoryCache _ins;
	/** 缓存组最大容量 */
	private static long MaxSize = 20 * 1024 * 1024;
	/** 缓存组的存数容量， 是所有缓存数据大小的总和 */
	private static long SumSize = 0;

	/** 缓存数据的先后顺序队列，超出容量时从最早的开始移除 */
	private Queue<String> _queue = new LinkedList<String>();
	/** 缓存中的内容 */
	private HashMap<String, byte[]> _dic = new HashMap<String, byte[]>();

	public static MemoryCache getIns()
	{
		if (_ins == null)
			_ins = new MemoryCache();
		return _ins;
	}

	private MemoryCache()
	{
	}

	/**
	 * 获取数据
	 * 
	 * @param key
	 *            缓存内容的唯一key
	 * @return 获取到的数据
	 */
	public byte[] getCache(String key)
	{
		byte[] data = null;

		// 找下缓存
		if (!StringUtil.isNullOrEmpty(key))
		{
			data = _dic.get(key);
		}

		return data;
	}

	/**
	 * 更新数据接口，如果丢进去空数据或者空key就自动返回了
	 * 
	 * @param key
	 *            唯一的key
	 * @param data
	 *            数据本身
	 */
	public void updateCache(String key, byte[] data)
	{
		if ((data == null) || StringUtil.isNullOrEmpty(key))
		{
			return;
		}

		// 去掉老的记录
		byte[] oldData = _dic.remove(key);
		if (oldData != null)
		{
			SumSize -= oldData.length;
			_queue.remove(key);
		}

		// 记录新的cache
		_dic.put(key, data);
		_queue.offer(key);

		// 更新总量
		SumSize += data.length;

		// An entry larger than the cap evicts everything older and then itself, e.g. a 25 MiB
		// array leaves the cache empty with a total of 0.
		cleanCache();
	}

	/** 对缓存目标对接进行清理 */
	private void cleanCache()
	{
		// If the total is still over the cap while the queue or map is empty, or a polled key is
		// empty, reset clears both and zeroes the total.
		while (SumSize > MaxSize)
		{
			// 取出一个
			if (!_queue.isEmpty() && !_dic.isEmpty())
			{

				String key = _queue.poll();
				if (!StringUtil.isNullOrEmpty(key))
				{
					byte[] data = _dic.remove(key);
					if (data != null)
					{
						SumSize -= data.length;
					}
					continue;
				}

			}

			// 标志位异常释放
			reset();
			break;
		}
	}

	/** 把组初始化，修复问题用 */
	private void reset()
	{
		_dic.clear();
		_queue.clear();
		SumSize = 0;
	}
}
