/*
 * Launches Main against the local HTTPS Backend and reads the visible text to check the home
 * screen, the settings menu, and which access state the home shows. It covers three cases: an
 * unpaid device, a paid one and one whose Android ID is replaced before launch.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import android.view.View;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Backend.start reloads the key sheet on every call but creates the HTTPS server only once per
     * JVM, so each test shares one server.
     */
    @Before public void boot() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        Device.boot();
    }

    @Test public void homeShowsPowerButtonSelectorAndRailAndTheMenuShowsTheVersion() throws Exception {
        Main main = Device.launch();
        View root = main.getWindow().getDecorView();
        List<String> home = Device.texts(root);
        assertTrue(home.toString(), home.containsAll(List.of("Приложения через VPN", "YouTube", "Twitch", "Показать все")));
        assertTrue(main.toggle.isShown());
        Device.described(root, "Подписка");
        Device.described(root, "Настройки").performClick();
        assertTrue(Device.texts(root).contains("Версия 1.0"));
        // Back from the menu must restore the home panel and hide the menu.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.home.getVisibility());
        assertEquals(View.GONE, main.menu.getVisibility());
    }

    /**
     * Backend reports every account as expired until markPaid pays one of its orders, so a fresh
     * launch offers renewal.
     */
    @Test public void unpaidDeviceIsOfferedRenewal() throws Exception {
        List<String> home = Device.texts(Device.launch().getWindow().getDecorView());
        assertTrue(home.toString(), home.containsAll(List.of("Продлить", "Срок доступа закончился")));
    }

    @Test public void paidDeviceShowsCountdownAndConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccessClient client = new AccessClient(app, app.getSharedPreferences("test", 0));
        // Backend accepts only a 32-character lowercase hex request id. markPaid then extends
        // access by one calendar month from now.
        Backend.markPaid(client.order(1, AccessClient.randomHex(16), "").orderId);
        List<String> home = Device.texts(Device.launch().getWindow().getDecorView());
        assertTrue(home.toString(), home.contains("Подключить"));
        // A calendar month is 28 to 31 days long and the label shows whole days, so the pattern
        // allows 28 to 31 days with an optional hours part.
        assertTrue(home.toString(), home.stream().anyMatch(text -> text.matches("⏳ 3[01] д( \\d+ ч)?|⏳ 2[89] д( \\d+ ч)?")));
    }

    @Test public void deviceWithoutStableIdCannotBeChecked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
        List<String> home = Device.texts(Device.launch().getWindow().getDecorView());
        // This is the CHECK_ACCESS message for ACCESS_INVALID, as AccessRulesTest shows.
        assertTrue(home.toString(), home.contains("Не удалось проверить доступ (A-40)"));
    }
}
