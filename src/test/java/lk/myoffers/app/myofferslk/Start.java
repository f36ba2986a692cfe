/*
 * Waits until the ads service accepts connections, launches MainActivity, idles the main looper
 * once, then prints the visible texts and writes the drawn window to target/start.png.
 */
package lk.myoffers.app.myofferslk;

import android.graphics.Bitmap;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches MainActivity, prints the texts on its
 * screen and saves the window as target/start.png. A launcher, not a test: run it with
 * mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.waitForService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A condition that is already true idles the looper once and returns, so queued work runs
        // before the screen is read.
        TestSupport.until(() -> true);
        View window = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===\n" + TestSupport.texts(window));
        // NATIVE graphics mode makes draw produce real pixels. The size is the window's size after
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved the screen as target/start.png");
    }
}
