/*
 * Checks the settings window that the home title bar's left button opens. While the window shows
 * it dims the activity, and picking any item closes it and restores full alpha. The test walks
 * three items in turn. 反馈 only closes the window. 关于 puts AboutFragment into app_set_layout, and
 * back removes it. 睡眠定时 puts MenuSleepSetFragment into app_child_layout. The same SttingWnd
 * instance is reused each time the button is clicked.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.fragment.AboutFragment;
import cn.zenrevik.offprint.fragment.MenuSleepSetFragment;
import cn.zenrevik.offprint.util.AppContext;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsWndTest {

    @Test
    public void titleButtonOpensDimmedWindowWhoseItemsOpenTheirPages() {
        Host.server();
        Activity main = Host.launch();
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        View settings = main.findViewById(R.id.main_layout).findViewById(R.id.iv_left_btn);

        settings.performClick();
        SttingWnd wnd = SttingWnd.instance();
        assertTrue(wnd.isShowing());
        // Alpha 0.4 while the window shows; the check after 反馈 expects it back at 1.
        assertEquals(0.4f, main.getWindow().getAttributes().alpha, 0.001f);
        // No aboutUp setting is set here, so the stub MobclickAgent answers empty and the praise
        // row stays gone.
        assertEquals(View.GONE, wnd.getContentView().findViewById(R.id.menu_praise).getVisibility());
        Ui.tap(wnd.getContentView(), "反馈");
        assertFalse(wnd.isShowing());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0.001f);

        settings.performClick();
        Ui.tap(wnd.getContentView(), "关于");
        assertFalse(wnd.isShowing());
        assertTrue(fm.findFragmentById(R.id.app_set_layout) instanceof AboutFragment);
        View about = fm.findFragmentById(R.id.app_set_layout).getView();
        // The about page's visible texts in layout order: the version line built from
        // AppContext.VERSION_CODE, the channel line, then the title.
        assertEquals(Arrays.asList("听书 " + AppContext.VERSION_CODE + " ( Android )", "渠道：_49", "关于"), Host.visibleTexts(about));
        Ui.back(main);
        assertNull(fm.findFragmentById(R.id.app_set_layout));

        settings.performClick();
        Ui.tap(wnd.getContentView(), "睡眠定时");
        assertTrue(fm.findFragmentById(R.id.app_child_layout) instanceof MenuSleepSetFragment);
    }
}
