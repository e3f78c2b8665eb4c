/*
 * Runs the search screen: a text field, a clear button, and a dropdown list backed by
 * mSearchSuggestList. While the field is empty the list shows saved history followed by a
 * clear-history entry; while typing it shows suggestions fetched from the server. Submitting from
 * the keyboard, tapping a list row, or tapping another TextView goes through searchBook or
 * searchHotBook, which save the keyword to history. Results then go to SearchResultFragment in
 * search_result_layout, either by opening a new page or by calling reSearch on the current one.
 * currentKeyWord holds the last text already handled, so stale suggestion replies and the
 * fragment's own setText calls trigger nothing. GlobalData.SEARCH_RESULT_CLOSED, set back to true
 * by SearchResultFragment.onDestroy, tells whether that result page is still open.
 */
package cn.zenrevik.offprint.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.data.SearchMgr;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.RequestPovider;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.JsonUtils;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends BaseTitleFrg implements
		View.OnClickListener {

	/**
	 * Latest result page created by navigateToSearch. The field keeps it after the page is
	 * destroyed, which is why callers also check SEARCH_RESULT_CLOSED.
	 */
	private SearchResultFragment mResultFragment;
	// 搜索结果有关
	private View mResultLayout; // 容器布局啦

	private EditText mSearchInput;
	private ImageView mBtnClear;

	/**
	 * Backing list of mArrayAdapter. It is changed in place, and the ListView redraws only when
	 * updateSearchSuggestListView calls notifyDataSetChanged.
	 */
	private List<String> mSearchSuggestList = new ArrayList<String>(); // 搜索历史关键词列表

	/**
	 * Set before the fragment calls setText itself, so the text watcher sees equal text and does
	 * not fetch suggestions.
	 */
	private String currentKeyWord = "";// 标记当前一次输入的关键词

	private ListView mSearchSuggestLv;

	private ArrayAdapter<String> mArrayAdapter;
	
	/**
	 * Tracks the input's focus. The dropdown is shown only while the input has focus.
	 */
	private boolean edtFocus;
	
	@Override
	protected View initView() {
		final View view = getInflater().inflate(R.layout.search_fragment,
				null);
		// History is loaded into the list before the first display, so focusing the empty field
		// can show it at once.
		initView(view);
		initHistory();
		return view;
	}

	private final void initView(final View v) {

		mResultLayout = v
				.findViewById(R.id.search_result_layout);

		mSearchInput = (EditText) v.findViewById(R.id.search_input);

		mSearchInput.setOnFocusChangeListener(mFocusChangeListener);
		mSearchInput.addTextChangedListener(mTextWatcher);
		mSearchInput.setOnClickListener(this);
		mSearchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(
							final TextView v, final int actionId,
							final KeyEvent event) {
						// IME_NULL covers the Enter key, which reports its down and its up; only the
						// down searches. Returning true consumes the action.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_NULL
								|| actionId == EditorInfo.IME_ACTION_DONE) {
							if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
								performSearch(v);
							}
							return true;
						}
						return false;
					}
				});
		
		mBtnClear = (ImageView) v.findViewById(R.id.search_clear_btn);
		mBtnClear.setOnClickListener(this);

		mSearchSuggestLv = (ListView) v.findViewById(R.id.search_suggest_lv);
		mArrayAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.auto_textview_item, mSearchSuggestList);
		mSearchSuggestLv.setAdapter(mArrayAdapter);
		mSearchSuggestLv.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * The dropdown and keyboard are hidden first. The network check comes before reading the text,
	 * so offline input of any kind gets only the no-network toast.
	 */
	protected void performSearch(final TextView v) {

		mSearchSuggestLv.setVisibility(View.GONE);
		AppUtils.hideSoftInputFromWindow(getActivity(), v);

		// 没网提示
		if (!NetworkStateUtil.isAvaliable()) {
			AppUtils.showToast(Constants.TIP_SEARCH_NONETWORK);
		} else {
			final Editable text = mSearchInput.getText();
			String keyWord = null;
			if (text != null
					&& !StringUtil.isNullOrEmpty(text.toString())) {
				// The keyword is trimmed, so "  java " searches "java".
				keyWord = text.toString().trim();
			}

			// 输如合法性提示
			if (StringUtil.isNullOrEmpty(keyWord)) {
				AppUtils.showToast(Constants.TIP_SEARCH_TIP);
			} else {
				searchBook(keyWord);
			}
		}
	}

	/**
	 * When saveHistory returns true, the history rows are rebuilt. An open result page is reused
	 * through reSearch; otherwise a new one is opened.
	 */
	private void searchBook(final String key) {
		if (!StringUtil.isNullOrEmpty(key)) {
			if (SearchMgr.getIns().saveHistory(key)) {
				initHistory();
			}
			if (GlobalData.SEARCH_RESULT_CLOSED || mResultFragment == null) {
				navigateToSearch(key);
			} else {
				mResultFragment.reSearch(key);
			}
		}
	}

	/**
	 * Used for taps on plain TextViews. currentKeyWord is set before setText so no suggestion
	 * request starts. Unlike searchBook, it always opens a fresh result page and never checks the
	 * network.
	 */
	private void searchHotBook(final String key) {
		currentKeyWord = key;
		mSearchInput.setText(key);
		mSearchInput.clearFocus();
		mSearchSuggestLv.setVisibility(View.GONE);
		// 保存历史记录
		if (SearchMgr.getIns().saveHistory(key)) {
			initHistory();
		}
		navigateToSearch(key);
	}

	/**
	 * The container is made visible before the fragment is placed in it. The page is marked open
	 * afterwards, so searchBook reuses it from then on.
	 */
	private void navigateToSearch(final String key) {
		mResultLayout.setVisibility(View.VISIBLE);
		mResultFragment = new SearchResultFragment(key);
		NavigationUtils
				.navigate(R.id.search_result_layout,
						mResultFragment);
		GlobalData.SEARCH_RESULT_CLOSED = false;
	}

	/**
	 * Runs from all three watcher callbacks. The hidden button is made unclickable too, because
	 * INVISIBLE alone keeps its space in the layout.
	 */
	private void showClearBtn(CharSequence charSequence) {
		if (charSequence.length() > 0) {
			mBtnClear.setVisibility(View.VISIBLE);
			mBtnClear.setClickable(true);
		} else {
			mBtnClear.setVisibility(View.INVISIBLE);
			mBtnClear.setClickable(false);
		}
	}

	private void getSearchSuggestionList(final String key) {
		final KwUrl url = UrlManager
				.getSearchSuggestionList(key);

		// The cache callback does nothing, so only the remote reply can change the list.
		HttpRequestListener.CacheListener<JSONObject> listener = new HttpRequestListener.CacheListener<JSONObject>() {
			public void onCacheResult(JSONObject result) {
			}
		};

		RequestPovider.byJson().asyncGet(url, listener, false,
				new HttpRequestListener.RemoteListener<JSONObject>() {
					public void onRemoteResult(JSONObject response) {
						// A reply for text that is no longer the input's is dropped.
						if (key.equals(currentKeyWord)) {
							dealGetSearchSuggestionListResponse(response);
						}
					}
				}, new HttpRequestListener.ErrorListener() {
					// The toast text means "data error".
					public void onError(HttpResult re) {
						AppUtils.showToast("数据错误");
						mSearchSuggestLv.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Rebuilds the list as the history plus TIP_CLEAR_HISTORY as its last row; for example,
	 * history [a, b] gives [a, b, tip]. Empty or null history gives an empty list. The adapter is
	 * not notified here.
	 */
	private void initHistory() {
		List<String> tempList = SearchMgr.getIns().getHistory();
		if (tempList != null && tempList.size() > 0) {
			mSearchSuggestList.clear();
			mSearchSuggestList.addAll(tempList);
			mSearchSuggestList.add(Constants.TIP_CLEAR_HISTORY);
		} else {
			mSearchSuggestList.clear();
		}
	}

	/**
	 * Replaces whatever the list held with the strings of the reply's "list" array. An entry that
	 * cannot be read as a string is skipped, and the rest are kept.
	 */
	private void dealGetSearchSuggestionListResponse(
			final JSONObject json) {
		mSearchSuggestList.clear();
		final JSONArray array = JsonUtils.getJsonArray(json, "list");
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					String key = array.getString(i);
					mSearchSuggestList.add(key);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		// 显示搜索建议
		updateSearchSuggestListView();
	}

	/**
	 * Notifies the adapter only when the list will be shown. An empty list, or an unfocused input,
	 * hides the dropdown.
	 */
	private void updateSearchSuggestListView() {
		System.out.println("edtFocus=="+edtFocus);
		if (mSearchSuggestList.size() > 0 && edtFocus) {
			mArrayAdapter.notifyDataSetChanged();
			mSearchSuggestLv.setVisibility(View.VISIBLE);
		} else {
			mSearchSuggestLv.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
		case R.id.history_clear_btn:
			if (SearchMgr.getIns().clearHistory()) {
				updateSearchSuggestListView();
				initHistory();
			}
			break;
		case R.id.search_input:
			updateSearchSuggestListView();
			break;
		// Emptying the text makes the watcher show history. An open result page is closed with
		// pageBack.
		case R.id.search_clear_btn:
			mSearchInput.setText("");
			if (!GlobalData.SEARCH_RESULT_CLOSED
					&& mResultFragment != null) {
				NavigationUtils.pageBack();
			}
			break;
		// Any other clicked TextView has its text used as a keyword.
		default: // 点击TextView事件
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				String keyword = "" + tv.getText();
				if (!StringUtil.isNullOrEmpty(keyword)) {
					searchHotBook(keyword);
				}
			}
			break;
		}
	}

	/**
	 * onTextChanged acts only when the text differs from currentKeyWord. Example: currentKeyWord
	 * is "a" and the user types "ab", so currentKeyWord becomes "ab" and suggestions are fetched
	 * for "ab". A late reply for "a" is then dropped by the key check in getSearchSuggestionList.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			showClearBtn(s);
			if (!currentKeyWord.equals(mSearchInput
					.getText().toString())) {
				// 如果搜索框空了提示历史消息
				if (TextUtils.isEmpty(mSearchInput.getText()
						.toString())) {
					currentKeyWord = "";
					initHistory();
					updateSearchSuggestListView();
				} else {
					currentKeyWord = mSearchInput.getText()
							.toString();
					getSearchSuggestionList(mSearchInput.getText()
							.toString());
				}
			}

		}

		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			showClearBtn(s);
		}

		public void afterTextChanged(Editable s) {
			showClearBtn(s);
		}

	};

	/**
	 * Losing focus hides the dropdown and keyboard. This is why the search paths call clearFocus
	 * after filling the input.
	 */
	private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			edtFocus = hasFocus;
			if(hasFocus){
				updateSearchSuggestListView();
			} else {
				mSearchSuggestLv.setVisibility(View.GONE);
				AppUtils.hideSoftInputFromWindow(getActivity(),
						v);
			}
		}
	};

	/**
	 * The row text is read from android.R.id.text1. The clear-history row empties the input;
	 * because currentKeyWord is set to "" first, the watcher skips it. Any other row becomes the
	 * input text and is searched once the network check passes.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppUtils.hideSoftInputFromWindow(getActivity(),mSearchInput );
			mSearchSuggestLv.setVisibility(View.GONE);

			TextView tv = (TextView) view.findViewById(android.R.id.text1);

			if (tv != null) {
				String keyWord = tv.getText() + "";
				if (Constants.TIP_CLEAR_HISTORY.equals(keyWord)) {
					if (SearchMgr.getIns().clearHistory()) {
						initHistory();
					}

					currentKeyWord = "";
					mSearchInput
							.setText(currentKeyWord);
				} else if (!NetworkStateUtil.isAvaliable()) {
					AppUtils.showToast(Constants.TIP_SEARCH_NONETWORK);
				} else {
					currentKeyWord = keyWord;

					mSearchInput
							.setText(currentKeyWord);
					mSearchInput.clearFocus();

					if (keyWord != null && !keyWord.equals("")) {
						searchBook(keyWord);
					}
				}
			}
		}
	};

	@Override
	protected String getHeaderTitle() {
		return CommonUtil.getString(R.string.search_title);
	}

	@Override
	protected void initLeftBtn() {
		mIvLeftIcon.setImageResource(cn.zenrevik.offprint.R.drawable.page_back_selector);
		mIvLeftIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initRightBtn() {
		// The right button is hidden, and its click handler below does nothing.
		mIvRightIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onLeftBtnClick() {
		NavigationUtils.pageBack();
	}

	@Override
	protected void onRightBtnClick() {

	}

}
