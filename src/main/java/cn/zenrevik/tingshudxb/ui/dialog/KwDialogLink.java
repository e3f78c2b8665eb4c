/*
 * Builds and shows a dialog as soon as it is constructed. The dialog_link layout becomes the
 * content of an AlertDialog owned by MainActivity.Instance, and non-empty msg, title and button
 * text replace the layout's defaults. The main button starts a download keyed by umID and shows a
 * toast when downloadAPk returns true. Both buttons dismiss the dialog.
 */
package cn.zenrevik.tingshudxb.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.offprint.App;
import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.simplenetwork.DownloadAPK;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.view.MainActivity;

public class KwDialogLink {

	private RelativeLayout layout;
	private Dialog dialog;

	public KwDialogLink(String msg, final String umID, String title,
			String btn) {

		layout = (RelativeLayout) LayoutInflater.from(App.getContext())
				.inflate(R.layout.dialog_link, null);
		dialog = new AlertDialog.Builder(MainActivity.Instance).create();
		// setContentView comes after show() because AlertDialog installs its own content when
		// first shown and would replace a layout set earlier.
		dialog.show();
		dialog.getWindow().setContentView(layout);

		TextView dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
		TextView dialog_title = (TextView) layout.findViewById(R.id.title);

		if (msg != null && !msg.isEmpty())
			dialog_msg.setText(msg);

		if (title != null && !title.isEmpty())
			dialog_title.setText(title);

		Button btnOK = (Button) layout.findViewById(R.id.dialog_ok);

		if (btn != null && !btn.isEmpty())
			btnOK.setText(btn);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DownloadAPK.downloadAPk(umID))
					AppUtils.showToast("稍等片刻下载完毕");
				dialog.dismiss();
			}
		});

		Button btnClose = (Button) layout.findViewById(R.id.dialog_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}
}
