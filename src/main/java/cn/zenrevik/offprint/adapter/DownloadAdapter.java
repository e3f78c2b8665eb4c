/*
 * Binds downloaded-book entries to rows showing cover, title and progress. The progress counts
 * come from the download manager's finished count for each book. A downloading mark appears only
 * on the book set through setDownloadingBookId, and only while it still has unfinished items.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.entity.DirBean;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

import java.util.Locale;

public class DownloadAdapter extends ArrayListAdapter<DirBean> {

	/**
	 * Stays -1 until setDownloadingBookId is called, so no row shows the mark unless a book id
	 * equals -1.
	 */
	private int mDownloadingBookId = -1;
	
	public void setDownloadingBookId(int bid){
		mDownloadingBookId = bid;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = getInflater().inflate(R.layout.dir_item, null);
			Holder holder = new Holder();
			holder.IvCover = (ImageView) view.findViewById(R.id.dir_no);
			holder.TvTitle = (TextView) view.findViewById(R.id.dir_bookname);
			holder.TvCount = (TextView) view.findViewById(R.id.dir_totalcount);
			holder.TvDownloading = (TextView) view.findViewById(R.id.item_mark_downloading);
			view.setTag(holder);
		}

		Holder holder = (Holder) view.getTag();
		if (mList == null || mList.size() == 0) {
			return view;
		}

		DirBean book = getItem(position);
		int doneNum = DownloadManager.getIns().getFinishCount(book.mBookId);
		// With 12 items of which 5 are finished, this gives "共12个下载        (5/12)", formatted in
		// the default locale.
		String doneStr = String.format(Locale.getDefault(),"共%d个下载        (%d/%d)", book.mCount,doneNum,book.mCount);
		ImageLoaderUtils.displayImage(book.getCover(), holder.IvCover);
		holder.TvTitle.setText(book.mTitle);
		holder.TvCount.setText(doneStr);
		
		// Once the finished count reaches mCount the mark is hidden, even for the book being
		// downloaded.
		if(mDownloadingBookId == book.mBookId && 
				book.mCount > doneNum) {
			holder.TvDownloading.setVisibility(View.VISIBLE);
		} else {
			holder.TvDownloading.setVisibility(View.GONE);
		}
		
		return view;
	}

	private static class Holder {
		private ImageView IvCover;
		private TextView TvTitle;
		private TextView TvCount;
		private TextView TvDownloading;
	}
}
