/*
 * Binds CategoryBean items to category rows that show a name and a background image. The holder is
 * created once per inflated row and cached as its tag. With a null or empty list the row is
 * returned without being filled.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.tingshudxb.ui.utils.ImageLoaderUtils;

public class SubCatAdapter extends ArrayListAdapter<CategoryBean>
{
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Only newly inflated rows get a holder; recycled rows already carry one in their tag.
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.category_item, null);
            final Holder holder = new Holder();
            holder.TvName = (TextView) convertView.findViewById(R.id.category_name);
            holder.ImgSubcatBg = (ImageView) convertView.findViewById(R.id.subcat_img_bg);
            
            convertView.setTag(holder);
        }
        final Holder holder = (Holder) convertView.getTag();
        if ((null == mList) || (0 == mList.size()))
        {
            return convertView;
        }
        // The typed superclass returns CategoryBean directly, so no cast is needed here.
        CategoryBean category = getItem(position);
        holder.TvName.setText(category.Name);
        
        ImageLoaderUtils.displayImage(category.Img, holder.ImgSubcatBg,  R.drawable.detail_img_default);
        
        return convertView;
    }
    
    private static class Holder
    {
        private TextView TvName;
        
        private ImageView ImgSubcatBg;
    }
}
