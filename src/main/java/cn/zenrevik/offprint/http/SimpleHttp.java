/*
 * Blocking HTTP GET and POST helpers over HttpURLConnection that return the whole response body as
 * bytes, or null on failure. get and post open a connection through getConnection, accept only
 * status 200, read the body with read, and disconnect once a connection exists. getString decodes
 * the GET body as GBK. IO errors are swallowed, so callers see failures only as null.
 */
package cn.zenrevik.offprint.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SimpleHttp {

	static HttpURLConnection getConnection(String url) {

		String mUrl = url;
		if (!mUrl.toUpperCase().startsWith("HTTP")) {
			mUrl = "http://" + mUrl;
		}
		HttpURLConnection conn = null;
		URL urlc = null;

		try {
			urlc = new URL(mUrl);
		} catch (MalformedURLException e2) {
			return conn;
		}

		// Null comes back both for a malformed URL and for a failure to open the connection.
		try {
			conn = (HttpURLConnection) urlc.openConnection();
		} catch (IOException e1) {
		}
		return conn;
	}

	static byte[] read(HttpURLConnection conn) {
		byte[] data = null;

		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try {
			in = new BufferedInputStream(conn.getInputStream());
			baos = new ByteArrayOutputStream();

			byte[] buffer;

			try {
				buffer = new byte[4096];
			} catch (OutOfMemoryError e) {
				return data;
			}

			int offset = 0;
			int readnum = 0;
			int bufferSize = buffer.length;

			// offset stays 0, so each pass fills the buffer from its start with up to 4096 bytes
			// and appends them; a read of -1 at end of stream, or of 0, ends the loop.
			while (true) {
				readnum = in.read(buffer, offset, bufferSize);
				if (readnum <= 0) {
					break;
				}

				try {
					baos.write(buffer, offset, readnum);
				} catch (IndexOutOfBoundsException e) {
					return data;
				}
			}

			// Set only after the whole stream is read, so an IOException midway leaves data null
			// and a partial body is never returned.
			data = baos.toByteArray();

		} catch (IOException e) {
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}

				if (in != null) {
					in.close();
				}

			} catch (IOException ioe) {

			}
		}

		return data;
	}

	public static byte[] post(String url, byte[] data) {
		byte[] result = null;

		HttpURLConnection conn = getConnection(url);
		if (conn == null) {
			return result;
		}

		// Output must be enabled before getOutputStream is called, or that call fails.
		conn.setDoOutput(true);
		conn.setDoInput(true);

		try {
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(data);
			out.flush();
		} catch (IOException e) {
			conn.disconnect();
			return result;
		}

		try {

			// Any status other than 200, including redirects and other 2xx codes, yields null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = read(conn);
			}
		} catch (IOException e) {
		} finally {

			conn.disconnect();
		}

		return result;
	}

	public static String getString(String url) {
		String result = null;
		byte[] ret = SimpleHttp.get(url);
		if (ret != null) {
			try {
				// The body is decoded as GBK whatever charset the server declares.
				result = new String(ret, "GBK");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}

	public static byte[] get(String url) {
		byte[] result = null;

		HttpURLConnection conn = getConnection(url);
		if (conn == null) {
			return result;
		}

		try {

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = read(conn);
			}
		} catch (IOException e) {
		} finally {
			conn.disconnect();
		}

		return result;
	}

}
