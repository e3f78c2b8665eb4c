/*
 * No-op IPlaylistObserver that also defines the playlist type codes.
 */
package cn.zenrevik.offprint.observers;

public class PlaylistObserver implements IPlaylistObserver{
	/**
	 * The types are distinct bits (1, 2, 4 and 8), so they can be joined with |, as in HISTORY |
	 * LOCAL = 9.
	 */
	public static final int TYPE_HISTORY = 1;
	public static final int TYPE_DOWNLOAD = 1 << 1;
	public static final int TYPE_FAVOURITE = 1 << 2;
	public static final int TYPE_LOCAL = 1 << 3;
	
	@Override
	public void onListChanged(int playlistType) {
	}

}
