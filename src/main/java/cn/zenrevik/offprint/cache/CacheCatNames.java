package cn.zenrevik.offprint.cache;

/**
 * 缓存分类名称。
 */
public interface CacheCatNames {
	
	/**
	 * HTTP网络缓存地址
	 */
	public static final String CATEGORY_HTTP = "HTTP_CACHE";
	/**
	 * 小图片缓存路径入口
	 */
	public static final String CATEGORY_SMALLPIC = "SMALLPIC_CACHE";

}
