/*
 * Integer outcome codes, with 0 for success and negative values for failures, plus a static slot
 * for the last exception and two ways to format it. getException gives the full stack trace
 * prefixed with "EXCEPTION="; excToString gives only its toString. Both return an empty string
 * when nothing is stored.
 */
package cn.zenrevik.offprint.simplenetwork;

import java.io.PrintWriter;
import java.io.StringWriter;

public class NetworkError {
	
	/**
	 * 不知道的错误
	 */
	public static final int UNKNOWN = -1;	
	/**
	 * 成功了什么错误都没有
	 */
	public static final int SUCCESS = 0;
	/**
	 * 连接超时，用这个比较模糊
	 */
	public static final int CONNECT_TIMEOUT_FOR_IO_ERROR = -4;
	/**
	 * 连接超时，用这个比较明确一点，代表是stconn时候timeout了
	 */
	public static final int CONNECT_TIMEOUT_FOR_CONN = -2;
	/**
	 * 404
	 */
	public static final int NOT_FOUND_404 = -3;
	/**
	 * 取消
	 */
	public static final int CANCEL = -5;
	/**
	 * 没有可用的网络
	 */
	public static final int NO_AVALIABLE_NETWORK_BEFORE_CONN = -6;
	/**
	 * host解析失败
	 */
	public static final int HOST_NAME_RESOLVE_ERROR = -7;
	/**
	 * 解压失败
	 */
	public static final int UNCOMPRESS_ERROR = -8;
	/**
	 * 连接到服务器失败
	 */
	public static final int OPEN_CONN_ERROR = -9;

	public static final int CONNECT_ERROR = -10;
	
	/**
	 * Static and mutable, so it is shared by all threads and holds whatever was set last.
	 */
	public static Exception EXCEPTION = null;
	
	public static String getException() {
		String x = "";
		if (NetworkError.EXCEPTION != null) {
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
    		NetworkError.EXCEPTION.printStackTrace(pw);
    		x = "EXCEPTION=" + sw.toString();
    	}
		return x;
	}
	
	public static String excToString() {
		String s = "";
		if (NetworkError.EXCEPTION != null) {
    		s = NetworkError.EXCEPTION.toString();
    	}
		return s;
	}
}
