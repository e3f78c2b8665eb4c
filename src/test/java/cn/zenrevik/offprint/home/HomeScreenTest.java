package cn.zenrevik.offprint.home;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.GetBookBean4Url;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeScreenTest {

	/** Launcher intent → WelcomeActivity → MainActivity: mini-player bar, and the home page from the server. */
	@Test
	public void launcherIntentShowsHomeCategoriesWithCarouselAndFooter() {
		Host.server();
		Activity main = Host.launch();
		assertTrue(main instanceof MainActivity);
		assertTrue(main.findViewById(R.id.play_pause_btn).isShown());
		View list = main.findViewById(R.id.list_lv);
		// the root category's children in stubs/catalog.json: name (twice) and episode count
		List<String> categories = Arrays.asList("评书", "评书", "共11回", "相声小品", "相声小品", "共2回",
				"有声小说", "有声小说", "共5回", "儿童故事", "儿童故事", "共2回", "戏曲曲艺", "戏曲曲艺", "共301回");
		Host.waitFor(() -> Host.visibleTexts(list).equals(categories), 20000);
		assertEquals(categories, Host.visibleTexts(list));
		ViewPager carousel = (ViewPager) main.findViewById(R.id.adver_vp);
		assertTrue(carousel.isShown());
		assertEquals(3, carousel.getAdapter().getCount());
		assertTrue(main.findViewById(R.id.home_footer).isShown());
	}

	/** Home type 3: the fixed books (home_book_ids) are delivered once each has answered, a failed one too. */
	@Test
	public void fixedBooksAreDeliveredWhenADetailRequestFails() {
		Host.server();
		List<List<BookBean>> got = new ArrayList<>();
		GetBookBean4Url.getIns().setChangeListener(got::add); // id 1 is not in the catalogue: 404
		assertTrue(Host.waitFor(() -> !got.isEmpty(), 20000));
		assertEquals(0, got.get(0).size());
	}
}
