package cn.zenrevik.offprint.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between a JSON object and T. parse may return null to reject an item.
 */
public interface IParseByJson<T> {
	public abstract T parse(JSONObject jObject) throws JSONException;
	public abstract JSONObject serialize(T obj);
}
