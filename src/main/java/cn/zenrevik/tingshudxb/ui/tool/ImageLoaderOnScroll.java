package cn.zenrevik.tingshudxb.ui.tool;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * 列表滑动时暂停图片加载，停止滑动后恢复
 */
public class ImageLoaderOnScroll extends PauseOnScrollListener {

	public ImageLoaderOnScroll() {
		// Loading pauses both while the finger drags the list and while it flings.
		super(ImageLoader.getInstance(), true, true);
	}
}
