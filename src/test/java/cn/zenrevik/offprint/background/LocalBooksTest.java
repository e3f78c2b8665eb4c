/*
 * Covers local books end to end. Audio files are created under external storage, and getDirs must
 * list Stories and cache but not Android, DCIM or .hidden. scanFiles then writes the AllBookInfo
 * cache: one book per folder holding audio (Stories, and More with an aac and an upper-case WMA),
 * each with 2 chapters. ChapterFragment lists the Stories chapters, each with a delete button.
 * Tapping a row plays that file, and deleting a different row removes it from the list and the
 * chapter cache while playback goes on.
 */
package cn.zenrevik.offprint.background;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.data.LocalDataMgr;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.FileDirBean;
import cn.zenrevik.offprint.fragment.ChapterFragment;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalBooksTest {

	@Test
	public void scanListPlayAndDeleteLocalChapters() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = Host.launch();
		File root = Environment.getExternalStorageDirectory();
		for (String path : new String[] {"Stories/01.mp3", "Stories/02.mp3", "Stories/More/03.aac", "Stories/More/04.WMA",
				"Android/a.mp3", "DCIM/b.mp3", ".hidden/c.mp3", "cache/d.mp3"}) {
			LocalChapter.audio(root, path);
		}
		// A non-audio file; Stories still counts 2 chapters.
		new File(root, "Stories/notes.txt").createNewFile();

		List<FileDirBean> dirs = LocalDataMgr.getIns().getDirs(root);
		List<String> names = new ArrayList<String>();
		for (FileDirBean d : dirs) {
			names.add(d.name);
			// Every listed folder is checked, so the scan covers all of them.
			d.checked = true;
		}
		assertTrue(names.toString(), names.contains("Stories") && names.contains("cache")
				&& !names.contains("Android") && !names.contains("DCIM") && !names.contains(".hidden"));
		final Boolean[] scanned = {null};
		LocalDataMgr.getIns().scanFiles(dirs, new IDataGet<Boolean>() {
			public void complete(Boolean ok) {
				scanned[0] = ok;
			}

			public void onError(String msg) {
			}
		});
		// Waits for both the callback and the cache entry, up to 10 seconds.
		assertTrue(Host.waitFor(() -> scanned[0] != null && FileCache.getIns().read("Local", "AllBookInfo") != null, 10000));
		assertTrue(scanned[0]);
		List<BookBean> books = JsonListParser.parse(new JSONObject(FileCache.getIns().read("Local", "AllBookInfo")),
				"list", BookParser.Local);
		// Only two books, although cache was listed and checked with d.mp3 inside, so a folder can
		// be listed and still yield no book.
		assertEquals(2, books.size());
		BookBean stories = books.get(0);
		assertEquals("Stories", stories.mTitle);
		assertEquals(2, stories.mCount);
		assertEquals("More", books.get(1).mTitle);
		assertEquals(2, books.get(1).mCount);
		// Both books get mType 3, the same value LocalChapter.play gives a local book.
		assertEquals(3, stories.mType);
		assertEquals(3, books.get(1).mType);

		NavigationUtils.navigate(R.id.app_child_layout, new ChapterFragment(stories));
		Host.idle();
		ListView list = (ListView) main.findViewById(R.id.chapter_lv);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
		// Each row shows the file name without its extension, followed by its 删除 button text.
		assertEquals("[01, 删除, 02, 删除]", Host.visibleTexts(list).toString());

		// Position 1 is the second row, so 02.mp3 must be the file the player opens.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(Host.waitFor(() -> KwPlayer.getIns().getPlayer() != null && KwPlayer.getIns().getPlayer().isPlaying(), 10000));
		assertEquals(DataSource.toDataSource(new File(root, "Stories/02.mp3").getPath()),
				shadowOf(KwPlayer.getIns().getPlayer()).getDataSource());
		Host.idle();
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.chapter_playing_sign).getVisibility());

		// Deletes 01, the chapter that is not playing; the player must keep going.
		list.getChildAt(0).findViewById(R.id.chapter_local_delete_btn).performClick();
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1
				&& !FileCache.getIns().read("Local", stories.getLocalCacheName()).contains("01.mp3"), 5000));
		assertEquals("[02, 删除]", Host.visibleTexts(list).toString());
		assertTrue(KwPlayer.getIns().getPlayer().isPlaying());
	}
}
