/*
 * Decodes a signed, deflate-compressed text payload. The first CRLF-terminated line must be
 * sig=..., followed by two four-byte lengths and then the compressed bytes, which are inflated and
 * read as UTF-8 text. getData returns null whenever the layout check or the inflation fails, so
 * callers get either a full result or nothing. Cached values are the already-inflated strings
 * stored as their bytes.
 */
package cn.zenrevik.offprint.datatranslater;

import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.IOUtils;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UnzipTranslater implements IDataTranslater<String> {

	private static String TAG = "UnzipTranslater";
	/**
	 * 换行符
	 */
	public static final byte[] CRLF = { '\r', '\n' };

	@Override
	public TransResult<String> getData(byte[] data) {
		TransResult<String> result = new TransResult<String>();
		// Six bytes is just the sig= prefix plus CRLF, so anything that short cannot also hold the
		// lengths and data.
		if (data == null || data.length <= 6) {
			return null;
		}
		// 读一行，通过换行符作为一行, 首先找换行符的index
		int curpos = IOUtils.indexOf(data, 0, CRLF);
		if (curpos == -1) {
			return null;
		}
		// 第一行是sig,第一行的sig固定是sig=xxxx的格式
		String firstline = new String(data, 0, curpos);
		if (!firstline.startsWith("sig=")) {
			return null;
		}
		// 跳过换行符
		curpos += CRLF.length;
		// 两个长度字段共八个字节，不足则数据不完整
		if (data.length < curpos + 8) {
			return null;
		}
		// 第二行开始是压缩数据，首先是压缩后的长度和原始长度,各四个字节
		byte[] zip = { data[curpos + 0], data[curpos + 1], data[curpos + 2], data[curpos + 3] };
		int zipLength = IOUtils.parseInteger(zip, false);
		AppLog.d(TAG, "zipLength: " + String.valueOf(zipLength));
		zip[0] = data[curpos + 4];
		zip[1] = data[curpos + 5];
		zip[2] = data[curpos + 6];
		zip[3] = data[curpos + 7];
		// rawLength is only logged; the inflated size is never checked against it.
		int rawLength = IOUtils.parseInteger(zip, false);
		AppLog.d(TAG, "rawLength: " + String.valueOf(rawLength));

		result.Sig = firstline.substring("sig=".length());
		AppLog.d(TAG, "当前取得 sig = " + result.Sig);
		try {
			result.Data = uncompress(data, curpos, zipLength);
		} catch (Exception e) {
			// 解析错误，不接受数据
			return null;
		}
		return result;
	}

	/**
	 * 
	 * @param data
	 *            数据
	 * @param curpos
	 *            当前位置
	 * @param dataLength
	 *            压缩的数据长度
	 */
	private String uncompress(byte[] data, int curpos, int dataLength) throws Exception {
		Inflater decompressor = new Inflater();
		// ByteArrayInputStream clips the window at the end of the array, so a zipLength larger
		// than the remaining bytes only gives the inflater fewer bytes.
		InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(data, curpos + 8, dataLength),
				decompressor);

		// read the uncompressed bytes into an output stream
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 512-byte chunks until read returns -1 at the end of the inflated stream.
		byte[] buf = new byte[512];
		int rc;
		while (true) {
			rc = -1;
			try {
				rc = iis.read(buf);
			} catch (IOException e) {
				e.printStackTrace();
				UMengUtil.sendBugEvent(TAG + "ZIP Uncompress Error: ", e);
				// 数据截断或损坏：释放后抛出，整个数据不接受
				iis.close();
				decompressor.end();
				throw e;
			}
			if (rc == -1) {
				break;
			}
			bos.write(buf, 0, rc);
		}
		iis.close();
		decompressor.end();
		// uncompress to string
		String ret = bos.toString("UTF-8");
		bos.reset();
		return ret;
	}

	@Override
	public String readCache(byte[] cacheData) {
		return cacheData == null ? null : new String(cacheData);
	}

	@Override
	public byte[] writeCache(String xml) {
		return StringUtil.isNullOrEmpty(xml) ? null : xml.getBytes();
	}

	private static UnzipTranslater _ins;

	public static UnzipTranslater getIns() {
		return _ins;
	}

	static {
		_ins = new UnzipTranslater();
	}

	private UnzipTranslater() {
	}
}
