package cn.zenrevik.offprint.util;

import android.util.Base64;

/**
 * Base64 encoding, plain or XOR-keyed with the URL-safe alphabet and no padding.
 */
public class Base64Coder {

	public static char[] encode(byte[] in, int len) {
		return Base64.encodeToString(in, 0, len, Base64.NO_WRAP).toCharArray();
	}

	public static char[] encode(byte[] in, int len, String key) {
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) (in[i] ^ key.charAt(i % key.length()));
		}
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).toCharArray();
	}
}
