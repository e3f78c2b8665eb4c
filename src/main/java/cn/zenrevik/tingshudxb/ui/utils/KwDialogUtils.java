/*
 * Drives one shared dialog view found in MainActivity's layout. Ins returns the singleton and
 * binds that view once it is found, and showDialog sets the size, title, text and buttons before
 * showing it; only one dialog shows at a time.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.AppLog;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.dialog.KwDialog;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;

public class KwDialogUtils {
	private static KwDialogUtils _ins = new KwDialogUtils();
	private KwDialog _dialog;
	/**
	 * Computed when the class loads, from MainActivity.Instance, so that instance must exist
	 * before this class is first used.
	 */
	private static int DEFAULT_WIDTH = DensityUtils.dip2px(MainActivity.Instance, 300f);
	private static int DEFAULT_HEIGHT = DensityUtils.dip2px(MainActivity.Instance, 230f);
	private static final String TAG = "KwDialogUtils";

	/**
	 * 显示Dialogmsg;
	 * 
	 * @param title
	 * @param msg
	 * @param type  1纯文本,其它带title
	 * @param configs
	 * @see KwDialogUtils#DEFAULT_WIDTH DEFAULT_HEIGHT
	 */
	 public void showDialog(String title, String msg,String type, KwDlgBtnConfig... configs) {
		showDialog(title, msg,type, DEFAULT_WIDTH, DEFAULT_HEIGHT, configs);
	}

	 public void showDialog(String title, String msg, KwDlgBtnConfig... configs) {
			showDialog(title, msg,null, DEFAULT_WIDTH, DEFAULT_HEIGHT, configs);
		}

	/**
	 * 指定了width和height的dialog显示方法
	 * 
	 * @param wpx
	 * @param hpx
	 * @see KwDialogUtils#showDialog(String, String, KwDlgBtnConfig...)
	 */
	public  void showDialog(String title, String msg,String type, int wpx, int hpx, KwDlgBtnConfig... configs) {
		// If the view was never found, the call does nothing. If a dialog is already visible, the
		// new one is dropped rather than replacing it.
		if (_dialog != null) {
			if (_dialog != null && _dialog.isVisible()) {
				AppLog.e(TAG, "对话框不允许重叠，先取消上一个对话框");
				return;
			}
			_dialog.setPanelSize(hpx, wpx);
			_dialog.setTitle(title);
			// Type "1" hides the title; null or any other value shows it.
			if("1".equals(type)){
				_dialog.noTitle(true);
				_dialog.titleBold();
			}else{
				_dialog.noTitle(false);
			}
			
			_dialog.setContent(msg);
			_dialog.setBtn(configs);
			_dialog.show();
		}
	}

	public  void hideDialog() {
		if (isShowingDlg())
			_dialog.hide();
	}

	/**
	 * 处理物理back键
	 * 
	 * @return boolean
	 */
	public  boolean onBackKey() {
		boolean handled = false;
		if (_dialog != null && _dialog.isVisible()) {
			_dialog.hide();
			// Unlike hideDialog, this also restores the global button. Returning true tells the
			// caller that the back key was consumed.
			MainActivity.Instance.showGlobalButton();
			handled = true;
		}

		return handled;
	}

	public  boolean isShowingDlg() {
		return _dialog != null && _dialog.isVisible();
	}

	public static KwDialogUtils Ins() {
		// When the lookup returns null, the field stays null and the next call tries again.
		if (_ins._dialog == null)
			_ins._dialog = (KwDialog) MainActivity.Instance.findViewById(R.id.common_dialog);
		return _ins;
	}
}
