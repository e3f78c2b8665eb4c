/*
 * Holds static stream and byte-array helpers: closing without errors, reading a stream to its end,
 * searching for a byte pattern, and reading a 4-byte integer.
 */
package cn.zenrevik.offprint.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static stream and byte helpers.
 */
public class IOUtils {

	/**
	 * Errors from close are swallowed, so this suits finally blocks where a second exception would
	 * hide the first.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads until end of stream and leaves the stream open; the caller still closes it.
	 */
	public static byte[] convertStreamToBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	public static String convertStreamToString(InputStream in, String charset) throws IOException {
		return new String(convertStreamToBytes(in), charset);
	}

	public static int indexOf(byte[] data, int from, byte[] pattern) {
		if (data == null || pattern == null || pattern.length == 0) {
			return -1;
		}
		// A negative from starts at 0. For data {1,2,3,2,3}, from 2 and pattern {2,3}, the scan
		// skips index 1 and returns 3.
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads only the first four bytes and needs at least that many. For {0,0,1,2}, big-endian
	 * gives 258 and little-endian gives 0x02010000.
	 */
	public static int parseInteger(byte[] b, boolean bigEndian) {
		if (bigEndian) {
			return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
		}
		return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
	}
}
