/*
 * Shows the chapters of one book in a list, highlights the chapter the player is on, plays a
 * chapter when it is tapped and deletes local chapters from the row button. The constructor stores
 * the book before it loads data, because the asynchronous chapter load reads it. When the load
 * completes, the chapter list is stored and a message is posted to the handler, which redraws the
 * rows. A player observer, attached in initView and detached in onDestroy, redraws the rows when
 * playback of this book starts or prepares. mFragment must be assigned before a row is tapped or a
 * list loads, since play and view events read its source and category.
 */
package cn.zenrevik.offprint.controller;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.analysis.UserActionTracker;
import cn.zenrevik.offprint.data.LocalDataMgr;
import cn.zenrevik.offprint.delegate.IDataGet;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterBean;
import cn.zenrevik.offprint.entity.ChapterList;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.observers.PlayerObserver;
import cn.zenrevik.offprint.player.KwPlayer;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.offprint.util.UMengUtil;

import java.util.List;

public class ChapterController extends BaseController {

    /**
     * The row offset used when scrolling to the current chapter. With current index 10 the
     * selection becomes 7, so the playing row shows a few rows below the top.
     */
    private static final int LOCATION = 3;

    private List<ChapterBean> mList;

    private BookBean mBook;

    private IPlayerObserver onPlayerObserver = new PlayerObserver() {

        @Override
        public void onStateChanged(PlayState oldState, PlayState newState) {
            // Redraws only while preparing or playing, and only when the player's current book is
            // this book, so other books' playback does not touch this list.
            if (mBook == null)
                return;

            switch (newState) {
                case PREPAREING:
                case PLAYING:
                    if (mBook != null && mBook.mBookId == KwPlayer.getIns().getCurrentBookId()) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDownloadProgressChanged(long totalLength, long dataLength) {
        }
    };

    public ChapterController(View mView, FragmentActivity context, BookBean book, boolean isLocal) {
        // initOnly is used instead of init, so that mBook is assigned before initList passes it to
        // the chapter load.
        initOnly(mView, context);
        mBook = book;
        initView();
        initList();

        // Scrolls only when this book is the one playing and its index is past the offset.
        // Otherwise the list stays at the top.
        if (mBook != null && KwPlayer.getIns().getCurrentBookId() == mBook.mBookId
                && KwPlayer.getIns().getCurrentIndex() > LOCATION) {
            listView.setSelection(KwPlayer.getIns().getCurrentIndex() - LOCATION);
        }
    }

    @Override
    public final void initView() {
        // The observer stays registered until onDestroy detaches it.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
        initListView(R.id.chapter_lv);
    }

    @Override
    public final void initList() {
        LocalDataMgr.getIns().getChapters(mBook, new IDataGet<ChapterList>() {

            @Override
            public void onError(String code) {
            }

            @Override
            public void complete(ChapterList data) {
                // The loaded list is kept as the adapter's data; getCount and getItem read it
                // directly.
                mList = data;
                sendListMsg(mList, mHandler);
            }
        });
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.chapter_local_delete_btn:
                // The tag is the row position that getView stored on the button.
                int localIndex = (Integer) v.getTag();
                if (localIndex < mList.size() && localIndex > -1) {
                    //页面操作
                    int delRid = mList.get(localIndex).mRid; //先保存rid
                    mList.remove(localIndex);
                    mAdapter.notifyDataSetChanged();
                    mBook.mCount--;// 更新本地的数量
                    //数据库操作
                    if (KwPlayer.getIns().isPlaying(delRid)) {
                        KwPlayer.getIns().stop();
                    }
                    KwPlayer.getIns().delSongByRid(mBook.mBookId,delRid);
                    // After deleting the last chapter, the list is empty, so this sends the
                    // empty-list code.
                    sendListMsg(mList, mHandler);
                    LocalDataMgr.getIns().delChapter(mBook.mBookId, delRid);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The play runs only when this check for the key passes.
        if (MultiOperationUtil.CanExcute("ChapterController-onItemClick")) {
            KwPlayer.getIns().playByIndex(mBook, mList, position);
            mAdapter.notifyDataSetChanged();
            sendPlayEvent();
        }
    }

    private void sendPlayEvent(){
        UMengUtil.sendUMengEvent("PlaySrc", mFragment.mSource);
        // The category event is sent only for the "分类" source and a non-empty category; the play
        // action is always posted.
        if(mFragment.mSource.equals("分类") && !StringUtil.isNullOrEmpty(mFragment.mCategory)){
            UMengUtil.sendUMengEvent("CategorySrc", mFragment.mCategory);
        }
        UserActionTracker.postUserAction("play", mFragment.mCategory, mBook.mBookId, mFragment.mSource);
    }

    @Override
    public final ChapterBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public final int getCount() {
        // Uses the list size rather than mCount, so the row count follows deletions right away.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and caches the child views once per recycled row; later calls reuse the holder
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chapter_item, null);
            ChapterHolder mHolder = new ChapterHolder();
            mHolder.itemName = (TextView) convertView.findViewById(R.id.chapter_load_name);
            mHolder.localDeleteBtn = (Button) convertView.findViewById(R.id.chapter_local_delete_btn);
            mHolder.playingImg = (ImageView) convertView.findViewById(R.id.chapter_playing_sign);
            convertView.setTag(mHolder);
        }

        ChapterHolder holder = (ChapterHolder) convertView.getTag();

        if (mList == null || mList.size() == 0) {

        } else {

            ChapterBean chapter = getItem(position);
            // Strips only the .aac, .mp3 and .wma extensions, so "ch1.mp3" shows as "ch1". Other
            // names are shown whole.
            if (chapter.mName.endsWith(".aac") || chapter.mName.endsWith(".mp3") || chapter.mName.endsWith(".wma")) {
                int index = chapter.mName.lastIndexOf('.');
                holder.itemName.setText(chapter.mName.substring(0, index));
            } else {
                holder.itemName.setText(chapter.mName);
            }

            // Rows are recycled, so the default colour is reset before any highlight is applied.
            holder.itemName.setTextColor(Color.parseColor("#333333"));

            if (chapter.mRid == KwPlayer.getIns().getCurrentChapterRid()) {
                holder.itemName.setTextColor(Color.parseColor("#00387f"));
                holder.playingImg.setVisibility(View.VISIBLE);
            } else {
                holder.playingImg.setVisibility(View.GONE);
            }

            // Later colour rules override earlier ones: an error colour replaces the playing
            // colour, and the history highlight replaces both.
            if(chapter.mIsError){
                holder.itemName.setTextColor(Color.parseColor("#ff9900"));
            }

            if (historyPos == position) {
                holder.itemName.setTextColor(Color.parseColor("#00387f"));
                // The history highlight applies once. After the row is drawn the position is
                // cleared.
                historyPos = -1;
            }

            holder.localDeleteBtn.setTag(position);
            holder.localDeleteBtn.setOnClickListener(this);
        }

        return convertView;
    }

    /**
     * The row position to highlight on the next draw, or -1 for none.
     */
    private int historyPos = -1;

    /**
     * Must be called when the page closes, or the observer stays attached and keeps redrawing this
     * adapter.
     */
    public final void onDestroy() {

        GlobalData.VIEW_LIST_SHOWED = false;
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PLAYER, onPlayerObserver);
    }

    private static class ChapterHolder {

        private TextView itemName;

        private ImageView playingImg;

        private Button localDeleteBtn;
    }
	
	/**
	 * Acts only on the non-empty list code. It redraws the rows and posts a "view" action for the
	 * book, so an empty result changes nothing here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 134217731) {
                if (KwPlayer.getIns().getCurrentBookId() == mBook.mBookId) {
                }

                mAdapter.notifyDataSetChanged();
                UserActionTracker.postUserAction("view", mFragment.mCategory, mBook.mBookId, mFragment.mSource);
			}
		};
	};




}
