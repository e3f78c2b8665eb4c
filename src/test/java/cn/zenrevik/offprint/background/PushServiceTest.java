package cn.zenrevik.offprint.background;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zenrevik.offprint.pushservice.MessageService;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.ConfigFileUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private static final String DUE = "2000-01-01 00:00:00";

	private static String serverTime() {
		return ConfigFileUtils.getIns().load(KwLimitUtils.SETTING_KEY_SERVER_TIME, "");
	}

	/** Ends the service's ten-minute sleep, as the time passing would, and waits for the pass. */
	private static void tick(Thread loop, java.util.function.BooleanSupplier done) {
		loop.interrupt();
		assertTrue(Host.waitFor(done, 10000));
	}

	@Test
	public void tickAdvancesServerTimeAndSchedulesUpdate() throws InterruptedException {
		Host.server();
		Host.launch();
		// first pass at start: server time fetched, update due at once and the next one scheduled
		assertTrue(Host.waitFor(() -> !serverTime().isEmpty()
				&& AppSPUtils.loadPrefString(Constants.UPDATE_TIME) != null, 10000));
		Thread loop = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("MessageService$MessageThread")).findFirst().get();

		String before = null;
		for (int pass = 0; pass < 2; pass++) {
			// the pass after onStartCommand fetches the time again instead of advancing it
			before = serverTime();
			AppSPUtils.savePrefString(Constants.UPDATE_TIME, DUE);
			tick(loop, () -> !DUE.equals(AppSPUtils.loadPrefString(Constants.UPDATE_TIME)));
			if (serverTime().equals(new KwDate(before).increase(600).toDateTimeString())) {
				break;
			}
		}
		assertEquals(new KwDate(before).increase(600).toDateTimeString(), serverTime());
		long next = new KwDate(AppSPUtils.loadPrefString(Constants.UPDATE_TIME)).getTime() - System.currentTimeMillis();
		assertTrue(next > 59 * 60000L && next <= 60 * 60000L);

		// push switched off: the time still advances, no update runs
		AppSPUtils.savePrefBoolean("sp_push_service_control", false);
		AppSPUtils.savePrefString(Constants.UPDATE_TIME, DUE);
		String last = serverTime();
		tick(loop, () -> serverTime().equals(new KwDate(last).increase(600).toDateTimeString()));
		assertEquals(DUE, AppSPUtils.loadPrefString(Constants.UPDATE_TIME));

		Application app = RuntimeEnvironment.getApplication();
		Service service = Host.services.get(MessageService.class.getName());
		service.onDestroy();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), restart.getComponent().getClassName());
		// the destroyed service's loop ends, so the restarted one does not run beside it
		loop.join(10000);
		assertFalse(loop.isAlive());
	}
}
