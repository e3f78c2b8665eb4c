/*
 * Binds book entries to album rows showing title, artist, chapter count, heat and cover image.
 * Child views are looked up once per inflated row and cached in a ViewHolder tag for recycled
 * rows.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

public class BookListAdapter extends ArrayListAdapter<BookBean> {
	private final String TAG ="BookListAdapter";

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (mList == null || mList.size() == 0) {
			AppLog.e(TAG, "数据被清空了");
			// Logs and returns null instead of a view when the list is empty.
			return null;
		}
		final BookBean book = getItem(position);
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = getInflater().inflate(R.layout.album_item, null);
			holder.TvName = (TextView) view.findViewById(R.id.album_name);
			holder.TVArtist = (TextView) view.findViewById(R.id.album_artist);
			holder.SubText1 = (TextView) view.findViewById(R.id.album_count);
			holder.SubText2 = (TextView) view.findViewById(R.id.album_popularity);
			holder.IvCover = (ImageView) view.findViewById(R.id.album_cover);
			holder.IvStateMark = (ImageView) view.findViewById(R.id.item_mark_finished);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.TvName.setText(book.mTitle);
		holder.TVArtist.setText(book.mArtist);
		// The count is shown as "共N回", for example mCount 40 gives "共40回".
		holder.SubText1.setText("共"+book.mCount+"回");
		// A listen count of zero hides the heat text; GONE also removes its space, and recycled
		// rows make it visible again when needed.
		if(book.mLisCount == 0){
			holder.SubText2.setVisibility(View.GONE);
		}else{
			holder.SubText2.setVisibility(View.VISIBLE);
			holder.SubText2.setText("热度："+AppUtils.formatLisCount(book.mLisCount));
		}

		// The cover is loaded by URL through the shared image loader into the recycled ImageView.
		ImageLoaderUtils.displayImage(book.mImgUrl, holder.IvCover);

		return view;
	}

	public static class ViewHolder {
		public ImageView IvCover;
		public ImageView IvStateMark;
		public TextView TvName;
		public TextView TVArtist;
		public TextView SubText1;
		public TextView SubText2;
	}
}
