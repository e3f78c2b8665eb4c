/*
 * Binds each download record in the list to a recycled row that shows its title, progress bar,
 * size text, status icon and status label, plus a delete button. getView creates a Holder once per
 * new row and caches it as the view's tag, then fills the holder from the record at that position.
 * initStatusImage then maps the record's state to an icon and a label. The row's content
 * description is built last, from the title and the size text already set.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadState;
import cn.zenrevik.offprint.entity.DownloadBean;
import cn.zenrevik.offprint.util.AppUtils;

public class DownloadDetailAdapter extends ArrayListAdapter<DownloadBean>
{
    
    /**
     * Status labels shown beside the icon; initStatusImage picks one of these for each listed
     * state.
     */
    private final static String STATUS_FINISH = "";
    
    private final static String STATUS_FAILED = "下载失败";
    
    private final static String STATUS_DOWNLOADING = "正在下载";
    
    private final static String STATUS_PAUSE = "暂停";
    
    private final static String STATUS_WAITING = "等待";
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A row is inflated only when no recycled view is passed in; the holder caches the child
        // lookups so later binds skip findViewById.
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.download_item, null);
            final Holder holder = new Holder();
            holder.percent = (TextView) convertView.findViewById(R.id.download_percent);
            holder.detailTitle = (TextView) convertView.findViewById(R.id.download_name);
            holder.statusImg = (ImageView) convertView.findViewById(R.id.download_status_img);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progress);
            holder.deleteBtn = (ImageView) convertView.findViewById(R.id.download_delete_btn);
            holder.statusDsp = (TextView) convertView.findViewById(R.id.download_status_text);
            convertView.setTag(holder);
        }
        // New and recycled rows both read the holder back from the tag, so every row must have
        // been created through the branch above.
        final Holder holder = (Holder) convertView.getTag();
        // With a null or empty list the row is returned without being filled.
        if (mList != null && mList.size() != 0)
        {
            final DownloadBean downloadBean = mList.get(position);
            holder.progressBar.setProgress(downloadBean.mProgress);
            holder.detailTitle.setText(downloadBean.mTitle);
            // The position tag lets the shared click listener tell which record's delete button
            // was tapped. It is reset on every bind because rows are recycled for other positions.
            holder.deleteBtn.setTag(position);
            holder.deleteBtn.setOnClickListener(mListener);
            holder.deleteBtn.setContentDescription("删除");
            // A total length of zero falls back to an approximate duration, a positive length
            // shows size text, and a negative length shows the unknown-size label.
            if (downloadBean.mTotalLen == 0)
            {
                holder.percent.setText("约 " + AppUtils.getMediaLength(downloadBean.mDuration));
            }
            else
            {
                if (downloadBean.mTotalLen > 0)
                {
                    StringBuilder per = new StringBuilder();
                    // Completed items show only the total size. Others show the size computed from
                    // total and progress, followed by the percentage; progress 40 appends "(40%)".
                    if (downloadBean.mStatus == DownloadState.COMPELETED)
                    {
                        per.append(AppUtils.getMib(downloadBean.mTotalLen));
                    }
                    else
                    {
                        per.append(AppUtils.getMib(downloadBean.mTotalLen, downloadBean.mProgress));
                        per.append("(");
                        per.append(downloadBean.mProgress);
                        per.append("%)");
                    }
                    
                    holder.percent.setText(per.toString());
                }
                else
                {
                    holder.percent.setText("未知大小");
                }
            }
            // Runs after setProgress above, so the completed case can reset the bar to zero and
            // have the last word.
            initStatusImage(downloadBean.mStatus, holder);
            // Reads percent's text only after it has been set above, so the description matches
            // what is displayed.
            convertView.setContentDescription(downloadBean.mTitle + holder.percent.getText());
        }
        return convertView;
    }
    
    /**
     * Preparing and downloading share one icon and label. For a state not listed, icon_id stays 0
     * and the recycled row keeps its previous icon, while the label is set to null.
     */
    private void initStatusImage(DownloadState state, Holder holder)
    {
        int icon_id = 0;
        String statusStr = null;
        switch (state)
        {
            case PREPARING:
            case DOWNLODING:
                icon_id = R.drawable.icon_start;
                statusStr = STATUS_DOWNLOADING;
                break;
            case PAUSE:
                icon_id = R.drawable.icon_pause;
                statusStr = STATUS_PAUSE;
                break;
            case COMPELETED:
                icon_id = R.drawable.icon_local;
                // Completed rows show an empty bar, overriding the progress set in getView.
                holder.progressBar.setProgress(0);
                statusStr = STATUS_FINISH;
                break;
            case FAILED:
                icon_id = R.drawable.icon_failed;
                statusStr = STATUS_FAILED;
                break;
            case WAITING:
                icon_id = R.drawable.icon_wait;
                statusStr = STATUS_WAITING;
                break;
        }
        if (icon_id != 0)
        {
            holder.statusImg.setImageResource(icon_id);
        }
        holder.statusDsp.setText(statusStr);
    };
    
    /**
     * Per-row cache of child views, stored as the row's tag and reused whenever the row is
     * recycled.
     */
    private static class Holder
    {
        private TextView percent;
        
        private TextView detailTitle;
        
        private ImageView statusImg;
        
        private ProgressBar progressBar;
        
        private ImageView deleteBtn;
        
        private TextView statusDsp;
    }
}
