/*
 * Turns one JSON category entry into a CategoryBean and resolves its icon name to a URL; callers
 * share the single instance returned by getIns.
 */
package cn.zenrevik.offprint.parser;

import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryParser implements IParseByJson<CategoryBean> {

	private static CategoryParser _ins = new CategoryParser();
	
	private CategoryParser(){}
	
	@Override
	public CategoryBean parse(JSONObject jObject) throws JSONException {
		CategoryBean bean = new CategoryBean();
		bean.Name = JsonUtils.getString(jObject, "Name");
		bean.CatId = JsonUtils.getInt(jObject, "Id");
		bean.Type = JsonUtils.getInt(jObject, "Type");
		bean.Count = JsonUtils.getInt(jObject, "Count", 0);
		String image = JsonUtils.getString(jObject, "Img", StringUtil.Empty);
		// An absent or empty Img stays empty and is not passed to UrlManager.
		if(!StringUtil.isNullOrEmpty(image))
			image = UrlManager.getCatIcon(image);
		bean.Img = image;
		return bean;
	}

	@Override
	public JSONObject serialize(CategoryBean bean) {
		// Returning null makes JsonListParser.serialize leave categories out of its output.
		return null;
	}
	
	public static CategoryParser getIns(){
		return _ins;
	}

}
