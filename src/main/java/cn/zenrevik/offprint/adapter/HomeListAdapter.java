/*
 * Fills home-list rows from CategoryBean items with a name, a count and a cover image, using the
 * same row layout as the book list. The adapter extends the raw ArrayListAdapter type, so each
 * item is cast to CategoryBean when it is read. An element of any other type fails at that cast.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

public class HomeListAdapter extends ArrayListAdapter
{
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // The holder is created once per inflated row and cached in the tag. The index field of
        // this layout is never looked up here.
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.home_list_item, null);
            final Holder holder = new Holder();
            holder.TvName = (TextView) convertView.findViewById(R.id.album_name);
            holder.TvSecondLevel = (TextView) convertView.findViewById(R.id.album_second_level);
            holder.TvCount = (TextView) convertView.findViewById(R.id.album_count);
            holder.ImgSubcatBg = (ImageView) convertView.findViewById(R.id.album_cover);
            convertView.setTag(holder);
        }
        final Holder holder = (Holder) convertView.getTag();
        // A null or empty list returns the row as it was inflated or recycled, without binding
        // data.
        if ((null == mList) || (0 == mList.size()))
        {
            return convertView;
        }
        // This cast is required because the superclass is used without a type argument.
        CategoryBean category = (CategoryBean) getItem(position);
        
        holder.TvName.setText(category.Name);
        holder.TvSecondLevel.setText(category.Name);
        
        // Same count format as the book list: a Count of 8 shows "共8回".
        holder.TvCount.setText("共" + category.Count + "回");
        
        ImageLoaderUtils.displayImage(category.Img, holder.ImgSubcatBg, R.drawable.detail_img_default);
        return convertView;
    }
    private static class Holder
    {
        private TextView TvName;
        
        private TextView TvSecondLevel;
        
        private TextView TvCount;
        
        private ImageView ImgSubcatBg;
    }
}
