package cn.zenrevik.offprint.entity;

/** 列表类型 */
public class ListType {
	/** 网络列表 */
	public static final int NET_LIST = 2;
	/** 本地列表 */
	public static final int LOCAL_LIST = 3;
}
