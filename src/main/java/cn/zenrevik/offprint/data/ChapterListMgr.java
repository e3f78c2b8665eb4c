/*
 * Fetches a book's chapter list and hands it to an IDataGet handler: local books go to
 * LocalDataMgr, others are requested as JSON, where a cached response may arrive before the remote
 * one. refreshData parses each response, and initChapter marks every chapter with download state,
 * playing and error flags and a 1-based index. The result also carries order, user info, creation
 * date, related books and summary. Offline errors fall back to a list built from the book's
 * download records.
 */
package cn.zenrevik.offprint.data;

import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.entity.UserInfo;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.ChapterParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.RequestPovider;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 数据管理，对外提供精细的，完整的数据
 * 
 */
public class ChapterListMgr {
	/**
	 * Created eagerly when the class loads; the constructor is private, so getIns returns this one
	 * instance.
	 */
	private static ChapterListMgr _ins = new ChapterListMgr();

	/**
	 * Passes isAlwaysSendError as false, so a request error after a cached list was delivered is
	 * not reported.
	 */
	public void getChapters(final BookBean book,
			final IDataGet<ChapterList> handler, boolean isCacheOK) {
		getChapters(book, handler, isCacheOK, false);
	}

	/**
	 * 获取歌单列表
	 */
	public void getChapters(final BookBean book,
			final IDataGet<ChapterList> handler, final boolean isCacheOK,
			final boolean isAlwaysSendError) {
		// Set once this request's cached response has produced a non-empty chapter list; it
		// decides whether its later remote result and error still reach the handler. It belongs to
		// this request alone, so another request in flight cannot set or reset it.
		final boolean[] isCacheAvalible = {false};
		if (book == null) {
			onSendError(handler, "The book is null");
			return;
		}

		// 从本地获取时，直接从本地获取
		if (book.isLocal()) {
			// Local books never go to the network; LocalDataMgr completes with null when the book
			// is not in its list.
			LocalDataMgr.getIns().getChapters(book, handler);
			return;
		}

		KwUrl url = UrlManager.getSongList(book.mBookId);
		// The cached response goes to refreshData as a cache result, which can set isCacheAvalible
		// before the remote or error callback checks it.
		RequestPovider.byJson().asyncGet(url, new HttpRequestListener.CacheListener<JSONObject>() {

			@Override
			public void onCacheResult(JSONObject response) {
				refreshData(handler, response, book.mBookId, true, isCacheAvalible);
			}
		}, true, new HttpRequestListener.RemoteListener<JSONObject>() {

			@Override
			public void onRemoteResult(JSONObject response) {
				// Remote data is parsed when no cached list was delivered, or when the caller did
				// not accept cache; in the second case the handler may receive complete twice.
				// Example: isCacheOK is true and the cache gave 10 chapters, so the remote result
				// is dropped.
				if (!isCacheAvalible[0] || !isCacheOK) {
					refreshData(handler, response, book.mBookId, false, isCacheAvalible);
				}
			}
		}, new HttpRequestListener.ErrorListener() {
			@Override
			public void onError(HttpResult re) {
				// Offline, the error falls back to downloaded chapters; online (a server error) the
				// handler gets the error.
				if (isAlwaysSendError || !isCacheAvalible[0]) {
					ChapterList clist = NetworkStateUtil.isAvaliable() ? null : getDownloadChapters(book);
					if (clist == null)
						onSendError(handler, "没有可用资源");
					else
						onSuccess(handler, clist);
				}
			}
		});
	}

	private void refreshData(IDataGet<ChapterList> listener, JSONObject data,
			int bookId, boolean isCache, boolean[] isCacheAvalible) {
		try {
			List<ChapterBean> datalist = JsonListParser.parse(data, "Chapters",
					ChapterParser.Network);
			// Runs before any reversal, so mIndex follows server order: chapters A, B, C get 1, 2,
			// 3, and after a reverse the list is C, B, A with indexes 3, 2, 1.
			initChapter(datalist, bookId);
			if (datalist == null || datalist.size() <= 0) {
				// An empty result is reported only when no cached list was delivered, so a good
				// cached list is not followed by an error.
				if (!isCacheAvalible[0]) {
					onSendError(listener, "Empty data");
				}
				return;
			}

			// Only a non-empty cache result sets the flag; a remote result leaves it unchanged.
			if (isCache) {
				isCacheAvalible[0] = true;
			}
			/**
			 * 当逆序标识Ni为2时，需要对章节顺序进行翻转
			 */
			int orderType = JsonUtils.getInt(data, "Ni", 0);
			if (orderType == BookBean.ORDER_TYPE_REVERSE) {
				Collections.reverse(datalist);
			}

			ChapterList list = new ChapterList();
			list.addAll(datalist);
			list.setOrder(orderType);

			if (data.has("UserInfo")) {
				JSONObject userInfoJson = data.getJSONObject("UserInfo");
				if (userInfoJson != null) {
					list.setUserInfo(getUserInfo(userInfoJson));
				}
			}

			String createTime = JsonUtils.getString(data, "Create",
					StringUtil.Empty);
			if (!StringUtil.isNullOrEmpty(createTime))
				list.setCreateTime(createTime.split(" ")[0]);

			if (data.has("RelatedBooks")) {
				List<BookBean> booklist = JsonListParser.parse(data,
						"RelatedBooks", BookParser.Network);
				list.setRelatedBook(booklist);
			}
			try {
				list.setSummary(data.getString("Summary"));
			} catch (Exception e) {
			}

			onSuccess(listener, list);
		} catch (Exception e) {
			onSendError(listener, "解析失败");
		}
	}

	/**
	 * Missing fields become 0 for Id and an empty string for the rest.
	 */
	private UserInfo getUserInfo(JSONObject json) {
		UserInfo info = new UserInfo();
		info.Id = JsonUtils.getInt(json, "Id", 0);
		info.Name = JsonUtils.getString(json, "Name", StringUtil.Empty);
		info.RegTime = JsonUtils.getString(json, "RegTime", StringUtil.Empty);
		info.Intro = JsonUtils.getString(json, "Intro", StringUtil.Empty);
		info.Mail = JsonUtils.getString(json, "Mail", StringUtil.Empty);
		info.Birth = JsonUtils.getString(json, "Birth", StringUtil.Empty);
		info.Region = JsonUtils.getString(json, "Region", StringUtil.Empty);
		return info;
	}

	private void onSuccess(IDataGet<ChapterList> listener, ChapterList list) {
		if (listener != null) {
			listener.complete(list);
		}
	}

	private void onSendError(IDataGet<ChapterList> listener, String code) {
		if (listener != null) {
			listener.onError(code);
		}
	}

	/**
	 * Annotates chapters in place: mCacheState is 0 when the chapter has no download record, 1
	 * when one exists but is not COMPELETED, and 2 when completed. Downloads of type Cache are
	 * ignored, and the playing and error flags come from KwPlayer.
	 */
	private void initChapter(List<ChapterBean> list, int bookID) {
		if (list == null)
			return;
		List<DownloadBean> dList = DownloadManager.getIns()
				.getAllDownloadByBook(bookID);
		HashSet<Integer> downloadSet = new HashSet<Integer>();
		HashSet<Integer> finishedSet = new HashSet<Integer>();
		if (dList != null && dList.size() > 0) {
			for (DownloadBean bean : dList) {
				if (bean.mDType != DLoadType.Cache) {
					downloadSet.add(bean.mRid);
					if (bean.mStatus == DownloadState.COMPELETED) {
						finishedSet.add(bean.mRid);
					}
				}
			}
		}
		int curRid = KwPlayer.getIns().getCurrentChapterRid();
		int index = 1;
		for (ChapterBean bean : list) {
			if (downloadSet.contains(bean.mRid)) {
				if (finishedSet.contains(bean.mRid)) {
					bean.mCacheState = 2;
				} else {
					bean.mCacheState = 1;
				}
			} else {
				bean.mCacheState = 0;
			}

			if (curRid == bean.mRid) {
				bean.mIsPlaying = true;
			} else {
				bean.mIsPlaying = false;
			}

			if (KwPlayer.getIns().isLastPlayError(bean.mRid))
				bean.mIsError = true;
			else
				bean.mIsError = false;

			// Indexes start at 1 and follow list position; mBookId is overwritten with the
			// requested id.
			bean.mIndex = index;
			bean.mBookId = bookID;
			index++;
		}
	}

	/**
	 * Builds chapters from the book's download records, passing the book's order type to
	 * DownloadManager. Only name, duration, rid, path and bitrate are filled, and having no
	 * records yields null rather than an empty list.
	 */
	public ChapterList getDownloadChapters(BookBean book) {
		List<DownloadBean> list = DownloadManager.getIns()
				.getAllDownloadByBook(book.mBookId, book.mOrderType);
		if (list == null || list.size() == 0)
			return null;
		List<ChapterBean> listChapters = new ArrayList<ChapterBean>();
		for (DownloadBean bean : list) {
			ChapterBean chapter = new ChapterBean();
			chapter.mName = bean.mTitle;
			chapter.mDuration = bean.mDuration;
			chapter.mRid = bean.mRid;
			chapter.mResPath = bean.mDownloadPath;
			chapter.mBitrate = bean.mBitrate;
			listChapters.add(chapter);
		}
		ChapterList cplist = new ChapterList();
		cplist.addAll(listChapters);
		return cplist;
	}

	private ChapterListMgr() {
	}

	public static ChapterListMgr getIns() {
		return _ins;
	}

}
