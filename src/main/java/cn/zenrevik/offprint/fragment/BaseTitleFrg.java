/*
 * Supplies a shared layout of an optional title bar over a content panel; onCreateView is final,
 * so subclasses only provide initView and the header hooks. The header is inflated only when
 * getHeaderTitle returns a non-empty string. Its two buttons share one click listener that
 * dispatches by view id to onLeftBtnClick and onRightBtnClick, and a left click defaults to
 * NavigationUtils.pageBack.
 */
package cn.zenrevik.offprint.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.util.StringUtil;
import cn.zenrevik.tingshudxb.ui.tool.KwMaskImageView;
import cn.zenrevik.tingshudxb.ui.utils.NavigationUtils;

/**
 * 带标题的界面基类 标题栏左右各一个按钮
 */
public abstract class BaseTitleFrg extends BaseFragment {
    private TextView mTvTitle;

    protected KwMaskImageView mIvLeftIcon;
    protected KwMaskImageView mIvRightIcon;

    /**
     * One listener serves both header buttons; clicks from any other id fall through the switch
     * and do nothing.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_left_btn: {
                    onLeftBtnClick();
                }
                break;
                case R.id.iv_right_btn: {
                    onRightBtnClick();
                }
                break;
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //获取主布局
        View view = inflater.inflate(R.layout.base_title_fragment, container, false);
        // Must be found before initContent runs, since that method adds the subclass view into
        // this panel.
        _contentPanel = (RelativeLayout) view.findViewById(R.id.content_panel);//主布局下的内容Layout

        initHeader(view);//初始化标题
        initContent();//初始化内容

        return view;//返回布局
    }

    //初始化内容
    private void initContent() {
        View view = initView();

        // Inserted at index 0, so it is drawn beneath any children the panel layout already
        // defines.
        _contentPanel.addView(view, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));//基本布局中添加内容
    }

    private RelativeLayout _contentPanel = null;

    /**
     * 获取要显示的内容布局
     */
    protected abstract View initView();

    /**
     * 获取标题内容
     */
    protected String getHeaderTitle() {
        // Returning null or empty skips the whole header, leaving the title view and both icon
        // fields null.
        return null;
    }

    /**
     * 获取标题视图
     */
    protected View getTitleView() {
        // Null when no header was inflated.
        return mTvTitle;
    }

    /**
     * 初始化头布局
     */
    protected void initHeader(View v) {
        String title = getHeaderTitle();//获取标题
        if (!StringUtil.isNullOrEmpty(title)) {
            ViewStub headerViewStub = (ViewStub) v.findViewById(R.id.header_layout_panel);
            headerViewStub.inflate();

            View fake = v.findViewById(R.id.header_layout_panel_fake);//获取头布局空白层
            // INVISIBLE rather than GONE, so the placeholder keeps its layout space.
            fake.setVisibility(View.INVISIBLE);

            v.setContentDescription(title);
            mTvTitle = (TextView) v.findViewById(R.id.tv_fragment_title);//获取中间标题
            mTvTitle.setText(title);//设置中间标题

            mIvLeftIcon = (KwMaskImageView) v.findViewById(R.id.iv_left_btn);//获取左侧按钮
            // initLeftBtn and initRightBtn run only after their icon is found and wired, so
            // overrides may use the field without a null check.
            if (mIvLeftIcon != null) {
                mIvLeftIcon.setOnClickListener(mBtnClickListener);
                initLeftBtn();//设置左侧按钮
            }

            mIvRightIcon = (KwMaskImageView) v.findViewById(R.id.iv_right_btn);//获取右侧按钮
            if (mIvRightIcon != null) {
                mIvRightIcon.setOnClickListener(mBtnClickListener);
                initRightBtn();//设置右侧按钮
            }
        }
    }

    /**
     * 初始化标题上的左按钮.如果有需要可重写继承
     */
    protected void initLeftBtn() {

    }

    /**
     * 初始化标题上的右按钮.如果有需要可重写继承
     */
    protected void initRightBtn() {

    }

    /**
     * headerPanel左按钮事件
     */
    protected void onLeftBtnClick() {
        NavigationUtils.pageBack();
    }

    /**
     * headerPanel右按钮事件
     */
    protected void onRightBtnClick() {

    }

}
