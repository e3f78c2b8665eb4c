/*
 * Fetches details for each book id in a comma-separated string resource, builds a BookBean from
 * each JSON reply, and passes the collected list to one listener once every request has answered.
 * A lazily created singleton starts all requests from its constructor. Remote results go to
 * analysis and errors go to fail, and both count toward the completion check in answered. The
 * listener is called directly, so it has to be set before the last reply arrives.
 */
package cn.zenrevik.offprint.util;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.RequestPovider;
import cn.zenrevik.offprint.simplenetwork.UrlManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 
 * 通过网络接口，根据主页推荐的书籍id获得对应的BookBean
 */
public class GetBookBean4Url {

	static GetBookBean4Url Instance;

	private GetBookInterface listener;// 回调

	List<BookBean> books= new ArrayList<BookBean>();
	List<Integer> ids = new ArrayList<Integer>();
	/** 请求失败的书籍数 */
	int failed;
	private String[] bookIds;
	public void setChangeListener(GetBookInterface listener) {
		this.listener = listener;
	}

	private GetBookBean4Url() {
		bookIds = CommonUtil.getString(R.string.home_book_ids).split(",");
		getBooks(bookIds);
	}

	/**
	 * The first call builds the instance and so starts the requests; later calls return the same
	 * object without fetching again.
	 */
	public static GetBookBean4Url getIns() {
		if (Instance == null) {
			Instance = new GetBookBean4Url();
		}
		return Instance;
		
	}

	public void getBooks(String[] bookIds) {
		for (String bookId : bookIds) {
			// A non-numeric id throws NumberFormatException here, which ends the loop, so no later
			// ids are requested.
			int id = Integer.parseInt(bookId);

			KwUrl url = UrlManager.getBookDetails(id);

			RequestPovider.byJson().asyncGet(url,

			new HttpRequestListener.CacheListener<JSONObject>() {
				@Override
				public void onCacheResult(JSONObject result) {
				}
			}, false, new HttpRequestListener.RemoteListener<JSONObject>() {
				@Override
				public void onRemoteResult(JSONObject result) {
					analysis(id, result);
				}
			}, new HttpRequestListener.ErrorListener() {

				@Override
				public void onError(HttpResult re) {
					fail();
				}
			});
		}
	}

	/**
	 * Synchronized together with fail so that the list and the failure count are changed and
	 * checked under the same lock; books are stored in reply order, not id order.
	 */
	public synchronized void analysis(int id, JSONObject json) {
		BookBean book = new BookBean();
		book.mBookId = id;
		book.mTitle = JsonUtils.getString(json, "Name", "\u4f5a\u540d");
		book.mArtist = JsonUtils.getString(json, "Artist", "\u4f5a\u540d");
		book.mCount = JsonUtils.getInt(json, "Count", 0);
		book.mNewChapter = book.mCount;
		book.mCat = JsonUtils.getString(json, "Cat", "\u4f5a\u540d");
		String img = JsonUtils.getString(json, "Img", StringUtil.Empty);
		if (book.mType != ListType.LOCAL_LIST) {
			book.mImgUrl = UrlManager.getBookCover(book.mBookId, img);
		}
		books.add(book);
		answered();
	}

	/** A failed request counts as answered, so the books that did arrive are still delivered. */
	public synchronized void fail() {
		failed++;
		answered();
	}

	private void answered() {
		// 所有书籍都已应答（含失败的）后回调
		if(books.size() + failed == bookIds.length){
		    listener.goBackBooks(books);
		}
	}

	public void setBook(List<BookBean> books){
		
	}

	public interface GetBookInterface {
		public void goBackBooks(List<BookBean> books);
	}
}
