package cn.zenrevik.offprint.playback;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.zenrevik.offprint.data.RecentDataMgr;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayFromIntentTest {

	@Test
	public void intentCarryingABookPlaysItsFirstChapterOnceTheServiceIsConnected() {
		Bundle book = new Bundle();
		book.putInt("Id", 1002);
		book.putString("Title", "水浒传");
		book.putString("Artist", "李长顺");
		book.putInt("Count", 3);
		Host.server();
		Host.sdCard(1024);
		// last heard when the book had more chapters: the saved index is past the end of the list
		RecentBean recent = new RecentBean();
		recent.mBookId = 1002;
		recent.mIndex = 5;
		RecentDataMgr.instance().update(recent, true);
		Host.launch(book);
		// chapter 1 has a Path: fetched through getResUrl, cached under its own extension
		Steps.await(() -> Steps.playing(100201));
		assertEquals(44 + 8000 * 10, new File(DirUtils.getDirectory(DirUtils.TEMP_CACHE), "100201.mp3.ktmp").length());
	}
}
