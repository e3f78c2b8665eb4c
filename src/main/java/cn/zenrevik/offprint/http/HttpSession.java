/*
 * Runs one HTTP GET or POST per object through HttpURLConnection, either blocking the caller (get,
 * post, download, getString, getBytes via syncHttp) or by queuing itself on the NET thread pool so
 * that call() runs there. Both paths share connectAndSendData, which builds the URL, applies
 * headers and the timeout budget, and retries once against a looked-up IP, and both fill the
 * single result field. The async path can write the body into a file from an offset for resumed
 * downloads, and reports start, progress, finish or failure through IHttpNotify, posted to a
 * Handler and dropped once cancel is set. Requests that fail with a non-negative code over a
 * direct connection are fetched again through KWTCPProxy. A static counter shared by all sessions
 * enforces a byte limit.
 */
package cn.zenrevik.offprint.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.KwThreadPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

// 注意,
// n提供同步和异步两种模式,同步模式会阻塞用户线程,异步模式不会阻塞用户线程
// n异步模式必须使用Handler提供的消息队列来进行处理
// n提供getString getBytes 方法,便于操作,但返回的信息比较少,客户如果有控制需要,比如设置代理,则不能使用
// getString getBytes的方法
// n使用函数download 下载时,内存会先接收完整的http数据,然后在写入到存储卡,所以这种模式,要确保内存中能容纳下载的大小
// n使用异步下载函数时,内部使用文件的方式传递下载内容
@SuppressLint("DefaultLocale") public class HttpSession extends MessageManager.Runner {

	static String TAG = "HttpSession";
	
    /**
     * Byte ceiling for downSize. Once the shared counter exceeds it, sessions with flowLimit on
     * fail with code -4 before connecting. The default of Long.MAX_VALUE means the limit is never
     * hit until setLimitValue lowers it.
     */
    static long limitValue = Long.MAX_VALUE;
	/**
	 * Running total of bytes read by every session that has flowLimit on, across all threads. It
	 * is only ever increased here, by the length of each read chunk.
	 */
	final static AtomicLong downSize = new AtomicLong();
	/**
	 * Used when a session has no proxy of its own. Because setGlobalProxy maps null to NO_PROXY,
	 * this setter never leaves it null.
	 */
	static Proxy globalProxy = Proxy.NO_PROXY;
	
	
	/**
	 * Per-session proxy. When it is null, connectAndSendData falls back to globalProxy. Any value
	 * other than NO_PROXY also turns off the KWTCPProxy fallback.
	 */
	Proxy sessionProxy;
	public static void setGlobalProxy(Proxy proxy){
		globalProxy = proxy;
		if(null == proxy) { globalProxy = Proxy.NO_PROXY; }
	}
	public static Proxy getGlobalProxy(){ return globalProxy; }
	public void setSessionProxy(Proxy proxy){ sessionProxy = proxy; }
	
	public static void setLimitValue(long value) {
		limitValue = value;
	}

	/**
	 * One runner is reused for every progress callback. Each pack overwrites its fields, so the
	 * callback sees the values of the latest pack.
	 */
	NotifyProgressRunner notifiProgressRunner = new NotifyProgressRunner();

	/**
	 * Uses a fresh session and UTF-8, and returns null on any failure. It goes through syncHttp,
	 * so it must not run on the main thread.
	 */
	public static String getString(String url) {
		HttpSession session = new HttpSession();
		return session.getString(url, "UTF-8");
	}

	/**
	 * These defaults go out with every request unless setRequestHeader replaces them. "Connection:
	 * Close" asks the server not to keep the socket alive.
	 */
	public HttpSession() {

		setRequestHeader("Accept", "*/*");
		setRequestHeader("Connection", "Close");

	}

	/**
	 * Returns null when the request fails or the response has no body; otherwise it decodes the
	 * body with the given charset.
	 */
	public String getString(String url, String charset) {
		
		String r = null;

		HttpResult result = get(url);
		if (null != result && result.isOk()) {
			if (null != result.data) {
				r = result.dataToString(charset);
			}
		}

		return r;
	}

	/**
	 * Separates the two outcomes: null means the request failed, and an empty array means it
	 * succeeded without a body.
	 */
	public byte[] getBytes(String url) {

		HttpResult result = get(url);
		if (null != result && result.isOk()) {

			if (null == result.data) {
				return new byte[0];
			}

			return result.data;
		}

		return null;
	}

	/// 根据错误码判断是否采用KWTCPPROXY代理
	private boolean useTCPProxy(HttpResult result)
	{
		// Fallback is allowed only for failed requests whose code is non-negative: an HTTP status,
		// or 600/601 from syncHttp. The local codes -1 (check), -3 (cancel), -4 (flow limit), -6
		// (file) and -7 (bad URL) are excluded. Both proxies must be direct and no file target may
		// be set. Example: a 404 with no proxies qualifies, while a -4 flow-limit failure does
		// not.
		return (!result.isOk() && result.code >=0 
				&& (globalProxy ==null  ||globalProxy == Proxy.NO_PROXY)
				&& (sessionProxy ==null ||sessionProxy == Proxy.NO_PROXY)
				&& TextUtils.isEmpty(saveToFile));
	}

	/// 同步get请求
	public HttpResult get(String url) {
		this.httpUrl = url;
		AppLog.d(TAG, "http url=" + url);

		// syncHttp reads httpUrl, so the URL must be stored first. If the proxy attempt also
		// fails, the original failed result comes back unchanged.
		HttpResult r = syncHttp();
		if (useTCPProxy(r)) {
			KWTCPProxy.KWTCPProxyResult proxyResult = KWTCPProxy.getInstance().syncHTTP(url, null);
			if (proxyResult != null && proxyResult.success) {
				// On success the failed result is rewritten as a 200 carrying the proxy body, and
				// totalTime is measured again from requestTime.
				r.data = proxyResult.data;
				r.code = 200;
				r.errorDescribe = "";
				r.ok = true;
				r.totalTime = System.currentTimeMillis() - r.requestTime;
			}
		}

		return r;
	}
	
	
	/// 同步Post请求
	public HttpResult post(String url, byte[] data) {
		// Both fields must be set before syncHttp: requestCheck rejects a POST whose data is null,
		// and connectAndSendData writes postData as the body.
		isPost = true;
		postData = data;
		this.httpUrl = url;
		HttpResult r = syncHttp();
		if (useTCPProxy(r)) {
			KWTCPProxy.KWTCPProxyResult proxyResult = KWTCPProxy.getInstance().syncHTTP(url, data);
			if (proxyResult != null && proxyResult.success) {
				r.data = proxyResult.data;
				r.code = 200;
				r.errorDescribe = "";
				r.ok = true;
				r.totalTime = System.currentTimeMillis() - r.requestTime;
			}
		}
		return r;
	}

	/// 同步下载
	public boolean download(String url, String fileName) {

		if (null == url || null == fileName) {
			AppLog.e(TAG, "download(error):url filePath null");
			return false;
		}

		// The whole body is first held in memory by get and then written in one call.
		// FileOutputStream truncates any existing file, and every failure, including an IO error,
		// ends in a false return.
		HttpResult result = get(url);
		if (null != result && result.isOk()) {
			if (null != result.data) {

				FileOutputStream os = null;
				try {
					os = new FileOutputStream(new File(fileName));
					os.write(result.data);
					os.flush();
					return true;
				} catch (FileNotFoundException e) {
					AppLog.e(TAG, "download(error): FileNotFoundException " + fileName);
				} catch (IOException e) {
					AppLog.e(TAG, "download(error): IOException " + e.getMessage());
				} finally {
					if (null != os) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		AppLog.e(TAG, "download(error): " + url);

		return false;
	}

	/**
	 * Clearing notifyObject makes later notify and notifyProgress calls return before posting
	 * anything. The method shares the session lock with the callback runners, so a callback
	 * already running finishes first, and any that runs afterwards sees cancel and skips the
	 * listener. It always returns true.
	 */
	public synchronized boolean cancel() {

		notifyObject = null; 
		
		if (true != cancel) {
			cancel = true;
		}

		return true;
	}

	/**
	 * 
	 * 设置超时处理
	 * 
	 * @param millisecond
	 *            单位毫秒
	 */
	public void setTimeout(long millisecond) {
		// A call from another thread is only logged; the timeout is still set.
		if (Thread.currentThread().getId() != this.threadId) {
			AppLog.e("必须在相同线程", this.httpUrl);
		}

		// This is one total budget in milliseconds for connect plus all reads, measured from
		// result.startTime; 0 means no limit.
		this.timeout = millisecond;
	}

	/**
	 * 
	 * 设置HTTP请求头部
	 * 
	 * @param key
	 *            例如:Connection
	 * @param value
	 *            例如:Close
	 */
	public void setRequestHeader(String key, String value) {
		// A repeated key replaces the earlier value. downloadFileProcess and the DNS retry also
		// add Range, Accept-Encoding and Host through this map. connectAndSendData copies the map
		// onto the connection.
		httpHeader.put(key, value);
	}

	/**
	 * 
	 * 设置流控,
	 * 
	 * @param v
	 *            true:使用流控 false:不使用流控 默认true
	 */
	public void setFlowLimit(boolean v) {
		// When false, this session neither checks limitValue nor adds its bytes to downSize.
		this.flowLimit = v;
	}

	public void setNotitfyHandler(Handler h) {

		if (Thread.currentThread().getId() != this.threadId) {
			AppLog.e("必须在相同线程", httpUrl);
		}

		// Passing null restores the main-thread handler that the field starts with.
		if (null == h) {
			this.handlerObject = App.getMainHandler();
		} else {
			this.handlerObject = h;
		}

	}

	/// 异步get请求
	public boolean asyncGet(String url, IHttpNotify iObject) {

		// A true return only means the session was queued; results arrive through the listener
		// from call(). When the check fails, the code is set to -1 and no callback is made.
		this.httpUrl = url;
		this.notifyObject = iObject;

		if (!requestCheck()) {
			result.code = -1;
			return false;
		} else {
			KwThreadPool.runThread(KwThreadPool.JobType.NET, this);
			return true;
		}
	}
	
	/// 异步post请求  data 请求体
	public boolean asyncPost(String url, IHttpNotify iObject, byte[] data) {

		// A call from a different thread is only logged here; requestCheck rejects it later in the
		// method.
		if (Thread.currentThread().getId() != this.threadId) {
			AppLog.e(TAG, "必须在相同线程" + this.httpUrl);
		}

		if (null == url || null == data) {
			AppLog.e(TAG, "不能为空" + this.httpUrl);
			return false;
		}

		isPost = true;
		postData = data;

		this.httpUrl = url;
		this.notifyObject = iObject;

		if (!requestCheck()) {
			result.code = -1;
			AppLog.e(TAG, "asyncPost(error):requestCheck error");
			return false;
		} else {
			KwThreadPool.runThread(KwThreadPool.JobType.NET, this);
			return true;
		}

	}

	public boolean asyncDownload(String url, String fileName, IHttpNotify iObject) {

		// A start position of 0 downloads the whole file.
		return asyncDownload(url, 0, fileName, iObject);
	}

	
	public boolean asyncDownload(String url, int startPosition, String fileName,
			IHttpNotify iObject) {

		if (null == url || startPosition < 0 || fileName == null) {
			AppLog.e(TAG, "参数错误" + this.httpUrl);
			return false;
		}

		// With saveToFile set, call() writes the body to the file instead of memory, and
		// useTCPProxy stops applying.
		this.saveToFile = fileName;
		this.startPosition = startPosition;

		return asyncGet(url, iObject);
	}

	/**
	 * Requests whose URL is longer than this many characters are rejected by requestCheck.
	 */
	public static int URL_MAX_LENTH = 8192;

	/**
	 * HTTP的通用检查, 函数必须在创建对象的线程调用, 每个对象只能请求一次
	 */
	boolean requestCheck() {

		if (TextUtils.isEmpty(this.httpUrl)) {
			AppLog.e(TAG, "为空：" + this.httpUrl);
			return false;
		}

		if (this.httpUrl.length() > URL_MAX_LENTH) {
			AppLog.e(TAG, "长度超出限制：" + this.httpUrl);
			return false;
		}

		if (this.isPost && null == this.postData) {
			AppLog.e(TAG, "Post空数据：" + this.httpUrl);
			return false;
		}

		// threadId is captured when the object is built, so both the sync and async entry points
		// must be called from the creating thread. For the sync path that thread must also not be
		// the main thread.
		if (Thread.currentThread().getId() != this.threadId) {
			AppLog.e(TAG, "不同线程:" + this.httpUrl);
			return false;
		}

		// The counter only grows after the earlier checks pass. The first accepted request makes
		// it 1; a second request on the same object makes it 2 and is refused with code -1.
		this.requestCount++;

		if (1 != this.requestCount) {
			AppLog.e(TAG, this.httpUrl + "重试：" + this.requestCount);
			return false;
		}

		return true;
	}

	/**
	 * Returns the milliseconds left, computed as timeout minus the time elapsed since
	 * result.startTime, or 0 when there is no timeout or it has run out. Example: timeout 10000
	 * with a start 3000 ms ago gives 7000. Callers treat a result of 0 or less as expiry only when
	 * timeout is non-zero.
	 */
	int surplusTime() {
		if (0 == timeout) {
			return 0;
		}

		if (0 != timeout) {
			if (!(timeout > (System.currentTimeMillis() - result.startTime))) {
				return 0;
			}

			return (int) (timeout - (System.currentTimeMillis() - result.startTime));

		}

		return 0;
	}

	// 以下几个函数的组合,可以让一个网络请求完整的进行
	boolean connectAndSendData() {

		String fullUrl = this.httpUrl;
		if (!this.httpUrl.toUpperCase().startsWith("HTTP")) {
			fullUrl = "http://" + this.httpUrl;
		}

		URL u;
		boolean hasTriedKwDNS = false;
		try {

			u = new URL(fullUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AppLog.e(TAG, "url error:" + this.httpUrl);
			this.result.errorDescribe = "url error";
			// -7 marks a malformed URL; the connection is never opened.
			this.result.code = -7;
			return false;
		}

		try {
			// The loop runs at most twice: the first attempt, and one retry with an IP-based URL
			// after an IO failure while connecting or sending.
			while (true) {
				try {
					// A session proxy, when set, overrides the global one.
					this.conn = (HttpURLConnection) u
							.openConnection((null == sessionProxy) ? globalProxy
									: sessionProxy);

				} catch (IOException e) {
					e.printStackTrace();
					this.result.errorDescribe = "connect error";
					return false;
				}

				// 设置头部
				conn.setInstanceFollowRedirects(true);
				if (null != this.httpHeader) {
					Iterator<String> iterator = this.httpHeader.keySet()
							.iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						conn.setRequestProperty(key, this.httpHeader.get(key));
					}
				}

				// 超时处理
				if (0 != this.timeout) {
					int st = surplusTime();
					if (st <= 0) {
						this.result.errorDescribe = "connect timeout";
						return false;
					}

					this.conn.setConnectTimeout(st);
				}

				try {
					// 连接操作
					if (true == this.isPost) {
						if (null != this.postData) {
							conn.setDoOutput(true);
							conn.setDoInput(true);

							out = new BufferedOutputStream(
									conn.getOutputStream());
							out.write(this.postData);
							out.flush();
						}

					} else {
						this.conn.connect();
						result.timeConnect = System.currentTimeMillis()
								- result.startTime;

					}
					return true;

				} catch (IOException e) {
					// 连接失败时用解析到的IP替换域名重试一次
					if (!hasTriedKwDNS) {
						hasTriedKwDNS = true;
						String host = u.getHost();
						DNSLookup.IPInfo ipInfo = DNSLookup.getInstance().ipFromDomain(
								host);
						if (ipInfo != null && !TextUtils.isEmpty(ipInfo.ipAddr)) {

							StringBuilder builder = new StringBuilder(u.getProtocol());
							builder.append("://").append(ipInfo.ipAddr);
							int port = u.getPort();
							if (port != -1) {
								builder.append(":").append(port);
							}
							builder.append(u.getPath());
							String nonEncodeQuery = u.getQuery();
							if (!TextUtils.isEmpty(nonEncodeQuery)) {
								builder.append("?").append(nonEncodeQuery);
							}

							try {
								u = new URL(builder.toString());
								httpHeader.put("Host", host);
								continue;
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							}
						}
					}
					// When no retry is possible, the exception text becomes the error description
					// and the code is left as it was.
					this.result.errorDescribe = AppLog.throwable2String(e);
					return false;
				}
			} // while

		} catch (Exception e) {

			// An unexpected exception is expected after cancel, since another thread may have
			// closed the connection, so it is reported only when the request was not cancelled.
			if (!this.cancel) {
				this.result.errorDescribe = "unknown";
				AppLog.classicAssert(this.cancel, "connectAndSendData莫名异常："
						+ e.getMessage() + this.httpUrl);
			}
			
			return false;
		}	
	}

	
	/**
	 * Each resource is closed in its own try, so one failing close does not skip the rest. The
	 * lock matches cancel() and the callback runners.
	 */
	synchronized void close() {

		try {

			if (null != baos) {
				baos.close();
			}
		} catch (IOException e) {
		}

		try {
			if (null != out) {
				out.close();
			}
		} catch (IOException e) {
		}

		try {
			if (null != in) {
				in.close();
			}
		} catch (IOException e) {
		}

		if (null != conn) {
			conn.disconnect();
		}
	}

	HttpResult syncHttp() {
		// This call blocks on network IO, so it is guarded against running on the main thread.
		AppLog.mustNotMainThread();

		if (!requestCheck()) {
			this.result.code = -1;
			return this.result;
		}

		this.result.url = this.httpUrl;

		if (this.cancel) {
			this.result.errorDescribe = "user cancel";
			this.result.code = -3;
			return this.result;
		}

		// The shared flow limit is checked before any connection is made.
		if (this.flowLimit && downSize.get() > limitValue) {
			this.result.errorDescribe = "flow limit";
			this.result.code = -4;
			return this.result;
		}

		if (!connectAndSendData()) {
			this.close();
			return this.result;
		}

		// Cancel is checked again after connecting, because the connect step can take a long time.
		if (this.cancel) {
			this.result.errorDescribe = "user cancel";
			this.result.code = -3;
			this.close();
			return this.result;
		}

		try {
			this.result.code = this.conn.getResponseCode();
			// Only 200, 201 and 206 are read. Any other status stays in result.code with ok false,
			// which makes the request eligible for the KWTCPProxy fallback.
			if (this.result.code == 200
					|| this.result.code == 201
					|| this.result.code == 206) {

				this.in = new BufferedInputStream(this.conn.getInputStream());
				this.baos = new ByteArrayOutputStream();

				int totalLen = 0;
				byte[] readBuffer;
				try {
					readBuffer = new byte[4096];
				} catch (OutOfMemoryError e) {
					this.result.code = -5;
					this.result.errorDescribe = "OutOfMemoryError";
					return this.result;
				}

				if (0 != this.timeout) {
					int st = surplusTime();
					if (st <= 0) {
						this.result.errorDescribe = "read timeout";
						return this.result;
					}

					this.conn.setReadTimeout(st);
				}

				// Read data.
				while (true) {
					int len = this.in.read(readBuffer, totalLen,
							readBuffer.length);

					if (len <= 0) {
						break;
					}

					if (cancel) {
						break;
					}

					if (0 != this.timeout) {
						int st = surplusTime();
						if (st <= 0) {
							this.result.errorDescribe = "read timeout";
							return this.result;
						}

						this.conn.setReadTimeout(st);
					}

					// Bytes count toward the shared limit only while this session has flowLimit
					// on.
					if (flowLimit) {
						downSize.addAndGet(len);
					}

					try {
						baos.write(readBuffer, totalLen, len);
					} catch (OutOfMemoryError e) {
						AppLog.e(TAG, e);
						this.result.code = -5;
						this.result.errorDescribe = "write data failed";
						return this.result;
					}
				}

				if (cancel) {
					this.result.errorDescribe = "user cancel";
					this.result.code = -3;
					return this.result;
				}

				// Read time is the total time elapsed minus the time spent connecting.
				result.timeRead = System.currentTimeMillis() - result.startTime
						- result.timeConnect;
				try {
					this.result.data = this.baos.toByteArray();
				} catch (OutOfMemoryError e) {
					this.result.code = -5;
					this.result.errorDescribe = "OutOfMemoryError";
					return this.result;
				}

				this.result.ok = true;
			} else {
				this.result.errorDescribe = "resqonse code error ";
				return this.result;
			}

		} catch (IOException e) {
			// 600 is used for IO failures and 601 for any other exception. Both are non-negative,
			// so the proxy fallback can still apply.
			this.result.code = 600;
			this.result.errorDescribe = "read data failed";
		} catch (Exception ee) {
			this.result.code = 601;
			this.result.errorDescribe = "unknown";
		} finally {

			// The finally block also runs on the early returns inside the try, such as timeout or
			// OutOfMemoryError, so totalTime, complete and close() are handled on every path past
			// the response code.
			result.totalTime = System.currentTimeMillis() - result.requestTime;

			this.complete = true;
			this.close();
		}

		return this.result;
	}

	enum notifyType {
		NOTIFY_START, NOTIFY_FAILED, NOTIFY_FINISH
	}

	/**
	 * Posts the callback to handlerObject through MessageManager. The runner re-checks cancel
	 * under the session lock, because the listener may have been cancelled between posting and
	 * running. totalSize is passed on only with NOTIFY_START.
	 */
	void notify(final notifyType t, final int totalSize) {

		// 当请求中断
		// 异步请求时
		// 主线程中因为稍有耽误就会让通知对象不存在,或者用户模块已经被释放了,
		// 所以在Handler里的回调里就一定要在检查运行条件
		// 这样才能最大限度避免 回调过来 能让模块能继续完成工作
		if (null == this.notifyObject || null == this.handlerObject) {
			return;
		}

		MessageManager.getInstance().syncRunTargetHandler(this.handlerObject,
				new MessageManager.Runner() {
					public void call() {
						synchronized (HttpSession.this) {
							if (cancel) {
								return;
							}

							switch (t) {
							case NOTIFY_START:
								notifyObject.IHttpNotifyStart(HttpSession.this,
										totalSize, result);
								break;
							case NOTIFY_FAILED:
								notifyObject.IHttpNotifyFailed(HttpSession.this,
										result);
								break;
							case NOTIFY_FINISH:
								notifyObject.IHttpNotifyFinish(HttpSession.this,
										result);
								break;
							default:
								break;
							}
						}
					}

				});
	}

	/**
	 * Progress goes through the shared notifiProgressRunner rather than a new runner per chunk.
	 */
	void notifyProgress(final int totalSize, final int currentSize,
			byte[] data, int dataLen) {

		if (null == this.notifyObject || null == this.handlerObject) {
			return;
		}

		MessageManager.getInstance().syncRunTargetHandler(this.handlerObject,
				this.notifiProgressRunner.pack(totalSize, currentSize, data, dataLen));

	}

	/**
	 * Records whether call() already sent NOTIFY_START, so that endProcess sends one before the
	 * proxy fallback only when it was not sent.
	 */
	private boolean isNotifyStart = false;

	/**
	 * Prepares the target file for a resumed download. If the file is longer than startPosition it
	 * is cut back to that length; if it is shorter, it is emptied and the download restarts at 0.
	 * Examples: a 5000-byte file with startPosition 3000 is trimmed to 3000 and requested with
	 * Range bytes=3000-; a 1000-byte file with startPosition 3000 is emptied and fetched whole.
	 * Without saveToFile it does nothing and returns true.
	 */
	boolean downloadFileProcess() {

		if (TextUtils.isEmpty(saveToFile)) {
			return true;
		}

		File f;
		try {
			f = new File(saveToFile);
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (IOException e) {
			AppLog.e(TAG, "downloadFileProcess: createNewFile " + saveToFile);
			AppLog.e(TAG, e);
			return false;
		}

		if (f.length() > startPosition) {
			
			RandomAccessFile fs = null;
			try {
				fs = new RandomAccessFile(saveToFile, "rw");
				fs.setLength(startPosition);
			} catch (IOException e) {
				AppLog.e(TAG, "downloadFileProcess: RandomAccessFile setLength " + e.getMessage());
				e.printStackTrace();
				return false;
			} finally {
				if (null != fs) {
					try {
						fs.close();
					} catch (IOException e) {
					}
				}
			}

			if (startPosition > 0) {
				setRequestHeader("Range", "bytes=" + startPosition + "-");
			}

		} else if (f.length() < startPosition) {
			AppLog.e(TAG, "downloadFileProcess:f.length() < startPosition");
			RandomAccessFile fs = null;
			try {
				fs = new RandomAccessFile(saveToFile, "rw");
				fs.setLength(0);
			} catch (IOException e) {
				AppLog.e(TAG, "downloadFileProcess: RandomAccessFile setLength " + e.getMessage());
				e.printStackTrace();

				return false;
			} finally {
				if (null != fs) {
					try {
						fs.close();
					} catch (IOException e) {
					}
				}
			}
			startPosition = 0;
		} else {
			if (startPosition > 0) {
				setRequestHeader("Range", "bytes=" + startPosition + "-");

			}
		}

		// 不使用压缩
		setRequestHeader("Accept-Encoding", "identity");

		return true;
	}

	// 在指定位置写入文件
	boolean writeFile(byte[] buffer, int size, int startPosition) {
		if (null == saveToFile) {
			return true;
		}

		RandomAccessFile fs = null;
		try {
			fs = new RandomAccessFile(saveToFile, "rw");
			fs.seek(startPosition);
			fs.write(buffer, 0, size);
		} catch (IOException e) {
			return false;
		} finally {
			if (null != fs) {
				try {
					fs.close();
				} catch (IOException e) {
				}
			}
		}

		return true;
	}

	/**
	 * Returns -2 for any failure or a status outside 200, 201 and 206, and -1 when Accept-Encoding
	 * is not identity, which includes every in-memory request that did not set it. Otherwise it
	 * returns the Content-Length, which HttpURLConnection reports as -1 when the header is absent.
	 */
	int getResponseHeader() {

		int contentLength = -2;
		try {
			String urlHost = this.conn.getURL().getHost();
			this.result.code = this.conn.getResponseCode();
			if (!this.conn.getURL().getHost().equalsIgnoreCase(urlHost)) {
				this.result.url302 = this.conn.getURL().toString();
			}

			if (this.result.code == 200
					|| this.result.code == 201
					|| result.code == 206) {

				contentLength = conn.getContentLength();

				if (null != httpHeader) {
					String key = "Accept-Encoding";
					String v = httpHeader.get(key);
					if ("identity".equals(v)) {
					} else {
						contentLength = -1;
					}
				} else {
					contentLength = -1;
				}
			} else {
				this.result.errorDescribe = "response code error"
						+ result.code;
			}
		} catch (IOException e) {
			this.result.errorDescribe = "get response code exception";
		} catch (Exception ee) {
			if (!this.cancel) {
				this.result.errorDescribe = "unknown";
				AppLog.e(TAG,
						"getResponseHeader莫名异常：" + ee.getMessage() + this.httpUrl);
			}
		}

		return contentLength;
	}

	// 按剩余时间重新设置读超时
	boolean setReadTime() {
		try {

			if (0 != this.timeout) {
				int st = surplusTime();
				if (st <= 0) {
					this.result.errorDescribe = "read timeout";
					return false;
				}

				this.conn.setReadTimeout(st);
			}

		} catch (Exception e) {
			if (!this.cancel) {
				this.result.errorDescribe = "unknown";
				AppLog.e(TAG,
						"setReadTime莫名异常：" + e.getMessage() + this.httpUrl);
			}
			return false;
		}

		return true;
	}

	/**
	 * The single exit point of the async path. It closes the connection and marks the session
	 * complete, then sends FINISH on success. On failure without cancel it may run the proxy
	 * fallback synchronously on this pool thread, sending START first if it was not yet sent, and
	 * then sends FINISH or FAILED. A cancelled request gets no callback.
	 */
	void endProcess() {

		close();

		complete = true;

		result.totalTime = System.currentTimeMillis() - result.requestTime;

		if (result.isOk()) {
			notify(notifyType.NOTIFY_FINISH, 0);
		} else if (!this.cancel) {
			
			if (useTCPProxy(result)) {
				//这样做不好,会让当前处理线程阻塞后面任务
				if (!isNotifyStart) {
					notify(notifyType.NOTIFY_START, 0);
				}
				KWTCPProxy.KWTCPProxyResult proxyResult = KWTCPProxy.getInstance().syncHTTP(httpUrl, postData);
				if (proxyResult != null && proxyResult.success) {
					result.data = proxyResult.data;
					result.code = 200;
					result.errorDescribe = "";
					result.ok = true;
					result.totalTime = System.currentTimeMillis() - result.requestTime;
				}
			} 
	
			if (!this.cancel) {
				if (result.isOk()) {
					notify(notifyType.NOTIFY_FINISH, 0);
				} else {
					notify(notifyType.NOTIFY_FAILED, 0);
				}				
			}

			
		}
	}

	volatile boolean complete;
	volatile boolean cancel;
	long timeout = 0;
	int requestCount;

	ByteArrayOutputStream baos;
	HttpResult result = new HttpResult();
	HttpURLConnection conn;
	IHttpNotify notifyObject;
	String saveToFile;
	int startPosition;
	byte[] postData;
	boolean isPost;
	Handler handlerObject = App.getMainHandler();
	String httpUrl = "";
	Map<String, String> httpHeader = new HashMap<String, String>();
	boolean flowLimit = true;
	long threadId = Thread.currentThread().getId();
	InputStream in;
	OutputStream out;

	/**
	 * Runs on the pool thread. The file must be prepared before connecting so that the Range and
	 * Accept-Encoding headers go out with the request; every exit goes through endProcess.
	 */
	public void call() {
		AppLog.mustNotMainThread();

		this.result.startTime = System.currentTimeMillis();
		this.result.url = this.httpUrl;

		if (this.flowLimit && downSize.get() > limitValue) {
			this.result.errorDescribe = "flow limit";
			this.result.code = -4;
			endProcess();
			return;
		}

		if (!downloadFileProcess()) {
			this.result.errorDescribe = "file error";
			this.result.code = -6;
			endProcess();
			return;
		}

		if (this.cancel) {
			this.result.errorDescribe = "user cancel";
			this.result.code = -3;
			endProcess();
			return;
		}

		if (!connectAndSendData()) {
			endProcess();
			return;
		}

		int contentLenght = this.getResponseHeader();
		// -2 means the status or the headers failed, and errorDescribe is already set.
		if (-2 == contentLenght) {
			endProcess();
			return;
		}

		// 服务器忽略Range时回200和完整内容，文件从头写起
		if (200 == this.result.code && startPosition > 0) {
			// With startPosition reset to 0, downloadFileProcess empties the existing file, so the
			// full body is written from offset 0.
			startPosition = 0;
			if (!downloadFileProcess()) {
				this.result.errorDescribe = "file error";
				this.result.code = -6;
				endProcess();
				return;
			}
		}

		// START is sent now when the length is known or the data stays in memory. The total is
		// startPosition + contentLength; for example, resuming at 3000 with 7000 bytes left
		// reports 10000. An in-memory request with an unknown length reports startPosition - 1,
		// which is -1 when starting from 0.
		if (-1 != contentLenght || null == this.saveToFile) {
			this.notify(notifyType.NOTIFY_START, startPosition + contentLenght);
			this.isNotifyStart = true;
		}

		try {
			in = new BufferedInputStream(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			this.result.errorDescribe = "read data failed";
			endProcess();
			return;
		}

		this.baos = new ByteArrayOutputStream();
		byte[] readBuffer = null;
		try {
			readBuffer = new byte[16 * 1024];
		} catch (OutOfMemoryError f) {
			this.result.errorDescribe = "OutOfMemoryError";
			endProcess();
			return;
		}
		if (null == this.baos) {
			endProcess();
			return;
		}

		int totalLen = 0;

		if (!this.setReadTime()) {
			endProcess();
			return;
		}

		int len = 0;
		boolean bSendAssert = false;
		while (true) {
			if (this.cancel) {
				break;
			}

			try {
				len = this.in.read(readBuffer, 0, readBuffer.length);
			} catch (IOException e) {
				AppLog.i(TAG, "call(): read error");
				this.result.errorDescribe = "read error";
				endProcess();
				return;
			}catch (Exception ee) {
				if (!this.cancel) {
					this.result.errorDescribe = "unknown";
					AppLog.e(TAG,
							"setReadTime莫名异常：" + ee.getMessage() + this.httpUrl);
				}
				endProcess();
				return;
			}

			// A negative read means end of stream. A file download then has two checks: the bytes
			// received must match a known Content-Length, and the file must hold exactly
			// startPosition + totalLen bytes. Example: resuming at 3000 and receiving 7000 bytes
			// requires a 10000-byte file.
			if (len < 0) {
				// 表示已经成功读取数据
				if (saveToFile != null && !bSendAssert) {
					if (totalLen != contentLenght && contentLenght != -1) {
						this.result.errorDescribe = "ContentLength error";
						endProcess();
						return;
					} else {

						File f;
						f = new File(saveToFile);

						if (startPosition + totalLen != f.length()) {
							this.result.errorDescribe = "io error (file lenght error) ";
							endProcess();
							return;
						}
					}
				}

				break;
			}

			if (!this.setReadTime()) {
				endProcess();
				return;
			}

			// A zero-length read is not counted or written; the loop simply reads again with the
			// refreshed timeout.
			if (len == 0) {
				continue;
			}

			if (this.flowLimit) {
				downSize.addAndGet(len);
			}

			// The body is buffered in memory only when there is no target file, so result.data
			// ends up empty for downloads.
			if (null == saveToFile) {
				try {
					baos.write(readBuffer, 0, len);
				} catch (OutOfMemoryError e) {

					this.result.errorDescribe = "out of memory error";
					endProcess();
					return;
				}

			}

			// Before each write, the file length must equal startPosition + totalLen. If anything
			// else changed the file, the download aborts instead of writing at a wrong offset.
			if (saveToFile != null && !bSendAssert) {
				File f = new File(saveToFile);

				if (startPosition + totalLen != f.length()) {
					this.result.errorDescribe = "io error (check file length error)";
					endProcess();
					return;
				}
			}

			if (saveToFile != null) {
				if (false == this.writeFile(readBuffer, len, startPosition
						+ totalLen)) {
					this.result.errorDescribe = "write file error";
					endProcess();
					return;
				}
			}

			totalLen += len;

			if (-1 != contentLenght || null == this.saveToFile) {
				// The listener receives readBuffer itself, and the next read reuses that array, so
				// a listener that keeps the bytes should copy them.
				this.notifyProgress(startPosition + contentLenght, startPosition + totalLen, readBuffer, len);
			}
		}

		// A cancelled request stops here, and because cancel is set, endProcess sends no callback.
		if (cancel) {
			this.result.errorDescribe = "user cancel";
			endProcess();
			return;
		}

		result.timeRead = System.currentTimeMillis() - result.startTime
				- result.timeConnect;

		try {
			this.result.data = this.baos.toByteArray();
		} catch (OutOfMemoryError e) {
			this.result.errorDescribe = "OutOfMemoryError";
			endProcess();
			return;
		}

		this.result.ok = true;
		// For a file download of unknown length, START is sent only now, after all data is written
		// and just before endProcess sends FINISH, with a total of startPosition - 1.
		if (-1 == contentLenght && null != this.saveToFile) {
			this.notify(notifyType.NOTIFY_START, startPosition + contentLenght);
			this.isNotifyStart = true;
		}
		
		endProcess();
	}

	/**
	 * An abstract Runnable that carries a CountDownLatch, which is kept in a protected field for
	 * subclasses.
	 */
	abstract static class SyncRunnable implements Runnable {

		public SyncRunnable(CountDownLatch wait) {
			super();
			this.wait = wait;

		}

		protected CountDownLatch wait;
	}

	/**
	 * Holds the arguments of one progress callback. pack fills them and returns this same instance
	 * for posting.
	 */
	class NotifyProgressRunner extends MessageManager.Runner {
		int totalSize;
		int currentSize;
		byte[] data;
		int dataLen;

		public NotifyProgressRunner pack(int totalSize, int currentSize,
				byte[] data, int dataLen) {

			this.totalSize = totalSize;
			this.currentSize = currentSize;
			this.data = data;
			this.dataLen = dataLen;
			return this;
		}

		public void call() {

			// cancel() holds the same lock, so the flag and the listener are read together.
			synchronized (HttpSession.this) {
				if (cancel) {
					return;
				}
				notifyObject.IHttpNotifyProgress(HttpSession.this, totalSize,
						currentSize, data, dataLen);
			}

			// Releases the reference to the read buffer after the listener returns. The early
			// return on cancel skips this step.
			data = null;
		}
	}

}
