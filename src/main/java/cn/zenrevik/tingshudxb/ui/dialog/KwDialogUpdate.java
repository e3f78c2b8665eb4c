/*
 * Shows an update prompt when constructed, using the dialog_update layout inside an AlertDialog
 * owned by MainActivity.Instance. cont fills a bold, centred title and a message joined from three
 * string resources, and button wires all three buttons. dialog_ok starts an APK download and
 * dismisses the dialog. dialog_cancel compares versions and may open the app market. dialog_close
 * only dismisses.
 */
package cn.zenrevik.tingshudxb.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.simplenetwork.DownloadAPK;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;

public class KwDialogUpdate {
	
	private RelativeLayout layout;
	private Dialog dialog;

	public KwDialogUpdate() {
		layout = (RelativeLayout) LayoutInflater.from(App.getContext())
				.inflate(R.layout.dialog_update, null);
		dialog = new AlertDialog.Builder(MainActivity.Instance).create();
		// show() runs before setContentView so that AlertDialog's own content setup does not
		// replace the layout.
		dialog.show();
		dialog.getWindow().setContentView(layout);
		cont();
		button();
	}

	private void cont() {

		// 主要内容
		TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
		dialog_title.setText("检测到更新！");
		dialog_title.setGravity(Gravity.CENTER);
		dialog_title.getPaint().setFakeBoldText(true);
		
		TextView dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
		dialog_msg.setText(CommonUtil.getString(R.string.update_stop_cont1)
				+ CommonUtil.getString(R.string.app_name)
				+ CommonUtil.getString(R.string.update_stop_cont2));
	}

	private void button() {

		Button btnOK = (Button) layout.findViewById(R.id.dialog_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadAPK.downloadAPk("SttingWnd");
				KwDialogUpdate.this.dialog.dismiss();
			}
		});

		Button btnUpdate = (Button) layout.findViewById(R.id.dialog_cancel);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target version is the larger of 1001 and the LatestVersionCode setting, and
				// a missing or non-numeric setting leaves lc at 0. A setting of "1005" gives 1005,
				// while "900" keeps 1001. The market opens only when VERSION_NUM_CODE is below the
				// target; otherwise a toast says the app is up to date.
				int latestVersion = 1001, lc = 0;
				try {
					lc = Integer.valueOf(UMengUtil.getSetting("LatestVersionCode", ""));
				} catch (NumberFormatException e) {
					// missing or malformed setting: keep the built-in version
				}
				if (lc >= latestVersion)
					latestVersion = lc;
				if (AppContext.VERSION_NUM_CODE < latestVersion) {
					CommonUtil.openMarket(App.getContext().getPackageName(), "update");
				} else
					AppUtils.showToast("当前已经是最新版本啦");
				KwDialogUpdate.this.dialog.dismiss();
			}
		});

		Button btnClose = (Button) layout.findViewById(R.id.dialog_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KwDialogUpdate.this.dialog.dismiss();
			}
		});

	}
}
