// The start: boots the app as the TV box's launcher would, with Robolectric as the host. It opens
// the real Main, prints the texts the screen shows and writes target/start.png; it then opens the
// settings menu, prints it, and checks for updates. Not part of the test run: `mvn -q test -Dtest=Start`.
package tv.elvirex.testvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        Backend.serveRelease(Paths.get("target/release.apk"), 2, "1.1");
        Device.boot();
        Main main = Device.launch();
        View root = main.getWindow().getDecorView();
        System.out.println("Home screen: " + String.join(" | ", Device.texts(root)));
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen written to target/start.png");
        Device.described(root, "Настройки").performClick();
        Device.settle(() -> true);
        System.out.println("Settings menu: " + String.join(" | ", Device.texts(root)));
        System.out.println("Update check: " + String.join(" | ",
                Device.texts(Device.press(Device.described(root, "Проверить обновления")).getWindow().getDecorView())));
    }
}
