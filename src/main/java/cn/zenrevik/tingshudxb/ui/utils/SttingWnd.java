/*
 * Popup menu shown at the bottom and kept as one instance: the constructor inflates the menu and
 * runs BaseWnd.onCreate, which wires each item to onClick. Showing dims the activity window to
 * alpha 0.4. Every click dismisses the popup, and the dismiss listener calls onHideWnd to restore
 * full brightness.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.download.DownloadManager;
import cn.zenrevik.offprint.fragment.AboutFragment;
import cn.zenrevik.offprint.fragment.MenuSleepSetFragment;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.dialog.KwDialogUpdate;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;

public class SttingWnd extends BaseWnd implements View.OnClickListener {

	private static SttingWnd _inst;
	private GridView gridView;

	/**
	 * Built lazily from the application context, so later shows reuse the same popup and its
	 * inflated view.
	 */
	public static SttingWnd instance() {
		if (_inst == null)
			_inst = new SttingWnd(App.getContext());
		return _inst;
	}

	@Override
	protected void onMyCreateView(View v) {
		v.findViewById(R.id.menu_sleep_time_set).setOnClickListener(this);
		v.findViewById(R.id.menu_feedback).setOnClickListener(this);
		// The praise item is made visible and clickable only when the stored setting "aboutUp" is
		// "1"; with the default "2" it is left as the layout defines it.
		if("1".equals(UMengUtil.getSetting("aboutUp","2"))){
			v.findViewById(R.id.menu_praise).setVisibility(View.VISIBLE);
			v.findViewById(R.id.menu_praise).setOnClickListener(this);
		}
	
		v.findViewById(R.id.menu_about).setOnClickListener(this);
		v.findViewById(R.id.menu_clear_cache).setOnClickListener(this);
	}

	@Override
	protected final void initViews() {

	}

	public SttingWnd(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.popwindow_stting, null), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// onCreate needs the content view that the super constructor just set, since it passes
		// getContentView() to onMyCreateView.
		super.onCreate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_clear_cache:
				// The cache is cleared only when the confirm button is pressed, and the message
				// returned by clearCache shows as a long toast.
				KwDialogUtils.Ins().showDialog("提示", "您确定要清除缓存吗？", new KwDlgBtnConfig("确定", new View.OnClickListener() {
					public void onClick(View v) {
						AppUtils.showLongToast(DownloadManager.getIns().clearCache());
					}
				}), new KwDlgBtnConfig("取消", null));
				dismiss();
				break;
			case R.id.menu_sleep_time_set:
				NavigationUtils.navigate(R.id.app_child_layout, new MenuSleepSetFragment());
				dismiss();
				break;
			case R.id.menu_praise:
				new KwDialogUpdate();
				dismiss();
				break;
			case R.id.menu_feedback:
				dismiss();
				break;
			case R.id.menu_about:
				// The transaction is built here rather than through NavigationUtils, so it targets
				// app_set_layout and skips the global button layout refresh.
				FragmentTransaction aboutFt = MainActivity.Instance.getSupportFragmentManager().beginTransaction();
				aboutFt.replace(R.id.app_set_layout, new AboutFragment());
				aboutFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				aboutFt.addToBackStack(null);
				aboutFt.commitAllowingStateLoss();
				dismiss();
				break;
			default:
				dismiss();
				break;
		}
	}

	Window win;

	@Override
	public void show(View v) {
		setBlackBg();
		showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	protected void setBlackBg() {

		// The activity window is looked up once and cached for both dimming and restoring.
		if (win == null)
			win = MainActivity.Instance.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();

		// 设置背景颜色变暗
		lp.alpha = 0.4f;

		win.setAttributes(lp);

	}

	@Override
	protected void onHideWnd() {
		if (win == null)
			win = MainActivity.Instance.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();

		// 恢复背景亮度
		lp.alpha = 1.0f;

		win.setAttributes(lp);

	}

}
