/*
 * Sends jobs to one of two unbounded cached thread pools by type, so network work and other work
 * run on separate threads.
 */
package cn.zenrevik.offprint.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs jobs on a background executor chosen by job type.
 */
public class KwThreadPool {

	public enum JobType {
		NORMAL, NET
	}

	private static final ExecutorService normalPool = Executors.newCachedThreadPool();
	private static final ExecutorService netPool = Executors.newCachedThreadPool();

	public static void runThread(JobType type, Runnable job) {
		// Any type other than NET, including null, goes to the normal pool.
		if (type == JobType.NET) {
			netPool.execute(job);
		} else {
			normalPool.execute(job);
		}
	}
}
