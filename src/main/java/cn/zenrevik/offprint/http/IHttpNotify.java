/*
 * Callbacks a listener implements to learn when an HttpSession request starts, reports progress
 * bytes, finishes or fails.
 */
package cn.zenrevik.offprint.http;

public interface IHttpNotify {
	public void IHttpNotifyStart(HttpSession session, int uid, HttpResult ret);
	public void IHttpNotifyFinish(HttpSession session, HttpResult ret);

	public void IHttpNotifyProgress(HttpSession session, int uid, int max, byte[] data, int len);

	public void IHttpNotifyFailed(HttpSession session, HttpResult ret);


}
