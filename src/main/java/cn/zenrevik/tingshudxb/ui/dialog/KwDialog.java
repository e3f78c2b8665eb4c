/*
 * Dialog drawn as a view inside the current layout. It inflates a template into itself, finds the
 * title, content, button panel and OK/Cancel buttons, and applies any XML attributes for title,
 * content, button mask and panel size. show and hide toggle visibility and, in step, hide or show
 * MainActivity.Instance's global button, so that instance must exist before either call. Every
 * button click hides the dialog first and then calls the registered listener, if there is one.
 */
package cn.zenrevik.tingshudxb.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;

public class KwDialog extends RelativeLayout implements View.OnClickListener {

	public static final int OK_TYPE = 1;
	/**
	 * These are bit flags: OK_TYPE is 1 and CANCEL_TYPE is 2, so a type of 3 keeps both buttons.
	 */
	public static final int CANCEL_TYPE = OK_TYPE << 1;

	private View.OnClickListener _onOKListener;
	private View.OnClickListener _onCancelListener;

	private TextView _contentTv;
	private TextView _titleTv;
	private RelativeLayout _contentLayout;
	private LinearLayout _btnPanel;
	private View _titleLine;
	private Button _okBtn;
	private Button _cancelBtn;

	public KwDialog(Context context) {
		this(context, null);
	}

	public KwDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dialog_temple, this);
		initView();
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.KwDialog);
			// A -1 default means the attribute is not set.
			String title = ta.getString(R.styleable.KwDialog_kwTitle);
			String content = ta.getString(R.styleable.KwDialog_kwContent);
			// An unset size stays -1, which LayoutParams reads as MATCH_PARENT. The int casts
			// below drop any fractional pixels.
			float panelHeight = ta.getDimension(R.styleable.KwDialog_kwPanelHeight, -1);
			float panelWidth = ta.getDimension(R.styleable.KwDialog_kwPanelWidth, -1);
			int btnType = ta.getInt(R.styleable.KwDialog_kwBtnType, -1);

			ta.recycle();
			setTitle(title);
			setContent(content);
			// setBtnType ignores -1, so an unset kwBtnType leaves both buttons as inflated.
			setBtnType(btnType);
			setPanelSize((int) panelHeight, (int) panelWidth);
		}
	}

	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		 MainActivity.Instance.hideGlobalButton();
	}

	public void hide() {
		this.setVisibility(View.GONE);
		 MainActivity.Instance.showGlobalButton();
	}

	/**
	 * Sizes are pixels or the constants WRAP_CONTENT (-2) and MATCH_PARENT (-1). Any value below
	 * -2 becomes wrap_content for height but match_parent for width, so (-5, -5) gives
	 * (WRAP_CONTENT, MATCH_PARENT).
	 */
	public void setPanelSize(int height, int width) {
		if (_contentLayout == null)
			return;
		int h = height;
		if (h < LayoutParams.WRAP_CONTENT) {
			h = LayoutParams.WRAP_CONTENT;
		}
		int w = width;
		if (w < LayoutParams.WRAP_CONTENT) {
			w = LayoutParams.MATCH_PARENT;
		}

		LayoutParams params = new LayoutParams(w, h);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		_contentLayout.setLayoutParams(params);
	}

	public void setBtn(final KwDlgBtnConfig... configs) {
		// A null array only hides Cancel, through setBtnType(OK_TYPE).
		if (configs == null) {
			setBtnType(OK_TYPE);
			return;
		}
		int index = 0;
		// Buttons are taken to sit at even child indexes, each followed by a divider, so the panel
		// has getChildCount()/2 button slots. Slots are reused in order, and extra configs append
		// a new button/divider pair.
		final int btnCount = _btnPanel.getChildCount() / 2;
		while (index < configs.length) {
			if (index < btnCount) {
				Button btn = (Button) _btnPanel.getChildAt(index * 2);
				configBtn(btn, configs[index]);
			} else {
				addNewBtn(configs[index]);
			}
			++index;
		}
		// index*2 is the first child past the last used pair, and every child from there on is
		// hidden. For example, 2 configs on 6 children reuse children 0 and 2 and hide 4 and 5,
		// while the divider at 3 stays visible.
		index *= 2;
		while (index < _btnPanel.getChildCount()) {
			_btnPanel.getChildAt(index).setVisibility(View.GONE);
			++index;
		}
	}

	/**
	 * A null button or config leaves the slot unchanged. Otherwise the click hides the dialog
	 * before calling the config's listener, so a listener that calls show() again leaves the
	 * dialog visible.
	 */
	private void configBtn(Button btn, final KwDlgBtnConfig config) {
		if (btn == null || config == null)
			return;
		btn.setVisibility(View.VISIBLE);
		btn.setText(config.Title);
		btn.setContentDescription(config.Title);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (config.Listener != null) {
					config.Listener.onClick(v);
				}
			}
		});
	}

	/**
	 * Each new button gets width 0 and weight 1, so the buttons share the row equally. It is
	 * followed by a 1-pixel divider, which keeps the button-then-divider pairing that setBtn
	 * indexes by.
	 */
	private void addNewBtn(final KwDlgBtnConfig config) {
		if (config == null)
			return;
		LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.0f);
		Button btn = new Button(MainActivity.Instance);
		btn.setLayoutParams(layoutP);
		btn.setBackgroundResource(R.drawable.item_selector);
		btn.setSingleLine();
		btn.setTextColor(Color.BLACK);
		btn.setTextSize(15);

		_btnPanel.addView(btn);
		configBtn(btn, config);

		View view = new View(MainActivity.Instance);

		LinearLayout.LayoutParams layoutSplit = new LinearLayout.LayoutParams(
				1, LayoutParams.MATCH_PARENT);
		view.setBackgroundColor(Color.argb(0xff, 0xdd, 0xdd, 0xdd));
		view.setLayoutParams(layoutSplit);
		_btnPanel.addView(view);
	}

	/**
	 * This only hides buttons. A cleared bit sets that button GONE, but a set bit never makes a
	 * hidden button visible again. For example, type 2 hides OK and keeps Cancel.
	 */
	public void setBtnType(int type) {
		if (type == -1)
			return;
		if ((type & OK_TYPE) == 0) {
			_okBtn.setVisibility(View.GONE);
		}
		if ((type & CANCEL_TYPE) == 0) {
			_cancelBtn.setVisibility(View.GONE);
		}
	}

	public void setTitle(String title) {
		if (_titleTv != null) {
			_titleTv.setText(title);
		}
	}

	public void setContent(String content) {
		if (_contentTv != null) {
			_contentTv.setText(content);
			_contentTv.setContentDescription(content);
		}
	}

	public void setOnOKClickListener(View.OnClickListener listener) {
		_onOKListener = listener;
	}

	public void setOnCancelClickListener(View.OnClickListener listener) {
		_onCancelListener = listener;
	}

	public void noTitle(boolean noTitle) {

		if (noTitle) {
			_titleLine.setVisibility(View.GONE);
		} else {
			_titleLine.setVisibility(View.VISIBLE);
		}

	}

	public void titleBold() {
		_titleTv.setTextColor(Color.BLACK);
		_titleTv.setGravity(Gravity.CENTER);
		_titleTv.getPaint().setFakeBoldText(true);
	}

	/**
	 * This must run after the template is inflated into this view, because every lookup searches
	 * this layout's children.
	 */
	private void initView() {
		_okBtn = (Button) findViewById(R.id.dialog_btn_sure);
		if (_okBtn != null) {
			_okBtn.setOnClickListener(this);
			_okBtn.setContentDescription("确定");
		}

		_cancelBtn = (Button) findViewById(R.id.dialog_btn_cancel);
		if (_cancelBtn != null) {
			_cancelBtn.setOnClickListener(this);
			_cancelBtn.setContentDescription("取消");
		}

		_btnPanel = (LinearLayout) findViewById(R.id.dialog_btn_panel);
		_titleTv = (TextView) findViewById(R.id.dialog_title);
		_titleLine = findViewById(R.id.dialog_split_title_view);
		_contentTv = (TextView) findViewById(R.id.dialog_content);
		_contentLayout = (RelativeLayout) findViewById(R.id.dialog_content_panel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_btn_sure:
			hide();
			if (_onOKListener != null) {
				_onOKListener.onClick(v);
			}
			break;
		case R.id.dialog_btn_cancel:
			hide();
			if (_onCancelListener != null) {
				_onCancelListener.onClick(v);
			}
			break;
		}
	}
}
