/*
 * Checks the in-app update path. Backend serves an APK with a version code and name, and the
 * menu's update check either offers it or says the app is current. Accepting the offer downloads
 * the APK and leads through the unknown-sources permission screen to an ACTION_VIEW intent on
 * UpdateFile's content URI. A different APK, target/release-other.apk, is refused with I-25, and
 * UpdateFile is checked to serve only release APK names for reading.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Read with Files.readAllBytes, so this file must exist before the tests run.
     */
    private static final Path RELEASE = Paths.get("target/release.apk");
    private Application app;

    @Before public void boot() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        app = Device.boot();
    }

    /** Opens the menu and presses "Проверить обновления". */
    private AlertDialog check(Main main) throws Exception {
        Device.described(main.getWindow().getDecorView(), "Настройки").performClick();
        return Device.press(Device.described(main.getWindow().getDecorView(), "Проверить обновления"));
    }

    private String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test public void newerReleaseDownloadsAndGoesToTheInstallerThroughUpdateFile() throws Exception {
        // Code 2, named 1.1, counts as newer; the second test shows that code 1, named 1.0, counts
        // as current.
        Backend.serveRelease(RELEASE, 2, "1.1");
        Main main = Device.launch();
        AlertDialog offer = check(main);
        assertEquals("Elvirex 1.1", String.valueOf(shadowOf(offer).getTitle()));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Backend hands the APK out in 1 MiB chunks, each by offset, id and stamp, and
        // serveRelease sets a new stamp. The test waits until the download ends at the permission
        // request.
        Device.settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Updates.PERMISSION, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, a RESULT_OK from settings leads straight to the installer
        // intent, with no further wait.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file name follows Backend's release id, "release-" plus the code.
        assertEquals(Uri.parse("content://tv.elvirex.testvpn.updates/release-2.apk"), install.getData());
        try (InputStream served = app.getContentResolver().openInputStream(install.getData())) {
            // The provider must serve the downloaded APK byte for byte.
            assertArrayEquals(Files.readAllBytes(RELEASE), served.readAllBytes());
        }
    }

    @Test public void sameVersionIsUpToDateAndAnotherKeyIsRefused() throws Exception {
        Backend.serveRelease(RELEASE, 1, "1.0");
        Main main = Device.launch();
        assertEquals("Установлена актуальная версия", message(check(main)));

        // Replaces the served release. The menu is still open, so the check button is pressed
        // again directly.
        Backend.serveRelease(Paths.get("target/release-other.apk"), 2, "1.1");
        AlertDialog offer = Device.press(Device.described(main.getWindow().getDecorView(), "Проверить обновления"));
        // Accepting the offer for the other APK ends in the I-25 install error.
        assertEquals("Не удалось установить обновление (I-25)",
                message(Device.press(offer.getButton(DialogInterface.BUTTON_POSITIVE))));
    }

    @Test public void updateFileServesOnlyReleasesReadOnly() {
        // Registers the provider under the authority the install URI uses.
        UpdateFile provider = Robolectric.setupContentProvider(UpdateFile.class, "tv.elvirex.testvpn.updates");
        Uri release = Uri.parse("content://tv.elvirex.testvpn.updates/release-2.apk");
        assertEquals(UpdateFile.MIME, provider.getType(release));
        // Any mode that writes is refused with SecurityException. A name that is not a release
        // APK, or one inside a subfolder, is refused with IllegalArgumentException.
        assertThrows(SecurityException.class, () -> provider.openFile(release, "w"));
        assertThrows(SecurityException.class, () -> provider.openFile(release, "rw"));
        assertThrows(IllegalArgumentException.class,
                () -> provider.openFile(Uri.parse("content://tv.elvirex.testvpn.updates/notes.txt"), "r"));
        assertThrows(IllegalArgumentException.class,
                () -> provider.getType(Uri.parse("content://tv.elvirex.testvpn.updates/a/release-1.apk")));
    }
}
