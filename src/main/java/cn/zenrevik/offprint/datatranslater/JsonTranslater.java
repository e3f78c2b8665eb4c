/*
 * Parses a byte payload as a JSON object, optionally wrapped as foo(...), and copies its sign and
 * ret fields into a TransResult. The cache methods store the object as its JSON text and parse it
 * back. One instance is built in the static initializer and handed out by getIns.
 */
package cn.zenrevik.offprint.datatranslater;

import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTranslater implements IDataTranslater<JSONObject> {
	@Override
	public TransResult<JSONObject> getData(byte[] data) {
		TransResult<JSONObject> result = new TransResult<JSONObject>();
		String sr = new String(data);
		// Empty input yields null rather than an empty result.
		if (StringUtil.isNullOrEmpty(sr)) {
			return null;
		}

		try {
			// Drops the four-character foo( prefix and the last character, so foo({"ret":0})
			// becomes {"ret":0}.
			if (sr.startsWith("foo(")) {
				sr = sr.substring(4, sr.length() - 1);
			}
			JSONObject jObject = new JSONObject(sr);
			result.Data = jObject;
			result.Sig = JsonUtils.getString(jObject, "sign");
			result.RetCode = JsonUtils.getInt(jObject, "ret");
		} catch (JSONException e) {
			result.Sig = null;
		}
		return result;
	}

	@Override
	public JSONObject readCache(byte[] cacheData) {
		String sr = new String(cacheData);
		if (StringUtil.isNullOrEmpty(sr)) {
			return null;
		}
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(sr);
		} catch (Exception e) {
		}
		return jObject;
	}

	@Override
	public byte[] writeCache(JSONObject job) {
		if (job != null) {
			try {
				return job.toString().getBytes();
			} catch (OutOfMemoryError Oom) {
				return null;
			}
		}
		return null;
	}

	private static JsonTranslater _ins;

	public static JsonTranslater getIns() {
		return _ins;
	}

	static {
		_ins = new JsonTranslater();
	}

	private JsonTranslater() {
	}
}
