/*
 * Shows a modal prompt offering the full version of the app for download. The constructor inflates
 * a custom layout, shows an AlertDialog owned by MainActivity.Instance and swaps the dialog's
 * content for that layout, then fills in the title and message and wires the buttons. The OK
 * button passes the given id to DownloadAPK.downloadAPk and dismisses the dialog. Cancel only
 * dismisses it, and the close button is hidden.
 */
package cn.zenrevik.tingshudxb.ui.tool;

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
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.view.MainActivity;

public class KwDialogWarn {

	private RelativeLayout layout;

	private Dialog dialog;

	public KwDialogWarn(String cont, final String umID) {;
		layout = (RelativeLayout) LayoutInflater.from(App.getContext()).inflate(R.layout.dialog_update,
				null);
		dialog = new AlertDialog.Builder(MainActivity.Instance).create();
		// The custom layout is set after show() so that it replaces the content the AlertDialog
		// installs when it is first shown.
		dialog.show();
		dialog.getWindow().setContentView(layout);
		cont(cont);
		button(umID);
	}

	private void cont(String cont) {
		TextView dialog_title = (TextView) layout.findViewById(R.id.dialog_title);
		dialog_title.setText("提示");
		dialog_title.setGravity(Gravity.CENTER);
		dialog_title.getPaint().setFakeBoldText(true);
		TextView dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
		// The message is a fixed lead-in naming the app, followed by the caller's text unchanged.
		dialog_msg.setText("下载《"+ CommonUtil.getString(R.string.app_name) +"》完整版，"+cont);

	}

	private void button(final String umID){
		Button btnOK = (Button) layout.findViewById(R.id.dialog_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast appears only when downloadAPk returns true; the dialog is dismissed
				// either way.
				if (DownloadAPK.downloadAPk(umID)){
					AppUtils.showToast("稍等片刻下载完毕");
				}
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) layout.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnCancel.setBackgroundResource(R.drawable.dialog_cancel_selector);
		btnCancel.setText("取消");
		btnCancel.setTextColor(App.getContext().getResources().getColor(R.color.update_dialog_button_ent));

		Button btnClose = (Button) layout.findViewById(R.id.dialog_close);
		btnClose.setVisibility(View.GONE);

	}
}
