/*
 * Runs an IParseByJson item parser over a JSON array or a single object, and turns lists back into
 * JSON wrapped under a "list" key that the list parse can read again.
 */
package cn.zenrevik.offprint.parser;

import cn.zenrevik.offprint.delegate.IPredicate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonListParser {
	public static <T,V extends IParseByJson<T>> List<T> parse(JSONObject jObject,String tagName,V itemParser){
		return parse(jObject, tagName, itemParser,null);
	}
	public static <T,V extends IParseByJson<T>> List<T> parse(JSONObject jObject,String tagName,V itemParser,IPredicate<T> predicater){
		List<T> datalist = new ArrayList<T>();
		try {
			JSONArray list = jObject.getJSONArray(tagName);
			for(int i = 0; i < list.length(); i++){
				// Each item has its own try, so a malformed entry is skipped without losing the
				// rest. A null result from the item parser, such as a filtered book, is dropped
				// before the optional predicate runs.
				try {
					JSONObject items = list.getJSONObject(i);
					T bean = itemParser.parse(items);
					if(bean != null && (predicater == null || predicater.isOk(bean)))
						datalist.add(bean);
				} catch (JSONException e) {
					// malformed items are skipped
				}
			}
		} catch (JSONException e) {
			// a missing list yields an empty result
		}
		return datalist;
	}
	
	public static <T,V extends IParseByJson<T>> T parse(JSONObject jObject,V itemParser){
		T bean = null;
		try {
			bean = itemParser.parse(jObject);
		} catch (JSONException e) {
			// unparsable input yields null
		}
		return bean;
	}
	
	public static <T,V extends IParseByJson<T>> JSONObject serialize(List<T> list,V itemSer){
		JSONArray array = new JSONArray();
		for(T item:list){
			JSONObject jobject = itemSer.serialize(item);
			// Serializers that return null, as CategoryParser does, add nothing, so the array can
			// be shorter than the input list.
			if(jobject != null)
				array.put(jobject);
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("list", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
}
