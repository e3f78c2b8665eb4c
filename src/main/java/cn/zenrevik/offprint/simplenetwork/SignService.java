/*
 * Keeps per-request signature strings in app preferences, using the cache key itself as the
 * preference key. Updates skip an empty key or signature; deletes skip an empty key.
 */
package cn.zenrevik.offprint.simplenetwork;

import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.StringUtil;

public class SignService {

	public static String getSig(String cacheKey) {

		return AppSPUtils.loadPrefString(cacheKey);
	}

	public static void updateSig(String cacheKey, String sig) {

		if (!StringUtil.isNullOrEmpty(cacheKey) && !StringUtil.isNullOrEmpty(sig)) {
            AppSPUtils.savePrefString(cacheKey, sig);
		}
	}

	public static void deleteSig(String cacheKey) {

		if (!StringUtil.isNullOrEmpty(cacheKey)) {

			AppSPUtils.deletePref(cacheKey);
		}

	}

}
