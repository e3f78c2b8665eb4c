/*
 * Serves an audio file over a bare socket on loopback port 80 and runs a single Downloader task
 * against it. The first, whole-file request gets only half of the bytes before the stream ends
 * cleanly, and any Range request gets the rest. The test passes only if the task reports
 * COMPELETED last and the cached file holds all 20000 bytes, so it must follow the cut with a
 * range request. The Handler on the main looper collects each reported status in order.
 */
package cn.zenrevik.offprint.downloads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.download.Downloader;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;

/** The audio host drops the connection halfway through a file; the task must not just stop there. */
@RunWith(RobolectricTestRunner.class)
public class CutShortTest {
	/**
	 * Length of the served file; the whole-file answer stops at half of it, 10000 bytes.
	 */
	private static final int LENGTH = 20000;

	/** Answers a whole-file request with half of the file, and a range request in full. */
	private static void serve(ServerSocket server) {
		// One connection is handled at a time until the try-with-resources in the test closes the
		// socket, which makes accept throw and ends the loop.
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				int from = -1;
				// Reads request headers up to the blank line; only a Range header changes the
				// answer.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					if (line.toLowerCase().startsWith("range: bytes=")) {
						// Index 13 is the length of "range: bytes=", so "Range: bytes=10000-"
						// gives from = 10000.
						from = Integer.parseInt(line.substring(13, line.indexOf('-')));
					}
				}
				// Without Range the head claims the full 20000 bytes. With from = 10000 it answers
				// 206 with Content-Range bytes 10000-19999/20000 and Content-Length 10000.
				String head = from < 0 ? "HTTP/1.1 200 OK\r\nContent-Length: " + LENGTH
						: "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (LENGTH - 1) + "/" + LENGTH
								+ "\r\nContent-Length: " + (LENGTH - from);
				OutputStream out = s.getOutputStream();
				out.write((head + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				// The body is zero bytes: 10000 of them for a whole-file request, so the response
				// falls short of its Content-Length, or LENGTH - from for a range.
				out.write(new byte[from < 0 ? LENGTH / 2 : LENGTH - from]);
				s.shutdownOutput(); // a clean end of the stream, not a reset
				// Draining the input keeps the socket open until the client closes its side, so
				// the short body is seen as a clean end of stream.
				while (in.read() != -1) {
					// until the app closes its side
				}
			} catch (Exception e) {
				// the next connection, or the end
			}
		}
	}

	@Test
	public void aFileCutShortIsFetchedToItsEnd() throws Exception {
		// Gives the app external storage to write its cache file into.
		Host.sdCard(2048);
		try (ServerSocket server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> serve(server)).start();
			DownloadBean bean = new DownloadBean();
			bean.mBookId = 1002;
			bean.mRid = 100201;
			bean.mTitle = "第1回 张天师祈禳瘟疫";
			// A Cache-type bean in WAITING state; mResPath names the file on the audio host, and
			// mCachePath is filled in by the task.
			bean.mResPath = "001.mp3";
			bean.mDType = DLoadType.Cache;
			bean.mStatus = DownloadState.WAITING;
			List<DownloadState> reported = new ArrayList<>();
			new Downloader(bean, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					reported.add(((DownloadBean) msg.obj).mStatus);
				}
			}).start();
			// Waits for either final state; the next assertion then requires the last report to be
			// COMPELETED, not just some report of it.
			Host.waitFor(() -> reported.contains(DownloadState.COMPELETED) || reported.contains(DownloadState.FAILED), 10000);
			assertEquals("reported " + reported, DownloadState.COMPELETED, reported.get(reported.size() - 1));
			// Checks that the file is complete on disk, not just that the task said so.
			assertEquals(LENGTH, new File(bean.mCachePath).length());
		}
	}
}
