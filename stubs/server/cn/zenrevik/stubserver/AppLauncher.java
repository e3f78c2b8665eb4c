// The start command (README): plays the device's part for one run of the app under Robolectric. It
// starts the stub server, launches the app from its launcher intent, waits for the home screen to load,
// prints the main screen's visible texts and writes target/main-screen.png. Not a test: surefire's
// default patterns skip it; run it with mvn test -Dtest=AppLauncher.
package cn.zenrevik.stubserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.zenrevik.offprint.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone screen tall enough for the whole home list
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host.server();
        try {
            Activity main = Host.launch();
            View screen = main.getWindow().getDecorView();
            Host.waitFor(() -> !main.findViewById(R.id.loading_layout).isShown(), 20000);
            Host.waitFor(() -> false, 3000); // images arrive on the image loader's threads
            System.out.println("Main screen: " + Host.visibleTexts(screen));
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/main-screen.png");
        } finally {
            Host.stopServer();
        }
    }
}
