/*
 * Lets the user choose when playback should stop: after a number of chapters (1, 2, 3, 5 or 10),
 * after a number of minutes (10, 20, 30, 60 or 90), or never. initView copies the current
 * GlobalData sleep values into fields, and initUIView checks the matching radio buttons and routes
 * every button's click to onClick. onClick records the chosen mode and value, processSetting
 * writes them into GlobalData and MainSleepController, and then the page closes. The header has a
 * back button and a search button that opens SearchFragment.
 */
package cn.zenrevik.offprint.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.controller.MainSleepController;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

public class MenuSleepSetFragment extends BaseTitleFrg implements View.OnClickListener {

	private FragmentActivity mActivity;

	private View mView;

	/**
	 * Chapter count and minute count taken from GlobalData; -1 there means that kind of sleep is
	 * off, and then no radio button in that group is checked.
	 */
	private int mSleepChp;
	private int mSleepTime;

	/**
	 * Set only by onClick. It starts at 0, which matches none of the three constants below, so
	 * processSetting changes nothing until a button has been tapped.
	 */
	private int mSleepMode;

	private int SLEEP_MODE_NONE = -1;
	private int SLEEP_MODE_CHP = 1;
	private int SLEEP_MODE_TIME = 2;

	@Override
	protected View initView() {
		View v = getInflater().inflate(R.layout.menu_sleepset_fragment, null);
		mActivity = getActivity();
		mView = v;
		// Both values are read before initUIView, because its two switches pick the checked
		// buttons from them.
		mSleepTime = GlobalData.SLEEP_TIME_MODE;
		mSleepChp = GlobalData.SLEEP_CHP_MODE;
		initUIView();
		return v;
	}

	@Override
	protected String getHeaderTitle() {
		return CommonUtil.getString(R.string.menu_sleep_title);
	}

	/**
	 * Each group is checked only for values that have a button. Any other stored value, such as
	 * -1, leaves the whole group unchecked.
	 */
	private void initUIView() {
		switch (mSleepChp) {
		case 1:
			((RadioButton) mView.findViewById(R.id.menu_sets_1)).setChecked(true);
			break;
		case 2:
			((RadioButton) mView.findViewById(R.id.menu_sets_2)).setChecked(true);
			break;
		case 3:
			((RadioButton) mView.findViewById(R.id.menu_sets_3)).setChecked(true);
			break;
		case 5:
			((RadioButton) mView.findViewById(R.id.menu_sets_5)).setChecked(true);
			break;
		case 10:
			((RadioButton) mView.findViewById(R.id.menu_sets_10)).setChecked(true);
			break;

		default:
			break;
		}

		// Same lookup for the minute group; for example, a stored 60 checks menu_sleep_60min.
		switch (mSleepTime) {
		case 10:
			((RadioButton) mView.findViewById(R.id.menu_sleep_10min)).setChecked(true);
			break;
		case 20:
			((RadioButton) mView.findViewById(R.id.menu_sleep_20min)).setChecked(true);
			break;
		case 30:
			((RadioButton) mView.findViewById(R.id.menu_sleep_30min)).setChecked(true);
			break;
		case 60:
			((RadioButton) mView.findViewById(R.id.menu_sleep_60min)).setChecked(true);
			break;
		case 90:
			((RadioButton) mView.findViewById(R.id.menu_sleep_90min)).setChecked(true);
			break;

		default:
			break;
		}

		((RadioButton) mView.findViewById(R.id.menu_sleep_none)).setOnClickListener(this);

		((RadioButton) mView.findViewById(R.id.menu_sets_1)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sets_2)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sets_3)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sets_5)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sets_10)).setOnClickListener(this);

		((RadioButton) mView.findViewById(R.id.menu_sleep_10min)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sleep_20min)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sleep_30min)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sleep_60min)).setOnClickListener(this);
		((RadioButton) mView.findViewById(R.id.menu_sleep_90min)).setOnClickListener(this);
	}

	/**
	 * Every tap, including one on the button that is already checked, applies the setting and then
	 * leaves the page through pageBack.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_sleep_none:
			mSleepMode = SLEEP_MODE_NONE;
			mSleepTime = -1;
			break;
		case R.id.menu_sets_1:
			mSleepMode = SLEEP_MODE_CHP;
			mSleepChp = 1;
			break;
		case R.id.menu_sets_2:
			mSleepMode = SLEEP_MODE_CHP;
			mSleepChp = 2;
			break;
		case R.id.menu_sets_3:
			mSleepMode = SLEEP_MODE_CHP;
			mSleepChp = 3;
			break;
		case R.id.menu_sets_5:
			mSleepMode = SLEEP_MODE_CHP;
			mSleepChp = 5;
			break;
		case R.id.menu_sets_10:
			mSleepMode = SLEEP_MODE_CHP;
			mSleepChp = 10;
			break;
		case R.id.menu_sleep_10min:
			mSleepMode = SLEEP_MODE_TIME;
			mSleepTime = 10;
			break;
		case R.id.menu_sleep_20min:
			mSleepMode = SLEEP_MODE_TIME;
			mSleepTime = 20;
			break;
		case R.id.menu_sleep_30min:
			mSleepMode = SLEEP_MODE_TIME;
			mSleepTime = 30;
			break;
		case R.id.menu_sleep_60min:
			mSleepMode = SLEEP_MODE_TIME;
			mSleepTime = 60;
			break;
		case R.id.menu_sleep_90min:
			mSleepMode = SLEEP_MODE_TIME;
			mSleepTime = 90;
			break;
		default:
			break;
		}
		processSetting();
		NavigationUtils.pageBack();
	}

	/**
	 * At most one branch runs. Choosing a timer or a chapter count switches the other mode off.
	 * Picking the value already in GlobalData changes nothing: with SLEEP_TIME_MODE at 30, tapping
	 * 30 min skips the first branch.
	 */
	private void processSetting() {
		// A new timer cancels the running sleep before resetTimeMode restarts it with the new
		// minute count.
		if (mSleepMode == SLEEP_MODE_TIME && GlobalData.SLEEP_TIME_MODE != mSleepTime) {
			GlobalData.SLEEP_TIME_MODE = mSleepTime;
			GlobalData.SLEEP_CHP_MODE = -1;
			MainSleepController.instance(mActivity).cancelSleep();
			MainSleepController.instance(mActivity).resetTimeMode(GlobalData.SLEEP_TIME_MODE);
		} else if (mSleepMode == SLEEP_MODE_CHP && GlobalData.SLEEP_CHP_MODE != mSleepChp) {
			GlobalData.SLEEP_CHP_MODE = mSleepChp;
			// Choosing a chapter count clears the minute timer and its remaining time and resets
			// the chapter counter to 0. The toast says the app will exit after that many episodes.
			if (GlobalData.SLEEP_CHP_MODE != -1) {
				GlobalData.SLEEP_TIME_MODE = -1;
				GlobalData.SLEEP_TIME_LEFT = -1;
				MainSleepController.instance(mActivity).cancelSleep();
				GlobalData.SLEEP_CHP_LEFT = 0;
				AppUtils.showToast(CommonUtil.getString(R.string.app_name) + "将在" + GlobalData.SLEEP_CHP_MODE + "集后退出");
			}
		} else if (mSleepMode == SLEEP_MODE_NONE) {
			GlobalData.SLEEP_TIME_MODE = -1;
			GlobalData.SLEEP_CHP_MODE = -1;
			MainSleepController.instance(mActivity).cancelSleep();
		}

		// The analytics event is sent on every tap, whether or not a branch ran.
		UMengUtil.sendUMengEvent("SleepModeCount");
	}

	@Override
	protected void initLeftBtn() {
		mIvLeftIcon.setImageResource(cn.zenrevik.offprint.R.drawable.page_back_selector);
		mIvLeftIcon.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLeftBtnClick() {
		NavigationUtils.pageBack();
	}

	@Override
	protected void initRightBtn() {
		mIvRightIcon.setImageResource(cn.zenrevik.offprint.R.drawable.page_search_selector);
		mIvRightIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * The search button stacks a new SearchFragment in app_child_layout.
	 */
	@Override
	protected void onRightBtnClick() {
		NavigationUtils.navigate(R.id.app_child_layout, new SearchFragment());
	}
}
