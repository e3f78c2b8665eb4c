/*
 * Expandable list that reports a vertical scroll range 10 pixels larger than the superclass
 * computes, so a range of 500 becomes 510 and the scrollbar thumb is slightly shorter; the scroll
 * offset is passed through unchanged.
 */
package cn.zenrevik.tingshudxb.ui.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class KwExpandableListView extends ExpandableListView {

	public KwExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KwExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KwExpandableListView(Context context) {
		super(context);
	}

	@Override
	public int computeVerticalScrollRange() {
		int range = super.computeVerticalScrollRange();
		return range + 10;
	}

	@Override
	public int computeVerticalScrollOffset() {

		return super.computeVerticalScrollOffset();
	}
}
