/*
 * Static helpers for plain HTTP work: they open a configured HttpURLConnection, optionally through
 * an HTTP proxy and from a byte offset, and run blocking GET and POST requests. The GET helpers
 * return a body only for status 200 and return null otherwise or on any caught exception. The POST
 * helper reports success as a boolean. Each client-based call builds its own DefaultHttpClient and
 * shuts down its connection manager in a finally block, so calls share no connection state.
 * RequestParams carries the URL and charset for the string GET and holds the body stream while it
 * is read.
 */
package cn.zenrevik.offprint.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP工具
 *
 */
public class HttpUtils {
	private static final String TAG = "HttpUtil";

	public static final int SOCKET_CONNECT_TIMEOUT = 8000;

	public static final int SOCKET_READ_TIMEOUT = 30 * 1000;

	public static final int CONNECT_TRY = 3;

	public static final byte[] CRLF = { 13, 10 };

	public static boolean NEED_HOST_RESOVLING = false;

	/**
	 * 打开http链接
	 * 
	 * @param url
	 * @return HttpURLConnection链接
	 */
	public static HttpURLConnection openConnection(String url) {
		// Delegates with offset 0, so no Range header is sent, and with no proxy.
		return openConnection(url, 0L, null);
	}

	/**
	 * 打开http链接
	 * 
	 * @param url
	 *            链接url
	 * @param proxy
	 *            ip:port
	 * @return HttpURLConnection链接
	 */
	public static HttpURLConnection openConnection(String url,
			InetSocketAddress proxy) {
		return openConnection(url, 0L, proxy);
	}

	/**
	 * 打开http链接
	 * 
	 * @param url
	 *            链接url
	 * @param pos
	 *            偏移量
	 * @param proxy
	 *            ip:port
	 * @return HttpURLConnection链接
	 */
	public static HttpURLConnection openConnection(String url, long pos,
			InetSocketAddress proxy) {
		if (url == null) {
			throw new NullPointerException("parameter url is null!");
		}
		HttpURLConnection httpUrlConn = null;
		// Up to CONNECT_TRY (3) setup attempts: a failed attempt resets httpUrlConn to null so the
		// next pass retries, and the pass after a successful one breaks out.
		for (int i = 0; i < CONNECT_TRY; i++) {
			if (httpUrlConn == null) {
				try {
					URL myURL = new URL(url);
					if (proxy == null) {
						httpUrlConn = (HttpURLConnection) myURL
								.openConnection();
					} else {
						AppLog.v(TAG, "proxy: " + proxy);
						Proxy localProxy = new Proxy(Proxy.Type.HTTP, proxy);

						httpUrlConn = (HttpURLConnection) myURL
								.openConnection(localProxy);
						httpUrlConn.setDoInput(true);
					}
					// Asks for an open-ended range, e.g. pos 1024 sends "bytes=1024-" for
					// everything from byte 1024 on; HTTP header names are case-insensitive, so
					// "RANGE" matches Range.
					if (pos > 0) {
						httpUrlConn.setRequestProperty("RANGE", "bytes=" + pos
								+ "-");
					}
					// Connect waits at most 8 s and each read at most 30 s.
					httpUrlConn.setConnectTimeout(SOCKET_CONNECT_TIMEOUT);
					httpUrlConn.setReadTimeout(SOCKET_READ_TIMEOUT);
				} catch (Exception e) {
					AppLog.e(TAG, e);
					httpUrlConn = null;
				}
			} else {
				break;
			}
		}

		// Null when all three attempts threw, so callers must check before use.
		return httpUrlConn;
	}

	/**
	 * 请求参数
	 */
	public static class RequestParams {
		public RequestParams(String url) {
			this.url = url;
		}

		public RequestParams(String url, String charset) {
			this.url = url;
			this.charset = charset;
		}

		public String url;

		public String charset = "utf-8";

		/**
		 * Volatile so other threads see the reference; syncGetString sets it just before reading
		 * the body and clears it right after.
		 */
		public volatile InputStream inStream;

	}

	public static String syncGetString(String url) {
		RequestParams para = new RequestParams(url);
		return syncGetString(para);
	}

	public static String syncGetString(String url, String charset) {
		RequestParams para = new RequestParams(url, charset);
		return syncGetString(para);
	}

	public static String syncGetString(RequestParams para) {
		String result = null;
		if (para != null) {
			// A new client per call, shut down in the finally block whatever the outcome.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(para.url);
				HttpResponse httpResponse = httpClient.execute(httpGet);

				StatusLine status = httpResponse.getStatusLine();
				// Only exactly 200 yields a body; any other status, including other 2xx codes,
				// leaves result null.
				if (status != null && status.getStatusCode() == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						InputStream inputStream = httpEntity.getContent();
						para.inStream = inputStream;
						result = IOUtils.convertStreamToString(inputStream,
								para.charset);
						para.inStream = null;
						inputStream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		// Null when para is null, the status is not 200, there is no entity, or an exception was
		// caught.
		return result;
	}

	/**
	 * Same flow as syncGetString but returns raw bytes, with no charset.
	 */
	public static byte[] syncGetBytes(String url) {
		byte[] content = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);

			StatusLine status = httpResponse.getStatusLine();
			if (status != null && status.getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream inputStream = httpEntity.getContent();
					content = IOUtils.convertStreamToBytes(inputStream);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return content;
	}

	/**
	 * Sends paramsList as a form body URL-encoded in UTF-8 and returns true only on status 200; an
	 * invalid URL string makes the HttpPost constructor throw here, outside the try.
	 */
	public static boolean syncPost(String url, List<NameValuePair> paramsList) {

		// 编码
		UrlEncodedFormEntity uee;
		try {
			uee = new UrlEncodedFormEntity(paramsList, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		HttpPost hpost = new HttpPost(url);
		hpost.setEntity(uee);

		DefaultHttpClient dhc = new DefaultHttpClient();
		boolean isSuccess = false;
		try {
			HttpResponse hr = dhc.execute(hpost);
			if (hr.getStatusLine().getStatusCode() == 200) {
				Log.i("http", "httpclient");
				isSuccess = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			// Releases the client's connections whether the request succeeded or threw.
			dhc.getConnectionManager().shutdown();
		}
		return isSuccess;
	}

}
