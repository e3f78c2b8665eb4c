/*
 * Creates and upgrades a SQLite database of seven tables, and exposes the table and column names
 * as constants for other code to build queries with. onCreate builds every table through
 * createNewTables. onUpgrade runs a cumulative chain of steps keyed on the old version: it re-runs
 * table creation for the oldest databases and adds each column only when isColumnExist reports it
 * absent. The schema version comes from whoever calls the constructor.
 */
package cn.zenrevik.offprint.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zenrevik.offprint.App;

public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "kw_tingshu.db";

	/**
	 * Table names; each table created below also has an _id INTEGER PRIMARY KEY AUTOINCREMENT
	 * column.
	 */
	public static final String TABLE_RECENT = "android_recent_table";
	public static final String TABLE_LOAD_DETAIL = "android_load_detail";
	public static final String TABLE_PLAY_LOAD = "android_play_load_detail";
	public static final String TABLE_SEARCH = "android_local_search_table";
	public static final String TABLE_DIR_LOAD = "android_dir_load_table";

	public static final String TABLE_FAVORITE = "android_favorite";

	/**
	 * Columns of TABLE_FAVORITE, in the order of its CREATE statement.
	 */
	public static final String FAVORITE_BOOKID = "favorite_book_id";
	public static final String FAVORITE_TYPE = "favorite_type";
	public static final String FAVORITE_LISTEN = "favorite_listen";
	public static final String FAVORITE_COUNT = "favorite_count";
	public static final String FAVORITE_ARTIST = "favorite_artist";
	public static final String FAVORITE_IMGURL = "favorite_imgurl";
	public static final String FAVORITE_SUMMARY = "favorite_summary";
	public static final String FAVORITE_TITLE = "favorite_title";
	public static final String FAVORITE_INCREASE_COUNT = "favorite_increse_count";

	public static final String TABLE_BOOK_START_TIME = "android_book_start_time";

	/**
	 * Columns of TABLE_BOOK_START_TIME.
	 */
	public static final String BOOK_START_TIME_BOOKID = "book_start_time_bookid";
	public static final String BOOK_START_TIME = "book_start_time";

	/**
	 * Columns of TABLE_RECENT; the CREATE statement below and the upgrade steps decide which of
	 * them exist in a given database.
	 */
	public static final String RECENT_TID = "recent_tid";

	public static final String RECENT_RID = "recent_rid";

	public static final String RECENT_IMG = "recent_img";

	public static final String RECENT_TITLE = "recent_title";

	public static final String RECENT_ARTIST = "recent_artist";

	public static final String RECENT_CHAPTER_TITLE = "recent_chapter_title";

	public static final String RECENT_PLAYED_DURATION = "recent_palyed_duration";

	public static final String RECENT_PLAYED_COUNT = "recent_played_count";

	public static final String RECENT_POSITION = "recent_position";

	public static final String RECENT_BOOK = "recent_book";

	public static final String RECENT_SUMMARY = "recent_summary";

	public static final String RECENT_ACCESS_TIME = "recent_access_time";

	public static final String RECENT_COUNT = "recent_count";

	public static final String RECENT_FORMAT = "recent_format";

	public static final String RECENT_DIGEST = "recent_digest";

	/**
	 * Single keyword column of TABLE_SEARCH, stored as TEXT.
	 */
	public static final String SEARCH_KEYWORD = "local_search_keywords";

	/**
	 * Columns of TABLE_LOAD_DETAIL.
	 */
	public static final String LOAD_DETAIL_INDEX = "load_detail_index";

	public static final String LOAD_DETAIL_TID = "load_detail_tid";

	public static final String LOAD_DETAIL_RID = "load_detail_rid";

	public static final String LOAD_DETAIL_DIR = "load_detail_dir";

	public static final String LOAD_DETAIL_NAME = "load_detail_name";

	public static final String LOAD_DETAIL_ARTIST = "load_detail_artist";

	public static final String LOAD_DETAIL_FORMAT = "load_detail_format";

	public static final String LOAD_DETAIL_STATUS = "load_detail_status";

	public static final String LOAD_DETAIL_DUR = "load_detail_duration";

	public static final String LOAD_DETAIL_BOOK = "load_detail_book";

	public static final String LOAD_DETAIL_LOADLENGTH = "load_detail_loadlength";

	public static final String LOAD_DETAIL_FILELENGTH = "load_detail_filelength";

	public static final String LOAD_DETAIL_FILEPATH = "load_detail_filepath";

	public static final String LOAD_DETAIL_CACHEPATH = "load_detail_cachepath";

	public static final String LOAD_DETAIL_DIGEST = "load_detail_digest";

	public static final String LOAD_DETAIL_DTYPE = "load_detail_dtype";

	public static final String LOAD_DETAIL_BITRATE = "load_detail_bitrate";

	public static final String LOAD_DETAIL_RESPATH = "load_detail_respath";

	public static final String LOAD_DETAIL_SIG = "load_detail_sig";

	/**
	 * Columns of TABLE_PLAY_LOAD.
	 */
	public static final String PLAY_LOAD_DETAIL_TID = "load_play_load_tid";

	public static final String PLAY_LOAD_DETAIL_RID = "load_play_load_rid";

	public static final String PLAY_LOAD_DETAIL_NAME = "load_play_load_name";

	public static final String PLAY_LOAD_DETAIL_LOADLENGTH = "load_play_load_loadlength";

	public static final String PLAY_LOAD_DETAIL_FILELENGTH = "load_play_load_filelength";

	public static final String PLAY_LOAD_DETAIL_FORMAT = "load_play_load_format";

	public static final String PLAY_LOAD_DETAIL_SIG = "load_play_load_sig";

	/**
	 * Columns of TABLE_DIR_LOAD.
	 */
	public static final String LOAD_DIR_TID = "load_dir_tid";

	public static final String LOAD_DIR_NAME = "load_dir_name";

	public static final String LOAD_DIR_ARTIST = "load_dir_artist";

	public static final String LOAD_DIR_ORDERTYPE = "load_dir_ordertype";

	public static final String LOAD_DIR_IMG = "load_dir_img";

	public static final String LOAD_DIR_DIGEST = "load_dir_digest";

	public static final String LOAD_DIR_COUNT = "load_dir_count";

	public static final String LOAD_DIR_HOT = "load_dir_hot";

	public static final String LOAD_DIR_TYPE = "load_dir_type";

	public static final String LOAD_DIR_UPDATEINDEX = "load_dir_updateindex";

	public static final String LOAD_DIR_SUMMARY = "load_dir_summary";

	/**
	 * The version goes to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when
	 * the stored version is lower; the context always comes from App.getContext().
	 */
	public DbHelper(int version) {
		super(App.getContext(), DB_NAME, null, version);
	}

	/**
	 * A fresh database gets the full current schema in one pass, so it needs none of the onUpgrade
	 * column additions.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		createNewTables(db);
	}

	/**
	 * 创建新的表
	 */
	private void createNewTables(SQLiteDatabase db) {
		// CREATE TABLE IF NOT EXISTS leaves existing tables untouched, so onUpgrade can call this
		// method on an old database without errors for tables already present.
		String sqlStrDownloadDir = "CREATE TABLE IF NOT EXISTS " + TABLE_DIR_LOAD + " ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + LOAD_DIR_TID + " INTEGER, " + LOAD_DIR_NAME + " varchar(100), " + LOAD_DIR_ARTIST + " varchar(50), " + LOAD_DIR_IMG + " varchar(500), " + LOAD_DIR_DIGEST + " varchar(50), " + LOAD_DIR_COUNT + " INTEGER, " + LOAD_DIR_HOT
				+ " INTEGER, " + LOAD_DIR_TYPE + " INTEGER, " + LOAD_DIR_SUMMARY + " varchar(500), " + LOAD_DIR_UPDATEINDEX + " INTEGER ," + LOAD_DIR_ORDERTYPE + " INTEGER " + " );";
		db.execSQL(sqlStrDownloadDir);

		// SQLite does not enforce varchar(n) lengths; such columns get TEXT affinity and longer
		// strings are stored whole.
		String sqlStrDownloadDet = "CREATE TABLE IF NOT EXISTS " + TABLE_LOAD_DETAIL + " ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + LOAD_DETAIL_DIR + " TEXT, " + LOAD_DETAIL_TID + " INTEGER, " + LOAD_DETAIL_RID + " INTEGER, " + LOAD_DETAIL_NAME + " varchar(100), " + LOAD_DETAIL_ARTIST + " varchar(50), " + LOAD_DETAIL_FORMAT + " varchar(10), " + LOAD_DETAIL_STATUS + " INTEGER, " + LOAD_DETAIL_DUR + " INTEGER, " + LOAD_DETAIL_BOOK
				+ " varchar(20), " + LOAD_DETAIL_LOADLENGTH + " INTEGER, " + LOAD_DETAIL_FILELENGTH + " INTEGER, " + LOAD_DETAIL_FILEPATH + " varchar(256), " + LOAD_DETAIL_CACHEPATH + " varchar(256), " + LOAD_DETAIL_DTYPE + " INTEGER, " + LOAD_DETAIL_INDEX + " INTEGER, " + LOAD_DETAIL_BITRATE + " INTEGER," + LOAD_DETAIL_RESPATH + " varchar(256)," + LOAD_DETAIL_SIG + " varchar(50) " + " );";
		db.execSQL(sqlStrDownloadDet);

		String sqlStrPlayDownloadDet = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAY_LOAD + " ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + PLAY_LOAD_DETAIL_TID + " INTEGER, " + PLAY_LOAD_DETAIL_RID + " INTEGER, " + PLAY_LOAD_DETAIL_NAME + " varchar(100), " + PLAY_LOAD_DETAIL_LOADLENGTH + " INTEGER, " + PLAY_LOAD_DETAIL_FILELENGTH + " INTEGER, " + PLAY_LOAD_DETAIL_FORMAT + " varchar(10), " + PLAY_LOAD_DETAIL_SIG
				+ " varchar(50) " + " );";
		db.execSQL(sqlStrPlayDownloadDet);

		String sqlStrRecent = "CREATE TABLE IF NOT EXISTS " + TABLE_RECENT + " ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + RECENT_RID + " INTEGER, " + RECENT_TID + " INTEGER, " + RECENT_TITLE + " varchar(100), " + RECENT_ARTIST + " varchar(100), " + RECENT_CHAPTER_TITLE + " varchar(100), " + RECENT_PLAYED_COUNT + " INTEGER, " + RECENT_POSITION + " INTEGER, " + RECENT_BOOK + " INTEGER, " + RECENT_SUMMARY
				+ " varchar(1000), " + RECENT_ACCESS_TIME + " INTEGER, " + RECENT_IMG + " varchar(200), " + RECENT_COUNT + " INTEGER " + " );";
		db.execSQL(sqlStrRecent);

		// Only _id and the keyword text are stored; AUTOINCREMENT never reuses ids, so _id keeps
		// insertion order even after deletes.
		String sqlStrClient = "CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + " ( " + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + SEARCH_KEYWORD + " TEXT " + " );";
		db.execSQL(sqlStrClient);

		String sqlStrFavorite = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + FAVORITE_BOOKID + " INTEGER, " + FAVORITE_TYPE + " INTEGER, " + FAVORITE_LISTEN + " INTEGER, " + FAVORITE_COUNT + " INTEGER, " + FAVORITE_ARTIST + " varchar(100), " + FAVORITE_IMGURL + " varchar(200), " + FAVORITE_SUMMARY + " varchar(1000), " + FAVORITE_TITLE
				+ " varchar(100), " + FAVORITE_INCREASE_COUNT + " INTEGER " + " );";
		db.execSQL(sqlStrFavorite);

		// LONG matches none of SQLite's affinity keywords, so this column gets NUMERIC affinity,
		// and integer values are still stored as integers.
		String sqlStrStartTime = "CREATE TABLE IF NOT EXISTS " + TABLE_BOOK_START_TIME + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + BOOK_START_TIME_BOOKID + " INTEGER, " + BOOK_START_TIME + " LONG " + " );";
		db.execSQL(sqlStrStartTime);
	}

	/**
	 * Reads the column names of tableName with a LIMIT 0 query: the cursor has no rows but still
	 * reports its columns, so getColumnIndex returns -1 exactly when columnName is absent.
	 */
	private boolean isColumnExist(SQLiteDatabase db, String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + tableName + " LIMIT 0";
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
				// The finally block still closes the cursor on this early return.
				return true;
			}
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * type must begin with a space because it is appended straight after the column name; for
	 * example RECENT_RID with " INTEGER " yields ALTER TABLE android_recent_table ADD COLUMN
	 * recent_rid INTEGER. Existing columns are skipped, so a call can run again without error.
	 */
	private void addColumn(SQLiteDatabase db, String tableName, String columnName, String type) {
		if (isColumnExist(db, tableName, columnName)) {
			return;
		}
		String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + type;
		db.execSQL(sql);
	}

	/**
	 * The checks are separate ifs rather than else-if, so every step newer than oldVersion runs in
	 * order; oldVersion 11 runs the 12, 13 and 14 steps, while anything below 10 runs all five.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (10 > oldVersion) {
			// Creates any table missing from the old file first; a table created here already has
			// every current column, so the addColumn calls that follow find them and skip.
			createNewTables(db);
			addColumn(db, TABLE_RECENT, RECENT_ARTIST, " varchar(100) ");
			addColumn(db, TABLE_RECENT, RECENT_SUMMARY, " varchar(1000) ");
			addColumn(db, TABLE_LOAD_DETAIL, LOAD_DETAIL_CACHEPATH, " varchar(100) ");
			addColumn(db, TABLE_LOAD_DETAIL, LOAD_DETAIL_DTYPE, " INTEGER ");
			addColumn(db, TABLE_LOAD_DETAIL, LOAD_DETAIL_INDEX, " INTEGER ");
			addColumn(db, TABLE_RECENT, RECENT_ACCESS_TIME, " INTEGER ");
			addColumn(db, TABLE_DIR_LOAD, LOAD_DIR_SUMMARY, " varchar(500) ");
			addColumn(db, TABLE_RECENT, RECENT_IMG, " varchar(200) ");
			addColumn(db, TABLE_RECENT, RECENT_RID, " INTEGER ");
			addColumn(db, TABLE_LOAD_DETAIL, LOAD_DETAIL_BITRATE, " INTEGER ");
		}
		if (11 > oldVersion) {
			addColumn(db, TABLE_LOAD_DETAIL, LOAD_DETAIL_RESPATH, " INTEGER ");
		}
		if (12 > oldVersion) {
			addColumn(db, TABLE_RECENT, RECENT_CHAPTER_TITLE, " varchar(100) ");
		}
		if (13 > oldVersion) {
			addColumn(db, TABLE_DIR_LOAD, LOAD_DIR_ORDERTYPE, " INTEGER ");
		}
		if (14 > oldVersion) {
			addColumn(db, TABLE_FAVORITE, FAVORITE_INCREASE_COUNT, " INTEGER ");
		}
	}
}
