/*
 * Lists the books of one category on top of LoadableFrg: getUrl supplies the request for the
 * category and rank type, parseData turns the JSON "list" array into BookBean items for the
 * adapter, and initDataView binds the list with an image-loading scroll listener. Tapping a book
 * opens its playlist page in app_child_layout.
 */
package cn.zenrevik.offprint.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.BookListAdapter;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.offprint.entity.RankType;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.tool.ImageLoaderOnScroll;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 分类书单
 */
@SuppressLint("ValidFragment")
public class BookListFragment extends LoadableFrg implements AdapterView.OnItemClickListener {
	private final String TAG = "BookListFragment";
	private CategoryBean mCategory;
	private RankType mType;
	private BookListAdapter mAdapter;
	private ListView mLView;

	/**
	 * Takes constructor arguments, hence the ValidFragment lint suppression; the ranking type
	 * starts as RankType.HOT.
	 */
	public BookListFragment(CategoryBean category, String fmSource) {
		this.mCategory = category;
		// The rank type is not changed anywhere else in this class, so every request asks for the
		// hot ranking.
		this.mType = RankType.HOT;
		// mSource is the inherited BaseFragment field that child fragments read for download
		// reporting.
		this.mSource = fmSource;
		this.mAdapter = new BookListAdapter();
	}

	@Override
	protected View initDataView() {
		View view = getInflater().inflate(R.layout.booklist_fragment, null);
		this.mLView = ((ListView) view.findViewById(R.id.list_lv));
		this.mLView.setAdapter(this.mAdapter);
		this.mLView.setOnItemClickListener(this);
		mLView.setOnScrollListener(new ImageLoaderOnScroll());

		return view;
	}

	@Override
	protected String getHeaderTitle() {

		// An empty title makes BaseTitleFrg skip the header entirely.
		return mCategory == null ? StringUtil.Empty : mCategory.Name;
	}

	@Override
	protected int parseData(JSONObject jobject) {
		List<BookBean> data = JsonListParser.parse(jobject, "list", BookParser.Network);

		return setData(this.mAdapter, data);
	}

	@Override
	protected KwUrl getUrl() {
		// With no category there is no request URL.
		return mCategory == null ? null : UrlManager.getBooklist(
				mCategory.CatId, this.mType);
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns early when MultiOperationUtil.CanExcute refuses this fragment's TAG.
		if (!MultiOperationUtil.CanExcute(TAG))
			return;

		BookBean book = this.mAdapter.getItem(position);
		if (book != null) {
			 BookPlaylistTabFrg frg = new BookPlaylistTabFrg(book);
			 NavigationUtils.navigate(R.id.app_child_layout,
			 frg);

		} else {
			AppLog.e(TAG, "不能转换成书籍");
		}
	}
}
