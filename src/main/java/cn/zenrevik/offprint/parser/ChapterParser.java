/*
 * Reads chapter JSON in two layouts. Network uses capitalized keys and cannot serialize. Local
 * uses lowercase keys and serializes to those same keys, so a Local chapter can be written out and
 * read back.
 */
package cn.zenrevik.offprint.parser;

import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public enum ChapterParser implements IParseByJson<ChapterBean>{
	Network {
		@Override
		public ChapterBean parse(JSONObject jObject) throws JSONException {
			ChapterBean bean = new ChapterBean();
			bean.mName = JsonUtils.getString(jObject, "Name");
			bean.mDuration = JsonUtils.getInt(jObject, "Duration",1);
			// A missing Duration gives 1 and an explicit 0 is raised to 1, so this path never
			// leaves duration at 0.
			if(bean.mDuration == 0)
				bean.mDuration = 1;
			bean.mRid = JsonUtils.getInt(jObject, "Id");
			bean.mResPath = JsonUtils.getString(jObject, "Path", StringUtil.Empty);
			bean.mBitrate = JsonUtils.getInt(jObject, "Bitrate", 0);
			return bean;
		}

		@Override
		public JSONObject serialize(ChapterBean bean) {
			return null;
		}
		
	},Local{

		@Override
		public ChapterBean parse(JSONObject jObject) throws JSONException {
			ChapterBean bean = new ChapterBean();
			bean.mName = JsonUtils.getString(jObject, "name");
			bean.mArtist = JsonUtils.getString(jObject, "artist","佚名");
			// Duration is read as a string because serialize stores it as one. A non-numeric value
			// makes Integer.parseInt throw NumberFormatException, not JSONException.
			String duration = JsonUtils.getString(jObject, "duration", StringUtil.Empty);
			if(!StringUtil.isNullOrEmpty(duration))
				bean.mDuration = Integer.parseInt(duration);
			bean.mRid = JsonUtils.getInt(jObject,  "rid");
			bean.mBookId = JsonUtils.getInt(jObject,  "bookId");
			bean.mFilePath = JsonUtils.getString(jObject, "filepath");
			return bean;
		}

		@Override
		public JSONObject serialize(ChapterBean bean) {
			// All values are stored as strings, numeric ones included.
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("rid", String.valueOf(bean.mRid));
			map.put("name", bean.mName);
			map.put("artist", bean.mArtist);
			map.put("duration", String.valueOf(bean.mDuration));
			map.put("bookId", String.valueOf(bean.mBookId));
			map.put("filepath", bean.mFilePath);
			return new JSONObject(map);
		}
		
	},

	;
	/**
	 * Each constant supplies its own parse.
	 */
	@Override
	abstract public ChapterBean parse(JSONObject jObject) throws JSONException;

}
