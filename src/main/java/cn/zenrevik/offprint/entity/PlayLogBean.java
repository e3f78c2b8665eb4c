package cn.zenrevik.offprint.entity;

/** 数据上报实体 */
public class PlayLogBean {
	/**
	 * Static, so every caller shares one report state.
	 */
	public static int mBehavior = 0x01; //播放行为
	public static String mCategory; //分类
	public static String mSource; //资源来源
}
