/*
 * Shows one image page per URL and can rotate through the pages on a timer. setImageResources
 * builds an ImageView for each URL, starts its load through ImageLoaderUtils and installs an
 * adapter that hands out those same views. startAutoScroll posts mScrollTask on the view's
 * Handler, and the task reposts itself every 4 seconds until stopAutoScroll removes it. The
 * adapter and the task both read mImageViews, so call setImageResources before scrolling starts;
 * until then the task finds fewer than two pages and only reposts itself.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的图片ViewPager
 */
public class KwAutoScrollViewPager extends ViewPager {

	/** 每隔4秒切换一页 */
	private static final int SCROLL_INTERVAL = 4000;

	/**
	 * Pages in URL order. Its size is the page count for both the adapter and the scroll task, and
	 * each setImageResources call clears and refills it.
	 */
	private List<ImageView> mImageViews = new ArrayList<ImageView>();
	private ImageCycleViewListener mListener;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that builds the
	 * view.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Moves to the next page and posts itself again. After the last page it goes back to the
	 * first one.
	 */
	private Runnable mScrollTask = new Runnable() {
		@Override
		public void run() {
			int count = mImageViews.size();
			// With zero or one page there is nothing to move to, but the task still reposts
			// itself. For example, with 3 pages and page 2 showing, (2 + 1) % 3 = 0 goes back to
			// the first page.
			if (count > 1) {
				setCurrentItem((getCurrentItem() + 1) % count);
			}
			mHandler.postDelayed(this, SCROLL_INTERVAL);
		}
	};

	public KwAutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置轮播图片，每个url一页
	 */
	public void setImageResources(List<String> imageUrls, ImageCycleViewListener listener) {
		mListener = listener;
		mImageViews.clear();
		for (int i = 0; i < imageUrls.size(); i++) {
			// A fixed copy of the loop index, so each click reports the position of its own page.
			final int position = i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a null listener, clicks are ignored.
					if (mListener != null) {
						mListener.onImageClick(position, v);
					}
				}
			});
			ImageLoaderUtils.displayImage(imageUrls.get(i), imageView);
			mImageViews.add(imageView);
		}
		setAdapter(new ImagePagerAdapter());
	}

	/**
	 * Calling it again restarts the interval, so the task is never posted twice.
	 */
	public void startAutoScroll() {
		stopAutoScroll();
		mHandler.postDelayed(mScrollTask, SCROLL_INTERVAL);
	}

	public void stopAutoScroll() {
		mHandler.removeCallbacks(mScrollTask);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = mImageViews.get(position);
			// The stored view is reused rather than created. A view can have only one parent, so
			// this relies on destroyItem having removed it before it is shown again.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * 轮播图片点击回调
	 */
	public interface ImageCycleViewListener {
		void onImageClick(int position, View imageView);
	}
}
