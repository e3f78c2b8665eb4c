/*
 * Keeps, for each MessageID, a list of attached observers and delivers a Caller to those that
 * implement the id's observer class, always on the main thread. attach and detach edit the shared
 * map under its lock. Notifications copy the list under that lock and then call each observer
 * outside it. The sync variants block the calling thread until delivery has run, and the async
 * ones post and return at once.
 */
package cn.zenrevik.offprint.messagemgr;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CountDownLatch;

/**
 * Keeps observers per MessageID and delivers notifications and runners on the main thread.
 */
public class MessageManager {

	/**
	 * One Caller object serves every matching observer in a notification: ob is reassigned before
	 * each call, so call must read ob and not keep it.
	 */
	public static abstract class Caller<T extends IObserverBase> {
		protected T ob;

		public abstract void call();
	}

	public static abstract class Runner implements Runnable {
		public abstract void call();

		@Override
		public void run() {
			call();
		}
	}

	private static final MessageManager _ins = new MessageManager();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Every read and write of this map and of its lists is made under synchronized (observers).
	 */
	private final EnumMap<MessageID, ArrayList<IObserverBase>> observers = new EnumMap<MessageID, ArrayList<IObserverBase>>(MessageID.class);

	public static MessageManager getInstance() {
		return _ins;
	}

	public void attachMessage(MessageID id, IObserverBase ob) {
		synchronized (observers) {
			ArrayList<IObserverBase> list = observers.get(id);
			if (list == null) {
				list = new ArrayList<IObserverBase>();
				observers.put(id, list);
			}
			// Attaching the same observer twice for an id is ignored, so it is called once per
			// notification.
			if (!list.contains(ob)) {
				list.add(ob);
			}
		}
	}

	public void detachMessage(MessageID id, IObserverBase ob) {
		synchronized (observers) {
			ArrayList<IObserverBase> list = observers.get(id);
			if (list != null) {
				list.remove(ob);
			}
		}
	}

	public <T extends IObserverBase> void syncNotify(final MessageID id, final Caller<T> caller) {
		syncRun(new Runner() {
			@Override
			public void call() {
				callObservers(id, caller);
			}
		});
	}

	public <T extends IObserverBase> void asyncNotify(final MessageID id, final Caller<T> caller) {
		asyncRun(new Runner() {
			@Override
			public void call() {
				callObservers(id, caller);
			}
		});
	}

	public void asyncRun(Runner runner) {
		mainHandler.post(runner);
	}

	public void syncRun(Runner runner) {
		syncRunTargetHandler(mainHandler, runner);
	}

	/**
	 * On the handler's own thread the runner is called inline, since waiting for a post there
	 * would block forever. Elsewhere the caller waits on the latch, which is counted down even
	 * when the runner throws. If the post is refused, nothing runs and the method returns. An
	 * interrupt ends the wait early with the flag restored, possibly before the runner has
	 * finished.
	 */
	public void syncRunTargetHandler(Handler handler, final Runner runner) {
		if (Looper.myLooper() == handler.getLooper()) {
			runner.call();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		boolean posted = handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runner.call();
				} finally {
					done.countDown();
				}
			}
		});
		if (!posted) {
			return;
		}
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends IObserverBase> void callObservers(MessageID id, Caller<T> caller) {
		Class<? extends IObserverBase> cls = id.getObserverClass();
		if (cls == null) {
			return;
		}
		ArrayList<IObserverBase> list;
		synchronized (observers) {
			ArrayList<IObserverBase> attached = observers.get(id);
			if (attached == null) {
				return;
			}
			// Because of the copy, observers may attach or detach during a callback without
			// breaking the loop, and the lock is not held while observers run.
			list = new ArrayList<IObserverBase>(attached);
		}
		for (IObserverBase ob : list) {
			// Observers attached under this id that do not implement its observer class are
			// skipped.
			if (cls.isInstance(ob)) {
				caller.ob = (T) ob;
				caller.call();
			}
		}
	}
}
