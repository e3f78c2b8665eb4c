// Stand-in for the device and its OS under Robolectric: starts the stub server, launches the app from
// its launcher intent, creates the services the app starts, and gives ShadowMediaPlayer the length of
// each local audio file (it decodes nothing).
package cn.zenrevik.stubserver;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static StubServer server;
    /** The services the app has started, created as the OS would create them. */
    public static final Map<String, Service> services = new HashMap<>();

    private Host() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(80);
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the app as a launcher tap does and returns the activity it lands on. */
    public static Activity launch() {
        return launch(new Bundle());
    }

    /** Runs what is queued on the main thread and creates any service the app has started. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
        }
    }

    public static Service startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(serviceClass(name), intent).create().get();
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Waits for work on the app's threads, running the main thread meanwhile. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The texts of the views that show on screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        File f = new File(path.startsWith("file://") ? path.substring(7) : path);
        int ms = f.exists() ? (int) Math.max(1000, (f.length() - 44) / 8) : 10000;
        return new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys, as the OS does, each service the app has stopped; returns how many. */
    public static int destroyStoppedServices() {
        idle();
        Application app = RuntimeEnvironment.getApplication();
        int n = 0;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            Service service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.onDestroy();
                n++;
            }
        }
        idle();
        return n;
    }

    /** Mounts the external storage (the SD card) with mb megabytes free: under Robolectric it is unmounted and StatFs reports none. */
    public static void sdCard(int mb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int blocks = (int) (mb * 1024L * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** Starts the app as a launcher shortcut does: the launcher intent carrying extras (a book, say). */
    public static Activity launch(Bundle extras) {
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        Robolectric.buildActivity(activityClass(launcher), launcher).setup();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<? extends Activity> main = Robolectric.buildActivity(activityClass(next), next).setup();
        idle();
        return main.get();
    }
}
