/*
 * Reuses the dialog_update layout as a download prompt that is shown on construction. The title
 * becomes a bold, centred notice, and the message puts an invitation to download the full version
 * of the app named by app_name in front of the caller's text. dialog_ok starts a download keyed by
 * umID and shows a toast when downloadAPk returns true. dialog_cancel is restyled as a plain
 * cancel that only dismisses, and dialog_close is hidden.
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
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.CommonUtil;
import cn.zenrevik.offprint.view.MainActivity;

public class KwDialogWarn {

	private RelativeLayout layout;
	private Dialog dialog;

	public KwDialogWarn(String cont, final String umID) {

		layout = (RelativeLayout) LayoutInflater.from(App.getContext())
				.inflate(R.layout.dialog_update, null);
		dialog = new AlertDialog.Builder(MainActivity.Instance).create();
		// As in the other dialogs, show() runs before setContentView so the custom layout is not
		// replaced.
		dialog.show();
		dialog.getWindow().setContentView(layout);
		cont(cont);
		button(umID);
	}

	private void cont(String cont) {

		// 主要内容
		TextView dialog_title = (TextView) layout
				.findViewById(R.id.dialog_title);
		dialog_title.setText("提示");
		dialog_title.setGravity(Gravity.CENTER);
		dialog_title.getPaint().setFakeBoldText(true);

		TextView dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
		dialog_msg.setText("下载《"+CommonUtil.getString(R.string.app_name) 
				+"》完整版，" + cont);
	}

	private void button(final String umID) {

		Button btnOK = (Button) layout.findViewById(R.id.dialog_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DownloadAPK.downloadAPk(umID))
					AppUtils.showToast("稍等片刻下载完毕");
				KwDialogWarn.this.dialog.dismiss();
			}
		});

		Button btnCancel = (Button) layout.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KwDialogWarn.this.dialog.dismiss();
			}
		});
		// The restyling is done in code because KwDialogUpdate shares the dialog_update layout,
		// and there this button opens the market instead.
		btnCancel.setBackgroundResource(R.drawable.dialog_cancel_selector);
		btnCancel.setText("取消");
		btnCancel.setTextColor(App.getContext().getResources()
				.getColor(R.color.update_dialog_button_ent));

		Button btnClose = (Button) layout.findViewById(R.id.dialog_close);
		btnClose.setVisibility(View.GONE);
	}

}
