/*
 * Test helper that creates audio files of a fixed size and plays a one-chapter local book through
 * KwPlayer. play builds the book and chapter beans, puts the file at external storage/book/chapter
 * and returns only once the player reports that it is playing.
 */
package cn.zenrevik.offprint.background;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertTrue;

/** Plays a local book's chapter through the app's own player (KwPlayer, AudioPlayerImpl's local path). */
final class LocalChapter {

	private LocalChapter() {
	}

	/** An audio file of about one minute for the stand-in decoder (8 bytes a millisecond). */
	static File audio(File dir, String name) throws IOException {
		File f = new File(dir, name);
		// Makes the parent folders, so nested names such as Stories/More/03.aac work.
		f.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// 44 + 8 × 60000 = 480044 bytes.
			raf.setLength(44 + 8 * 60000);
		}
		return f;
	}

	static void play(String book, String chapter) throws IOException {
		BookBean b = new BookBean();
		b.mBookId = -7;
		b.mTitle = book;
		b.mArtist = "本地资源";
		b.mType = 3;
		ChapterBean c = new ChapterBean();
		c.mBookId = b.mBookId;
		c.mRid = -8;
		c.mName = chapter;
		c.mFilePath = audio(new File(Environment.getExternalStorageDirectory(), book), chapter).getPath();
		List<ChapterBean> list = new ArrayList<ChapterBean>();
		list.add(c);
		// Index 0 is the only chapter in the list.
		assertTrue(KwPlayer.getIns().playByIndex(b, list, 0));
		assertTrue(Host.waitFor(() -> KwPlayer.getIns().getPlayer() != null && KwPlayer.getIns().getPlayer().isPlaying(), 10000));
	}
}
