package cn.zenrevik.offprint.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

	@Test
	public void noNetworkErrorsAt404AtOnceAndOtherFailuresAreRetried() throws Exception {
		Activity main = Steps.start();
		Steps.openBook(main, "武侠公案", "七侠五义");
		Steps.Events events = new Steps.Events();

		// no network: the play ends in the error state with the code's message
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Steps.await(() -> !NetworkStateUtil.isAvaliable());
		Steps.tapRow(main, "第3回 金龙寺英雄初救难");
		assertEquals("Network_Error/null", events.errors.get(0));
		assertEquals("网络有问题，请检查是否有可用网络~", ShadowToast.getTextOfLatestToast());
		assertFalse(KwPlayer.getIns().isPlaying());

		// the network is back; the server has since moved chapter 1's file and dropped chapter 3
		shadowOf(cm).setDefaultNetworkActive(true);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Steps.await(NetworkStateUtil::isAvaliable);
		String catalog = new String(Files.readAllBytes(Paths.get("stubs/catalog.json")), StandardCharsets.UTF_8);
		String changed = catalog.replace("\"a01.mp3\"", "\"moved.mp3\"").replace("\"Id\": 100403", "\"Id\": 900403");
		Path file = Paths.get("target/playback-errors-catalog.json");
		Files.write(file, changed.getBytes(StandardCharsets.UTF_8));
		Host.stopServer();
		System.setProperty("stub.catalog", file.toString());
		Host.server();

		// the audio URL of chapter 1 (a Path chapter) answers 404: it fails at once, no retry
		Steps.pastDebounce();
		Steps.tapRow(main, "第1回 设阴谋临产换太子");
		Steps.await(() -> events.errors.size() == 2);
		assertEquals("Network_Error/NET_ERROR_404", events.errors.get(1));
		assertEquals("该资源未找到，或已被移除", ShadowToast.getTextOfLatestToast());
		assertEquals(1, logged("NET_ERROR_404"));
		assertEquals(0, logged("retry time:0"));

		// chapter 3's link request finds no url: retried three times in a row, then it fails
		Steps.pastDebounce();
		Steps.tapRow(main, "第3回 金龙寺英雄初救难");
		Steps.await(() -> logged("URL_PARSE_ERROR") == 4 && events.errors.size() == 3);
		Host.waitFor(() -> false, 500);
		assertEquals(4, logged("URL_PARSE_ERROR"));
		assertEquals("Network_Error/URL_PARSE_ERROR", events.errors.get(2));
		assertFalse(KwPlayer.getIns().isPlaying());
	}

	/** How often the downloader logged this message. */
	private static long logged(String msg) {
		return ShadowLog.getLogsForTag("下载").stream().filter(l -> l.msg.equals(msg)).count();
	}
}
