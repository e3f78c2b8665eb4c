/*
 * Maps one book between JSON, an Android Intent and a BookBean, in two variants that differ only
 * in filtering. parse fills the bean, using defaults for absent keys, and builds a cover URL for
 * non-local books. It then asks the variant's isFilter whether to drop the book, and returns null
 * if so. Network filters by configured ids or title fragments from Constants, while Local never
 * filters. serialize and parseFmIntent each handle only part of the fields that parse reads.
 */
package cn.zenrevik.offprint.parser;

import android.content.Intent;

import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public enum BookParser implements IParseByJson<BookBean> {
	/**
	 * Filters only when Constants.HAS_FILTER is on. A book is then dropped if its id is in
	 * FILTER_BOOKS or its title contains any FILTER_BOOKTEXT entry.
	 */
	Network {
		@Override
		protected boolean isFilter(int bookId,String title) {
			if(!Constants.HAS_FILTER)
				return false;
			// When filtering is on but both lists are empty, nothing is dropped.
			if(Constants.FILTER_BOOKS.size() == 0 && (Constants.FILTER_BOOKTEXT == null || Constants.FILTER_BOOKTEXT.length == 0))
				return false;
			if(Constants.FILTER_BOOKS.size() > 0 && Constants.FILTER_BOOKS.contains(bookId))
				return true;
			else{
				// The id check failed, so substring matches decide. For example, an entry "abc"
				// drops the title "xabcx".
				if(Constants.FILTER_BOOKTEXT != null && Constants.FILTER_BOOKTEXT.length > 0){
					for(String filter_text : Constants.FILTER_BOOKTEXT){
						if(title.contains(filter_text))
							return true;
					}
					return false;
				}
				else
					return false;
			}
		}
	},Local{
		@Override
		protected boolean isFilter(int bookId,String title) {
			return false;
		};
	};

	private static final String TAG = "BookParser";
	
	@Override
	public BookBean parse(JSONObject jObject) throws JSONException {
		BookBean bean = new BookBean();
		bean.mBookId = JsonUtils.getInt(jObject, "Id");
		bean.mTitle = JsonUtils.getString(jObject, "Name");
		bean.mArtist = JsonUtils.getString(jObject, "Artist", "佚名");
		bean.mCount =  JsonUtils.getInt(jObject, "Count", 0);
		// The newest chapter count starts out equal to the total count read from Count.
		bean.mNewChapter = bean.mCount;
		bean.mUpdate = JsonUtils.getString(jObject, "Update", StringUtil.Empty);
		bean.mLisCount = JsonUtils.getInt(jObject, "PlCntAll", 0);
		bean.mType = JsonUtils.getInt(jObject, "Type", ListType.NET_LIST);
		bean.mUser = JsonUtils.getString(jObject, "User", StringUtil.Empty);
		bean.mStateType = JsonUtils.getInt(jObject, "State", 0);
		String imgUrl = JsonUtils.getString(jObject, "Img", StringUtil.Empty);
		// Local books get no cover URL.
		if(bean.mType != ListType.LOCAL_LIST)
			bean.mImgUrl = UrlManager.getBookCover(bean.mBookId,imgUrl);
		// A filtered book becomes null, and JsonListParser leaves null beans out of its lists.
		if(isFilter(bean.mBookId,bean.mTitle)){
			AppLog.e(TAG, "不合法书籍：" + bean.mTitle + "_" + bean.mBookId);
			bean = null;
		}
		return bean;
	}
	
	protected abstract boolean isFilter(int bookId,String title);

	@Override
	public JSONObject serialize(BookBean bean) {
		// Every value is written as a string, numbers included. Summary, update, user, state and
		// cover fields are not kept.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("Id",String.valueOf(bean.mBookId));
		map.put("Name", bean.mTitle);
		map.put("Artist", bean.mArtist);
		map.put("Count", String.valueOf(bean.mCount));
		map.put("PlCntAll", String.valueOf(bean.mLisCount));
		map.put("Type", String.valueOf(bean.mType));
		return new JSONObject(map);
	}
	
	public BookBean parseFmIntent(Intent intent){
		if(intent == null)
			return null;
		BookBean bean = new BookBean();
		bean.mBookId = intent.getIntExtra("Id", -1);
		// An Intent without an Id extra yields null rather than a bean with id -1.
		if(bean.mBookId == -1)
			return null;
		bean.mTitle = intent.getStringExtra("Title");
		bean.mArtist = intent.getStringExtra("Artist");
		bean.mCount = intent.getIntExtra("Count", 0);
		bean.mLisCount = intent.getIntExtra("LisCount", 0);
		bean.mImgUrl = intent.getStringExtra("Img");
		bean.mType = intent.getIntExtra("Type", ListType.NET_LIST);
		return bean;
	}

}
