/*
 * Keeps an in-memory index of local audio books, one per scanned directory holding .aac, .mp3 or
 * .wma files, together with each book's chapters, and stores both as JSON through FileCache under
 * the Local category. init loads the book list on a pool thread, and a book's chapters are read
 * from its own entry on the first getChapters and kept in _chapterSet. scanFiles rebuilds both
 * from selected directories on a new thread, then reports, broadcasts a playlist change and saves.
 * Deletions change memory first and write in the background, and worker results reach listeners
 * through MessageManager.
 */
package cn.zenrevik.offprint.data;

import android.os.Environment;
import android.util.SparseArray;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.comparator.LocalChapterComparator;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.delegate.IPredicate;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.entity.FileDirBean;
import cn.zenrevik.offprint.entity.ListType;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlaylistObserver;
import cn.zenrevik.offprint.observers.PlaylistObserver;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.ChapterParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.KwThreadPool;
import cn.zenrevik.offprint.util.ListUtils;
import cn.zenrevik.offprint.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDataMgr {
	private final static String TAG = "LocalDataMgr";
	private static String KEY = "AllBookInfo";
	private static String CATEGORY = "Local";
	private static LocalDataMgr _ins = new LocalDataMgr();
	/**
	 * Set by cancelScan on the caller's thread and read by the scan thread; volatile makes the
	 * change visible there.
	 */
	private volatile boolean mIsCancelScan = false;
	private Locale _locate = Locale.getDefault();
	private List<BookBean> _localBookList = null;
	/**
	 * Chapter lists by book id; a missing entry means not yet loaded, and getChapters then reads
	 * it from storage.
	 */
	private SparseArray<List<ChapterBean>> _chapterSet = new SparseArray<List<ChapterBean>>();

	public synchronized static LocalDataMgr getIns() {
		return _ins;
	}

	/**
	 * Drops the book and its chapters from memory, then save with null chapters rewrites the book
	 * list and deletes the book's chapter entry.
	 */
	public void delBook(int bookId) {
		BookBean book = getBook(bookId);
		if (book != null) {
			_chapterSet.remove(bookId);
			_localBookList.remove(book);
			save(book, null);
		}
	}

	/**
	 * Acts only when the book's chapters are loaded. Removing the last chapter removes the book
	 * too, so save gets an empty list and deletes its entry; otherwise mCount is set to the new
	 * size, e.g. 5 chapters minus one gives 4.
	 */
	public void delChapter(int bookId, int rid) {
		List<ChapterBean> list = _chapterSet.get(bookId);
		if (list != null) {
			ChapterBean bean = getChapter(rid, list);
			list.remove(bean);
			BookBean book = getBook(bookId);
			if (book != null) {
				if (list.size() == 0) {
					_chapterSet.remove(bookId);
					_localBookList.remove(book);
				} else {
					book.mCount = list.size();
				}
				save(book, list);
			}
		}
	}

	public int getLocalBookCount() {
		return _localBookList == null ? 0 : _localBookList.size();
	}

	/**
	 * Answers only after init's thread has created the list; before that it logs and never calls
	 * the listener. The listener gets the result of ListUtils.copy, not the field itself.
	 */
	public final synchronized void getLocalBooks(
			final IDataGet<List<BookBean>> listener) {
		if (_localBookList == null) {
			AppLog.e(TAG, "初始化失败");
		} else {
			complete(listener, ListUtils.copy(_localBookList));
		}
	}

	/**
	 * Completes on the caller's thread with null for an unknown book or with already loaded
	 * chapters, and otherwise later through loadChapter and MessageManager, so the handler may run
	 * either now or afterwards.
	 */
	public void getChapters(BookBean book,
			final IDataGet<ChapterList> waiter) {
		BookBean bean = null;
		if (book != null) {
			bean = getBook(book.mBookId);
		}
		if (bean == null) {
			complete(waiter, null);
			return;
		}

		List<ChapterBean> list = _chapterSet.get(book.mBookId);
		if (list == null) {
			loadChapter(book, waiter);
		} else {
			ChapterList cplist = new ChapterList();
			cplist.addAll(list);
			complete(waiter, cplist);
		}
	}

	public void init() {
		KwThreadPool.runThread(KwThreadPool.JobType.NORMAL, new Runnable() {
			public void run() {
				// Set before reading, so lookups see an empty list rather than null when nothing
				// is stored or the JSON fails to parse.
				_localBookList = new ArrayList<BookBean>();

				String jsonData = FileCache.getIns().read(CATEGORY, KEY);
				if (!StringUtil.isNullOrEmpty(jsonData)) {
					try {
						JSONObject jObject = new JSONObject(jsonData);
						_localBookList = JsonListParser.parse(jObject, "list",
								BookParser.Local);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		});
	}

	private void loadChapter(final BookBean book,
			final IDataGet<ChapterList> waiter) {
		KwThreadPool.runThread(KwThreadPool.JobType.NORMAL, new Runnable() {
			public void run() {
				// Reads the entry named by the book's local cache name; a parsed list is kept in
				// _chapterSet and copied into the result, while missing or unparsable data
				// completes with null.
				String item = FileCache.getIns().read(CATEGORY,
						book.getLocalCacheName());
				if (!StringUtil.isNullOrEmpty(item)) {
					JSONObject jObject;
					try {
						jObject = new JSONObject(item);
						List<ChapterBean> list = JsonListParser.parse(jObject,
								"list", ChapterParser.Local);
						if (list != null) {
							_chapterSet.put(book.mBookId, list);
							ChapterList cplist = new ChapterList();
							cplist.addAll(list);
							asynComplete(waiter, cplist);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				asynComplete(waiter, null);
			}
		});
	}

	/**
	 * Lists writable direct subdirectories, skipping names that start with a dot, lost.dir,
	 * android and dcim in any case, and downloaded_rom in exact case, then sorts them by
	 * FileDirBean's own order. The name is the text after the last slash, e.g. /sdcard/Music gives
	 * Music.
	 */
	public final List<FileDirBean> getDirs(File root) {
		List<FileDirBean> list = new ArrayList<FileDirBean>();

		File[] files = root.listFiles();
		if (files != null) {
			for (File sub : files) {
				if (sub.isDirectory()) {
					String filePath = sub.toString();
					int index = filePath.lastIndexOf("/") + 1;
					String dir = filePath.substring(index);

					if (dir.toLowerCase(_locate).startsWith(".")
							|| dir.toLowerCase(_locate).equals("lost.dir")
							|| dir.toLowerCase(_locate).equals("android")
							|| dir.toLowerCase(_locate).equals("dcim")
							|| dir.equals("downloaded_rom")) {
						continue;
					}

					if (sub.canWrite()) {
						FileDirBean dirBean = new FileDirBean();
						dirBean.name = dir;
						dirBean.isDir = true;
						dirBean.checked = false;
						dirBean.file = sub;
						list.add(dirBean);
					}
				}
			}
		}

		if (list != null)
			Collections.sort(list);

		return list;
	}

	private LocalDataMgr() {
	}

	public final void cancelScan() {
		mIsCancelScan = true;
	}

	public final void scanFiles(List<FileDirBean> mList,
			IDataGet<Boolean> listener) {
		// Reset before starting, so an earlier cancel does not stop this scan; each call starts
		// its own thread.
		mIsCancelScan = false;
		new Thread(new ScanRunnable(listener, mList)).start();
	}

	private class ScanRunnable implements Runnable {
		private IDataGet<Boolean> listener;
		private List<FileDirBean> mList;

		public ScanRunnable(IDataGet<Boolean> listen,
				List<FileDirBean> list) {
			listener = listen;
			mList = list;
		}

		/**
		 * Applied only to the selected top-level folders, by substring of their name, not to
		 * subdirectories found while recursing.
		 */
		private boolean isNeedScanedDir(String dir) {
			return !dir.contains("towords") && !dir.contains("cache");
		}

		public void run() {
			// Memory is cleared before scanning; on cancel or failure only what was found so far
			// remains, and save is never reached, so stored data keeps the previous result.
			_chapterSet.clear();
			_localBookList = new ArrayList<BookBean>();

			try {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					asynComplete(listener, false);
				} else {
					File root;
					for (int i = 0; i < mList.size(); i++) {
						if (mList.get(i).checked
								&& isNeedScanedDir(mList.get(i).name)) {
							if (mIsCancelScan) {
								onCancelScan();
								return;
							}
							root = mList.get(i).file;
							if (root != null && !scanAndSave(root)) {
								onCancelScan();
								return;
							}
						}
					}
					// The listener is told first, then observers, and save runs last on this scan
					// thread.
					asynComplete(listener, true);
					sendBroadcast();
					save();
				}
			} catch (Exception e) {
				asynComplete(listener, false);
			}
		}

		// Recursively collects audio files of root and its subdirectories; false when cancelled
		private boolean scanAndSave(File root) {
			if (mIsCancelScan) {
				return false;
			}

			List<File> files = getMusicFileList(root);
			if (files != null && files.size() > 0) {
				BookBean book = new BookBean();
				String dir = root.getPath();
				int index = dir.lastIndexOf("/") + 1;
				book.mTitle = dir.substring(index);
				// Ids come from the directory path hash and are never positive, since -Math.abs of
				// Integer.MIN_VALUE is still MIN_VALUE; the title is the last path segment.
				book.mBookId = -Math.abs(dir.hashCode());
				book.mDigest = dir;
				book.mArtist = "本地资源";
				book.mType = ListType.LOCAL_LIST;

				List<ChapterBean> chapters = new ArrayList<ChapterBean>();
				for (File f : files) {
					String musicPath = f.getPath();
					index = musicPath.lastIndexOf("/") + 1;
					String musicName = musicPath.substring(index);

					ChapterBean c = new ChapterBean();
					c.mArtist = "本地资源";
					// The rid depends only on the file name, so files of the same name in
					// different directories get the same rid.
					c.mRid = -Math.abs(musicName.hashCode());
					c.mBookId = book.mBookId;
					// 2 is the value initChapter in ChapterListMgr gives a completed download.
					c.mCacheState = 2;
					c.mName = musicName;
					c.mFilePath = musicPath;
					chapters.add(c);
				}
				book.mCount = chapters.size();
				Collections.sort(chapters, LocalChapterComparator.getIns());
				_chapterSet.put(book.mBookId, chapters);
				_localBookList.add(book);
			}

			// Subdirectories are scanned after this one, each becoming its own book; the first
			// cancelled branch ends the whole walk with false.
			List<File> dirs = getDirList(root);
			for (File f : dirs) {
				if (scanAndSave(f)) {
					continue;
				} else {
					return false;
				}
			}
			return true;
		}

		private List<File> getMusicFileList(File root) {
			List<File> list = new ArrayList<File>();
			// The app's own cache folder returns null, which scanAndSave treats as no files while
			// still recursing into its subdirectories.
			if (root.getAbsolutePath().endsWith(
					CommonUtil.getString(R.string.app_home_path) + "/cache"))
				return null;
			if (root != null) {
				File[] files = root.listFiles();
				if (files != null) {
					for (File sub : files) {
						if (sub.isFile()) {
							String filePath = sub.toString().toLowerCase(
									Locale.getDefault());
							if (filePath.endsWith(".aac")
									|| filePath.endsWith(".mp3")
									|| filePath.endsWith(".wma")) {
								list.add(sub);
							}
						}
					}
				}
			}
			return list;
		}

		/**
		 * Same exclusion rule as getDirs, but without the writable check or sorting.
		 */
		private List<File> getDirList(File root) {
			List<File> list = new ArrayList<File>();
			if (root != null) {
				File[] files = root.listFiles();
				if (files != null) {
					for (File sub : files) {
						if (sub.isDirectory()) {
							if (sub.getName().toLowerCase(_locate)
									.startsWith(".")
									|| sub.getName().toLowerCase(_locate)
											.equals("lost.dir")
									|| sub.getName().toLowerCase(_locate)
											.equals("android")
									|| sub.getName().toLowerCase(_locate)
											.equals("dcim")
									|| sub.getName().equals("downloaded_rom")) {
								continue;
							} else {
								list.add(sub);
							}
						}
					}
				}
			}
			return list;
		}

		/**
		 * Cancellation is reported to the listener as false.
		 */
		private void onCancelScan() {
			if (listener != null) {
				asynComplete(listener, false);
			}
		}
	}

	/**
	 * Writes each book's chapters, then the book list. When no books were found the empty list is
	 * written, so books that are gone do not come back on the next start.
	 */
	private void save() {
		try {
			if (_localBookList == null) {
				return;
			}

			// A book without a loaded chapter list in _chapterSet gets no chapter entry written.
			for (BookBean book : _localBookList) {
				List<ChapterBean> chapters = _chapterSet.get(book.mBookId);
				if (chapters != null) {
					JSONObject job = JsonListParser.serialize(chapters,
							ChapterParser.Local);
					if (job != null) {
						FileCache.getIns().cache(CATEGORY,
								31536000,
								10,
								book.getLocalCacheName(), job.toString());
					}
				}
			}
			JSONObject job = JsonListParser.serialize(_localBookList,
					BookParser.Local);
			if (job != null) {
				FileCache.getIns().cache(CATEGORY, 31536000,
						10, KEY, job.toString());
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Runs on a pool thread holding the _localBookList monitor and writes the book list first.
	 * Null or empty chapters then delete the book's chapter entry; otherwise that entry is
	 * rewritten.
	 */
	private void save(final BookBean book, final List<ChapterBean> chapters) {
		KwThreadPool.runThread(KwThreadPool.JobType.NORMAL, new Runnable() {
			@Override
			public void run() {
				synchronized (_localBookList) {
					try {
						JSONObject job = JsonListParser.serialize(
								_localBookList, BookParser.Local);
						if (job != null) {
							FileCache.getIns().cache(CATEGORY,
									31536000,
									10, KEY,
									job.toString());
						}
						if (chapters == null || chapters.size() == 0) {
							FileCache.getIns().delete(CATEGORY,
									book.getLocalCacheName());
						} else {
							JSONObject job1 = JsonListParser.serialize(
									chapters, ChapterParser.Local);
							if (job1 != null) {
								FileCache.getIns().cache(CATEGORY,
										31536000,
										10,
										book.getLocalCacheName(),
										job1.toString());
							}
						}
					} catch (Throwable t) {
					}

				}
			}
		});
	}

	private BookBean getBook(final int bookId) {
		return ListUtils.find(_localBookList, new IPredicate<BookBean>() {
			@Override
			public boolean isOk(BookBean data) {
				return data.mBookId == bookId;
			}
		});
	}

	private ChapterBean getChapter(final int rid, List<ChapterBean> chapters) {
		return ListUtils.find(chapters, new IPredicate<ChapterBean>() {
			@Override
			public boolean isOk(ChapterBean data) {
				return data.mRid == rid;
			}
		});
	}

	private <T> void complete(IDataGet<T> waiter, T chapters) {
		if (waiter != null) {
			waiter.complete(chapters);
		}
	}

	/**
	 * Hands the call to MessageManager.syncRun, so worker threads do not call the waiter
	 * themselves.
	 */
	private <T> void asynComplete(IDataGet<T> waiter, final T data) {
		if (waiter != null) {
			final IDataGet<T> getter = waiter;
			MessageManager.getInstance().syncRun(new MessageManager.Runner() {
				@Override
				public void call() {
					getter.complete(data);
				}
			});
		}
	}

	private void sendBroadcast() {
		// Notifies IPlaylistObserver observers with TYPE_LOCAL.
		MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYLIST,
				new MessageManager.Caller<IPlaylistObserver>() {
					@Override
					public void call() {
						ob.onListChanged(PlaylistObserver.TYPE_LOCAL);
					}

				});
	}

}
