/*
 * Runs the Tunnel service under Robolectric against Backend. The tests cover a paid device
 * connecting from Main and disconnecting, an empty or uninstalled app selection being refused, an
 * unpaid device being offered plans and refused by the service, and the link preference choosing a
 * custom sheet or a single vless link. Tunnel's static fields connectedAt, active and notice are
 * polled through Device.settle. Device.halt runs after every test.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private Application app;
    private SharedPreferences prefs;

    @Before public void boot() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        app = Device.boot();
        prefs = app.getSharedPreferences("test", 0);
    }

    @After public void halt() {
        Device.halt();
    }

    /**
     * Orders one month through AccessClient with these preferences and marks that order paid in
     * Backend.
     */
    private void pay() throws Exception {
        Backend.markPaid(new AccessClient(app, prefs).order(1, AccessClient.randomHex(16), "").orderId);
    }

    @Test public void paidDeviceConnectsPastADeadKeyAndDisconnects() throws Exception {
        pay();
        Main main = Device.launch();
        View root = main.getWindow().getDecorView();
        main.toggle.performClick();
        Device.grantVpn(main);
        // Waits for either a connection or the service stopping; the empty notice then tells the
        // two apart.
        Device.settle(() -> Tunnel.connectedAt > 0 || !Tunnel.active);
        assertEquals("", Tunnel.notice);
        // The builder allowed only the selected packages. They are sorted because the order in
        // which they were added is not part of the check.
        assertEquals(List.of("com.google.android.youtube.tv", "tv.twitch.android.app"),
                VpnBuilderShadow.established.allowed.stream().sorted().toList());
        // Idling the main looper five seconds moves the connected timer, so the next render shows
        // 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        main.render();
        List<String> shown = Device.texts(root);
        assertTrue(shown.toString(), shown.contains("Отключить") && shown.contains("Подключено · 00:05"));

        main.toggle.performClick();
        Device.settle(() -> !Tunnel.active);
        main.render();
        assertTrue(Device.texts(root).contains("Подключить"));
    }

    @Test public void emptySelectionOpensTheSelectorAndUninstalledAppsFail() throws Exception {
        pay();
        // No packages and all-traffic off: the toggle opens the selector instead of asking for VPN
        // permission.
        RoutedApps.save(prefs, Set.of(), false);
        Main main = Device.launch();
        main.toggle.performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        RoutedApps.save(prefs, Set.of("com.example.absent"), false);
        // Started directly, without Main, the service itself rejects a package that is not
        // installed and reports C-27.
        app.startForegroundService(new Intent(app, Tunnel.class));
        Device.settle(() -> !Tunnel.notice.isEmpty());
        assertEquals("Не удалось подключиться (C-27)", Tunnel.notice);
    }

    @Test public void unpaidDeviceIsOfferedPlansAndTheTunnelRefusesIt() throws Exception {
        Main main = Device.launch();
        main.toggle.performClick();
        Device.settle(() -> true);
        AlertDialog plans = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Without paid access the toggle shows the plan dialog and requests no VPN permission.
        assertTrue(Device.texts(plans.getWindow().getDecorView()).contains("Выберите срок"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        app.startForegroundService(new Intent(app, Tunnel.class));
        Device.settle(() -> !Tunnel.notice.isEmpty());
        // The service refuses as well, with the expired-access notice.
        assertEquals("Срок доступа закончился", Tunnel.notice);
    }

    @Test public void linkSettingChoosesACustomSheetOrOneLinkAndTheSystemCanRevoke() throws Exception {
        pay();
        // A link carrying Backend.TOKEN lets Backend page out keys for the token alone, without
        // checking the device's account.
        prefs.edit().putString("link", "https://script.google.com/macros/s/custom/exec#" + Backend.TOKEN).apply();
        app.startForegroundService(new Intent(app, Tunnel.class));
        Device.settle(() -> Tunnel.connectedAt > 0 || !Tunnel.active);
        assertEquals("", Tunnel.notice);
        // A revocation by the system stops the tunnel.
        Device.revoke();
        Device.settle(() -> !Tunnel.active);

        // A single vless link instead of a sheet; this one fails with C-30.
        prefs.edit().putString("link", "vless://6f1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d@127.0.0.1:1?security=none").apply();
        app.startForegroundService(new Intent(app, Tunnel.class));
        Device.settle(() -> !Tunnel.notice.isEmpty());
        assertEquals("Не удалось подключиться (C-30)", Tunnel.notice);
    }
}
