/*
 * Walks the back key through its cases. Back pops a pushed page, then opens the exit dialog, and
 * back also closes the showing dialog. 取消 keeps the service connected, while 隐藏 starts the home
 * launcher without finishing the activity. 确定 unregisters the media-button receiver, leaves cache
 * expiry and settings files and ends the app. A registered home activity gives 隐藏 something to
 * start. After the exit a late player state event is sent; the test passes if delivering it throws
 * nothing.
 */
package cn.zenrevik.offprint.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import cn.zenrevik.offprint.R;
import cn.zenrevik.offprint.media.PlayState;
import cn.zenrevik.offprint.messagemgr.MessageID;
import cn.zenrevik.offprint.messagemgr.MessageManager;
import cn.zenrevik.offprint.observers.IPlayerObserver;
import cn.zenrevik.offprint.service.KwService;
import cn.zenrevik.offprint.util.DirUtils;
import cn.zenrevik.offprint.view.MainActivity;
import cn.zenrevik.stubserver.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackExitTest {

    @Test
    public void backKeyOpensExitDialogWhoseButtonsHideCancelAndExit() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        // Registers a home-category activity so the package manager resolves the home intent that
        // 隐藏 starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(home, launcher);
        Host.server();
        Activity main = Host.launch();
        View root = main.getWindow().getDecorView();
        View dialog = main.findViewById(R.id.common_dialog);

        Ui.tap(root, "评书");
        // Opening 评书 pushes one back-stack entry, which the next back pops before any dialog
        // appears.
        assertEquals(1, ((FragmentActivity) main).getSupportFragmentManager().getBackStackEntryCount());
        Ui.back(main);
        assertEquals(0, ((FragmentActivity) main).getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(dialog.isShown());

        // With the back stack empty, back shows the exit dialog.
        Ui.back(main);
        assertTrue(Host.visibleTexts(dialog).contains("您确定要退出么？"));
        Ui.back(main); // the showing dialog takes the key
        assertFalse(dialog.isShown());

        Ui.back(main);
        Ui.tap(dialog, "取消");
        assertFalse(dialog.isShown());
        // 取消 starts no activity and leaves KwService connected.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(KwService.isConnected());

        Ui.back(main);
        Ui.tap(dialog, "隐藏");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.launcher.Home", started.getComponent().getClassName());
        // 隐藏 goes to the launcher while the activity stays alive.
        assertFalse(main.isFinishing());

        // The receiver is registered before the exit, so its absence afterwards comes from 确定.
        assertTrue(mediaButtonsRegistered());
        Ui.back(main);
        Ui.tap(dialog, "确定");
        assertFalse(mediaButtonsRegistered());
        // Exit leaves entries in the cache's expireTime folder and writes .setting.dat in the
        // config folder.
        assertTrue(new File(DirUtils.getDirectory(DirUtils.FILE_CACHE), "expireTime").list().length > 0);
        assertTrue(new File(DirUtils.getDirectory(DirUtils.CONFIG), ".setting.dat").exists());
        assertTrue(Ui.appEnded(main));

        // a player event that comes after the exit (a start that was under way) reaches no destroyed player
        MessageManager.getInstance().syncNotify(MessageID.OBSERVER_PLAYER, new MessageManager.Caller<IPlayerObserver>() {
            @Override
            public void call() {
                ob.onStateChanged(PlayState.PREPAREING, PlayState.PLAYING);
            }
        });
    }

    private static boolean mediaButtonsRegistered() {
        // Compares by identity with MainActivity's static receiver instance.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == MainActivity.mediaBtnReceiver) {
                return true;
            }
        }
        return false;
    }
}
