/*
 * Image view that picks its image by drawable resource name instead of by reference. From XML, a
 * non-empty kwBkImage name is looked up and set as a single image. Otherwise each of the suffixes
 * _normal, _pressed, _disabled and _selected is added to the kwStatusImage base name and resolved
 * in the app package, and setStatusID combines the results into a StateListDrawable keyed on
 * pressed, selected and enabled states. setBkImage and setStatusImage repeat these two lookups at
 * runtime.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.view.MainActivity;

/**
 * 
 * class_name: KwImageView
 * Function : 自动添加当前button状态图片的空间 
 * KW来源的控件，都不需要指出BackGroup引用的图片，只需要添加后缀, 程序会自动读取相关性资源 
 *  
 *   
 */
public class KwImageView extends ImageView  {


	// 后缀的key值
	final static String KEYPRESSED = "_pressed";
	final static String KEYNORMAL = "_normal";
	final static String KEYDISABLE = "_disabled";
	final static String KEYSELECTED = "_selected";
	/**
	 * 构造函数，在其中设置按钮的状态
	 * @param context 上下文
	 * @param attrs   xml文件信息
	 */
	public KwImageView(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		// Both names are copied out before recycle(), since a TypedArray must not be read after it
		// is returned.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KwImageView);
		String statusimage  = a.getString(R.styleable.KwImageView_kwStatusImage);
		String bkimage  = a.getString(R.styleable.KwImageView_kwBkImage);
		a.recycle();
		
		Resources resource =  context.getResources();

		if (resource == null) return;
		// kwBkImage wins when both attributes are set; if its name does not resolve, no image is
		// set here and kwStatusImage is not tried.
		if (!TextUtils.isEmpty(bkimage))
		{
			//设置图标
			int id_bk = resource.getIdentifier(bkimage, "drawable", context.getPackageName());
			
			Drawable bk = null;
			// getIdentifier returns 0 when no drawable with that name exists, which leaves bk null
			// so the image from XML stays.
			if (id_bk == 0){
				bk = null;
				
			}else{
				try {
					bk = getResources().getDrawable(id_bk);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (bk != null)
			{
				super.setImageDrawable(bk);
			}
		}else
		{
			/**资源开始枚举 */
			if (!TextUtils.isEmpty(statusimage)) {

				// For example, a base name btn_play is looked up as btn_play_normal,
				// btn_play_pressed, btn_play_disabled and btn_play_selected; a missing one
				// resolves to 0.
				String normalimage = statusimage + KEYNORMAL;
				String pressimage = statusimage + KEYPRESSED;
				String disableimage = statusimage + KEYDISABLE;
				String selectimage = statusimage + KEYSELECTED;
				/* 初始化图片 */
				int id_normal = resource.getIdentifier(normalimage, "drawable", context.getPackageName());
				int id_press = resource.getIdentifier(pressimage, "drawable", context.getPackageName());
				int id_disable = resource.getIdentifier(disableimage, "drawable", context.getPackageName());
				int id_select = resource.getIdentifier(selectimage, "drawable", context.getPackageName());
	
				// setStatusID reads this array by position: 0 normal, 1 pressed, 2 disabled, 3
				// selected.
				int[] mButtonState = { id_normal, id_press, id_disable, id_select };
				try {
					super.setImageDrawable(setStatusID(mButtonState));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setBkImage(String name){
		
		if (TextUtils.isEmpty(name)) return;
		// The lookup goes through MainActivity.Instance, and the call does nothing when that is
		// null or the name is empty.
		Context context = MainActivity.Instance;
		if (context == null) return;
		
		Resources resource =  context.getResources();

		if (resource == null) return;
		
		int id_bk = resource.getIdentifier(name, "drawable", context.getPackageName());
		
		Drawable bk = null;
		if (id_bk == 0){
			bk = null;
			
		}else{
			try {
				bk = getResources().getDrawable(id_bk);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (bk != null)
		{
			super.setImageDrawable(bk);
		}
	}
	public void setStatusImage (String name, Context context){
			
		String normalimage = name + KEYNORMAL;
		String pressimage = name + KEYPRESSED;
		String disableimage = name + KEYDISABLE;
		String selectimage = name + KEYSELECTED;
		/* 初始化图片 */
		Resources resource =  context.getResources();

		int id_normal = resource.getIdentifier(normalimage, "drawable", context.getPackageName());
		int id_press = resource.getIdentifier(pressimage, "drawable", context.getPackageName());
		int id_disable = resource.getIdentifier(disableimage, "drawable", context.getPackageName());
		int id_select = resource.getIdentifier(selectimage, "drawable", context.getPackageName());

		int[] mButtonState = { id_normal, id_press, id_disable, id_select };
		// Any exception while building the state list is swallowed and the current image is kept.
		try {

			super.setImageDrawable(setStatusID(mButtonState));
		} catch (Throwable e) {
		}
	}

	private StateListDrawable setStatusID(int[] mImageIds) {
		StateListDrawable bg = null;
		if (mImageIds.length >= 3) {
			bg = new StateListDrawable();
			Drawable normal = mImageIds[0] == 0 ? null : getResources().getDrawable(mImageIds[0]);
			Drawable press = mImageIds[1] == 0 ? null : getResources().getDrawable(mImageIds[1]);
			Drawable disable = mImageIds[2] == 0 ? null : getResources().getDrawable(mImageIds[2]);
			Drawable Selected =  mImageIds[3] == 0 ? null : getResources().getDrawable(mImageIds[3]);
			// A StateListDrawable uses the first entry whose state set matches, so the pressed
			// entries are listed before the selected and enabled ones.
			bg.addState(View.PRESSED_FOCUSED_STATE_SET, press);
			bg.addState(View.PRESSED_ENABLED_STATE_SET, press);
			bg.addState(View.PRESSED_FOCUSED_WINDOW_FOCUSED_STATE_SET, press);
			bg.addState(View.PRESSED_FOCUSED_SELECTED_STATE_SET, press);
			if (Selected != null)
			{
				bg.addState(View.SELECTED_STATE_SET, Selected);
			}
			bg.addState(View.ENABLED_STATE_SET, normal);
			// The empty state set matches any state, so this last entry catches what the earlier
			// ones miss, such as a view that is neither enabled nor selected.
			bg.addState(View.EMPTY_STATE_SET, disable);
		}
		return bg;
	}
}
