/*
 * Swaps fragments into a MainActivity container. navigate records the change on the back stack so
 * back returns to the prior fragment, replace does not, and pageBack pops the newest entry; each
 * path refreshes the global button layout.
 */
package cn.zenrevik.tingshudxb.ui.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.zenrevik.offprint.view.MainActivity;

public class NavigationUtils {
	public static final void navigate(int layout, Fragment fragment) {
		innerNavigate(layout, fragment, true);
	}

	public static final void replace(int layout, Fragment fragment) {
		innerNavigate(layout, fragment, false);
	}

	private static final void innerNavigate(int layout, Fragment fragment, boolean isAddToStack) {
		
		MainActivity.Instance.setGlobalButtonLayoutParam();
		FragmentTransaction ft = MainActivity.Instance.getSupportFragmentManager().beginTransaction();
		ft.replace(layout, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		if (isAddToStack)
			ft.addToBackStack(null);
		// Allows a commit after the activity state is saved, at the risk that the change is lost
		// on restore.
		ft.commitAllowingStateLoss();
	}

	public static final void pageBack() {
		FragmentManager fm = MainActivity.Instance.getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			int index = fm.getBackStackEntryCount() - 1;
			int id = fm.getBackStackEntryAt(index).getId();
			// Popping by the top entry's id with the inclusive flag removes only that entry; with
			// an empty stack nothing is popped.
			fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		MainActivity.Instance.setGlobalButtonLayoutParam();
	}
}
