/*
 * Receives a fetched value of type T, or an error message.
 */
package cn.zenrevik.offprint.delegate;

public interface IDataGet<T> {
	public void complete(T t);
	public void onError(String msg);
}
