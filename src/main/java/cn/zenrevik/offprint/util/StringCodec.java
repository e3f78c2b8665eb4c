package cn.zenrevik.offprint.util;

import java.io.UnsupportedEncodingException;

/**
 * Decodes bytes into text with a named charset.
 */
public class StringCodec {

	public String decode(byte[] data, String charset) throws UnsupportedEncodingException {
		return new String(data, charset);
	}
}
