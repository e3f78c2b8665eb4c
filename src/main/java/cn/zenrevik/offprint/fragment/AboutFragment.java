/*
 * Builds the about screen inside the titled base layout. It shows the app name with
 * AppContext.VERSION_CODE, and a channel line only when AppContext.UMENG_CHANNEL is set. The
 * header gets the about menu title and a hidden right button, while the left button keeps the base
 * class's back navigation.
 */
package cn.zenrevik.offprint.fragment;

import android.view.View;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.utils.InitUIUtils;

import java.util.Locale;

public class AboutFragment extends BaseTitleFrg {
	private static final String TAG = "AboutFragment";
	@Override
	protected View initView() {
		AppLog.v(TAG, "onCreateView");
		View view = getInflater().inflate(R.layout.about_fragment, null);
		String info = String.format(Locale.getDefault(), CommonUtil.getString(R.string.app_name) + " %s ( Android )", AppContext.VERSION_CODE);
		InitUIUtils.initTextView(view, R.id.about_app_name, info);

		// When the channel is null or empty, um_channel_tv keeps whatever text the layout gives
		// it.
		if (!StringUtil.isNullOrEmpty(AppContext.UMENG_CHANNEL)) {
			String channelInfo = String.format(Locale.getDefault(), "渠道：%s", AppContext.UMENG_CHANNEL);
			InitUIUtils.initTextView(view, R.id.um_channel_tv, channelInfo);
		}
		return view;
	}

	@Override
	protected String getHeaderTitle() {
		return CommonUtil.getString(R.string.menu_about);
	}
	

	@Override
	protected void initRightBtn() {
		mIvRightIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onRightBtnClick() {
		
	}
}
