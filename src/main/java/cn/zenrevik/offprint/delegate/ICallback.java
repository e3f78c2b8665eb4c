/*
 * Completion callback: plain success, or failure carrying an integer code.
 */
package cn.zenrevik.offprint.delegate;

public interface ICallback {
	public void success();
	public void failed(int errorCode);
}
