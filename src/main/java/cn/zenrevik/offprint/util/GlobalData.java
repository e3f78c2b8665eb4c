/*
 * Process-wide flags and counters held in public static fields, which any class reads and writes
 * directly without synchronization. They track prompts about the network type, sleep countdown and
 * chapter limits, pause and menu state. Each field starts at the value shown here.
 */
package cn.zenrevik.offprint.util;

public class GlobalData {
	public static int SUB_FILE_COUNT = 0;// 书籍分合成的mp3文件数量，-1时刷新书籍列表
	public static boolean DOWNLOAD_MOBILE_TIP = false;// 下载时网络类型提示
	public static boolean PLAY_MOBILE_TIP = false;// 播放时网络类型提示
	public static boolean SEARCH_RESULT_CLOSED = true;// 搜索时软键盘的关闭
	public static boolean IS_CLICK_BOOKDETAIL_DOWNLOAD = true;// 在书籍详情点击下载时弹出对话框
	public static boolean IS_CLICK_PAUSE = false;// 手动点击暂停播放
	public static boolean VIEW_MENU_SHOWED = false;
	public static boolean VIEW_LIST_SHOWED = false;// 当前页面是点击列表生成的Trace
	public static boolean INIT_SHOWED1 = false;// 阅读全文是否显示过
	public static int SLEEP_TIME_MODE = -1;// 睡眠倒计时模式
	public static int SLEEP_CHP_MODE = -1;//睡眠章节模式
	public static int SLEEP_TIME_LEFT = -1;// 睡眠倒计时剩余的分钟数
	public static int SLEEP_CHP_LEFT = 0;//睡眠章节剩余章节数
	public static  boolean SEND_HEADSET_MSG = false;// 睡眠时是否已经发送开始倒计时的广播
}
