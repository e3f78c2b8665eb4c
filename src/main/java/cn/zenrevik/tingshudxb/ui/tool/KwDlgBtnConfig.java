package cn.zenrevik.tingshudxb.ui.tool;

import android.view.View;

/**
 * class_name: KwDlgBtnConfig
 * Function : 对话框上的按钮
 * Describe : 装配对话框上按钮的信息
 */
public class KwDlgBtnConfig {
	/**
	 * 按钮上的文字信息
	 */
	public String  Title;
	/**
	 * 结合按钮事件
	 */
	public View.OnClickListener Listener;

	/**
	 * Both values are stored exactly as given, including null.
	 */
	public KwDlgBtnConfig(String Title, View.OnClickListener lister) {
		this.Title = Title;
		this.Listener = lister;
	}
}
