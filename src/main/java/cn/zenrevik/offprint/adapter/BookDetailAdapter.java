/*
 * Singleton that holds the current book and its chapter list and passes them out to three static
 * child adapters: download batches, the chapter playlist and related books. Click listeners and
 * change notifications are forwarded to the download and playlist adapters only.
 */
package cn.zenrevik.offprint.adapter;

import android.view.View;

import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.ChapterList;

public class BookDetailAdapter {
	private static BookDetailAdapter Ins = new BookDetailAdapter();

	private static BookDloadlistAdapter DloadAdapter = new BookDloadlistAdapter();
	private static BookPlaylistAdapter PlayAdapter = new BookPlaylistAdapter();
	private static BookListAdapter RelatedAdapter = new BookListAdapter();

	private BookBean mBook = null;
	private ChapterList mList = null;

	public String getSummary() {
		// Shows "暂无" until a chapter list has been set.
		return mList == null ? "暂无" : mList.getSummary();
	}

	public void setBook(BookBean book) {
		mBook = book;
	}

	public BookBean getBook() {
		return mBook;
	}

	public void setData(ChapterList clist) {
		mList = clist;
		DloadAdapter.setData(clist);
		PlayAdapter.setList(clist);
		// A null list clears the download and playlist adapters, but the related-book adapter
		// keeps its previous list.
		if(clist != null) {
			RelatedAdapter.setList(clist.getRelatedBook());
		}
	}

	public void setOnClickLisener(View.OnClickListener listener) {
		DloadAdapter.setOnClickListener(listener);
		PlayAdapter.setOnClickListener(listener);
	}

	public static BookDetailAdapter getIns() {
		return Ins;
	}

	public void playlistChanged() {
		PlayAdapter.notifyDataChanged();
	}

	public void downloadlsitChanged() {
		DloadAdapter.notifyDataChanged();
	}

	public static BookDloadlistAdapter getDloadAdapter() {
		return DloadAdapter;
	}

	public static BookPlaylistAdapter getPlayAdapter() {
		return PlayAdapter;
	}

	public static BookListAdapter getRelateAdapter() {
		return RelatedAdapter;
	}
}
