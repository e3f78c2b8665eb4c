/*
 * Shows the book list found for one keyword, inside SearchFragment's result container. It supplies
 * LoadableFrg with the request URL, the JSON parsing, the list view and an empty view. reSearch
 * swaps the keyword and loads again without creating a new page. A tapped book opens a
 * KwDialogLink prompt with its title. The empty view posts a "wanted book" report for the keyword.
 * onDestroy sets GlobalData.SEARCH_RESULT_CLOSED, so SearchFragment opens a new page for its next
 * search.
 */
package cn.zenrevik.offprint.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookListAdapter;
import cn.zenrevik.offprint.analysis.UserActionTracker;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.tingshudxb.ui.dialog.KwDialogLink;
import cn.zenrevik.tingshudxb.ui.tool.ImageLoaderOnScroll;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SearchResultFragment extends LoadableFrg implements
		AdapterView.OnItemClickListener {

	/**
	 * Used as the log tag and as the key passed to MultiOperationUtil.CanExcute.
	 */
	private final String TAG = "BookListFragment";

	/**
	 * Read by getUrl and by the empty view's report. With the no-argument constructor it stays
	 * null until reSearch sets it.
	 */
	private String mKeysWords;

	private ListView mLView;

	private BookListAdapter mAdapter;

	/**
	 * True when the last parsed reply held at least one book.
	 */
	private boolean nonull = false;

	public SearchResultFragment() {
		mAdapter = new BookListAdapter();
	}

	public SearchResultFragment(final String keysWords) {
		mAdapter = new BookListAdapter();
		mKeysWords = keysWords;
	}

	public boolean isNonull() {
		return nonull;
	}

	@Override
	protected View initDataView() {
		final View view = getInflater().inflate(
				R.layout.search_result_fragment, null);
		mLView = (ListView) view.findViewById(R.id.search_result_lv);
		// The footer is added as non-selectable, so taps on it are not treated as list items.
		mLView.addFooterView(getInflater().inflate(R.layout.common_footer_view, null),
				null, false);
		mLView.setAdapter(mAdapter);
		mLView.setOnItemClickListener(this);
		mLView.setOnScrollListener(new ImageLoaderOnScroll());
		return view;
	}

	@Override
	protected View getEmptyView() {
		View emptyView = getInflater().inflate(R.layout.loading_empty_view, null);
		emptyView.findViewById(R.id.txt_quick_report).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!NetworkStateUtil.isAvaliable()) {
					AppUtils.showToast("请检查是否有可用网络！");
				} else {
					// 去掉会破坏 JSON 结构的字符
					String subStr = mKeysWords.replace('&', ' ').replace('\"', ' ').replace('\\', ' ');
					String data = "{\"我想要的书\":{\"BookName\":\"" + subStr + "\"}}";
					UserActionTracker.postData("wantbook", data);
					NavigationUtils.pageBack();
				}
			}
		});
		return emptyView;
	}

	/**
	 * The keyword is stored before initData because getUrl builds the request from it.
	 * _isLoadedOnce is cleared so the load runs again.
	 */
	public void reSearch(final String key) {
		mKeysWords = key;
		_isLoadedOnce = false;
		this.initData();
	}

	@Override
	protected int parseData(final JSONObject jobject) {
		final List<BookBean> data = JsonListParser.parse(
				jobject, "list", BookParser.Network);
		if (data.size() > 0) {
			nonull = true;
		} else {
			nonull = false;
		}
		return setData(mAdapter, data);
	}

	@Override
	protected KwUrl getUrl() {
		return UrlManager.getSearch(mKeysWords);
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent,
			final View view, final int position, long id) {
		// The tap is ignored when CanExcute refuses this tag.
		if(!MultiOperationUtil.CanExcute(TAG)){
			return ;
		}
		
		final BookBean book = mAdapter.getItem(position);
		if (book != null) {
			new KwDialogLink(CommonUtil.getString(R.string.default_play_title), "SearchList", "收听 "+book.mTitle+"，请下载酷我听书","确定");
		} else {
			AppLog.e(TAG, "不能转换成书籍");
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Runs after the base cleanup, and tells SearchFragment that its stored result page can no
		// longer be reused.
		GlobalData.SEARCH_RESULT_CLOSED = true;
	}

}
