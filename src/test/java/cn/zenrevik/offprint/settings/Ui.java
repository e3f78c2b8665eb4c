package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowProcess;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

/** Taps, for the settings tests, what a user taps on screen: a shown text, or a list row holding it. */
final class Ui {
    private Ui() {
    }

    static void back(Activity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    /** Opens the sleep timer page from the home title bar's settings window and returns its view. */
    static View openSleepPage(Activity main) {
        main.findViewById(R.id.main_layout).findViewById(R.id.iv_left_btn).performClick();
        tap(SttingWnd.instance().getContentView(), "睡眠定时");
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.app_child_layout).getView();
    }

    /** True once the app has ended: KwService let go, and the OS, destroying it, saw the process killed. */
    static boolean appEnded(Activity main) {
        return !KwService.isConnected() && Host.destroyStoppedServices() == 1 && main.isFinishing()
                && ShadowProcess.wasKilled(Process.myPid());
    }

    static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Waits for the text to show under root, then taps it (its list row if it sits in one). */
    static void tap(View root, String text) {
        if (!Host.waitFor(() -> find(root, text) != null, 20000)) {
            throw new AssertionError("not on screen: " + text + " in " + Host.visibleTexts(root));
        }
        View v = find(root, text);
        View child = v;
        while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
            child = (View) child.getParent();
        }
        if (child.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int pos = list.getPositionForView(child);
            list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
        Host.idle();
    }
}
