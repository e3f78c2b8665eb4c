/*
 * Wraps the app's default SharedPreferences in static typed load and save helpers for String, int,
 * long, float and boolean values, plus key removal. Each method fetches the preferences on first
 * use into the shared static pref, and each writer also reuses one static editor created on first
 * write, so all edits go through the same Editor. Every save and delete calls commit(), which
 * writes synchronously before returning, so values are stored once the call ends. Loads read
 * straight from the cached preferences.
 */
package cn.zenrevik.offprint.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.zenrevik.offprint.App;

public class AppSPUtils {

	/**
	 * Cached default preferences; null until the first load or save call, after which every method
	 * shares it.
	 */
	static private SharedPreferences pref = null;
	/**
	 * Single editor shared by every writer; it is created on the first save or delete and kept for
	 * the life of the process.
	 */
	static private SharedPreferences.Editor editor = null;
	/**
	 * Captured when the class is first loaded, so App.getContext() must already return a context
	 * by the first use of any helper here.
	 */
	static private Context mContext = App.getContext();
	

	/**
	 * 读取SharedPreferences 数据 String
	 */
	public static String loadPrefString(String key) {
		// Passing null as the default means a missing key yields null rather than an empty string.
		return loadPrefString(key, null);
		 
	}

	public static String loadPrefString(String key, String defaultValue) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		
		// SharedPreferences throws ClassCastException here if the key holds a non-string value
		// written by another typed setter.
		return pref.getString(key, defaultValue);
	}

	/**
	 * 保存SharedPreferences 数据 String
	 * 
	 * @param key
	 * @param value
	 */
	public static void savePrefString(String key, String value) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putString(key, value);
		// commit() blocks until written; because the editor is shared, anything else staged on it
		// goes out in the same commit.
		editor.commit();
	}

	/**
	 * 读取SharedPreferences 数据 Int
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public static int loadPrefInt(String key, int defaultValue) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return pref.getInt(key, defaultValue);
	}

	/**
	 * 保存SharedPreferences 数据 Int
	 * 
	 * @param key
	 * @param value
	 */
	public static void savePrefInt(String key, int value) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 读取SharedPreferences 数据 Long
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public static long loadPrefLong(String key, long defaultValue) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return pref.getLong(key, defaultValue);
	}

	/**
	 * 保存SharedPreferences 数据 Long
	 * 
	 * @param key
	 * @param value
	 */
	public static void savePrefLong(String key, long value) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 读取SharedPreferences 数据 Float
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public static float loadPrefFloat(String key, float defaultValue) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return pref.getFloat(key, defaultValue);
	}

	/**
	 * 保存SharedPreferences 数据 Float
	 * 
	 * @param key
	 * @param value
	 */
	public static void savePrefFloat(String key, float value) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * 读取SharedPreferences 数据 Boolean
	 * 
	 * @param key
	 * @param defaultValue
	 */
	public static boolean loadPrefBoolean(String key, boolean defaultValue) {

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}

		return pref.getBoolean(key, defaultValue);

	}

	/**
	 * 保存SharedPreferences 数据 Boolean
	 * 
	 * @param key
	 * @param values
	 */
	public static void savePrefBoolean(String key, boolean values) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		editor.putBoolean(key, values);
		editor.commit();
	}
	
	/**
	 * 删除数据
	 * 
	 * @param key
	 */
	public static void deletePref(String key) {
		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		if (editor == null) {
			editor = pref.edit();
		}
		// Removing a key that is absent leaves every other stored value untouched.
		editor.remove(key);
		editor.commit();

	}
	
}
