/*
 * Tracks a daily download quota. init reads whether the limit is on and its maximum from
 * UMengUtil, falling back to AppSPUtils preferences, and saves what it read. increaseDl adds to a
 * counter stored through ConfigFileUtils, and isDlLimited compares that counter with the maximum.
 * saveServerTime resets the counter once the stored server time falls on a later calendar day than
 * the last mark time; updateServerTime (server fetch) and increaseServerTime (local advance) both
 * feed it. One lazily created instance is shared through getIns, and until init runs the limit
 * stays off.
 */
package cn.zenrevik.offprint.util;

import cn.zenrevik.offprint.http.HttpSession;
import cn.zenrevik.offprint.simplenetwork.UrlManager;

public class KwLimitUtils {

	private static final String TAG = "KwLimitUtils";

	public static String SETTING_KEY_SERVER_TIME = "setting_key_server_time";

	public static String SETTING_KEY_DLOAD_MARK_TIME = "setting_key_mark_time";

	public static String SETTING_KEY_DLOAD_COUNT = "setting_key_dload_count";

	/**
	 * Maximum used when no setting exists or it is not a number.
	 */
	private static int LIMIT_DLOAD_MAX_COUNT = 300;

	private static final String UM_KEY_DLOAD_LIMIT_OPEN = "IsOpenDloadLimit";

	private static final String UM_KEY_DLOAD_MAX = "Dload_Limit_Count";

	/**
	 * False until init runs, so isDlLimited reports false before init.
	 */
	private boolean mIsLimitOpen = false;

	private int mLimitCount = LIMIT_DLOAD_MAX_COUNT;

	private static KwLimitUtils _ins = null;

	/**
	 * Read-modify-write of the stored counter; a missing counter reads as 0.
	 */
	public void increaseDl(int incrementCount) {
		int dCount = ConfigFileUtils.getIns().load(SETTING_KEY_DLOAD_COUNT, 0);
		ConfigFileUtils.getIns().save(SETTING_KEY_DLOAD_COUNT,
				dCount + incrementCount);
		AppLog.e(TAG, "当前下载计数:" + dCount);
		AppLog.e(TAG, "更新下载计数:" + (dCount + incrementCount));
	}

	/**
	 * 
	 * @Description: 是否达到下载上限
	 * @return boolean 返回类型
	 *
	 */
	public boolean isDlLimited() {
		if (mIsLimitOpen) {
			int count = ConfigFileUtils.getIns().load(SETTING_KEY_DLOAD_COUNT,
					0);
			AppLog.e(TAG, "isDlLimited_count:" + count);
			AppLog.e(TAG, "isDlLimited_Limitecount:" + mLimitCount);
			// 这里计数达到限制，更新一次时间（如果网络能访问到服务器）
			if (count >= mLimitCount) {
				// Refreshing the time may reset the counter to 0 if the server day has moved past
				// the mark day.
				updateServerTime();
			}
			// Read again because updateServerTime may have just cleared the counter.
			count = ConfigFileUtils.getIns().load(SETTING_KEY_DLOAD_COUNT, 0);
			// 下载限制不考虑是否有网络
			if (count >= mLimitCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 返回属性mLimitCount
	 */
	public int getLimitedCount() {
		return mLimitCount;
	}

	/**
	 * @return 返回属性mIsLimitOpen
	 */
	public boolean isLimitedOpen() {
		return mIsLimitOpen;
	}

	/**
	 * 
	 * @Description: 将服务器时间更新至本地配置文件
	 *
	 */
	public void updateServerTime() {
		// Without a usable network the stored times and counter stay unchanged.
		if (NetworkStateUtil.isRealAvalible()) {
			String serverTm = HttpSession.getString(UrlManager.getServerTime());
			KwDate serverT;
			if (!(StringUtil.isNullOrEmpty(serverTm))) {
				serverT = new KwDate(serverTm);
			} else {
				// An empty server reply falls back to a no-argument KwDate.
				serverT = new KwDate();
			}
			saveServerTime(serverT);
		}
	}

	/**
	 * 
	 * @Description: 更新本地所记录的服务器时间，本地没有记录时从服务器获取
	 * @param interval
	 *            需要增加的时间
	 * @return void 返回类型
	 *
	 */
	public void increaseServerTime(int interval) {
		// With no stored time it fetches from the server instead of advancing a value it does not
		// have.
		String serverTm = ConfigFileUtils.getIns().load(SETTING_KEY_SERVER_TIME,
				StringUtil.Empty);
		if (StringUtil.isNullOrEmpty(serverTm)) {
			updateServerTime();
		} else {
			KwDate serverT = new KwDate(serverTm);
			serverT.increase(interval);
			saveServerTime(serverT);
		}
	}

	/**
	 * 
	 * @Description: 更新本地保存的服务器时间,在保存服务器时间的同时，判断该时间是否跟之前的存储时间一致，一致不清零计数 保存计数 ，否则清零
	 * @param serverT
	 *            void 返回类型
	 *
	 */
	private void saveServerTime(KwDate serverT) {
		if (null != serverT) {
			String markStr = ConfigFileUtils.getIns().load(
					SETTING_KEY_DLOAD_MARK_TIME, StringUtil.Empty);
			AppLog.e(TAG, "上一次记录时间:" + markStr);
			boolean needClearCount = false;
			if (StringUtil.isNullOrEmpty(markStr)) {
				needClearCount = true;
			} else {
				KwDate markT = new KwDate(markStr);
				int sDay = 1;
				int mDay = 0; // 差一天，期望在初始化的情况下，能走清零逻辑
				try {
					// yyyyMMdd orders year, month, day, so integer order matches calendar order,
					// including across month and year ends.
					sDay = Integer.parseInt(serverT.toFormatString("yyyyMMdd"));
					mDay = Integer.parseInt(markT.toFormatString("yyyyMMdd"));
				} catch (Throwable th) {
				}
				// If either parse throws, mDay keeps 0 (and sDay may keep 1), so sDay > mDay and
				// the counter is cleared.
				if (sDay > mDay) {
					// 说明这次是新的一天，所以计数清零
					needClearCount = true;
				}
			}
			if (needClearCount) {
				AppLog.e(TAG, "存储 上一次记录时间同时清零:" + serverT.toDateTimeString());
				// The mark time moves only on a clear, so it keeps the first time saved on the
				// current day.
				ConfigFileUtils.getIns().save(SETTING_KEY_DLOAD_MARK_TIME,
						serverT.toDateTimeString());
				ConfigFileUtils.getIns().save(SETTING_KEY_DLOAD_COUNT, 0);
				// Flushed to file only on this clear path; the server-time save below has no flush
				// here.
				ConfigFileUtils.getIns().saveToFile();
			}
			AppLog.e(TAG, "存储 系统时间:" + serverT.toDateTimeString());
			ConfigFileUtils.getIns().save(SETTING_KEY_SERVER_TIME,
					serverT.toDateTimeString());
		}
	}

	/**
	 * @Description: 从友盟和SharePre中获取key值
	 * @param key
	 * @return String 返回类型
	 *
	 */
	private String getSetting(String key) {
		// An empty remote value falls back to the stored preference.
		String result = UMengUtil.getSetting(key, StringUtil.Empty);
		if (StringUtil.isNullOrEmpty(result)) {
			result = AppSPUtils.loadPrefString(key, StringUtil.Empty);
		}
		return result;
	}

	/**
	 * @Description: 初始化下载限制信息
	 * 
	 */
	public void init() {
		String isOpen = getSetting(UM_KEY_DLOAD_LIMIT_OPEN);
		if (StringUtil.isNullOrEmpty(isOpen)) {
			// With no setting anywhere the limit defaults to on.
			mIsLimitOpen = true;
		} else {
			// Only the exact string "true" enables the limit; any other value disables it, and the
			// result is saved for later fallback.
			mIsLimitOpen = isOpen.equals("true");
			AppSPUtils.savePrefString(UM_KEY_DLOAD_LIMIT_OPEN,
					String.valueOf(mIsLimitOpen));
		}
		AppLog.e(TAG, "mIsLimitOpen:" + mIsLimitOpen);
		String max = getSetting(UM_KEY_DLOAD_MAX);

		if (StringUtil.isNullOrEmpty(max)) {
			mLimitCount = LIMIT_DLOAD_MAX_COUNT;
		} else {
			try {
				// A parsed maximum is saved for later fallback; a non-numeric value falls back to
				// 300.
				mLimitCount = Integer.parseInt(max);
				AppSPUtils.savePrefString(UM_KEY_DLOAD_MAX,
						String.valueOf(mLimitCount));
			} catch (Throwable th) {
				mLimitCount = LIMIT_DLOAD_MAX_COUNT;
			}
		}
		AppLog.e(TAG, "mLimitCount:" + mLimitCount);

	}

	/**
	 * @return 返回属性_ins
	 */
	public static KwLimitUtils getIns() {
		// Created on first call and reused afterwards.
		if (null == _ins) {
			_ins = new KwLimitUtils();
		}
		return _ins;
	}

}
