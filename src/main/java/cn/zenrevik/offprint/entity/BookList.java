/*
 * Builds a validated book list and serialises it to JSON. The private constructor forces every
 * instance through make. make reports either the new object or an empty error message to an
 * IDataGet callback, instead of returning a value.
 */
package cn.zenrevik.offprint.entity;

import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookList {
	private User _user = null;
	private String _title = "";
	private String _des = "";
	
	private int[] _list = null;
	
	private BookList(User user, String title, String des, int[] list) {
		this._user = user;
		this._title = title;
		this._des = des;
		this._list = list;
	}
	
	public static void make(User user, String title, String des, int[] list, IDataGet<BookList> listner) {
		if(listner == null) {
			// Without a listener, nothing is validated or created.
			return;
		}
		if(user == null || !user.islegal()) {
			// Every failed check sends the same empty message, so callers cannot tell which rule
			// failed.
			listner.onError("");
			return;
		}
		// A list needs 3 to 50 book IDs, inclusive; for example, 2 or 51 IDs are rejected and 3 or
		// 50 are accepted.
		if(list == null || list.length < 3 || list.length > 50) {
			listner.onError("");
			return;
		}
		if(StringUtil.isNullOrEmpty(title)) {
			listner.onError("");
			return;
		}
		listner.complete(new BookList(user, title, des, list));
	}
	
	public String getJsonStr() {
		// make already rejects lists under 3 IDs, so this check only guards the field itself.
		if(_list == null || _list.length == 0) {
			return null;
		}
		JSONObject jObject = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for(int s : _list) {
				array.put(s);
			}
			jObject.put("Bids", array);
			jObject.put("Title", _title);
			jObject.put("Summary", _des);
			jObject.put("Uid", _user.Uid);
			jObject.put("Name", _user.Name);
			// FavCnt is always written as 0.
			jObject.put("FavCnt", 0);
			return jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException has been caught and printed.
		return null;
	}
}
