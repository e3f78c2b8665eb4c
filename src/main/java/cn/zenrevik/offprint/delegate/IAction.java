/*
 * Turns a value, given an untyped target, into a same-typed result.
 */
package cn.zenrevik.offprint.delegate;

public interface IAction<T> {
	public T work(T value,Object target);
}
