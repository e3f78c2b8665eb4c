/*
 * Builds the home page: a list with an auto-scrolling image header and a clickable footer image,
 * whose contents depend on the string resource home_url_type. Type "1" lists categories, "2" lists
 * books sorted by ascending id, and "3" reports loaded at once and takes its books later through
 * the goBackBooks callback. Any other value leaves _homeListAdapter null and getUrl returning
 * null. LoadableFrg drives the loading: getUrl supplies the request, and parseData fills the
 * adapter and returns the page state. The header pager scrolls only while the page is visible, and
 * header or footer taps either start an APK download or open a link dialog, depending on the
 * remote setting "aboutUp".
 */
package cn.zenrevik.offprint.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.ArrayListAdapter;
import cn.zenrevik.offprint.adapter.BookDetailAdapter;
import cn.zenrevik.offprint.adapter.HomeBookListAdapter;
import cn.zenrevik.offprint.adapter.HomeListAdapter;
import cn.zenrevik.offprint.entity.BookBean;
import cn.zenrevik.offprint.entity.CategoryBean;
import cn.zenrevik.offprint.entity.RankType;
import cn.zenrevik.offprint.parser.BookParser;
import cn.zenrevik.offprint.parser.CategoryParser;
import cn.zenrevik.offprint.parser.JsonListParser;
import cn.zenrevik.offprint.simplenetwork.DownloadAPK;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.UrlManager;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.GetBookBean4Url;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.MultiOperationUtil;
import cn.zenrevik.offprint.util.NetworkStateUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.dialog.KwDialogLink;
import cn.zenrevik.tingshudxb.ui.tool.ImageLoaderOnScroll;
import cn.zenrevik.tingshudxb.ui.tool.KwAutoScrollViewPager;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class HomeFragment extends LoadableFrg implements View.OnClickListener,
		AdapterView.OnItemClickListener, GetBookBean4Url.GetBookInterface {
	/**
	 * Orders books by mBookId ascending; for example, ids 7, 3, 5 sort to 3, 5, 7. Equal ids
	 * compare as 0, and Collections.sort is stable, so such books keep their received order.
	 */
	class BookIdComparator implements Comparator {  
		  
		        public int compare(Object o1, Object o2) {  
		        BookBean book1=(BookBean)o1;  
		        BookBean book2=(BookBean)o2;  
		       return book1.mBookId==book2.mBookId? 0:(book1.mBookId>book2.mBookId? 1:-1);  
		        }  
		       
	}
	protected int Column_Count = 2;/*书单列数*/
	private ListView homeListView;
	private final static String TAG = "BooklistSnapAdapter";
	private ArrayListAdapter _homeListAdapter;
	private LinearLayout adverLayout;
	private KwAutoScrollViewPager adverViewPager;
	protected boolean showSurvey(){
		return true;
	}
	/**
	 * The pager exists only after initDataView has called getAdverView, so a visibility hint that
	 * arrives earlier skips it. Scrolling is toggled before the base class runs any deferred load.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			if (adverViewPager != null) {
				adverViewPager.startAutoScroll();
			}
		} else if (!isVisibleToUser) {
			if (adverViewPager != null) {
				adverViewPager.stopAutoScroll();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	@Override
	protected View initDataView() {
	
		homeListView = (ListView) getInflater().inflate(
				R.layout.booklist_fragment, null);
		homeListView.addHeaderView(getAdverView());
		homeListView.addFooterView(getFooterView());
		// The same resource is re-read in getUrl, parseData and onItemClick, which cast items by
		// type, so all four branch sets must stay in step.
		if (CommonUtil.getString(R.string.home_url_type).equals("1")) {//显示分类
			_homeListAdapter = new HomeListAdapter();
		} else if (CommonUtil.getString(R.string.home_url_type).equals("2")) {//显示书籍
			_homeListAdapter = new HomeBookListAdapter();
		}else if (CommonUtil.getString(R.string.home_url_type).equals("3")) {//显示书籍
			_homeListAdapter = new HomeBookListAdapter();
		}
		homeListView.setAdapter(_homeListAdapter);
		homeListView.setOnItemClickListener(this);
		homeListView.setOnScrollListener(new ImageLoaderOnScroll());
		return homeListView;
	}

	@Override
	protected KwUrl getUrl() {
		// mCategory is not part of the URL; it only decides whether a request is made. When it is
		// null, getUrl returns null and LoadableFrg sends nothing.
		if (mCategory != null) {
			if (CommonUtil.getString(R.string.home_url_type).equals("1")) {
				// home_url_catagory_num must parse as an int, or parseInt throws. Types "2" and
				// "3" both request RankType.HOT.
				return UrlManager
						.getCatagory(Integer.parseInt(CommonUtil.getString(R.string.home_url_catagory_num)));
			} else if (CommonUtil.getString(R.string.home_url_type).equals("2")) {
				return UrlManager.getBooklist(Integer.parseInt(CommonUtil.getString(R.string.home_url_catagory_num)),RankType.HOT);
			} else if (CommonUtil.getString(R.string.home_url_type).equals("3")) {
				return UrlManager.getBooklist(Integer.parseInt(CommonUtil.getString(R.string.home_url_catagory_num)),RankType.HOT);
			}
			else {
				// With an unknown type no request is sent, so the page keeps its initial loading
				// state.
				return null;

			}
			
		}
		return null;
	}

	@Override
	protected int parseData(JSONObject json) {
		if (CommonUtil.getString(R.string.home_url_type).equals("1")) {
			List<CategoryBean> list = JsonListParser.parse(json, "list",
					CategoryParser.getIns());
			return setData(_homeListAdapter, list);
		} else if (CommonUtil.getString(R.string.home_url_type).equals("2")) {
			List<BookBean> list = JsonListParser.parse(json, "list",
					BookParser.Network);
			 // Sorted before setData, so the adapter receives the books in ascending id order.
			 Collections.sort(list, new BookIdComparator());

			return setData(_homeListAdapter, list);
		}else if (CommonUtil.getString(R.string.home_url_type).equals("3")) {
			// Registers this fragment as the GetBookBean4Url listener and reports loaded straight
			// away. The adapter is filled later, when goBackBooks is called.
			GetBookBean4Url.getIns().setChangeListener(this);
			return STATE_LOADED;
		}
		else {
			return STATE_FAILED;
		}
	}

	@Override
	public void goBackBooks(List<BookBean> list) {
		// setData already puts a non-empty list into the adapter, and the following setList also
		// passes an empty list through. The state that setData returns is discarded here, so the
		// page keeps the loaded state that parseData reported.
		setData(_homeListAdapter, list);
		_homeListAdapter.setList(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(!MultiOperationUtil.CanExcute("BooklistSnapAdapter"))
		{
			return;
		}
		if (CommonUtil.getString(R.string.home_url_type).equals("1")) {
			CategoryBean cat = (CategoryBean) _homeListAdapter.getItem(position);
			// Leaf categories open their book list directly, and other categories open a
			// sub-category page first.
			if (cat.isLeaf()) {
				NavigationUtils.navigate(R.id.app_child_layout,
						new BookListFragment(cat,"首页分类"));
			} else {
				NavigationUtils.navigate(R.id.app_child_layout,
						new SubCatFragment(cat));
			}
		} else if (CommonUtil.getString(R.string.home_url_type).equals("2") || CommonUtil.getString(R.string.home_url_type).equals("3")) {
			// The cast matches HomeBookListAdapter, which initDataView creates for both type "2"
			// and type "3".
			BookBean book = (BookBean) _homeListAdapter
					.getItem(position);

			if (book != null) {

				NavigationUtils.navigate(R.id.app_child_layout,
						new BookPlaylistTabFrg(book));
			} else {
				AppLog.e(TAG, "不能转换成书籍");
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected String getHeaderTitle() {
		return CommonUtil.getString(R.string.app_name);
	}

	@Override
	protected void initLeftBtn() {
		mIvLeftIcon.setImageResource(R.drawable.page_setting_selector);
		mIvLeftIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLeftBtnClick() {
		SttingWnd.instance().showWnd(mIvLeftIcon);
	}
	
	private KwAutoScrollViewPager.ImageCycleViewListener mAdCycleViewListener = new KwAutoScrollViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(int position, View imageView) {
			 
			// "aboutUp" defaults to "2". Only "1" starts an APK download, and the toast appears
			// only when downloadAPk returns true; any other value opens a KwDialogLink tagged
			// "HomeHeader".
			if("1".equals(UMengUtil.getSetting("aboutUp", "2"))){
				boolean isSuccess=DownloadAPK.downloadAPk("HomeHeader");
				if(isSuccess){
					AppUtils.showToast("稍等片刻下载完毕");	
				}
			}else{
				new KwDialogLink(null, "HomeHeader", null, null);
			}
		}

	};
	private LinearLayout getAdverView() {
		
		// The resource holds image file names separated by commas, and each name is appended to
		// the fixed base URL. For example, "a.jpg,b.jpg" gives two header images.
		String[] homeHeaderImgUrl = CommonUtil.getString(R.string.home_header_url).split(",");
		List<String> mFocusImgUrls = new ArrayList<String>();
		String url="http://tingshu.example/tingshu/offprint/images/";
		for (String s : homeHeaderImgUrl) {
			mFocusImgUrls.add(url + s);
		}

		 // Inflated through MainActivity.Instance's inflater, so that activity instance must
		 // already exist when the header is built.
		 adverLayout = (LinearLayout) MainActivity.Instance
				 .getLayoutInflater().inflate(R.layout.adver_layout, null);

		// Keeps a 720:290 width-to-height ratio. For example, a width of 1080 gives 1080*290/720 =
		// 435 pixels.
		float viewHeight = AppContext.WIDTH * 290 / 720f;
		adverViewPager = (KwAutoScrollViewPager) adverLayout
				.findViewById(R.id.adver_vp);
		adverViewPager.getLayoutParams().height = (int) viewHeight;
		adverViewPager.setBackgroundResource(R.drawable.focus_img_default);
		adverViewPager.setImageResources(mFocusImgUrls, mAdCycleViewListener);
		// Scrolling starts as soon as the header is built; setUserVisibleHint later stops or
		// restarts it.
		adverViewPager.startAutoScroll();
		
		return adverLayout;

	}
	private View getFooterView() {
		View view = getInflater().inflate(R.layout.adver_footer_img,
				null);
		ImageView imageView=(ImageView) view.findViewById(R.id.home_footer);
		// Only the value "2" swaps in the more2 drawable; otherwise the layout's own image stays.
		if("2".equals(CommonUtil.getString(R.string.home_footer_type))){
			imageView.setBackgroundResource(R.drawable.more2);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Follows the same "aboutUp" rule as the header, but tags the download or dialog
				// "HomeFooter".
				if("1".equals(UMengUtil.getSetting("aboutUp", "2"))){
					
					boolean isSuccess=DownloadAPK.downloadAPk("HomeFooter");
					if(isSuccess){
						AppUtils.showToast("稍等片刻下载完毕");	
					}
				}else{
					new KwDialogLink(null, "HomeFooter", null, null);
				}
			}
		});
		return view;
	}
	protected BookBean getCurBook() {
		return BookDetailAdapter.getIns().getBook();
	}
	/**
	 * 移动网络下只提示一次
	 */

	private void mobileNetTip(){
		// The flag in GlobalData is set only when the toast actually shows. A call made off mobile
		// data records nothing, so a later call on a mobile connection still shows the tip.
		if (GlobalData.PLAY_MOBILE_TIP == false) {
			if (NetworkStateUtil.isMobile()) {
				AppUtils.showToast(Constants.TIP_NOTICE_NET);
				GlobalData.PLAY_MOBILE_TIP=true;
			}
		}
	}
}
