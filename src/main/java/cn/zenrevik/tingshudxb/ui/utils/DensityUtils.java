/*
 * Converts dp lengths to whole pixels using the display density of the context's resources.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import android.content.Context;

public class DensityUtils {

	/**
	 * dp转px，四舍五入。例如密度为2时，300dp得到600px。
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
