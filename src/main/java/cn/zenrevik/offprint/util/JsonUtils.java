/*
 * Typed readers for org.json objects in two forms. The two-argument forms throw JSONException when
 * the object is null. The three-argument forms return the caller's default when the object is
 * null, the key is absent or the value cannot be converted. getBoolean, getDouble and getLong in
 * their two-argument form pass to the defaulting form after the null check, so for them only a
 * null object throws.
 */
package cn.zenrevik.offprint.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static int getInt(JSONObject json, String tag) throws JSONException {
		nullCheck(json);
		// Also throws when the key is missing or the value is not numeric.
		return json.getInt(tag);
	}

	public static int getInt(JSONObject json, String tag, int dValue) {
		if (json != null && json.has(tag)) {
			try {
				return json.getInt(tag);
			} catch (JSONException e) {
			}
		}

		return dValue;
	}

	public static String getString(JSONObject json, String tag)
			throws JSONException {
		nullCheck(json);
		return json.getString(tag);
	}

	public static String getString(JSONObject json, String tag, String dValue) {
		if (json != null && json.has(tag)) {
			try {
				String result = json.getString(tag);
				// An empty string counts as absent: {"a":""} with default "x" gives "x".
				if (!StringUtil.isNullOrEmpty(result)) {
					return result;
				}
			} catch (JSONException e) {
			}
		}
		return dValue;
	}

	public static boolean getBoolean(JSONObject json, String tag)
			throws JSONException {
		nullCheck(json);
		// A missing or non-boolean key gives false instead of throwing.
		return getBoolean(json, tag, false);
	}

	public static boolean getBoolean(JSONObject json, String tag, boolean dValue) {
		if (json != null && json.has(tag)) {
			try {
				return json.getBoolean(tag);
			} catch (JSONException e) {
			}
		}
		return dValue;
	}

	public static double getDouble(JSONObject json, String tag)
			throws JSONException {
		nullCheck(json);
		// A missing or non-numeric key gives -1.
		return getDouble(json, tag, -1d);
	}

	public static double getDouble(JSONObject json, String tag, double dValue) {
		if (json != null && json.has(tag)) {
			try {
				return json.getDouble(tag);
			} catch (JSONException e) {
			}
		}
		return dValue;
	}

	/**
	 * Returns double: the long read is widened, and a missing key gives -1.
	 */
	public static double getLong(JSONObject json, String tag)
			throws JSONException {
		nullCheck(json);
		return getLong(json, tag, -1l);
	}

	public static double getLong(JSONObject json, String tag, long dValue) {
		if (json != null && json.has(tag)) {
			try {
				return json.getLong(tag);
			} catch (JSONException e) {
			}
		}
		return dValue;
	}

	/**
	 * Null when the object is null, the key is absent or the value is not an array; every
	 * Throwable is swallowed.
	 */
	public static JSONArray getJsonArray(JSONObject json, String tag) {
		try {
			if (json != null && json.has(tag)) {
				return json.getJSONArray(tag);
			}
		} catch (Throwable e) {
		}
		return null;
	}

	private static void nullCheck(JSONObject obj) throws JSONException {
		if (obj == null) {
			throw new JSONException("json is null");
		}
	}
}
