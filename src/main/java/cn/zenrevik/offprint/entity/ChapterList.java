/*
 * A chapter list that also carries book-level details: summary, order, uploader info, creation
 * time and related books. Only the summary setter normalises its input; the other setters store
 * values exactly as given.
 */
package cn.zenrevik.offprint.entity;

import cn.zenrevik.offprint.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/** 听读书目录 */
public class ChapterList extends ArrayList<ChapterBean> {
	
	private static final long serialVersionUID = -6936408113571805996L;
	
	/**
	 * This is the initial text; setSummary falls back to a shorter placeholder instead.
	 */
	private String _summary = "详情简介：暂无";
	/**
	 * Lists default to in-order, so a list whose order is never set reads as ORDER_TYPE_ORDER.
	 */
	private int _orderType = BookBean.ORDER_TYPE_ORDER;
	private UserInfo _userInfo = null;
	private String _createTime = null;
	private List<BookBean> _relatedBooks = null;
	

	public String getSummary() {
		return _summary;
	}

	public void setSummary(String summary) {
		// trim runs before the check, so a null summary throws NullPointerException. A blank or
		// literal "null" value, such as " null ", becomes the placeholder.
		String s = summary.trim();
		if(StringUtil.isNullOrEmpty(s) || s.equals("null")) {
			_summary = "暂无";
		} else {
			_summary = s;
		}
	}

	public int getOrder() {
		return _orderType;
	}

	public void setOrder(int order) {
		_orderType = order;
	}

	public UserInfo getUserInfo() {
		return _userInfo;
	}

	public void setUserInfo(UserInfo _userInfo) {
		this._userInfo = _userInfo;
	}

	public void setCreateTime(String time) {
		this._createTime = time;
	}
	
	public String getCreateTime() {
		return _createTime;
	}
	
	public List<BookBean> getRelatedBook() {
		return _relatedBooks;
	}

	public void setRelatedBook(List<BookBean> _relatedBooks) {
		this._relatedBooks = _relatedBooks;
	}

}
