/*
 * Drives BubbleService through one long scenario on Robolectric shadows. With the bubble
 * preference on and a home launcher installed, launching the app creates a BubbleLayout in the
 * window manager. The bubble stays hidden while the app's own task is on top and shows when the
 * home activity is on top. After each change to the task list, the test lets one second of
 * main-looper time pass so the service's check can react. A short touch toggles playback; a long
 * drag moves the bubble to the screen edge and saves its position; the stop action stops the
 * service. onTop writes through the static tasks shadow, so tasks must be set before onTop is
 * first called.
 */
package cn.zenrevik.offprint.background;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import cn.zenrevik.offprint.bubble.BubbleLayout;
import cn.zenrevik.offprint.bubble.BubbleService;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {

	private static ShadowActivityManager tasks;

	/** The OS's running-task list, with one task whose top activity is given. */
	private static void onTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		// Replaces the whole list, so only the given activity counts as being on top.
		tasks.setTasks(Collections.singletonList(task));
	}

	/** A finger pressed at 10,10 inside the bubble, moved from one screen point to another. */
	private static void touch(View bubble, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		float[][] points = {{x0, y0}, {x1, y1}, {x1, y1}};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			// Each event is built at a screen point and then shifted so that the press lands at
			// 10,10 inside the view. For example, the drag from 100,400 shifts by -90,-390, so the
			// move is seen locally at 160,-190.
			MotionEvent ev = MotionEvent.obtain(t, t, actions[i], points[i][0], points[i][1], 0);
			ev.offsetLocation(10 - x0, 10 - y0);
			bubble.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void bubbleShowsOnHomeTogglesPlaySnapsAndStops() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The preference is set before launch, so the service starts with the bubble enabled.
		AppSPUtils.savePrefBoolean("sp_buble_control", true);
		// the OS: a home launcher is installed, the app's own task is in front
		ComponentName home = new ComponentName("com.example.home", "com.example.home.Launcher");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Registers the launcher with the MAIN, HOME and DEFAULT filter so that the app can find
		// an activity that answers as home.
		pm.addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(home, filter);
		tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		onTop(new ComponentName(app, MainActivity.class));

		Host.launch();
		BubbleService service = (BubbleService) Host.services.get(BubbleService.class.getName());
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		BubbleLayout bubble = (BubbleLayout) wm.getViews().stream().filter(v -> v instanceof BubbleLayout).findFirst().get();
		assertEquals(View.GONE, bubble.getVisibility());
		onTop(home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// the OS lists no task the app may see: not home, the bubble hides and the check goes on
		tasks.setTasks(Collections.emptyList());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, bubble.getVisibility());
		onTop(home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, bubble.getVisibility());

		LocalChapter.play("气泡之书", "第一回.mp3");
		// The finger moves only 2 pixels, which counts as a tap and pauses the chapter started on
		// the line above.
		touch(bubble, 300, 400, 300, 402);
		Host.idle();
		assertTrue(Host.waitFor(() -> !KwPlayer.getIns().isPlaying(), 5000));

		// The drag ends at 250,200, yet the asserts below expect x at the screen width minus 10,
		// and both prefs hold the final layout position.
		touch(bubble, 100, 400, 250, 200);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bubble.getLayoutParams();
		assertEquals(bubble.getResources().getDisplayMetrics().widthPixels - 10, lp.x);
		assertEquals(lp.x, AppSPUtils.loadPrefInt("sp_bubble_x", -1));
		assertEquals(lp.y, AppSPUtils.loadPrefInt("sp_bubble_y", -1));

		// The stop action makes the service stop itself. onDestroy is then called directly, and
		// after two seconds of looper time the bubble is hidden and removed from the window
		// manager.
		Host.startService(new Intent(app, BubbleService.class).setAction("com.bubble.stop"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, bubble.getVisibility());
		assertTrue(!wm.getViews().contains(bubble));
	}
}
