/*
 * Button whose background is wrapped at construction. While pressed it draws a copy of its
 * original background under a 20% black overlay, and in all other states it draws the original
 * background. When drawing, it shifts the canvas so that a left compound drawable and the text are
 * centred together.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class KwMaskButton extends Button {

	public KwMaskButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBg() ;
	}

	public KwMaskButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBg() ;
	}

	public KwMaskButton(Context context) {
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
	    ColorDrawable mask = new ColorDrawable(0x33000000);
	    Drawable[] list;
		if (drawable == null) {
			list = new Drawable[]{ mask };
		}else
		{
			// A new instance from the constant state is used for the pressed layer, with its
			// bounds set to its intrinsic size.
			Drawable clone = drawable.getConstantState().newDrawable();
			clone.setBounds(0, 0, clone.getIntrinsicWidth(), clone.getIntrinsicHeight());       
			list = new Drawable[]{  clone, mask};
		}
	    LayerDrawable layer = new LayerDrawable(list );   //背景加遮罩图层
	    res.addState(new  int []{android.R.attr.state_pressed }, layer);
	    // The empty state set matches any state, so it must follow the pressed entry; with no
	    // original background this entry is null.
	    res.addState(new int[0], drawable);                       
	    return res;   
	}
	protected void onDraw(Canvas canvas)
	{
		Drawable[] drawables = getCompoundDrawables();
		Drawable drawableLeft;
		if (drawables != null)
		{
		drawableLeft = drawables [0];
	      if (drawableLeft != null)
	      {
	    	  float textWidth = getPaint().measureText(getText().toString());
		      int drawablePadding = getCompoundDrawablePadding();
		      float bodyWidth = textWidth + drawableLeft.getIntrinsicWidth() + drawablePadding;
		      // For example, a width of 300, text of 100, an icon of 40 and padding of 10 give a
		      // body 150 wide, so the canvas moves right by 75.
		      canvas.translate((getWidth() - bodyWidth) / 2, 0);
	      }
		}
	      super.onDraw(canvas);
	}
}
