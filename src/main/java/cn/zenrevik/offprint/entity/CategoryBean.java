/*
 * Describes one category node with its parent ID and type. It copies itself into and out of an
 * Android Bundle, using keys that match the field names. This lets toBundle followed by frBundle
 * round-trip all eight fields.
 */
package cn.zenrevik.offprint.entity;

import android.os.Bundle;

public class CategoryBean {
	public int CatId;
	public int PId;
	public String Img;
	public String Des;
	public int LisCount;
	public int Count;
	public String Name;
	public int Type;
	
	public boolean isLeaf() {
		// Only Type 2 counts as a leaf; every other value, including the default 0, does not.
		return Type == 2;
	}
	@Override
	public String toString() {
		return "CategoryBean [CatId=" + CatId + ", PId=" + PId + ", Img="
				+ Img + ", Des=" + Des + ", LisCount=" + LisCount + ", Count="
				+ Count + ", Name=" + Name + ", Type=" + Type + "]";
	}
	
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("CatId", CatId);
		b.putInt("PId", PId);
		b.putString("Img", Img);
		b.putString("Des", Des);
		b.putInt("LisCount", LisCount);
		b.putInt("Count", Count);
		b.putString("Name", Name);
		b.putInt("Type", Type);
		return b;
	}
	
	public static CategoryBean frBundle(Bundle b) {
		CategoryBean bean = new CategoryBean();
		// A null bundle still yields a bean, with every field at its default (0 or null), never
		// null itself.
		if(b != null) {
			bean.CatId = b.getInt("CatId");
			bean.PId = b.getInt("PId");
			bean.Img = b.getString("Img");
			bean.Des = b.getString("Des");
			bean.LisCount = b.getInt("LisCount");
			bean.Count = b.getInt("Count");
			bean.Name = b.getString("Name");
			bean.Type = b.getInt("Type");
		}
		return bean;
	}
}
