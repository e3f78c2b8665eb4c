/*
 * Groups the three callbacks KwHttpRequest posts on the main thread: cached data, fresh remote
 * data, and a failed HttpResult.
 */
package cn.zenrevik.offprint.simplenetwork;

import cn.zenrevik.offprint.http.HttpResult;

public interface HttpRequestListener<T> {
	/**
	 * 
	 * <p>Description: remote query</p> 
	 */
	public interface RemoteListener<T> {
		void onRemoteResult(T data);
	}
	
	/**
	 * 
	 * <p>Description: cache query</p> 
	 */
	public interface CacheListener<T> {
		void onCacheResult(T data);
	}
	
	
	/**
	 * 
	 * <p>Description: error handle</p> 
	 */
	public interface ErrorListener {
		void onError(HttpResult result);
	}
	
}
