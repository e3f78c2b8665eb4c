/*
 * Holds the book and chapter list being played, a cursor mIndex into that list and a saved
 * position. The constructor and updateCurrentPlay set the cursor; getNext, getPrev and delete move
 * it. Several getters read the current chapter through getCurrentChapterBean and return defaults
 * when the book or list is absent. getRecentBean takes a snapshot of this state, and the download
 * getters build new DownloadBean records for the current or following chapter.
 */
package cn.zenrevik.offprint.player;

import android.support.v4.app.FragmentActivity;

import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.StringUtil;

import java.util.List;

public class CurrentPlay {
	private static String TAG = "CurrentPlay";
	private BookBean mCurBook;
	private List<ChapterBean> mChapterList;
	/**
	 * The constructor and updateCurrentPlay set this to -1 only for a null or empty list. delete
	 * can leave it at 0 after removing the last chapter.
	 */
	private int mIndex = -1;
	/**
	 * getRecentBean saves this value, and getNext and getPrev reset it to 0 whenever they change
	 * chapter.
	 */
	public int mPosition;
	public FragmentActivity mActivity;

	public CurrentPlay(BookBean book, List<ChapterBean> chapterList, int index) {
		mChapterList = chapterList;
		// On a non-empty list, an out-of-range index falls back to the first chapter; for example,
		// index 7 with 5 chapters gives 0.
		if (chapterList == null || chapterList.size() == 0)
			mIndex = -1;
		else if (index < 0 || index >= chapterList.size())
			mIndex = 0;
		else
			mIndex = index;
		mCurBook = book;
	}

	public BookBean getBook() {
		return mCurBook;
	}
	
	public int getBookId(){
		return mCurBook == null ? -1 : mCurBook.mBookId; 
	}

	public int getType() {
		if (mCurBook != null)
			return mCurBook.mType;
		AppLog.v(TAG, "当前图书为空");
		return ListType.LOCAL_LIST;
	}
	
	public int getOrderType(){
		if(mCurBook != null)
			return mCurBook.mOrderType;
		AppLog.v(TAG, "当前图书为空");
		return BookBean.ORDER_TYPE_NULL;
	}

	public String getBookArtist() {
		if (mCurBook == null || StringUtil.isNullOrEmpty(mCurBook.mArtist))
			return "佚名";
		else
			return mCurBook.mArtist;
	}

	public List<ChapterBean> getChapters() {
		return mChapterList;
	}

	public String getChapterName() {
		ChapterBean bean = getCurrentChapterBean();
		return bean == null ? "" : bean.mName;
	}

	public int getChapterCount() {
		return mChapterList == null ? 0 : mChapterList.size();
	}

	public String getBookTitle() {
		return mCurBook == null ? "" : mCurBook.mTitle;
	}

	public String getBookSummary() {
		return mCurBook == null ? "" : mCurBook.mSummary;
	}

	public void delete(int rid) {
		if (mChapterList == null || mChapterList.size() == 0)
			return;
		int index = 0;
		// The removal inside the for-each is followed at once by a return, so the loop never
		// continues over the changed list.
		for (ChapterBean bean : mChapterList) {
			if (bean.mRid == rid) {
				mChapterList.remove(bean);
				// A removal at or before the cursor moves it back one, stopping at 0. With mIndex
				// 3, deleting index 1 gives 2 and keeps the same chapter, while deleting index 3
				// lands on the previous chapter.
				if (index <= mIndex)
					mIndex = Math.max(0, mIndex - 1);
				return;
			}
			index++;
		}
	}

	public DownloadBean getPlayDownloadBean() {
		ChapterBean bean = getCurrentChapterBean();
		return bean == null ? null : innerGetDownload(bean);
	}

	public DownloadBean getPreDOwnloadBean() {
		ChapterBean bean = null;
		// Looks one past the cursor without wrapping, so it returns null at the last chapter or
		// when there are no chapters.
		int index = mIndex + 1;
		if (index < 0 || mChapterList == null || mChapterList.size() == 0
				|| index >= mChapterList.size())
			;
		else
			bean = mChapterList.get(index);
		return bean == null ? null : innerGetDownload(bean);
	}

	public RecentBean getRecentBean() {
		RecentBean bean = new RecentBean();
		bean.mCount = getChapterCount();
		bean.mIndex = mIndex;
		bean.mPosition = mPosition;
		bean.mBookId = getBookId();
		bean.mType = getType();
		bean.mArtist = getBookArtist();
		bean.mImgUrl = getImgUrl();
		bean.mSummary = getBookSummary();
		bean.mTitle = getBookTitle();
		bean.mRid = getCurrentRid();
		bean.mChapterTitle = getCurChapterTitle();
		return bean;
	}

	/**
	 * A missing cover gives a single space, not an empty string.
	 */
	public String getImgUrl() {
		return mCurBook != null && mCurBook.mImgUrl != null ? mCurBook.mImgUrl
				: " ";
	}

	public String getCount() {
		// The index is zero-based, the label counts from 1.
		return "第" + (mIndex + 1) + "回";
	}

	public int getCurrentRid() {
		ChapterBean bean = getCurrentChapterBean();
		return bean == null ? -1 : bean.mRid;
	}

	public String getCurChapterTitle() {
		ChapterBean bean = getCurrentChapterBean();
		return bean == null ? null : bean.mName;
	}

	public boolean isDataAvaliable() {
		if (mChapterList == null)
			return false;
		return mIndex >= 0 && mIndex < mChapterList.size();
	}

	public boolean isEmpty() {
		return mChapterList == null || mChapterList.size() == 0;
	}

	public boolean isFirst() {
		return mIndex == 0;
	}

	public boolean isLast() {
		return mChapterList == null || mChapterList.size() == 0
				|| mIndex == mChapterList.size() - 1;
	}

	public int getCurrentIndex() {
		return mIndex;
	}

	/**
	 * An index past the end yields the last chapter instead of throwing.
	 */
	public ChapterBean getCurrentChapterBean() {
		ChapterBean bean = null;
		if (mIndex != -1 && mChapterList != null && mChapterList.size() != 0) {
			if (mIndex < mChapterList.size())
				bean = mChapterList.get(mIndex);
			else
				bean = mChapterList.get(mChapterList.size() - 1);
		}
		return bean;
	}

	public ChapterBean getNext() {

		ChapterBean bean = null;
		if (mChapterList == null || mChapterList.size() == 0)
			bean = null;
		else {
			// Wraps around, so with 4 chapters index 3 moves to 0. The pre-increment moves a
			// cursor of -1 to 0.
			mIndex = (++mIndex) % mChapterList.size();
			mPosition = 0;
			bean = mChapterList.get(mIndex);
		}
		return bean;
	}

	public ChapterBean getPrev() {
		ChapterBean bean = null;
		// Unlike getNext, there is no wrap from the first chapter: index 0 returns null and leaves
		// the cursor where it is. Otherwise index 2 of 5 gives (2+5-1)%5 = 1.
		if (mIndex == 0 || mChapterList == null || mChapterList.size() == 0)
			bean = null;
		else {
			int count = mChapterList.size();
			mIndex = (mIndex + count - 1) % count;
			mPosition = 0;
			bean = mChapterList.get(mIndex);
		}
		return bean;
	}

	public String getChapterArtist() {
		// Falls back to the book's artist when the cursor is out of range or the chapter has no
		// artist.
		if (mChapterList == null || mIndex >= mChapterList.size() || mIndex < 0)
			return getBookArtist();
		ChapterBean chapterBean = mChapterList.get(mIndex);
		if (chapterBean == null || StringUtil.isNullOrEmpty(chapterBean.mArtist))
			return getBookArtist();
		else
			return chapterBean.mArtist;

	}
	
	/**
	 * Unlike the constructor, restarts at the first chapter whatever the old cursor was, and
	 * leaves mPosition unchanged.
	 */
	public void updateCurrentPlay(List<ChapterBean> chapterList){
		mChapterList = chapterList;
		if (chapterList == null || chapterList.size() == 0)
			mIndex = -1;
		else
			mIndex = 0;
	}

	/**
	 * Builds a new waiting record with zero progress and an empty signature and format. The
	 * directory and cover come from the current book, the rest from the chapter.
	 */
	private DownloadBean innerGetDownload(ChapterBean bean) {
		if (bean == null)
			return null;
		DownloadBean loaderBean = new DownloadBean();
		loaderBean.mBookId = mCurBook.mBookId;
		loaderBean.mRid = bean.mRid;
		loaderBean.mDirectory = mCurBook.getWholeTitle();
		loaderBean.mTitle = bean.mName;
		loaderBean.mStatus = DownloadState.WAITING;
		loaderBean.mTotalLen = 0;
		loaderBean.mDownloadLen = 0;
		loaderBean.mSig = "";
		loaderBean.mProgress = 0;
		loaderBean.mFormat = "";
		loaderBean.mArtist = bean.mArtist;
		loaderBean.mDuration = bean.mDuration;
		loaderBean.mIndex = bean.mIndex;
		loaderBean.mResPath = bean.mResPath;
		loaderBean.mBitrate = bean.mBitrate;
		loaderBean.mImgUrl = mCurBook.mImgUrl;
		return loaderBean;
	}
}
