package cn.zenrevik.offprint.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zenrevik.offprint.download.DLoadType;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.entity.RecentBean;
import cn.zenrevik.offprint.util.AppSPUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DbManager {
	/**
	 * Preference key that instance() reads on first creation and sets to true when it was false;
	 * no other member here uses the flag.
	 */
	private static final String DB_HAS_IMPORT = "DB_HAS_IMPORT";
	/**
	 * Passed to the DbHelper constructor as the schema version.
	 */
	public static final int DB_VERSION = 16;

	/**
	 * Static and shared by the singleton; besides giving access to the database, it is the lock
	 * object, so methods nest the manager's monitor and then this one.
	 */
	private static DbHelper dbHelper;
	/**
	 * Upper bound on recent rows, enforced by checkRecentSize after every insertRecent.
	 */
	private static final int RECENT_MAX_SIZE = 50;
	/**
	 * Upper bound on search history rows, enforced by checkHistorySize after every insertHistory.
	 */
	private static final int HISTORY_MAX_SIZE = 10;
	
	private static DbManager manager;
	
	public static DbManager instance() {
		// Both statics are created together only when both are still null; every later call
		// returns the cached manager without touching preferences.
		if( manager == null && dbHelper == null ){
			dbHelper = new DbHelper(DbManager.DB_VERSION);
			manager = new DbManager();
			
			// Only the first creation in a process reaches this preference check; once stored, the
			// flag stays true.
			boolean hasImport = AppSPUtils.loadPrefBoolean(DB_HAS_IMPORT, false);
			if( !hasImport ){
				AppSPUtils.savePrefBoolean(DB_HAS_IMPORT, true);
			}
		}
		return manager;
	}
	/**
	 * Closes only the helper; neither static field is cleared, so instance() keeps returning this
	 * manager with the same helper afterwards.
	 */
	public final void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	/**
	 * Builds the directory row from a download bean: mDirectory becomes the title and orderType
	 * is kept as the book's order type. The result is ignored by callers.
	 */
	private void insertDir(DownloadBean bean, int orderType){
		DirBean dir = new DirBean();
		dir.mTitle = bean.mDirectory;
		dir.mBookId = bean.mBookId;
		dir.mArtist = bean.mArtist;
		dir.mImgUrl = bean.mImgUrl;
		dir.mSummary = bean.mSummary;
		dir.mOrderType = orderType;
		// If a directory row for the book already exists, the delegate returns without writing, so
		// the first title and order type recorded for a book are kept.
		insertDir(dir);
	}
	/**
	 * Returns true both when a row for the book already exists and after inserting one; false only
	 * for a null bean or an exception. The insert's returned row id is not examined.
	 */
	private synchronized boolean insertDir(DirBean bean) {
		if (bean == null) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cser = null;
			try {
				StringBuilder builder = new StringBuilder();
				// The clause is the column name, "=" and the integer id, e.g. book id 42 gives
				// load_dir_tid=42; an integer needs no quoting.
				builder.append("load_dir_tid").append("=");
				builder.append(bean.mBookId);
				String where = builder.toString();
				cser = sdb.query("android_dir_load_table", null, where, null,
						null, null, null);
				if (cser != null && cser.getCount() > 0) {
					// 已经存在了 ；
					cser.close();
					return true;
				} else {
					cser.close();
				}
				ContentValues cv = createDir(bean);
				sdb.insert("android_dir_load_table", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (cser != null) {
					cser.close();
				}
			}
		}
		return true;
	}
	/**
	 * A tid of 0 is rejected up front; otherwise true is returned even when no row matched.
	 */
	private synchronized boolean deleteDirByTid(int tid) {
		if (tid == 0) {
			return false ;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_dir_tid").append("=");
				builder.append(tid);
				sdb.delete("android_dir_load_table", builder.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the first row for the book, or null when none exists or the query throws; the
	 * finally block closes the cursor on any path that left it open.
	 */
	public final synchronized DirBean queryDir(int tid){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_dir_tid").append("=");
				builder.append(tid);
				cs = sdb.query("android_dir_load_table", null, builder.toString(),
						null, null, null, null);
				if (cs != null && cs.getCount() >= 1) {
					DirBean bean = null;
					if (cs.moveToNext()) {
						bean = getDirObject(cs);
					}
					cs.close();
					return bean;
				}
				cs.close();
				return null;
				} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}
	/**
	 * Newest directories first, ordered by _id descending; an empty table yields null rather than
	 * an empty list, so callers must null-check.
	 */
	public final synchronized List<DirBean> queryDirs(){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				cs = sdb.query("android_dir_load_table", null, null,
						null, null, null, " _id DESC");
				if (cs != null && cs.getCount() >= 1) {
					List<DirBean> dirs = new ArrayList<DirBean>();
					DirBean bean = null ;
					while( cs.moveToNext() ){
						bean = getDirObject(cs);
						dirs.add(bean);
					}
					cs.close();
					return dirs;
				}
				cs.close();
				return null ;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}
	
	 /**
	  * Duplicates are detected by rid across all books: a rid already present returns true without
	  * touching the directory table. Otherwise the directory row is ensured before the detail row
	  * is written. The nested insertDir reenters the same two monitors on this thread.
	  */
	 public final synchronized boolean insertDownload(DownloadBean bean, int orderType){
		if (bean == null) {
			return false;
		}

		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cser = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_rid").append("=");
				builder.append(bean.mRid);
				String where = builder.toString();
				cser = sdb.query("android_load_detail", null, where, null,
						null, null, null);
				if (cser != null && cser.getCount() > 0) {
					// 已经存在了 ；
					cser.close();
					return true;
				}
				
				// The directory is written first so a later queryDir for this book finds it as
				// soon as the download exists.
				insertDir(bean, orderType);
				ContentValues cv = createDownloadCV(bean);
				sdb.insert("android_load_detail", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (cser != null && !cser.isClosed()) {
					cser.close();
				}
			}
		}
		return true;
	}
	/**
	 * Deduplicates by book id; when a favorite already exists it is left as stored and true is
	 * returned, so new counts must go through updateFavInfo.
	 */
	public final synchronized boolean insertFavorite(BookBean bean){
		if (bean == null) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cser = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("favorite_book_id").append("=");
				builder.append(bean.mBookId);
				String where = builder.toString();
				cser = sdb.query("android_favorite", null, where, null,
						null, null, null);
				if (cser != null && cser.getCount() > 0) {
					// 已经存在了 ；
					cser.close();
					return true;
				}
				ContentValues cv = createFavoriteCV(bean);
				sdb.insert("android_favorite", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (cser != null && !cser.isClosed()) {
					cser.close();
				}
			}
		}
		return true;
	}
	/**
	 * Rewrites only the count and increase-count columns of the matching favorite; true even when
	 * no row matched, false for a null bean or an exception.
	 */
	public synchronized boolean updateFavInfo(BookBean bean ){
		if( bean != null ){
			synchronized (dbHelper) {
				SQLiteDatabase sdb = dbHelper.getWritableDatabase();
				try {
					ContentValues cv = new ContentValues();
					cv.put("favorite_count", bean.mCount);
					cv.put("favorite_increse_count", bean.mIncreaseCount);
					StringBuilder builder = new StringBuilder();
					builder.append("favorite_book_id").append("=");
					builder.append(bean.mBookId);
					sdb.update("android_favorite", cv, builder.toString(),
							null);
					
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false ;
	}
	
	/**
	 * All updates share one transaction: an exception skips setTransactionSuccessful, so
	 * endTransaction in finally rolls every row back and false is returned.
	 */
	public synchronized boolean updateFavInfos( List<BookBean> list ){
		if( list == null || list.size() == 0 ){
			return false ;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			try {
				for( BookBean bean : list ){
					ContentValues cv = new ContentValues();
					cv.put("favorite_count", bean.mCount);
					cv.put("favorite_increse_count",
							bean.mIncreaseCount);
					StringBuilder builder = new StringBuilder();
					builder.append("favorite_book_id").append("=");
					builder.append(bean.mBookId);
					sdb.update("android_favorite", cv, builder.toString(),
							null);
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally{
				sdb.endTransaction();
			}
		}
		return true;
	} 
	/**
	 * True only when at least one favorite row has this book id; a null cursor, no rows or an
	 * exception all yield false.
	 */
	public final synchronized boolean isBookFavorited(int tid){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cser = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("favorite_book_id").append("=");
				builder.append(tid);
				String where = builder.toString();
				cser = sdb.query("android_favorite", null, where, null,
						null, null, null);
				if( cser == null ){
					return false ;
				}
				 if (cser.getCount() > 0) {
					// 已经存在了 ；
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (cser != null && !cser.isClosed()) {
					cser.close();
				}
			}
		}
		return false ;
	}
	/**
	 * Book id 0 is rejected; any other id deletes all favorite rows with that id and returns true
	 * unless the delete throws.
	 */
	public final synchronized boolean deleteFavoriteByBookId(int bookId) {
		if (bookId == 0) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("favorite_book_id").append("=")
						.append(bookId);
				sdb.delete("android_favorite", builder.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Counts by loading every favorite row and reading the cursor's row count; empty table or
	 * exception gives 0.
	 */
	public final synchronized int queryFavCount(){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				cs = sdb.query("android_favorite", null, null,
						null, null, null, null);
				if (cs != null ) {
					if( cs.getCount() < 1 ){
						cs.close();
						return 0 ;
					}
					return cs.getCount();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0 ;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
		return 0 ;
	}
	/**
	 * Favorites come back newest first by _id descending; null when there are none.
	 */
	public final synchronized List<BookBean> queryFavorites(){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				cs = sdb.query("android_favorite", null, null,
						null, null, null, " _id DESC");
				if (cs != null && cs.getCount() >= 1) {
					List<BookBean> dirs = new ArrayList<BookBean>();
					BookBean bean = null ;
					while( cs.moveToNext() ){
						bean = getFavoriteObject(cs);
						dirs.add(bean);
					}
					cs.close();
					return dirs;
				}
				cs.close();
				return null ;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}
	/**
	 * Reads the oldest row for the book by _id ascending; no row gives 0, and a missing column
	 * gives -1 through csGetLong. Since insertStartTimeBookid deletes before inserting, a book
	 * normally has one row here.
	 */
	public final synchronized long getBookStartTime(int bookId){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("book_start_time_bookid").append("=");
				builder.append(bookId);
				String whereStr = builder.toString();
				String selectCon = " _id ASC";
				cs = sdb.query("android_book_start_time", null, whereStr,
						null, null, null, selectCon);
				if (cs != null ) {
					if( cs.getCount() < 1 ){
						cs.close();
						return 0 ;
					}
					if (cs.moveToNext()) {
						return  csGetLong(cs, "book_start_time");
					}
					cs.close();
					return 0 ;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return 0 ;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
		return 0 ;
	}
	/**
	 * Removes every start-time row for the book; true unless the delete throws, regardless of how
	 * many rows matched.
	 */
	public final synchronized boolean deleteStartTimeBookid(int bookId){
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("book_start_time_bookid").append("=");
				builder.append(bookId);
				sdb.delete("android_book_start_time", builder.toString(), null);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	/**
	 * Replace semantics in two separate steps with no shared transaction: old rows are deleted,
	 * then one row is inserted. Example: storing (7, 1000) then (7, 2000) leaves only 2000 for
	 * book 7. Returns whether insert produced a row id other than -1.
	 */
	public final synchronized boolean insertStartTimeBookid(int bookId, long startTime){
		deleteStartTimeBookid(bookId);
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				cv.put("book_start_time_bookid", bookId);
				cv.put("book_start_time", startTime);
				return sdb.insert("android_book_start_time", null, cv) != -1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	/**
	 * Treats the whole list as one book: the directory row and the tid for the duplicate check
	 * come from the first bean only. Existing rids for that tid are read once, then the missing
	 * rows are inserted in a single transaction that rolls back entirely on an exception.
	 */
	public final synchronized boolean insertDownloads(
			List<DownloadBean> beans,int orderType) {
		if (beans == null || beans.size() <= 0) {
			return false;
		}

		synchronized (dbHelper) {
			int tid = 0;
			if (beans.size() > 0) {
				DownloadBean bean = beans.get(0);
				tid = bean.mBookId;
				insertDir(bean, orderType);
			}
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			StringBuilder builder = new StringBuilder();
			HashSet<Integer> ridSet = null;
			builder.append("load_detail_tid").append("=");
			builder.append(tid);
			String where = builder.toString();
			// The set holds only rids stored under this book's tid; a rid stored under another
			// book is not in it and will be inserted again.
			ridSet = queryDownloadRidSet(sdb, where);

			sdb.beginTransaction();
			try {
				for (DownloadBean bean : beans) {
					// Example: stored rids {3, 5} and beans with rids 3, 4, 5 insert only 4. The
					// set is not updated inside the loop, so two beans in the list with the same
					// new rid are both inserted.
					if (!ridSet.contains(bean.mRid)) {
						ContentValues cv = createDownloadCV(bean);
						sdb.insert("android_load_detail", null, cv);
					}
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				sdb.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Collects load_detail_rid from every row matching the given clause; returns an empty set,
	 * never null, when nothing matches or the query throws. The caller supplies the database and
	 * holds the lock; this method only closes its cursor.
	 */
	private HashSet<Integer> queryDownloadRidSet(SQLiteDatabase sdb, String where) {
		HashSet<Integer> ridSet = new HashSet<Integer>();
		Cursor cs = null;
		try {
			cs = sdb.query("android_load_detail", null, where, null,
					null, null, null);
			if (cs != null) {
				while (cs.moveToNext()) {
					// A missing column makes csGetInt return -1, which would then be added to the
					// set.
					Integer rid = csGetInt(cs, "load_detail_rid");
					ridSet.add(rid);
				}
				cs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cs != null && !cs.isClosed()) {
				cs.close();
			}
		}
		return ridSet;
	}
	/**
	 * Not synchronized on the manager, only on the helper. Selects rids of the book whose status
	 * column equals the quoted value 2, and closes the database handle in finally. Returns null
	 * only when building the query throws, since the helper itself never returns null.
	 */
	public final HashSet<Integer> queryDownloadedSet(int tid) {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = null;
			try {
				sdb = dbHelper.getWritableDatabase();
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_tid").append("=");
				builder.append(tid).append(" AND ");
				builder.append("load_detail_status").append(
						" = '").append("2")
						.append("'");
				String where = builder.toString();
				return queryDownloadRidSet(sdb, where);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sdb != null) {
					sdb.close();
				}
			}
		}
		return null;
	}
	/**
	 * Same as queryDownloadedSet but without the status condition, so it returns every stored rid
	 * of the book; it also closes the database handle afterwards.
	 */
	public final HashSet<Integer> queryAllDownloadedSet(int tid) {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = null;
			try {
				sdb = dbHelper.getWritableDatabase();
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_tid").append("=");
				builder.append(tid);
				String where = builder.toString();
				return queryDownloadRidSet(sdb, where);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sdb != null) {
					sdb.close();
				}
			}
		}
		return null;
	}

	/**
	 * Every download row across all books in insertion order by _id; null when the table is empty
	 * or the query throws. On the success path the finally block closes the cursor.
	 */
	public final synchronized List<DownloadBean> queryDownloads() {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				String selection = " _id ASC";
				cs = sdb.query("android_load_detail", null, null, null,
						null, null, selection);
				if( cs == null ){
					return null;
				}
				if (cs.getCount() >= 1) {
					List<DownloadBean> results = new ArrayList<DownloadBean>();
					while (cs.moveToNext()) {
						DownloadBean bean = getDownloadObject(cs);
						results.add(bean);
					}
					return results;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cs != null && !cs.isClosed()) {
					cs.close();
				}
			}
		}
	}

	/**
	 * One book's download rows in insertion order; tid 0 returns null without querying, as does a
	 * book with no rows.
	 */
	public final synchronized List<DownloadBean> queryDownloadsByTid(int tid) {
		if (tid == 0) {
			return null;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_tid");
				builder.append("=");
				builder.append(tid);
				String whereStr = builder.toString();
				String selectCon = " _id ASC";
				cs = sdb.query("android_load_detail", null, whereStr,
						null, null, null, selectCon);
				if (cs.getCount() >= 1) {
					List<DownloadBean> results = new ArrayList<DownloadBean>();
					while (cs.moveToNext()) {
						DownloadBean bean = getDownloadObject(cs);
						results.add(bean);
					}
					cs.close();
					return results ;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}

	/**
	 * Looks a single download up by rid; the first row by _id is used if several share it. Rid 0
	 * or no match gives null.
	 */
	public final synchronized DownloadBean queryDownloadByRid(int rid) {
		if (rid == 0) {
			return null;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_rid");
				builder.append("=");
				builder.append(rid);
				String whereStr = builder.toString();
				String selectCon = " _id ASC";
				cs = sdb.query("android_load_detail", null, whereStr,
						null, null, null, selectCon);
				if (cs.getCount() >= 1) {
					DownloadBean bean = null ;
					if( cs.moveToNext()){
						bean = getDownloadObject(cs);
					}
					cs.close();
					return bean;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}
	/**
	 * A null or empty list counts as success here, unlike the other batch methods. Each rid is
	 * deleted inside one transaction; directory rows are left in place even if a book loses all
	 * its downloads.
	 */
	public final synchronized boolean deleteCaches(List<DownloadBean> beans) {
		if (beans == null || beans.size() <= 0) {
			return true;
		}
		synchronized (dbHelper) {
			boolean result = true;
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			try {
				for (DownloadBean bean : beans) {
					StringBuilder builder = new StringBuilder();
					builder.append("load_detail_rid");
					builder.append("=");
					builder.append(bean.mRid);
					sdb.delete("android_load_detail", builder.toString(),
							null);
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				sdb.endTransaction();
			}
			return result;
		}
	}

	/**
	 * The row is looked up first only to learn its book id; a rid with no row deletes nothing and
	 * returns false. After the delete, the remaining rows for that book are counted inside the
	 * same transaction. When none remain, the directory row goes too. The nested calls run on
	 * this thread and reenter the same monitors.
	 */
	public final synchronized boolean deleteDownloadByRid(int rid) {
		if (rid == 0) {
			return false;
		}
		synchronized (dbHelper) {
			DownloadBean bean = queryDownloadByRid(rid);
			if (bean == null) {
				return false;
			}
			int tid = bean.mBookId;
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_rid");
				builder.append("=");
				builder.append(rid);
				sdb.delete("android_load_detail", builder.toString(), null);
				// This query runs on this thread within the open transaction, so it already
				// excludes the row just deleted.
				List<DownloadBean> beans = queryDownloadsByTid(tid);
				if (beans == null || beans.size() == 0) {
					deleteDirByTid(tid);
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				sdb.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Deletes every detail row and the directory row of the book in one transaction.
	 * deleteDirByTid reports failure by returning false rather than throwing, so its result does
	 * not stop the commit.
	 */
	public final synchronized boolean deleteDownloadsByTid(int tid) {
		if (tid == 0) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_tid");
				builder.append("=");
				builder.append(tid);
				sdb.delete("android_load_detail", builder.toString(), null);
				deleteDirByTid(tid);
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				sdb.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Shared writer for the single-field updaters: rid 0 or null values return false; otherwise
	 * the matching row is updated and true is returned even if no row matched.
	 */
	private synchronized boolean updateDownload(int rid, ContentValues cv) {
		if (rid == 0 || cv == null) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("load_detail_rid");
				builder.append("=");
				builder.append(rid);
				sdb.update("android_load_detail", cv, builder.toString(),
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes only the total file length column of the row with this rid.
	 */
	public final synchronized boolean updateFilelength(int rid, long len) {
		if (rid == 0) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("load_detail_filelength", len);
		return updateDownload(rid, cv);
	}

	/**
	 * Writes only the file path column; a null path is stored as NULL.
	 */
	public final synchronized boolean updateFilePath(int rid, String path) {
		if (rid == 0) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("load_detail_filepath", path);
		return updateDownload(rid, cv);
	}

	/**
	 * Writes only the downloaded length column; unlike createDownloadCV, no clamping to the total
	 * length is applied here.
	 */
	public final synchronized boolean updateLoadLength(int rid, long len) {
		if (rid == 0) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("load_detail_loadlength", len);
		return updateDownload(rid, cv);
	}

	/**
	 * A null sig is rejected, but format may be null and is then stored as NULL.
	 */
	public final synchronized boolean updateSigFormat(int rid, String sig,
			String format) {
		if (rid == 0 || sig == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("load_detail_sig", sig);
		cv.put("load_detail_format", format);
		return updateDownload(rid, cv);
	}

	/**
	 * Rewrites every column createDownloadCV produces, including the clamped loaded length; rid 0
	 * is rejected.
	 */
	public final synchronized boolean updateDownload(DownloadBean bean) {
		if (bean == null || bean.mRid == 0) {
			return false;
		}
		ContentValues cv = createDownloadCV(bean);
		return updateDownload(bean.mRid, cv);
	}
	
	/**
	 * Builds the "load_detail_rid=" prefix once and appends each bean's rid, e.g. rid 12 gives
	 * load_detail_rid=12. All updates share one transaction; any exception, including one from a
	 * null list, is only logged and rolls every update back, and the caller gets no result.
	 */
	public final synchronized void updateDownloadBeans(List<DownloadBean> beans) {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("load_detail_rid");
			stringBuilder.append("=");
			sdb.beginTransaction();
			try {
				for (DownloadBean bean : beans) {
					ContentValues cv = createDownloadCV(bean);
					sdb.update("android_load_detail", cv,
							stringBuilder.toString() + bean.mRid, null);
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sdb.endTransaction();
			}
		}
	}

	/**
	 * Stores the raw integer status, unlike the enum-based updaters that store an ordinal.
	 */
	public final synchronized boolean updateStatus(int rid, int status) {
		if (rid == 0) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("load_detail_status", status);
		return updateDownload(rid, cv);

	}

	/**
	 * A null filter is passed on as the update's where clause, so every download row gets the new
	 * status.
	 */
	public final synchronized boolean updateAllStatus(DownloadState status) {
		return updateAllStatus(status, null);
	}

	/**
	 * Stores the enum's ordinal, so reordering DownloadState constants changes the meaning of
	 * stored rows. The filter is raw SQL: null means all rows.
	 */
	public final synchronized boolean updateAllStatus(DownloadState status,
			String filter) {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				ContentValues cv = new ContentValues();
				cv.put("load_detail_status", status.ordinal());
				sdb.update("android_load_detail", cv, filter,
						null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	public final synchronized boolean updateStatusByTid(int tid,
			DownloadState status) {
		if (tid == 0) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("load_detail_tid");
		builder.append("=");
		builder.append(tid);
		return updateAllStatus(status, builder.toString());
	}

	/**
	 * Example: tid 9 builds load_detail_tid=9 AND load_detail_status <> '<ordinal of COMPELETED>',
	 * so rows already marked COMPELETED keep their status while every other row of the book is
	 * changed.
	 */
	public final synchronized boolean updateStatusByTidExceptFinished(int tid,
			DownloadState status) {
		if (tid == 0) {
			return false;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("load_detail_tid");
		builder.append("=");
		builder.append(tid);
		builder.append(" AND ");
		builder.append("load_detail_status");
		builder.append(" <> ");
		builder.append("'").append(DownloadState.COMPELETED.ordinal()).append("'");
		return updateAllStatus(status, builder.toString());
	}

	/**
	 * Removes any earlier row for the book first, then inserts a fresh row stamped with the
	 * current time, which puts it first in queryRecents. Trimming to RECENT_MAX_SIZE runs after
	 * the transaction ends, still under the manager's monitor.
	 */
	public final synchronized boolean insertRecent(RecentBean bean) {
		if (bean == null) {
			return false;
		}
		deleteRecentByTid(bean.mBookId);
		
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			Cursor cser = null;
			try {
				StringBuilder builder = new StringBuilder();
				// Here the id is compared as a quoted value, e.g. recent_tid='42', whereas the
				// other recent queries use the bare number.
				builder.append("recent_tid='").append(bean.mBookId).append("'");
				String selection = builder.toString();
				cser = sdb.query("android_recent_table", null, selection, null,
						null, null, null);
				if (cser != null && cser.getCount() > 0) {
					// 如果有，先删除，再重新插入
					sdb.delete("android_recent_table", selection, null);
				}
				ContentValues cv = createRecentCV(bean);
				sdb.insert("android_recent_table", null, cv);
				sdb.setTransactionSuccessful();
				cser.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				sdb.endTransaction();
				if (cser != null && !cser.isClosed()) {
					cser.close();
				}
			}
		}
		checkRecentSize();
		return true;
	}

	/**
	 * queryRecents orders by access time descending, so the last element is the least recently
	 * accessed. It is deleted and the list re-read until at most RECENT_MAX_SIZE remain. Example:
	 * 52 rows take two passes and remove the two oldest. Deletion is by book id, so every row of
	 * that book goes.
	 */
	private void checkRecentSize() {
		List<RecentBean> list = queryRecents();
		if( list != null ){
			int size = list.size() ;
			while( size > RECENT_MAX_SIZE ){
				deleteRecentByTid(list.get(size - 1).mBookId);
				list = queryRecents();
				size = list.size();
			}
		}
	}

	/**
	 * Book id 0 is rejected; otherwise every recent row of the book is deleted and true returned
	 * unless the delete throws.
	 */
	public final synchronized boolean deleteRecentByTid(int tid) {
		if (tid == 0) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("recent_tid").append("=");
				builder.append(tid);
				sdb.delete("android_recent_table", builder.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Reuses the "recent_tid=" prefix, appending each id, and deletes them all in one transaction
	 * that rolls back entirely on an exception; a null element in the list throws and is caught.
	 */
	public final synchronized boolean deleteRecents(List<Integer> bIds) {
		if (bIds == null || bIds.size() == 0) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			sdb.beginTransaction();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("recent_tid");
				builder.append("=");
				for (Integer id : bIds) {
					String where = builder.toString() + id.toString();
					sdb.delete("android_recent_table", where, null);
				}
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally{
				sdb.endTransaction();
			}
		}
		return true;
	}

	/**
	 * Clears the whole recent table; true unless the delete throws.
	 */
	public final synchronized boolean deleteAllRecents() {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				sdb.delete("android_recent_table", null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first recent row for the book, or null for tid 0, no match or an exception.
	 */
	public final synchronized RecentBean queryRecentByTid(int tid) {
		if (tid == 0) {
			return null;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("recent_tid").append("=");
				builder.append(tid);
				String whereStr = builder.toString();
				cs = sdb.query("android_recent_table", null, whereStr, null,
						null, null, null);
				if (cs != null && cs.getCount() >= 1) {
					RecentBean bean = null;
					if( cs.moveToNext()){
						bean = getRecentObject(cs);
					}
					cs.close();
					return bean;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}

	/**
	 * The element at index 0 is the most recently accessed entry because queryRecents sorts by
	 * access time descending.
	 */
	public final synchronized RecentBean queryLattestRecent() {
		List<RecentBean> list = queryRecents();
		if (list == null || list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}

	/**
	 * Access times are whole seconds, so entries stamped in the same second tie and SQL leaves
	 * their relative order unspecified. An empty table gives null.
	 */
	public final synchronized List<RecentBean> queryRecents() {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("recent_access_time").append(" DESC");
				String selectCon = builder.toString();
				cs = sdb.query("android_recent_table", null, null,
						null, null, null, selectCon);
				if (cs != null && cs.getCount() >= 1) {
					List<RecentBean> results = new ArrayList<RecentBean>();
					while (cs.moveToNext()) {
						RecentBean bean = getRecentObject(cs);
						results.add(bean);
					}
					cs.close();
					return results;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}

	/**
	 * Upsert keyed by book id. The update branch writes only count, played index, position, type
	 * and rid, plus the access time when updateTime is set; title, artist, summary, image and
	 * chapter title keep their stored values. The insert branch writes every column and always
	 * stamps the time. No size trimming happens here.
	 */
	public synchronized boolean updateRecent(RecentBean bean, boolean updateTime) {
		if (bean == null) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("recent_tid").append("=");
				stringBuilder.append(bean.mBookId);
				Cursor cs = sdb.query("android_recent_table", null,
						stringBuilder.toString(), null, null, null, null);
				if (cs != null && cs.getCount() >= 1) {
					// update
					StringBuilder builder = new StringBuilder();
					builder.append("recent_tid").append("=");
					builder.append(bean.mBookId);
					String whereClause = builder.toString();
					ContentValues cv = new ContentValues();
					cv.put("recent_count", bean.mCount);
					cv.put("recent_played_count", bean.mIndex);
					cv.put("recent_position", bean.mPosition);
					cv.put("recent_book", bean.mType);
					cv.put("recent_rid", bean.mRid);
					if (updateTime) {
						cv.put("recent_access_time", getSysTime());
					}
					sdb.update("android_recent_table", cv, whereClause, null);
					cs.close();
				} else {
					// insert
					ContentValues cv = createRecentCV(bean);
					sdb.insert("android_recent_table", null, cv);
					cs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Always refreshes the access time, so the entry moves to the front of queryRecents.
	 */
	public final synchronized boolean updateRecentPos(RecentBean bean){
		if( bean == null ){
			return false;
		}
		return updateRecent(bean, true);
	}
	/**
	 * A book with no recent row is inserted through insertRecent, which always stamps the time and
	 * trims the list, ignoring updateTime; an existing row goes through updateRecent with the
	 * flag. Book id 0 is rejected.
	 */
	public final synchronized boolean updateFormat(RecentBean bean,
			boolean updateTime) {
		if (bean == null || bean.mBookId == 0) {
			return false;
		}
		
		RecentBean stored = queryRecentByTid(bean.mBookId);
		if (stored == null) {
			return insertRecent(bean);
		}
		
		return updateRecent(bean, updateTime);
	}


	/**
	 * The phrase is passed as a bound argument, so its text is matched literally. A repeated
	 * phrase is deleted and re-inserted, receiving a larger _id and so moving to the front of
	 * queryHistorys. An empty or null phrase returns false.
	 */
	public final synchronized boolean insertHistory(String phrase) {
		if (phrase == null || phrase.equals("")) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cser = null;
			sdb.beginTransaction();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("local_search_keywords");
				builder.append("=?");
				String selection = builder.toString();
				cser = sdb.query("android_local_search_table", null,
						selection, new String[] { phrase }, null, null, null);
				if (cser != null && cser.getCount() > 0) {
					// 如果有，先删除，再重新插入
					deleteHistory(phrase);
				}
				ContentValues cv = new ContentValues();
				cv.put("local_search_keywords", phrase);
				sdb.insert("android_local_search_table", null, cv);
				sdb.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				sdb.endTransaction();
				if (cser != null && !cser.isClosed()) {
					cser.close();
				}
			}
		}
		checkHistorySize();
		return true;
	}

	/**
	 * queryHistorys returns newest first by _id, so the last element is the oldest. It is removed
	 * and the list re-read until at most HISTORY_MAX_SIZE remain; e.g. 11 entries lose only the
	 * oldest.
	 */
	private void checkHistorySize() {
		List<String> list = queryHistorys();
		if( list != null ){
			int size = list.size();
			while( size > HISTORY_MAX_SIZE ){
				int last = size - 1 ;
				String history = list.get(last);
				deleteHistory(history);
				list = queryHistorys();
				size = list.size();
			}
		}
	}

	/**
	 * Clears all search history; true unless the delete throws.
	 */
	public final synchronized boolean deleteAllHistory() {
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				sdb.delete("android_local_search_table", null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes every row whose keyword equals the phrase, using a bound argument; true even if
	 * nothing matched.
	 */
	public final synchronized boolean deleteHistory(String phrase) {
		if (phrase == null || phrase.equals("")) {
			return false;
		}
		synchronized (dbHelper) {
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("local_search_keywords");
				builder.append("=?");
				sdb.delete("android_local_search_table", builder.toString(),
						new String[] { phrase });
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Keywords newest first by _id descending; an empty table gives null rather than an empty
	 * list.
	 */
	public final synchronized List<String> queryHistorys() {
		synchronized (dbHelper) {
			List<String> results = null;
			SQLiteDatabase sdb = dbHelper.getWritableDatabase();
			Cursor cs = null;
			try {
				String selectCon = " _id DESC";
				cs = sdb
						.query("android_local_search_table", null, null, null, null,
								null, selectCon);
				if (cs != null && cs.getCount() >= 1) {
					results = new ArrayList<String>();
					while (cs.moveToNext()) {
						String name = csGetStr(cs, "local_search_keywords");
						results.add(name);
					}
					cs.close();
					return results;
				}
				cs.close();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}finally{
				if( cs != null && !cs.isClosed())
					cs.close();
			}
		}
	}

	/************************************* 操作 之 具体实现 ********************************************************/
	/** 操作 之 具体实现 ******/
	private static String csGetStr(Cursor cs, String key) {
		// A null cursor and a missing column give different results; for a missing column the
		// bean's string field ends up null.
		if (cs == null) {
			return "";
		}
		int index = cs.getColumnIndex(key);
		if (index == -1) {
			return null;
		}
		return cs.getString(index);
	}

	/**
	 * Null cursor gives 0, but a missing column gives -1, so absent integer columns show up as -1
	 * in the beans.
	 */
	private int csGetInt(Cursor cs, String key) {
		if (cs == null) {
			return 0;
		}
		int index = cs.getColumnIndex(key);
		if (index == -1) {
			return -1;
		}
		return cs.getInt(index);
	}

	/**
	 * Same convention as csGetInt: 0 for a null cursor, -1 for a missing column.
	 */
	private long csGetLong(Cursor cs, String key) {
		if (cs == null) {
			return 0;
		}
		int index = cs.getColumnIndex(key);
		if (index == -1) {
			return -1;
		}
		return cs.getLong(index);
	}

	/**
	 * Also reads digest, count, hot index and update index, which createDir does not write, so for
	 * rows made here they hold whatever the table stores by default.
	 */
	private DirBean getDirObject(Cursor cs){
		DirBean bean = new DirBean();
		bean.mBookId = csGetInt(cs, "load_dir_tid");
		bean.mTitle = csGetStr(cs, "load_dir_name");
		bean.mArtist = csGetStr(cs, "load_dir_artist");
		bean.mImgUrl = csGetStr(cs, "load_dir_img");
		bean.mDigest = csGetStr(cs, "load_dir_digest");
		bean.mCount = csGetInt(cs, "load_dir_count");
		bean.mHotIndex = csGetInt(cs, "load_dir_hot");
		bean.mType = csGetInt(cs, "load_dir_type");
		bean.mSummary = csGetStr(cs, "load_dir_summary");
		bean.mNewChapter = csGetInt(cs, "load_dir_updateindex");
		bean.mOrderType = csGetInt(cs, "load_dir_ordertype");
		return bean ;
	}
	/**
	 * Only these seven columns are written when a directory row is created; the bean's other
	 * fields are not stored.
	 */
	private ContentValues createDir( DirBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("load_dir_name", bean.mTitle);
		cv.put("load_dir_tid", bean.mBookId);
		cv.put("load_dir_artist", bean.mArtist);
		cv.put("load_dir_img", bean.mImgUrl);
		cv.put("load_dir_summary", bean.mSummary);
		cv.put("load_dir_type", bean.mType);
		cv.put("load_dir_ordertype", bean.mOrderType);
		return cv;
	}
	/**
	 * mStatus and mDType must be non-null, since their ordinal and value are read unconditionally.
	 * The loaded length is clamped to the total length.
	 */
	private ContentValues createDownloadCV(DownloadBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("load_detail_tid", bean.mBookId);
		cv.put("load_detail_dir", bean.mDirectory);
		cv.put("load_detail_rid", bean.mRid);
		cv.put("load_detail_name", bean.mTitle);
		// Example: downloaded 1200 of total 1000 stores 1000; downloaded 400 of 1000 stores 400;
		// both 0 stores 0.
		if (bean.mDownloadLen >= bean.mTotalLen) {
			cv.put("load_detail_loadlength", bean.mTotalLen);
		} else {
			cv.put("load_detail_loadlength", bean.mDownloadLen);
		}
		cv.put("load_detail_filelength", bean.mTotalLen);
		cv.put("load_detail_sig", bean.mSig);
		cv.put("load_detail_format", bean.mFormat);
		cv.put("load_detail_artist", bean.mArtist);
		cv.put("load_detail_duration", bean.mDuration);
		cv.put("load_detail_filepath", bean.mDownloadPath);
		cv.put("load_detail_cachepath", bean.mCachePath);
		cv.put("load_detail_status", bean.mStatus.ordinal());
		cv.put("load_detail_dtype", bean.mDType.getValue());
		// An index of 0 is left out, so an insert keeps the column's default and an update leaves
		// the stored index as it was.
		if (bean.mIndex != 0) {
			cv.put("load_detail_index", bean.mIndex);
		}
		cv.put("load_detail_bitrate", bean.mBitrate);
		cv.put("load_detail_respath", bean.mResPath);
		return cv;
	}

	private DownloadBean getDownloadObject(Cursor cs) {
		DownloadBean bean = new DownloadBean();
		bean.mDirectory = csGetStr(cs, "load_detail_dir");
		bean.mBookId = csGetInt(cs, "load_detail_tid");
		bean.mRid = csGetInt(cs, "load_detail_rid");
		bean.mTitle = csGetStr(cs, "load_detail_name");
		int orid = csGetInt(cs, "load_detail_status");
		// Any stored status other than COMPELETED, including one still downloading, comes back as
		// PAUSE.
		if (orid == DownloadState.COMPELETED.ordinal()) {
			bean.mStatus = DownloadState.COMPELETED;
		} else {
			bean.mStatus = DownloadState.PAUSE;
		}
		bean.mDownloadLen = csGetInt(cs, "load_detail_loadlength");
		bean.mTotalLen = csGetInt(cs, "load_detail_filelength");
		bean.mSig = csGetStr(cs, "load_detail_sig");
		bean.mFormat = csGetStr(cs, "load_detail_format");
		bean.mArtist = csGetStr(cs, "load_detail_artist");
		bean.mDuration = csGetInt(cs, "load_detail_duration");
		bean.mDownloadPath = csGetStr(cs, "load_detail_filepath");
		bean.mCachePath = csGetStr(cs, "load_detail_cachepath");
		bean.mBitrate = csGetInt(cs, "load_detail_bitrate");
		int dType = csGetInt(cs, "load_detail_dtype");
		// A stored type of 0 maps to DLoadType.Download; any other value, including -1 from a
		// missing column, is resolved by DLoadType.getIns.
		if( dType == 0 ){
			bean.mDType = DLoadType.Download;
		}else{
			bean.mDType = DLoadType.getIns(csGetInt(cs, "load_detail_dtype"));
		}
		bean.mIndex = csGetInt(cs, "load_detail_index");
		bean.mResPath = csGetStr(cs, "load_detail_respath");
		return bean;
	}

	/**
	 * The access time is always set to the current second here, so every insert through this
	 * helper becomes the newest recent entry.
	 */
	private ContentValues createRecentCV(RecentBean bean) {
		ContentValues cv = new ContentValues();
		
		cv.put("recent_rid", bean.mRid);
		cv.put("recent_tid", bean.mBookId);
		cv.put("recent_count", bean.mCount);
		cv.put("recent_title", bean.mTitle);
		cv.put("recent_artist", bean.mArtist);
		cv.put("recent_summary", bean.mSummary);
		cv.put("recent_position", bean.mPosition);
		cv.put("recent_played_count", bean.mIndex);
		cv.put("recent_book", bean.mType);
		cv.put("recent_img", bean.mImgUrl);
		cv.put("recent_access_time", getSysTime());
		cv.put("recent_chapter_title", bean.mChapterTitle);
		return cv;
	}

	/**
	 * Reverse of createRecentCV, plus the stored access time, which createRecentCV writes from
	 * getSysTime.
	 */
	private RecentBean getRecentObject(Cursor cs) {
		RecentBean bean = new RecentBean();
		bean.mRid = csGetInt(cs,
				"recent_rid");
		bean.mBookId = csGetInt(cs, "recent_tid");
		bean.mCount = csGetInt(cs, "recent_count");
		bean.mTitle = csGetStr(cs, "recent_title");
		bean.mPosition = csGetInt(cs, "recent_position");
		bean.mIndex = csGetInt(cs, "recent_played_count");
		bean.mType = csGetInt(cs, "recent_book");
		bean.mArtist = csGetStr(cs, "recent_artist");
		bean.mSummary = csGetStr(cs, "recent_summary");
		bean.mImgUrl = csGetStr(cs, "recent_img");
		// Read as int, matching the int seconds written by getSysTime.
		bean.mLastAccessTime = csGetInt(cs,
				"recent_access_time");
		bean.mChapterTitle = csGetStr(cs,
				"recent_chapter_title");
		return bean;
	}
	/**
	 * These nine columns are the full stored favorite; updateFavInfo later changes only count and
	 * increase count.
	 */
	private ContentValues createFavoriteCV( BookBean bean){
		ContentValues cv = new ContentValues();
		cv.put("favorite_book_id", bean.mBookId);
		cv.put("favorite_type", bean.mType);
		cv.put("favorite_count", bean.mCount);
		cv.put("favorite_title", bean.mTitle);
		cv.put("favorite_artist", bean.mArtist);
		cv.put("favorite_listen", bean.mLisCount);
		cv.put("favorite_imgurl", bean.mImgUrl);
		cv.put("favorite_summary", bean.mSummary);
		cv.put("favorite_increse_count", bean.mIncreaseCount);
		return cv ;
	}
	/**
	 * Reverse of createFavoriteCV; every column written there is read back into the same field.
	 */
	private BookBean getFavoriteObject( Cursor cs ){
		BookBean bean = new BookBean();
		bean.mBookId = csGetInt(cs,
				"favorite_book_id");
		bean.mType = csGetInt(cs,
				"favorite_type");
		bean.mTitle = csGetStr(cs,
				"favorite_title");
		bean.mArtist = csGetStr(cs,
				"favorite_artist");
		bean.mSummary = csGetStr(cs,
				"favorite_summary");
		bean.mImgUrl = csGetStr(cs,
				"favorite_imgurl");
		bean.mLisCount = csGetInt(cs,
				"favorite_listen");
		bean.mCount = csGetInt(cs,
				"favorite_count");
		bean.mIncreaseCount = csGetInt(cs,
				"favorite_increse_count");
		return bean ;
	}
	private int getSysTime() {
		// Whole seconds since the epoch, truncated by integer division and cast to int; e.g. 5,500
		// ms gives 5.
		return (int) (System.currentTimeMillis() / 1000);
	}
}
