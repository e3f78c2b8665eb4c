/*
 * Groups a book's chapters into batches of ten and binds each batch to a grid button that shows
 * its chapter range and whether all of its chapters are cached.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.ChapterBatch;
import cn.zenrevik.offprint.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

public class BookDloadlistAdapter extends ArrayListAdapter<ChapterBatch> {

	private final int mBatchTen = 10;
	private List<ChapterBean> mDetailList = null;

	public BookDloadlistAdapter() {
	}

	/**
	 * mDetailList keeps the raw chapters; a null list gives an empty batch list.
	 */
	public void setData(List<ChapterBean> clist) {
		List<ChapterBatch> list = new ArrayList<ChapterBatch>();
		mDetailList = clist;
		if(clist == null) {
			super.setList(list);
			return ;
		}

		// For 23 chapters this yields batches 0-9, 10-19 and 20-22; the last batch's End is start
		// + count - 1 = 20 + 3 - 1 = 22.
		int start = 0, count = 0;
		Boolean isLoaded = true;
		for(int i = 0; i < clist.size(); i++) {
			count++;
			// 0 = not cached
			if(clist.get(i).mCacheState == 0) {
				isLoaded = false;
			}

			if(count == 1) {
				start = i;
			}
			if(count == mBatchTen) {
				count = 0;
				ChapterBatch b = new ChapterBatch();
				b.Start = start;
				b.End = i;
				b.IsDLoaded = isLoaded;
				list.add(b);

				// A batch counts as loaded only if none of its chapters has cache state 0, so the
				// flag is reset for each new batch.
				isLoaded = true;
			}
		}
		if(count != 0) {
			ChapterBatch b = new ChapterBatch();
			b.Start = start;
			b.End = start + count - 1;
			b.IsDLoaded = isLoaded;
			list.add(b);
		}

		super.setList(list);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.book_detail_gridview_item, null);
			Holder holder = new Holder();

			holder.btn = (Button) convertView.findViewById(R.id.btn);
			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();
		if (mList == null || mList.size() == 0 || holder.btn == null) {
			return convertView;
		}

		ChapterBatch batch = getItem(position);
		if(batch != null) {
			// Batch indices are zero-based and the button shows them one-based, so 0-9 reads
			// "1-10", and a one-chapter batch such as index 20 shows just "21".
			setBatchBtnState(holder.btn,batch.Start + 1,batch.End + 1,batch.IsDLoaded);
		}

		return convertView;
	}

	public void setBatchBtnState(Button btn, int start, int end, boolean isloaded) {
		if (start != end) {
			btn.setText(start + "-" + end);
		} else {
			btn.setText("" + end);
		}

		if (isloaded){
			btn.setBackgroundResource(R.drawable.download_check_end);
			btn.setClickable(true);
		} else {
			btn.setBackgroundResource(R.drawable.download_check);
		}
	}

	class Holder {
		private Button btn;
	}

	public List<ChapterBean> getDetailList() {
		return mDetailList;
	}
}
