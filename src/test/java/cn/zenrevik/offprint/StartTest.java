package cn.zenrevik.offprint;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherIntentReachesMainScreen() {
		Host.server();
		Activity main = Host.launch();
		assertTrue(main instanceof MainActivity);
		assertNotNull(main.findViewById(R.id.play_pause_btn));
		assertTrue(Host.waitFor(() -> Host.visibleTexts(main.getWindow().getDecorView()).contains("评书"), 20000));
		System.out.println(Host.visibleTexts(main.getWindow().getDecorView()));
	}
}
