/*
 * Checks the crash handler installed at launch. When a worker thread throws, exactly one report
 * file must appear in the CRASH directory. Its text starts with the time that also names the file,
 * carries the device, version, install-source and model lines and includes the exception. The
 * process must also be marked killed. A temporary security manager turns System.exit into an
 * exception, so the test JVM keeps running.
 */
package cn.zenrevik.offprint.background;

import android.os.Build;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	/** The handler ends with System.exit: a security manager turns that into an exception here. */
	@Test
	@SuppressWarnings("removal")
	public void uncaughtExceptionWritesCrashReport() throws Exception {
		Host.launch();
		// Every permission is allowed except exit, which is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("worker failed");
			});
			worker.start();
			// Waits up to 10 seconds for the worker, so the report is on disk before the directory
			// is listed.
			worker.join(10000);
		} finally {
			// Runs in finally, so later code can exit normally even if the worker misbehaves.
			System.setSecurityManager(null);
		}
		File[] reports = new File(DirUtils.getDirectory(DirUtils.CRASH)).listFiles();
		assertEquals(1, reports.length);
		String text = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		// The file name without ".txt" must follow "CRASH time:" exactly, which ties the report's
		// name to its first line.
		assertTrue(text, text.startsWith("CRASH time:" + reports[0].getName().replace(".txt", "")));
		assertTrue(text, text.contains("\nU:" + AppContext.DEVICE_ID + "\nV:" + AppContext.VERSION_CODE
				+ "\nSRC:" + AppContext.INSTALL_SOURCE + "\nDEV:" + Build.MODEL));
		assertTrue(text, text.contains("java.lang.IllegalStateException: worker failed"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
