/*
 * Wraps the image loader: init configures it and builds the default display options, and each
 * displayImage overload fills in missing options or a fallback image. All of them end in the
 * four-argument method, which either loads the URL or shows the fallback resource.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import android.content.Context;
import android.widget.ImageView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.StringUtil;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoaderUtils {
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes for the in-memory cache.
	 */
	private static final int TEN_MB = 10 * 1024 * 1024;
	private static final int POOL_SIZE = 3;

	private static DisplayImageOptions mDefaultOptions;

	/**
	 * 
	 * @Title: init
	 * @Description: 异步图片加载初始化
	 * @param context void
	 */
	public static void init(Context context) {
		// Must run before any displayImage call, because the loader and mDefaultOptions are set
		// only here. NORM_PRIORITY - 2 is 3, below the default thread priority of 5.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)//
				 // 线程池大小
				.threadPoolSize(POOL_SIZE)// 
				.threadPriority(Thread.NORM_PRIORITY - 2)// 线程等级
				.memoryCacheSize(TEN_MB) // 内存缓存大小
				.denyCacheImageMultipleSizesInMemory()// 同一张图片多尺寸缓存在内存中
				.discCacheFileNameGenerator(new Md5FileNameGenerator())// 硬盘缓存文件名
				.build();

		ImageLoader.getInstance().init(config);
		mDefaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.detail_img_default)//
				.showStubImage(R.drawable.detail_img_default)//
				.cacheInMemory(true)//
				.cacheOnDisc(true)//
				.build();
	}

	public static void displayImage(String url, ImageView ivCover) {
		displayImage(url, ivCover, mDefaultOptions, R.drawable.detail_img_default);
	}

	public static void displayImage(String url, ImageView ivCover, DisplayImageOptions options) {
		displayImage(url, ivCover, options, R.drawable.detail_img_default);
	}

	public static void displayImage(String url, ImageView ivCover, int defImgId) {
		displayImage(url, ivCover, mDefaultOptions, defImgId);
	}

	public static void displayImage(String url, ImageView ivCover, DisplayImageOptions options, int defImgId) {
		if (ivCover != null) {
			// A null or empty URL skips the loader and sets defImgId directly; a null view does
			// nothing at all.
			if (!StringUtil.isNullOrEmpty(url)) {
				ImageLoader.getInstance().displayImage(url, ivCover, options);
			} else {
				ivCover.setImageResource(defImgId);
			}
		}
	}
}
