/*
 * Holds one chapter's metadata plus runtime flags for playback errors, playing state and cache
 * state.
 */
package cn.zenrevik.offprint.entity;

/** 听读书目录 */
public class ChapterBean {
	public int mBookId; // 听读书ID
	public String mName; // 名称
	public String mArtist; // 演播
	public int mDuration; // 时长
	public String mFilePath; // 播放地址
	public int mRid; // 歌曲ID
	public boolean mIsError = false; // 是否播放异常
	public boolean mIsPlaying = false; // 是否在播放
	public int mIndex; // 第几集
	public int mBitrate;  //歌曲bitrate
	public int mHotIndex; //热度
	/**
	 * Starts as an empty string rather than null; DownloadBean copies it into its own mResPath.
	 */
	public String mResPath = ""; //资源路径
	/**
	 * -1 is the starting cache state, before any other value is assigned.
	 */
	public int mCacheState = -1; //缓存状态
	
	@Override
	public final String toString()
	{
		return "name = " + mName + "; artist = " + mArtist + "; duration = " + mDuration + "; rid = " + mRid + "; popularity = " + mHotIndex + "; error = " + mIsError + "; loadStatus = " + mCacheState + "; playing = " + mIsPlaying + " ;";
	}
}
