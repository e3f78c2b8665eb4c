/*
 * Binds chapters to playlist rows. The chapter whose resource id matches the player's current
 * chapter is highlighted with a running animation. Each row's button reflects the chapter's cache
 * state: chapters that are not cached get a clickable download button tagged with the row
 * position, while caching and cached chapters get a plain label and no listener. Every bind resets
 * the colours, visibility and listener, because rows are recycled between positions.
 */
package cn.zenrevik.offprint.adapter;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.player.KwPlayer;

public class BookPlaylistAdapter extends ArrayListAdapter<ChapterBean> {
	@Override
	public void setListView(ListView lv) {
		// Keeps the list view in the base-class field mListView.
		mListView = lv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching it.
			convertView = getInflater().inflate(R.layout.book_detail_play_item,parent,false);
			Holder holder = new Holder();
			holder.chapterName = (TextView) convertView.findViewById(R.id.chapter_name);
			holder.playingImg = (ImageView) convertView.findViewById(R.id.chapter_playing_sign);
			holder.checkEndImg = (ImageView) convertView.findViewById(R.id.chapter_check_end);
			holder.loadBtn = (Button) convertView.findViewById(R.id.chapter_load_btn);
			// The animation resource is set once at inflation; the AnimationDrawable casts below
			// depend on it.
			holder.playingImg.setImageResource(R.anim.anim_playing_play);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();

		playListView(holder, position);
		return convertView;
	}

	private class Holder {
		private TextView chapterName;
		private ImageView playingImg;
		private ImageView checkEndImg;
		private Button loadBtn;
	}

	private void playListView(Holder holder, int position) {
		if(mList == null || mList.size() == 0) {
			return ;
		}
		ChapterBean chapterBean = getItem(position);
		holder.chapterName.setText(chapterBean.mName);
		// The normal colour is set on every bind so a recycled row does not keep the playing
		// colour.
		holder.chapterName.setTextColor(App.getContext().getResources().getColor(R.color.child_layout_list_name));

		if(holder.playingImg != null) {
			if(chapterBean.mRid == KwPlayer.getIns().getCurrentChapterRid()){

				AnimationDrawable anim = (AnimationDrawable) holder.playingImg
						.getDrawable();
				// Stopping before starting restarts the animation from its first frame on each
				// bind.
				anim.stop();
				anim.start();

				holder.chapterName.setTextColor(App.getContext().getResources().
						getColor(R.color.child_layout_download_button_playing));
		
				holder.playingImg.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the button's space, so the playing row lines up with the others.
				holder.loadBtn.setVisibility(View.INVISIBLE);
			}
			else{
				AnimationDrawable anim = (AnimationDrawable) holder.playingImg
						.getDrawable();
				anim.stop();
				// Rows that are not playing stop the animation a recycled view may still be
				// running.
				holder.playingImg.setVisibility(View.GONE);
				holder.loadBtn.setVisibility(View.VISIBLE);
			}

		}
		
		// cache state: 0 = not cached, 1 = caching, 2 = cached
		switch(chapterBean.mCacheState) {
		case 0:
		{
			holder.loadBtn.setBackgroundResource(R.drawable.download_button_selector);
			holder.loadBtn.setPadding(0,0,0,0);
			holder.loadBtn.setText("下载");
			holder.checkEndImg.setVisibility(View.GONE);
			holder.loadBtn.setTextColor(App.getContext().getResources().
					getColor(R.color.child_layout_download_button_normal));
			// The tag carries the position so the click listener can tell which chapter's download
			// was tapped.
			holder.loadBtn.setTag(position);
			holder.loadBtn.setOnClickListener(mListener);
			holder.loadBtn.setContentDescription("下载"+chapterBean.mName);
			break;
		}
		case 1:
		{
			holder.loadBtn.setBackgroundColor(Color.parseColor("#00000000"));
			holder.loadBtn.setPadding(0,0,0,0);
			holder.loadBtn.setText("下载中");
			holder.checkEndImg.setVisibility(View.GONE);
			holder.loadBtn.setTextColor(App.getContext().getResources().
					getColor(R.color.child_layout_download_button_playing));
			// Caching and cached rows drop the listener so a recycled button does not keep a
			// download action.
			holder.loadBtn.setOnClickListener(null);
			break;
		}
		case 2:
		{
			holder.loadBtn.setBackgroundColor(Color.parseColor("#00000000"));
			holder.loadBtn.setPadding(0,0,0,0);
			holder.loadBtn.setText("已下载");
			holder.checkEndImg.setVisibility(View.VISIBLE);
			holder.loadBtn.setTextColor(App.getContext().getResources().
					getColor(R.color.child_layout_download_button_playing));
			holder.loadBtn.setOnClickListener(null);
			break;
		}
		default:
			break;
		}
	
	}
}
