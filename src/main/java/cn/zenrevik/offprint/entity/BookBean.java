/*
 * Describes one audiobook and is Serializable, so the whole object can be written out or passed
 * along. The derived getters build everything from the public fields: a display title, a signature
 * key, a cover address and a cache file name. The cache file name exists only for local books.
 * mType decides local versus network handling by comparing with ListType.LOCAL_LIST. The class can
 * also pack its basic fields into a launcher shortcut intent aimed at MainActivity.
 */
package cn.zenrevik.offprint.entity;

import android.content.Intent;

import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.StringUtil;

import java.io.Serializable;

/** 书籍信息 */
public class BookBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int STATE_TYPE_NULL = 0; // 默认
	public static final int STATE_TYPE_FINISHED = 1; // 完成
	public static final int STATE_TYPE_UNFINISH = 2; // 未完成
	public static final int STATE_TYPE_UNKNOWN = 3; // 未知

	public static final int ORDER_TYPE_NULL = 0; // 默认
	public static final int ORDER_TYPE_ORDER = 1; // 顺序
	public static final int ORDER_TYPE_REVERSE = 2; // 倒序
	public static final int ORDER_TYPE_UNKNOWN = 3; // 未知

	public int mBookId; // 书籍ID

	public String mTitle; // 名称
	public String mArtist; // 演播
	public String mDigest; // 摘要
	public String mSummary; //摘要
	public int mCount; // 集数
	public int mLisCount; // 听过人数
	public int mHotIndex; // 热度
	public String mImgUrl; // 图片url
	public int mStateType;  //0默认，1完本，2连载，3未知
	public String mUpdate;
	public String mUser; //上传者
	public String mCat;
	public int mOrderType; // 0默认，1顺序，2倒序，3未知
	public int mNewChapter; //订阅图书新增集数
	public int mIncreaseCount; // 订阅图书集数增量
	/**
	 * Takes the ListType values; only LOCAL_LIST (3) counts as local, in isLocal and getLocalCacheName.
	 */
	public int mType; //2:网络图书 3:本地图书
	
	
	/**
	 * 返回书籍名称
	 */
	public final String getWholeTitle() {
		// A null or empty artist gives the bare title; otherwise title "A" with artist "B" gives
		// "A - B".
		return StringUtil.isNullOrEmpty(mArtist) ? mTitle : mTitle + " - " + mArtist;
	}

	/**
	 * 返回书籍签名key
	 */
	public final String getSigKey() {
		// 图书ID摘要_图书类型
		return mBookId + mDigest + "_" + mType;
	}

	/**
	 * 返回书籍封面
	 */
	public final String getCover()
	{
		// UrlManager is asked for a cover only when mImgUrl is null or empty, and it then receives
		// that empty value along with the ID. A non-empty mImgUrl is returned unchanged.
		return StringUtil.isNullOrEmpty(mImgUrl) ? UrlManager.getBookCover(mBookId, mImgUrl) : mImgUrl;
	}
	
	/** 本地图书缓存文件名 */
	public final String getLocalCacheName()
	{
		/** xxx_local */
		if (mType != ListType.LOCAL_LIST)
		{
			// Network books have no cache name, so callers must handle null here.
			return null;
		}
		
		// For example, book 42 gives "42_local".
		return mBookId + "_local";
	}
	
	@Override
	public final String toString()
	{
		return "tableid = " + mBookId + "; title = " + mTitle + "; count = " + mCount + "; popularity = " + mHotIndex + "; imageurl = " + mImgUrl + "; newchapter = "+ mNewChapter + " ;";
	}

	/**
	 * The defaults keep a fresh book usable: getSigKey gets an empty digest instead of the text
	 * null, and getWholeTitle gets a placeholder artist suffix.
	 */
	public BookBean() {
		mDigest = "";
		mArtist = "佚名";
	}

	/**
	 * Fields not passed here keep Java defaults: mDigest is null, mSummary is null and mType is 0.
	 * Because mType is 0, a book built this way is never local.
	 */
	public BookBean(int id,String title,String artist,int count,int lisCount,String imgUrl,int statetype){
		mBookId = id;
		mTitle = title;
		mArtist = artist;
		mCount = count;
		mLisCount = lisCount;
		mImgUrl = imgUrl;
		mStateType = statetype;
	}
	/**
	 * 空书籍
	 */
	public static BookBean getEmpty()
	{
		return new BookBean();
	}

	/** 空书籍或者图书ID为0的都属于空书籍 */
	public static boolean isEmpty(BookBean book)
	{
		// Treats ID 0 as empty, so a book from getEmpty, whose ID is never set, counts as empty.
		return book == null || book.mBookId == 0;
	}
	public boolean isLocal()
	{
		return mType == ListType.LOCAL_LIST;
	}
	public Intent getShortcurIntent()
	{
		// Uses the launcher's install-shortcut action, carrying the book fields as extras under
		// the keys Id, Title, Artist, Count, LisCount, Img and Type.
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("Id",mBookId);
		shortcutIntent.putExtra("Title", mTitle);
		shortcutIntent.putExtra("Artist", mArtist);
		shortcutIntent.putExtra("Count", mCount);
		shortcutIntent.putExtra("LisCount", mLisCount);
		shortcutIntent.putExtra("Img", mImgUrl);
		shortcutIntent.putExtra("Type", mType);
		shortcutIntent.setClassName("cn.zenrevik.offprint", "cn.zenrevik.offprint.view.MainActivity");
		// The intent is only built and returned; nothing is sent here, so delivering it is up to
		// the caller.
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return shortcutIntent;
	}
}
