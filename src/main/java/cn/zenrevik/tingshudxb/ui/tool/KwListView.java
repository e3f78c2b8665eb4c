/*
 * List view that adds blank top and bottom spacing as header and footer views sized by the
 * kwPaddingTop and kwPaddingBottom attributes. It also shifts item click and long-click positions
 * by the header count, so listeners receive positions counted from the first data row.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zenrevik.offprint.R;

/**
 * 
 * class_name: KwListView
 * Function : 添加Top和bottom留白的listview 
 * 因此在使用该控件的时候只需要添加顶部和底部留白属性即可，而不用添加两个View 
 *  
 */
public class KwListView extends ListView {

	private OnItemLongClickListener mUserOnItemLongClickListener = null;

	public KwListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KwListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		/* 获取顶部和底部高度 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KwListView);
		// getDimension returns pixels and defaults to 0, so an absent attribute adds no view; only
		// this constructor reads these attributes.
		float _padding_top = a.getDimension(R.styleable.KwListView_kwPaddingTop, 0);
		float _padding_bottom = a.getDimension(R.styleable.KwListView_kwPaddingBottom, 0);
		a.recycle();
		/*
		 * 开始添加控件
		 */
		if (_padding_top > 0.0001) {
			View view = getPaddingView(context, _padding_top);
			// Passing false for isSelectable keeps the spacer from being selected as an item.
			addHeaderView(view, null, false);
		}
		if (_padding_bottom > 0.0001) {
			View view = getPaddingView(context, _padding_bottom);
			addFooterView(view, null, false);
		}
	}

	private View getPaddingView(Context context, float height) {
		View view = new View(context);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, (int) (height));
		view.setLayoutParams(lp);
		return view;
	}

	/* return orgianuse postion */
	public boolean performItemClick(View view, int position, long id) {
		// With one spacer header, a raw position of 3 becomes 2; a tap on the spacer itself
		// becomes -1 and is consumed without reaching the listener.
		position = position - this.getHeaderViewsCount();
		if (position < 0)
			return true;
		return super.performItemClick(view, position, id);
	}
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mUserOnItemLongClickListener = listener;
		super.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				boolean result = false;
				if (mUserOnItemLongClickListener!=null)
				{
					position = position - KwListView.this.getHeaderViewsCount();
					if (position>=0)
					{
						result = mUserOnItemLongClickListener.onItemLongClick(parent, view, position, id);
					}
				}
					return result;
			}
		});
	}
}
