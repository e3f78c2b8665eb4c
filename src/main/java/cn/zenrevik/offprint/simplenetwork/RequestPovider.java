/*
 * Factory for new KwHttpRequest objects, each paired with a shared translator yielding JSON
 * objects or unzipped strings. Each request object holds only one request's state.
 */
package cn.zenrevik.offprint.simplenetwork;

import cn.zenrevik.offprint.datatranslater.JsonTranslater;
import cn.zenrevik.offprint.datatranslater.UnzipTranslater;

import org.json.JSONObject;

public class RequestPovider {
	
	public static KwHttpRequest<JSONObject, JsonTranslater> byJson() {

		return new KwHttpRequest<JSONObject, JsonTranslater>(JsonTranslater.getIns());
	}

	public static KwHttpRequest<String, UnzipTranslater> byUnzip() {

		return new KwHttpRequest<String, UnzipTranslater>(UnzipTranslater.getIns());
	}
}
