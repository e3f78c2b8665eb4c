/*
 * Tracks one chapter download: its identity, progress counters, file locations, state and error.
 * The book-and-chapter constructor seeds a fresh WAITING task, and copy clones every field from
 * another bean. isDownloading groups the states that still count as active. The paths, file type,
 * bitrate and error code are not set by this class and are left for other code to fill.
 */
package cn.zenrevik.offprint.entity;

import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadError;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.StringUtil;

/** 下载信息 */
public class DownloadBean {
	
	/** 日志标识 */
	private static final String TAG = "DownloadBean";
	public int mBookId;
	public int mRid;
	public String mTitle;
	public String mDirectory; // 文件夹名称
	public DownloadState mStatus;
	public long mTotalLen; // 文件大小
	public long mDownloadLen; // 已下载长度
	public String mSig; // 签名
	public int mProgress; // 下载进度
	public String mFormat; 
	public String mArtist;
	public int mDuration;
	public String mDownloadPath = ""; //下载文件路径
	public String mCachePath = ""; //缓存路径
	public DLoadType mDType; //下载的文件类型
	public Exception mExp;
	public String mImgUrl = ""; //文件图片
	public String mSummary = ""; //书籍简介
	public int mBitrate; //bitrate
	public String mResPath = ""; //资源路径
	public DownloadError mErrorCode; //下载错误码
	public int mIndex;  //第几集

	/** 复制下载信息 */
	public void copy(DownloadBean bean) {
		// A field-by-field shallow copy. bean must not be null, and reference fields such as mExp
		// end up shared. A field added to the class must also be added here, or copies will
		// silently drop it.
		this.mBookId = bean.mBookId;
		this.mRid = bean.mRid;
		this.mDirectory = bean.mDirectory;
		this.mTitle = bean.mTitle;
		this.mStatus = bean.mStatus;
		this.mTotalLen = bean.mTotalLen;
		this.mDownloadLen = bean.mDownloadLen;
		this.mSig = bean.mSig;
		this.mProgress = bean.mProgress;
		this.mFormat = bean.mFormat;
		this.mArtist = bean.mArtist;
		this.mDuration = bean.mDuration;
		this.mCachePath = bean.mCachePath;
		this.mDownloadPath = bean.mDownloadPath;
		this.mDType = bean.mDType;
		this.mExp = bean.mExp;
		this.mImgUrl = bean.mImgUrl;
		this.mSummary = bean.mSummary;
		this.mBitrate = bean.mBitrate;
		this.mResPath = bean.mResPath;
		this.mErrorCode = bean.mErrorCode;
		this.mIndex = bean.mIndex;
	}

	/**
	 * Leaves every field at its declared default: empty strings for paths and resources, and null
	 * for status and type.
	 */
	public DownloadBean() {

	}

	/** 通过参数构造下载实体类 */
	public DownloadBean(BookBean book, ChapterBean chapter) {

		// With a missing book or chapter the error is only logged, so the object keeps its
		// defaults, including a null status, and no exception is thrown.
		if(book == null || chapter == null){
			AppLog.e(TAG, "书籍或章节信息为空");
			return;
		}

		// The chapter's artist wins; the book's artist is used only when the chapter's is null or
		// empty.
		String artist = StringUtil.isNullOrEmpty(chapter.mArtist) ? book.mArtist
				: chapter.mArtist;
		this.mBookId = book.mBookId;
		this.mRid = chapter.mRid;
		// The folder name is the whole title, for example "Title - Artist", or just the title when
		// the artist is empty.
		this.mDirectory = book.getWholeTitle(); // 文件夹名称
		this.mTitle = chapter.mName;
		// A new task always starts WAITING, with zero lengths and progress and an empty signature
		// and format.
		this.mStatus = DownloadState.WAITING;
		this.mTotalLen = 0;
		this.mDownloadLen = 0;
		this.mSig = "";
		this.mProgress = 0;
		this.mFormat = "";
		this.mArtist = artist;
		this.mDuration = chapter.mDuration;
		this.mIndex = chapter.mIndex;
		this.mImgUrl = book.mImgUrl;
		this.mSummary = book.mSummary;
		// mDownloadPath, mCachePath, mDType, mBitrate and mErrorCode are not set here and keep
		// their defaults.
		this.mResPath = chapter.mResPath;
	}

	/**
	 * 是否正在下载
	 * 
	 * @return 是否有下载任务在执行
	 */
	public Boolean isDownloading() {
		// WAITING, PREPARING and DOWNLODING count as active. Any other state, or a null status,
		// returns false.
		if (mStatus == DownloadState.WAITING
				|| mStatus == DownloadState.PREPARING
				|| mStatus == DownloadState.DOWNLODING) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "DownloadBean [mBookId=" + mBookId + ", mRid=" + mRid
				+ ", mTitle=" + mTitle + ", mDirectory=" + mDirectory
				+ ", mTotalLen=" + mTotalLen + ", mDownloadLen="
				+ mDownloadLen + ", mSig=" + mSig + ", mProgress="
				+ mProgress + ", mFormat=" + mFormat + ", mArtist=" + mArtist
				+ ", mDownloadPath=" + mDownloadPath
				+ ", mCachePath=" + mCachePath + ", mDuration="
				+ mDuration + ", mDType=" + mDType + ", mIndex=" + mIndex
				+ ", mStatus=" + mStatus + ", mExp=" + mExp + ", mErrorCode="
				+ mErrorCode + ", mImgUrl=" + mImgUrl + ", mSummary="
				+ mSummary + ", mBitrate=" + mBitrate + ", mResPath="
				+ mResPath  + "]";
	}
}
