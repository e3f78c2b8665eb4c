package cn.zenrevik.offprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.controller.MainController;
import cn.zenrevik.offprint.controller.MainDownloadController;
import cn.zenrevik.offprint.controller.MainPlayController;
import cn.zenrevik.offprint.controller.MainSleepController;
import cn.zenrevik.offprint.controller.MainTabController;
import cn.zenrevik.offprint.data.ModeManager;
import cn.zenrevik.offprint.data.SettingsChanged;
import cn.zenrevik.offprint.media.CapabilitiesTest;
import cn.zenrevik.offprint.media.MediaBtnReceiver;
import cn.zenrevik.offprint.pushservice.MessageService;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.util.KwLimitUtils;

/**
 * 主界面：承载首页、二级页面、迷你播放条、音量面板和公共对话框
 */
public class MainActivity extends FragmentActivity implements SettingsChanged {
	/**
	 * Set first thing in onCreate, because several classes read it while they load.
	 */
	public static MainActivity Instance;

	/**
	 * KwService registers it for MEDIA_BUTTON and MainController.appExit unregisters it, so it
	 * must exist before the service starts.
	 */
	public static final MediaBtnReceiver mediaBtnReceiver = new MediaBtnReceiver();

	private MainController mMainController;
	private MainDownloadController mDownloadController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Screen size for the layouts that scale with it (the home carousel).
		AppContext.initUIPart(this);

		// MainController applies the stored night mode through setNightModel.
		mMainController = new MainController(this, savedInstanceState);
		new MainTabController(this, savedInstanceState);
		MainPlayController.instance(this).init();
		mDownloadController = MainDownloadController.instance(this);
		MainSleepController.instance(this);
		ModeManager.getInstance().setListener(this);

		// The player and the download manager exist only once the service is bound.
		KwService.connect();
		KwLimitUtils.getIns().init();
		CapabilitiesTest.initSupport(this);
		startService(new Intent(this, MessageService.class));

		// A shortcut intent names a book to play; other intents carry no book id and are ignored.
		MainPlayController.instance(this).startPlayBook(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		MainPlayController.instance(this).startPlayBook(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainPlayController.instance(this).onResume();
	}

	@Override
	protected void onDestroy() {
		MainPlayController.instance(this).onDestroy();
		mDownloadController.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				mMainController.keyBackEvent();
			} catch (Exception e) {
				AppLog.printStackTrace(e);
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			mMainController.showOrHideMenu();
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Changes the music volume itself and opens the app's volume panel, instead of the
			// system one.
			MainPlayController.instance(this).onSysVolChanged(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onModeChanged(boolean isNightMode) {
		setNightModel(isNightMode);
	}

	/**
	 * 夜间模式：调暗当前窗口亮度；关闭时恢复系统亮度
	 */
	public void setNightModel(boolean isNightMode) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = isNightMode ? 0.1f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	/**
	 * The main layout has no floating global button, so there is nothing to place.
	 */
	public void setGlobalButtonLayoutParam() {
	}

	/**
	 * Called while a KwDialog shows. No global button exists, so nothing is hidden.
	 */
	public void hideGlobalButton() {
	}

	/**
	 * Called when a KwDialog closes. No global button exists, so nothing is shown.
	 */
	public void showGlobalButton() {
	}
}
