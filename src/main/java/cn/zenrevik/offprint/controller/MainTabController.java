/*
 * Shows the home screen as soon as it is constructed, by replacing whatever fragment sits in
 * R.id.main_layout with a new HomeFragment using an open transition.
 */
package cn.zenrevik.offprint.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.HomeFragment;

public class MainTabController {
    private FragmentActivity mActivity;

    public MainTabController(FragmentActivity activity, Bundle savedInstanceState) {
        mActivity = activity;
        
        initView();
    }

    public final void initView() {
        initPager();
    }

    /** 首页布局 */
    private void initPager() {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_layout, new HomeFragment());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, at the cost that it may be lost on restore.
        ft.commitAllowingStateLoss();
    }
}
