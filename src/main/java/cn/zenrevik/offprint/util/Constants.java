/*
 * Holds static constants for the whole app: a book filter switch and data, preference key names,
 * push server defaults, and user-facing Chinese tip messages.
 */
package cn.zenrevik.offprint.util;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide keys, defaults and tip texts.
 */
public class Constants {

	/**
	 * Filtering is off, and the list starts empty.
	 */
	public static final boolean HAS_FILTER = false;
	public static final List<Integer> FILTER_BOOKS = new ArrayList<Integer>();
	/**
	 * This array is null, so any reader must check it before indexing.
	 */
	public static final String[] FILTER_BOOKTEXT = null;

	public static final String SUCCESS = "SUCCESS";

	public static final String CONFIG_VERSION_GUIDE = "config_version_guide";

	/**
	 * These strings are key names for stored values, so renaming one loses values stored under the
	 * old name.
	 */
	public static final String UPDATE_TIME = "push_update_time";
	public static final String PUSH_TIME = "push_time";
	public static final String PUSH_IP_KEY = "push_server_ip";
	public static final String PUSH_PORT_KEY = "push_server_port";
	public static final String DEFAULT_PUSH_SERVER_IP = "push.audiobook.example";
	public static final int DEFAULT_PUSH_SERVER_PORT = 7000;

	public static final String PUSH_MESSAGE = "push_message";
	public static final String OPEN_DETAIL = "open_detail";

	/**
	 * Tips below are shown to users as written; editing them changes the on-screen wording.
	 */
	public static final String TIP_CHECK_NETWORK = "网络不可用，请检查网络设置";
	public static final String TIP_NO_SPACE = "存储空间不足";
	public static final String TIP_NO_SDCARD_PLAY = "未检测到SD卡，无法播放";
	public static final String TIP_NO_SDCARD_INIT = "未检测到SD卡，部分功能无法使用";
	public static final String TIP_PLAYING_NONE = "当前没有正在播放的内容";
	public static final String TIP_PLAYING_END = "已经是最后一章了";
	public static final String TIP_PLAYING_FIRST = "已经是第一章了";
	public static final String TIP_NOTICE_NET = "当前使用的是移动网络，可能产生流量费用";
	public static final String TIP_NO_NETWORD = "没有网络连接";
	public static final String TIP_START_DOWNLOAD = "已开始下载";
	public static final String TIP_SEARCH_NONETWORK = "没有网络连接，无法搜索";
	public static final String TIP_SEARCH_TIP = "请输入搜索关键字";
	public static final String TIP_CLEAR_HISTORY = "清除搜索历史";
	/**
	 * The two halves go around a number of minutes: BEFORE + n + END reads as exiting after n
	 * minutes.
	 */
	public static final String TIP_CANCEL_SLEEP_BEFORE = "将在";
	public static final String TIP_CANCEL_SLEEP_END = "分钟后退出";
}
