/*
 * Contract for an audio player driven by a CurrentPlay playlist: starting playback, moving to the
 * previous or next item, pausing and resuming, seeking, and teardown. It also exposes the
 * playlist, the duration, the playing state and the underlying Android MediaPlayer.
 */
package cn.zenrevik.offprint.media;

import android.media.MediaPlayer;

import cn.zenrevik.offprint.player.CurrentPlay;

/**
 * 音频播放器接口类
 */
public interface IAudioPlayer {
	/**
	 * 播放音频
	 */
	public void play(CurrentPlay playlist);

	/**
	 * 播放上一个音频
	 * 
	 * @return 是否有上一个音频
	 */
	public boolean prev();

	/**
	 * 播放下一个音频
	 * 
	 * @return 是否有下一个音频
	 */
	public boolean next();

	/**
	 * 暂停时播放，播放时暂停
	 */
	public void pauseOrResume();

	/**
	 * 暂停播放
	 */
	public void pause();

	/**
	 * 恢复播放
	 */
	public void resume();

	/**
	 * 停止播放
	 */
	public void stop();

	public boolean isPlaying();

	public void setPlaylist(CurrentPlay playlist);

	public CurrentPlay getPlaylist();

	public boolean canSeek();

	public boolean seek(int progress);

	public MediaPlayer getPlayer();

	public void onDestroy();

	public int getDuration();

}
