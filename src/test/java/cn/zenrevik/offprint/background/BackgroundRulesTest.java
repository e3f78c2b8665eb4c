/*
 * Robolectric tests of three start-up and background rules. The lock screen receiver registers
 * only once and starts no activity when the screen goes off while nothing plays. AppContext.init
 * completes when the manifest meta-data lacks a channel entry, leaving the channel empty and MODEL
 * taken from Build. A local scan with unmounted storage reports false on the main thread and
 * caches no book list. Each test sets platform state through Robolectric shadows and then calls
 * the app code directly.
 */
package cn.zenrevik.offprint.background;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.data.LocalDataMgr;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.entity.FileDirBean;
import cn.zenrevik.offprint.receiver.lockscreen.LockScreenReceiver;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {

	@Test
	public void screenOffWithNothingPlayingShowsNoLockScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// The first register returns true and the second returns false, so a second registration
		// is refused.
		assertTrue(LockScreenReceiver.register(app));
		assertFalse(LockScreenReceiver.register(app));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered through the main looper, which has to run before any started
		// activity can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A manifest with meta-data, none of it the channel: the start runs to its end all the same. */
	@Test
	public void startWithoutAChannelEntryCompletes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bundle other = new Bundle();
		other.putString("OTHER_KEY", "x");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = other;
		// Clears the static inited flag, and MODEL on the next line, so the later asserts can only
		// pass if this init call set them.
		Field inited = AppContext.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.setBoolean(null, false);
		AppContext.MODEL = null;
		assertTrue(AppContext.init(app));
		assertEquals("", AppContext.UMENG_CHANNEL);
		assertEquals(Build.MODEL, AppContext.MODEL);
	}

	@Test
	public void scanWithoutStorageFailsAndSavesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FileDirBean dir = new FileDirBean();
		dir.name = "Stories";
		dir.file = new File(Environment.getExternalStorageDirectory(), dir.name);
		dir.checked = true;
		// The folder holds a real audio file, so the scan does not see an empty folder; only the
		// storage state differs from a successful scan.
		LocalChapter.audio(dir.file, "01.mp3");
		// One-element arrays let the anonymous callback store the result and its thread where the
		// test can read them after waiting.
		final Boolean[] scanned = {null};
		final Thread[] on = {null};
		LocalDataMgr.getIns().scanFiles(Collections.singletonList(dir), new IDataGet<Boolean>() {
			public void complete(Boolean ok) {
				on[0] = Thread.currentThread();
				scanned[0] = ok;
			}

			public void onError(String msg) {
			}
		});
		assertTrue(Host.waitFor(() -> scanned[0] != null, 5000));
		assertFalse(scanned[0]);
		assertEquals("the answer comes on the main thread", Looper.getMainLooper().getThread(), on[0]);
		// Nothing is written to the Local AllBookInfo cache entry.
		assertNull(FileCache.getIns().read("Local", "AllBookInfo"));
	}
}
