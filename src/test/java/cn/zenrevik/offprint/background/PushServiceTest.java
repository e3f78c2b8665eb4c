package cn.zenrevik.offprint.background;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import cn.zenrevik.offprint.db.DbManager;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.pushservice.MessageService;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.ConfigFileUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.KwDate;
import cn.zenrevik.offprint.util.KwLimitUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

	private static boolean received(DatagramSocket push, DatagramPacket p) {
		try {
			push.receive(p);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void tickAdvancesServerTimeAndSchedulesUpdate() throws Exception {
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

		// a favorite book: the due pass asks the push server about it and takes the delay it answers
		BookBean book = new BookBean();
		book.mBookId = 1001;
		book.mCount = 3;
		DbManager.instance().insertFavorite(book);
		AppSPUtils.savePrefBoolean("sp_push_service_control", true);
		try (DatagramSocket push = new DatagramSocket(Constants.DEFAULT_PUSH_SERVER_PORT, InetAddress.getLoopbackAddress())) {
			push.setSoTimeout(50);
			DatagramPacket ask = new DatagramPacket(new byte[256], 256);
			tick(loop, () -> received(push, ask));
			// one book: id 1001 and 3 chapters, low byte first
			assertEquals(17 + 8, ask.getLength());
			assertArrayEquals(new byte[] {1, (byte) 0xE9, 3, 0, 0, 3, 0, 0, 0}, Arrays.copyOfRange(ask.getData(), 16, 25));
			// the answer: 5 chapters now, and ask again 2 hours (unit 3) later than usual
			byte[] reply = new byte[256];
			reply[2] = 3;
			reply[3] = 2;
			reply[16] = 1;
			System.arraycopy(ask.getData(), 17, reply, 17, 4);
			reply[21] = 5;
			push.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
			assertTrue(Host.waitFor(() -> new KwDate(AppSPUtils.loadPrefString(Constants.UPDATE_TIME)).getTime()
					- System.currentTimeMillis() > 179 * 60000L, 15000));
		}

		Application app = RuntimeEnvironment.getApplication();
		Service service = Host.services.get(MessageService.class.getName());
		service.onDestroy();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), restart.getComponent().getClassName());
		// the destroyed service's loop ends once its sleep does, so the restarted one does not run beside it
		assertTrue(Host.waitFor(() -> {
			loop.interrupt();
			return !loop.isAlive();
		}, 10000));
	}
}
