/*
 * Holds the outcome of one HTTP request: status code, timings, addresses, the raw body bytes and
 * an ok flag that other code sets. The body is exposed as text only when ok is set and data
 * exists, and getSpeed derives a transfer rate from totalTime.
 */
package cn.zenrevik.offprint.http;

import cn.zenrevik.offprint.util.StringCodec;

import java.io.UnsupportedEncodingException;

public class HttpResult {
	public int code = 0;
	public long requestTime;
	public long startTime;
	public long totalTime;
	public long timeConnect;
	public long timeRead;
	public String errorDescribe;
	public byte[] data;
	public String proxy;
	public String targetIP;
	public String serverIP;
	public String url;
	public String url302;

	public boolean ok;

	/**
	 * Both timestamps start at construction time, and the string fields start empty rather than
	 * null.
	 */
	public HttpResult() {
		requestTime = System.currentTimeMillis();
		startTime = requestTime;
		totalTime = 0;
		errorDescribe = "";

		targetIP = "";
		serverIP = "";
		proxy = "";
		url = "";
		url302 = "";
	}

	public boolean isOk() {
		return ok;
	}

	public String dataToString() {
		return dataToString("UTF-8");
	}

	/**
	 * Returns null when the result is not ok, when there is no data, or when decoding throws
	 * anything.
	 */
	public String dataToString(String charset) {
		if ( isOk() && data != null ) {
			StringCodec codec = new StringCodec();
			try {
				return codec.decode(data, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Throwable e) {
			}
		}
		return null;
	}

	/**
	 * Treats totalTime as milliseconds: 5000 bytes over 250 gives 5000 * 1000 / 250 = 20000 bytes
	 * per second, while a totalTime of 0 returns the byte count itself.
	 */
	public long getSpeed() {
		if ( data == null )
			return 0;
		long speed;
		if ( totalTime > 0 )
			speed = data.length * 1000L / totalTime;
		else
			speed = data.length;
		return speed;
	}
}
