/*
 * Base list adapter and click handler for the list pages, combining view setup, list-state
 * messages and fragment navigation. Either init or initOnly must run first to store the activity,
 * root view and inflater; every other method reads those fields. init calls the initView and
 * initList hooks straight away. initOnly does not, so a subclass can set its own state before
 * calling them. sendListMsg records the item count and posts a message to the page's handler,
 * which then refreshes the adapter.
 */
package cn.zenrevik.offprint.controller;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.zenrevik.offprint.fragment.BaseFragment;
import cn.zenrevik.offprint.util.AppUtils;
import cn.zenrevik.offprint.util.Constants;
import cn.zenrevik.offprint.util.NetworkStateUtil;

import java.util.List;

public abstract class BaseController extends BaseAdapter implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    public LayoutInflater mInflater;
    public FragmentActivity mActivity;
    public View mView;
    public BaseAdapter mAdapter;
    public BaseFragment mFragment;
    public ListView listView;
    /**
     * The item count returned by the default getCount. Only sendListMsg sets it, so subclasses
     * that override getCount ignore it.
     */
    public int mCount;

    public final void init(View view, FragmentActivity activity) {
        mActivity = activity;
        mView = view;
        mInflater = LayoutInflater.from(mActivity);
        // The adapter is this controller itself, so initListView attaches the subclass's
        // getView/getCount to the list.
        mAdapter = this;

        initView();
        initList();
    }

    /**
     * Sets the same fields as init but calls no hooks; the caller must call initView/initList
     * itself.
     */
    public final void initOnly(View view, FragmentActivity activity) {
        mActivity = activity;
        mView = view;
        mInflater = LayoutInflater.from(mActivity);
        mAdapter = this;

    }


    /**
     * 设置列表
     */
    public final void initListView(int listID) {
        // mView must already be set by init or initOnly, or this throws a NullPointerException.
        listView = (ListView) mView.findViewById(listID);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    abstract public void initList();

    abstract public void initView();

    /**
     * A null or empty list sets the count to 0 and sends the first message code. Otherwise it
     * stores the size and sends the second code, so the handler can tell an empty result from a
     * filled one.
     */
    public final void sendListMsg(List<?> list, Handler mHandler) {
        if (list == null || list.size() == 0) {
            mCount = 0;
            mHandler.sendMessage(mHandler.obtainMessage(134217729));
        } else {
            mCount = list.size();
            mHandler.sendMessage(mHandler.obtainMessage(134217731));
        }
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Each id must exist under the given view, otherwise findViewById returns null and the call
     * throws.
     */
    public final void setVisibility(View mView, int emptyId, int emptyVisi, int errorId, int errorVisi, int contentId, int contentVisi) {
        mView.findViewById(emptyId).setVisibility(emptyVisi);
        mView.findViewById(errorId).setVisibility(errorVisi);
        mView.findViewById(contentId).setVisibility(contentVisi);
    }

    /**
     * 用新页面替换指定容器，并加入返回栈
     */
    public final void loadNewFragment(int layoutID, Fragment newFragment) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(layoutID, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        // Commits even after the activity has saved its state, so the call does not throw then,
        // but the change can be lost if the state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows only one hint: the network tip when offline. Otherwise, when the SD status check
     * passes and the free space is at most 10, it shows the no-space tip.
     */
    public final void checkListFail() {
        if (!NetworkStateUtil.isAvaliable()) {
            AppUtils.showToast(Constants.TIP_CHECK_NETWORK);
        } else {
            if (AppUtils.getSDstatus() && AppUtils.getAvailableSpace() <= 10) {
                AppUtils.showToast(Constants.TIP_NO_SPACE);
            }
        }
    }

    /**
     * 弹出返回栈顶部的页面
     */
    public final void pageBack() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Pops the top entry, inclusive, so only the most recent page is removed. An empty
            // back stack leaves the activity unchanged.
            manager.popBackStack(manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
