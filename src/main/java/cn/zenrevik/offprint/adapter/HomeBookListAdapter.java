/*
 * Fills rows of the home book list from BookBean items: an index number, the title, the artist, an
 * episode count, and a cover passed to ImageLoaderUtils together with a default drawable. The list
 * is checked before the row is touched. When the list is null or empty, an error is logged and
 * null is returned in place of a row.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

public class HomeBookListAdapter extends ArrayListAdapter<BookBean>
{
    private final String TAG = "BookListAdapter";
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (null != mList && 0 != mList.size())
        {
            Holder holder;
            // The holder is built once per inflated row and kept as its tag; recycled rows read it
            // back.
            if (null == row)
            {
                row = getInflater().inflate(R.layout.home_list_item, null);
                holder = new Holder();
                holder.num = (TextView) row.findViewById(R.id.num);
                holder.TvName = (TextView) row.findViewById(R.id.album_name);
                holder.TvSecondLevel = (TextView) row.findViewById(R.id.album_second_level);
                holder.TvCount = (TextView) row.findViewById(R.id.album_count);
                holder.ImgSubcatBg = (ImageView) row.findViewById(R.id.album_cover);
                row.setTag(holder);
            }
            else
            {
                holder = (Holder) row.getTag();
            }
            
            BookBean book = getItem(position);
            // The index uses the zero-based position, so the first row reads "0.".
            holder.num.setText(position + ".");
            holder.TvName.setText(book.mTitle);
            holder.TvSecondLevel.setText(book.mArtist);
            
            // The count is wrapped in a fixed prefix and suffix; an mCount of 12 gives "共12回".
            holder.TvCount.setText("共" + book.mCount + "回");
            
            ImageLoaderUtils.displayImage(book.mImgUrl, holder.ImgSubcatBg, R.drawable.detail_img_default);
        }
        else
        {
            AppLog.e("BookListAdapter", "数据被清空了");
            // A null or empty list yields a null row, and the earlier convertView is dropped.
            row = null;
        }
        return row;
    }
    
    private static class Holder
    {
        private TextView TvName;
        
        public TextView num;
        
        private TextView TvSecondLevel;
        
        private TextView TvCount;
        
        private ImageView ImgSubcatBg;
    }
}
