package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that remembers its thumb drawable.
 */
public class KwSeekBar extends SeekBar {

	// No initialiser on purpose: the SeekBar constructor already calls setThumb with the thumb
	// from XML, and an initialiser would run afterwards and clear it.
	private Drawable mThumb;

	public KwSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setThumb(Drawable thumb) {
		mThumb = thumb;
		super.setThumb(thumb);
	}

	/**
	 * @return the drawable last passed to setThumb
	 */
	public Drawable getSeekBarThumb() {
		return mThumb;
	}
}
