/*
 * Checks the praise/update item of the home settings window and the update dialog it opens. With
 * the online setting aboutUp set to 1, the item is visible and opens a dialog titled 检测到更新. Its OK
 * button closes the dialog, downloads the APK and starts an install intent for the downloaded
 * file. Its cancel button opens the app's market details page. When no market resolves and a
 * registered browser does, cancel falls back to the download URL in that browser. openPraise
 * reopens the window and the dialog before each button is tried, since every tap closes the
 * dialog.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.simplenetwork.DownloadAPK;
import cn.zenrevik.stubserver.Host;
import cn.zenrevik.tingshudxb.ui.utils.SttingWnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PraiseTest {

    @Test
    public void praiseShowsUpdateDialogWhoseButtonsDownloadTheAppOrOpenTheMarket() {
        // The stub MobclickAgent answers empty for every online setting unless a test sets it;
        // with aboutUp at 1 the praise row shows, which openPraise asserts.
        MobclickAgent.setConfigParamForTest("aboutUp", "1");
        Host.server();
        Activity main = Host.launch();
        Application app = RuntimeEnvironment.getApplication();

        Dialog update = openPraise(main);
        assertTrue(Host.visibleTexts(update.getWindow().getDecorView()).contains("检测到更新！"));
        update.findViewById(R.id.dialog_ok).performClick();
        assertFalse(update.isShowing());
        // Host.waitFor idles the main looper every 20 ms until an activity start is recorded, and
        // gives up after 20 seconds.
        assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must point at the path DownloadAPK builds for this package name, and
        // the file there must be non-empty, so a download that wrote nothing fails.
        String apk = DownloadAPK.buildApkFilePath("cn.zenrevik.tingshu");
        assertEquals(Uri.fromFile(new File(apk)), install.getData());
        assertTrue(new File(apk).length() > 0);

        // Robolectric does not check activities by default, so the market intent is recorded even
        // though nothing on the test device resolves it.
        openPraise(main).findViewById(R.id.dialog_cancel).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // a device with a browser and no market
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/android/app.apk"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        // From here an intent that nothing resolves throws ActivityNotFoundException, so the
        // market intent fails; the test expects cancel to start exactly the browser intent
        // registered above (filterEquals compares action, data, type, class and categories).
        shadowOf(app).checkActivities(true);
        openPraise(main).findViewById(R.id.dialog_cancel).performClick();
        assertTrue(browser.filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    /**
     * Opens the settings window from the title bar's left button and taps the praise/update row.
     * It asserts the row is visible first, because the row is gone while aboutUp is unset, and
     * returns the dialog the tap showed.
     */
    private static Dialog openPraise(Activity main) {
        main.findViewById(R.id.main_layout).findViewById(R.id.iv_left_btn).performClick();
        View menu = SttingWnd.instance().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_praise).getVisibility());
        Ui.tap(menu, "好评/更新");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
