/*
 * Constants for the welcome picture setup: the config file name, picture type codes, match
 * patterns, and separators for tab-separated fields on CRLF-separated lines, plus timing values.
 */
package cn.zenrevik.offprint.welcome;

import java.io.File;

public class WelComeConstants {
	public static final String TAG = "WelcomeConfig";
	public static final String FILE_NAME = "welcome.cfg";
	public static File CUR_PIC_FILE = null;

	public static final String PIC_TYPE_OT = "OT"; // 其他
	public static final String PIC_TYPE_AD = "MOBILEAD"; // 广告

	public static final int MIN_INFO_COUNT = 4;
	public static final String EXPRESSION_DATE = "[0-9]*";
	public static final String EXPRESSION_URL = "http://.*";
	public static final String INFO_SPLIT_LINE = "\r\n";
	public static final String INFO_SPLIT_ATTR = "\t";

	public static final int DATE_LOAD_DURATION = 7;
	/**
	 * In milliseconds: 60 * 10 * 1000 = 600000.
	 */
	public static final long FETCH_CONFIG_DELAY = 60 * 10 * 1000; // 10 minute
}
