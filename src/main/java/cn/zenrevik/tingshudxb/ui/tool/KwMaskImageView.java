/*
 * Image view with the same pressed-state background wrapping as KwMaskButton, but its overlay
 * colour 0x00000000 has zero alpha, so the pressed layer looks the same as the original
 * background.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KwMaskImageView extends ImageView {

	public KwMaskImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBg() ;
	}

	public KwMaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBg() ;
	}

	public KwMaskImageView(Context context) {
		super(context);
		initBg() ;
	}
	private void initBg ()
	{
		Drawable draw = getStateListDrawable(this.getBackground());
		setBackgroundDrawable(draw);
	}
	private StateListDrawable getStateListDrawable(Drawable drawable) {  
	    StateListDrawable res = new StateListDrawable(); 
	    ColorDrawable mask = new ColorDrawable(0x00000000);
	    Drawable[] list;
		if (drawable == null) {
			list = new Drawable[]{ mask };
		}else
		{
			// Drawing a new instance from the constant state keeps the pressed layer separate from
			// the original drawable used in the default entry.
			Drawable clone = drawable.getConstantState().newDrawable();
			clone.setBounds(0, 0, clone.getIntrinsicWidth(), clone.getIntrinsicHeight());       
			list = new Drawable[]{  clone, mask};
		}
	    LayerDrawable layer = new LayerDrawable(list );   //背景加遮罩图层
	    res.addState(new  int []{android.R.attr.state_pressed }, layer);
	    // This entry is listed after the pressed one because an empty state set matches every
	    // state.
	    res.addState(new int[0], drawable);                       
	    return res;   
	}
}
