/*
 * Holds static string checks where null and empty are treated alike.
 */
package cn.zenrevik.offprint.util;

/**
 * Static string helpers.
 */
public class StringUtil {

	public static final String Empty = "";

	public static boolean isNullOrEmpty(String s) {
		// Whitespace is not empty: "  " has length 2 and gives false.
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}
}
