/*
 * Base for pages that fetch JSON and switch among four overlaid views: loading, loaded content,
 * failed and empty. initView inflates the container, adds the subclass's content view and any
 * replacement failed, loading or empty views, then calls initData. That call comes at once, or,
 * when isDelayLoadData returns true, only after setUserVisibleHint(true). initData sends one async
 * JSON request per load, and both cache and remote results go through dealResponse, which asks
 * parseData for a state and applies it with setPageState. Subclasses supply initDataView, getUrl
 * and parseData, may use setData to turn a list into a state, and can call reload to request
 * again.
 */
package cn.zenrevik.offprint.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.adapter.ArrayListAdapter;
import cn.zenrevik.offprint.http.HttpResult;
import cn.zenrevik.offprint.simplenetwork.HttpRequestListener;
import cn.zenrevik.offprint.simplenetwork.KwUrl;
import cn.zenrevik.offprint.simplenetwork.RequestPovider;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

import java.util.List;

import org.json.JSONObject;

/**
 *  此类用于:可显示从网络上取数据的页面。
 * (可显示:空页面，错误页面，加载中页面，正常加载成功的页面)
 *
 */
public abstract class LoadableFrg extends BaseTitleFrg {
	private RelativeLayout _mainV = null;
	private View _contentV = null;//加载成功view
	private View _failedV = null;//加载失败view
	private View _loadingV = null;//加载中view
	private View _emptyV = null;//空view

	/**
	 * Set once any response parses as loaded. After that, request errors no longer replace the
	 * content with the failed view.
	 */
	private boolean _isDataLoaded = false;//数据是否成功载入。
	/**
	 * Lets initData send at most one request until reload clears it. It is set only when getUrl
	 * returned a non-null URL.
	 */
	protected boolean _isLoadedOnce = false; // 是否载入过
	 
	protected static final String VIEW_ID_KEY = "content_view_id";
	protected static final int STATE_LOADING = 1;//加载中状态
	protected static final int STATE_LOADED = 2;//加载成功
	protected static final int STATE_FAILED = 3;//加载失败
	protected static final int STATE_EMPTY=4;//数据为空
	/**
	 * The add*View methods set their initial visibility from this value, so a state set before
	 * initView is still honored when the views are added.
	 */
	protected int cur_state = STATE_LOADING;//默认为加载状态。
	 
	@Override
	public final View initView() {
		 View mainV = getInflater().inflate(R.layout.loadable_fragment,null);
		 
		_failedV = mainV.findViewById(R.id.load_failed_layout);
		_loadingV = mainV.findViewById(R.id.loading_layout);
		_emptyV = mainV.findViewById(R.id.empty_data_layout);
		_mainV = (RelativeLayout)mainV.findViewById(R.id.main_layout);
		Button reLoaderBtn=(Button)mainV.findViewById(R.id.btn_reload);
			if(reLoaderBtn!=null)
			   reLoaderBtn.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
					  reload();
					}
				});
		// Each view is added after the previous one, so the failed, loading and empty views draw
		// above the content view.
		addContentView();//添加正常加载内容
		addFailedView();//添加加载失败页面展示view 
		addLoadingView();//添加加载中页面view
		addEmptyView();  //添加空数据view
		
 		// Must be set before innerInitData, which loads nothing while it is false. A visibility
 		// hint that came earlier was recorded but could not trigger a load.
 		_isViewCreate = true;
		innerInitData();
		return _mainV; 
	}
	private boolean _isViewCreate = false;
	private boolean _isVisibleToUser = false;
	/**
	 * 子类重载此方法，表示是否需要进行延迟加载数据
	 * 
	 * @return 是，延迟加载数据 否。立即加载数据
	 */
	protected boolean isDelayLoadData() {
		return false;
	}
	/**
	 * 因为initData可能会被延迟加载到显示给用户看时
	 * 所以不能简单的在loadableFragment中调用
	 */
	private void innerInitData() {
		boolean isDelay = this.isDelayLoadData();
		if (_isViewCreate) {
			// For example, with a delayed load on a page that is not yet visible, nothing happens
			// here, and the first setUserVisibleHint(true) performs the load.
			if (!isDelay || _isVisibleToUser) //不必延迟载入数据，或者延迟并且当前为显示状态
				this.initData();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		//数据延迟加载。
		if(isVisibleToUser){
			// Never reset to false, so each later true hint calls initData again. The base
			// initData ignores repeats through _isLoadedOnce, but an override without that guard,
			// such as DownloadFragment's, re-reads its data.
			_isVisibleToUser = true;
			innerInitData();
		}
 		super.setUserVisibleHint(isVisibleToUser);
	}
	/**
	 * 添加emptyView到fragment容器中
	 */
	private void addEmptyView(){
		View emptyView = getEmptyView();
		if(emptyView != null){
			// A subclass view replaces the layout's default view and takes over its field. The
			// failed and loading views follow the same pattern.
			_mainV.removeView(_emptyV);
			_mainV.addView(emptyView , new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			_emptyV = emptyView;
		}
		_emptyV.setVisibility(cur_state == STATE_EMPTY ? View.VISIBLE : View.GONE);
	}
	/**
	 * 获得空数据展示view
	 * @return View
	 */
	protected View getEmptyView(){
		return null;
	}
	/**
	 * 添加内容View到fragment容器中
	 */
	private void addContentView() {
		// initDataView runs here, before any data is loaded, so subclasses must create their
		// adapters in it; initData only runs afterward.
		_contentV = initDataView();
		_mainV.addView(_contentV , new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		_contentV.setVisibility(cur_state == STATE_LOADED ? View.VISIBLE : View.GONE);
	}

	/**
	 * 添加载入失败界面到fragment容器中
	 */
	private void addFailedView() {
		View failedView = getFailedView();
		if(failedView != null){
			_mainV.removeView(_failedV);
			_mainV.addView(failedView , new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			_failedV = failedView;
		}
		_failedV.setVisibility(cur_state == STATE_FAILED ? View.VISIBLE : View.GONE);
	}
	/**
	 * 获得失败界面View
	 * @return 可被自定义
	 */
	protected View getFailedView(){
		return null;
	}
	/**
	 * 添加加载中界面View到fragment容器中
	 */
	private void addLoadingView() {
		View loadingView = getLoadingView();
		if(loadingView != null){
			_mainV.removeView(_loadingV);
			_mainV.addView(loadingView , new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			_loadingV = loadingView;
			
		}
		_loadingV.setVisibility(cur_state == STATE_LOADING ? View.VISIBLE : View.GONE);
	}
	/**
	 * 获得加载中界面View
	 * @return 可被自定义
	 */
	protected View getLoadingView(){
		return null;
	}
	/**
	 * 设置当前页面状态。状态有4种:加载中，加载成功，加载失败，空页面
	 * @param state
	 */
	protected void setPageState(int state){
		cur_state = state;
		if(_loadingV!=null){
			_loadingV.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		}

		if(_contentV!=null){
			_contentV.setVisibility(state == STATE_LOADED ? View.VISIBLE : View.GONE);
		}

		if(_failedV!=null){
			_failedV.setVisibility(state == STATE_FAILED ? View.VISIBLE : View.GONE);
		}

		if(_emptyV!=null){
			_emptyV.setVisibility(state == STATE_EMPTY ? View.VISIBLE : View.GONE);
		}
	}
	protected int getPageState(){
		return cur_state;
	}
	/**
	 * 载入数据(正常状态)
	 */
	protected void initData() {
        if(!_isLoadedOnce) {
        	KwUrl url = getUrl();
        	if(url!=null){
	        	// The loading state is shown only when a request is actually sent. A null URL
	        	// leaves both the state and _isLoadedOnce unchanged.
	        	setPageState(STATE_LOADING);
	        	RequestPovider
				.byJson()
				.asyncGet(url, new HttpRequestListener.CacheListener<JSONObject>() {
					@Override
					public void onCacheResult(JSONObject json) {
						// Cache and remote results are handled identically, so whichever one
						// arrives is parsed and applied.
						dealResponse(json);
					}
				}, false, new HttpRequestListener.RemoteListener<JSONObject>() {
					@Override
					public void onRemoteResult(JSONObject json) {
						dealResponse(json);
					}
				}, new HttpRequestListener.ErrorListener() {
					@Override
					public void onError(HttpResult error) {
						if (!_isDataLoaded) {//尚未成功载入过数据时，页面显示加载失败状态。
							setPageState(STATE_FAILED);
						}
					}
				});
	        	// Set as soon as the request is queued, not on success, so after a failure only
	        	// reload, for example through the reload button, sends another request.
	        	_isLoadedOnce = true;
        	}
        } 
	}
	/**
	 * 重新载入数据
	 */
	protected void reload() {
		_isLoadedOnce = false;
		initData();
	}
	/**
	 * 处理服务器返回的数据结果，并且反馈到页面上
	 * @param json
	 */
	private void dealResponse(JSONObject json) {
		// A result other than loaded leaves _isDataLoaded as it was, so an earlier success still
		// keeps the failed view hidden on later errors.
		int result = parseData(json);
		if(result == STATE_LOADED)
			_isDataLoaded = true;
		setPageState(result);
	}
	/**
	 * 解析json
	 * @param json
	 * @return 可被自定义
	 */
	protected int parseData(JSONObject json){
		// The default keeps the page in the loading state; subclasses override this to return the
		// state that matches the parsed data.
		return STATE_LOADING;
	}
	/**
	 * 解析后设置数据，并返回对应的页面状态
	 * @param adapter
	 * @param list
	 */
	protected final <T> int setData(ArrayListAdapter<T> adapter,List<T> list){
		// A null list gives failed and an empty list gives empty; in both cases the adapter keeps
		// its old rows. For example, three items are placed in the adapter and give STATE_LOADED.
		int resultCode = STATE_EMPTY;
		if (list == null) {
			resultCode = STATE_FAILED;
		} else if (list.size() == 0) {
			resultCode = STATE_EMPTY;
		} else{// 服务器正常返回
			adapter.setList(list);
			resultCode = STATE_LOADED;
		}
		
		return resultCode;
	}

	/**
	 * 实例化内容区View(正常状态)
	 * @return 实例化content view
	 */
	protected abstract View initDataView();

	/**
	 * 网络异步请求用到的url
	 * @return
	 */
	protected KwUrl getUrl() {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initLeftBtn() {
		mIvLeftIcon.setImageResource(R.drawable.page_back_selector);
		mIvLeftIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLeftBtnClick() {
		NavigationUtils.pageBack();
	}

	@Override
	protected void initRightBtn() {
		mIvRightIcon.setImageResource(R.drawable.page_search_selector);
		// The search icon shows only when "aboutUp" is "1", and the default is "2". INVISIBLE,
		// unlike GONE, keeps the icon's space in the title bar.
		if("1".equals(UMengUtil.getSetting("aboutUp", "2"))){
			mIvRightIcon.setVisibility(View.VISIBLE);
		}else{
			mIvRightIcon.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onRightBtnClick() {
		NavigationUtils.navigate(R.id.app_child_layout,new SearchFragment());
	}
}
