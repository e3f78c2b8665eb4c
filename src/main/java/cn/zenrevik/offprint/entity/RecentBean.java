/*
 * A book extended with its last played chapter, chapter index, playback position and access time.
 */
package cn.zenrevik.offprint.entity;

/** 最近播放 */
public class RecentBean extends BookBean {

	private static final long serialVersionUID = 1L;

	public int mRid; // 歌曲Id
	public int mIndex; // 播放章节
	public int mPosition; // 最后播放位置
	public String mChapterTitle; // 最后播放章节名称
	public int mLastAccessTime;

}
