/*
 * Handles the main activity's startup settings and the back key. The constructor resolves the
 * home-screen activity, applies the saved night mode and starts the bubble service when that
 * preference is on. The back key first goes to any open dialog. Otherwise it pops the fragment
 * back stack; with an empty stack it asks whether to exit, hide or cancel. appExit is static, so
 * the exit button and other callers can shut the app down with only an activity.
 */
package cn.zenrevik.offprint.controller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import cn.zenrevik.offprint.bubble.BubbleService;
import cn.zenrevik.offprint.cache.FileCache;
import cn.zenrevik.offprint.media.MediaBtnReceiver;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.AppSPUtils;
import cn.zenrevik.offprint.util.ConfigFileUtils;
import cn.zenrevik.offprint.util.GlobalData;
import cn.zenrevik.offprint.util.UMengUtil;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.tingshudxb.ui.tool.KwDlgBtnConfig;
import cn.zenrevik.tingshudxb.ui.utils.KwDialogUtils;

public class MainController {

    private FragmentActivity mActivity;
    /**
     * The default home activity at construction time. It may be null, in which case hide does
     * nothing.
     */
    private ResolveInfo homeInfo;

    public MainController(FragmentActivity activity, Bundle savedInstanceState) {
        mActivity = activity;

        PackageManager pm = mActivity.getPackageManager();
        homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);

        initView();
    }

    private void initView() {

        ((MainActivity) mActivity).setNightModel(AppSPUtils.loadPrefBoolean("sp_night_model", false));

        // The bubble service starts only when its saved preference is true. It is started through
        // the activity's static instance.
        if (AppSPUtils.loadPrefBoolean("sp_buble_control", false)) {
            MainActivity.Instance.startService(new Intent(MainActivity.Instance, BubbleService.class));
        }

    }


    public final boolean hasPopupWnd() {
        return KwDialogUtils.Ins().isShowingDlg();
    }

    public final void keyBackEvent() throws Exception{
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // When the dialog helper consumes the back key, no fragment is popped and no exit prompt
        // shows.
        if(!KwDialogUtils.Ins().onBackKey()){
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack(
                        manager.getBackStackEntryAt(
                                manager.getBackStackEntryCount() - 1)
                                .getId(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // popBackStack is asynchronous, so the count below still includes the entry just
                // queued for removal. With 5 entries and a counter of 2, the first pop targets
                // index 4 and the second targets index 3 inclusive, so two pages close and the
                // counter resets to 0.
                if(GlobalData.SUB_FILE_COUNT > 2){
                    GlobalData.SUB_FILE_COUNT--;
                }else if(GlobalData.SUB_FILE_COUNT == 2){
                    GlobalData.SUB_FILE_COUNT = 0;
                    int pop = manager.getBackStackEntryCount() - 2;
                    manager.popBackStack(manager.getBackStackEntryAt(pop).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

            }else{
                // With nothing left to pop, a dialog offers to exit, to hide (return to the home
                // screen), or to cancel with no action.
                KwDialogUtils.Ins().showDialog("提示", "您确定要退出么？",
                        new KwDlgBtnConfig("确定", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                    appExit(mActivity);
                            }
                        }), new KwDlgBtnConfig("隐藏", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                hide();
                            }
                        }),new KwDlgBtnConfig("取消", null));
            }
        }
    }


    /**
     * Starts the resolved home activity, which sends the app to the background without running
     * appExit.
     */
    private void hide() {
        if (homeInfo != null) {
            ActivityInfo ai = homeInfo.activityInfo;
            if (ai != null) {
                final Intent startIntent = new Intent(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
                startActivitySafely(startIntent);
            }
        }
    }

    private void startActivitySafely(Intent intent) {
        // The new-task flag starts the home activity in its own task rather than this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showOrHideMenu() {
        if (hasPopupWnd()) {

        }
    }

    /**
     * Sends the headset event if its flag is set, unregisters the media button receiver, then
     * tears down the process, cache, config and service connection in that order.
     */
    public static void appExit(FragmentActivity activity) {

        if (GlobalData.SEND_HEADSET_MSG) {
            UMengUtil.sendUMengEvent("HeadsetCount");
        }

        try {
            // 注销媒体按钮广播
            activity.unregisterReceiver(MainActivity.mediaBtnReceiver);
            MediaBtnReceiver.toggleEnable(activity, false);
        } catch (IllegalArgumentException e) {
        }

        UMengUtil.killProcess();
        FileCache.getIns().onDestroy();
        ConfigFileUtils.onDestroy();
        KwService.disconnect();
    }
}
