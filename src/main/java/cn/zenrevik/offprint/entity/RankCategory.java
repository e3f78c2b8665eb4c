package cn.zenrevik.offprint.entity;

/**
 * 排行榜各榜名称
 */
public class RankCategory {
	/**
	 * Pairs a display title and an int image with a rank type.
	 */
	public RankType Type;
	public String Title;
	public int Img;

	/**
	 * 构造排行类型
	 * 
	 * @param title
	 *            标题
	 * @param type
	 *            类型
	 * @param img
	 *            图标
	 */
	public RankCategory(String title, RankType type, int img) {
		this.Type = type;
		this.Title = title;
		this.Img = img;
	}

}
