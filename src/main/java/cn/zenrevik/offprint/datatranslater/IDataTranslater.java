/*
 * Converts raw response bytes into a TransResult, and cached bytes to T and back.
 */
package cn.zenrevik.offprint.datatranslater;

public interface IDataTranslater<T> {
	public TransResult<T> getData(byte[] data);
	/**
	 * 读取Cache时候使用
	 */
	public T readCache(byte[] cacheData);
	/**
	 * 写Cache时候使用
	 */
	public byte[] writeCache(T obj);
}
