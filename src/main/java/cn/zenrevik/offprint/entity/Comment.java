/*
 * Builds a validated comment and turns it into a JSON object string. As with BookList, the private
 * constructor forces creation through make. make reports either the new object or an empty error
 * message to an IDataGet callback.
 */
package cn.zenrevik.offprint.entity;

import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	private int _uid;
	private String _name = "";
	private int _blid;
	private String _comment = "";
	
	private Comment(int uid, String name, int blid, String comment) {
		this._uid = uid;
		this._name = name;
		this._blid = blid;
		this._comment = comment;
	}

	public static void make(final int uid, final String name, final int blid, final String comment, IDataGet<Comment> listner) {
		if(listner == null)
			return;
		if(StringUtil.isNullOrEmpty(name)) {
			listner.onError("");
			return;
		}
		
		// comment must not be null, or length() throws.
		int lenth = comment.length();
		// Allowed lengths are 6 to 500 characters, inclusive; for example, 5 characters fail and
		// 500 pass.
		if(lenth < 6 ||lenth > 500) {
			listner.onError("");
			return;
		}
		
		listner.complete(new Comment(uid, name, blid, comment));
	}
	
	public String getJsonStr() {
		JSONObject jObject = new JSONObject();
		String jStr = null;
		try {
			
			jObject.put("Uid", _uid);
			jObject.put("Name", _name);
			jObject.put("Blid", _blid);
			jObject.put("Comment", _comment);
			jStr = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error yields null; otherwise the serialised object is returned.
			return null;
		}
		
		return jStr;
		
	}
}
