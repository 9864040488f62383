// Stand-in for the Android TV box that runs the app. Robolectric is the host; this class plays
// only the device's and the user's part: the installed TV apps, a stable ANDROID_ID (Robolectric
// leaves it null), the installed app's signature, the VPN consent and its revocation, the delivery of started services,
// and the main looper, run until the app's worker threads have posted their results.
package tv.elvirex.testvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

final class Device {
    static final String ANDROID_ID = "5f3a9c0e1b2d4a67";

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** A box with a few TV apps that have launcher activities. */
    static Application boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The installed app is signed with the release key that the build made.
        try (InputStream keys = new FileInputStream("target/release.p12")) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(keys, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[] {new Signature(store.getCertificate("release").getEncoded())};
        }
        install("com.google.android.youtube.tv", "YouTube");
        install("tv.twitch.android.app", "Twitch");
        install("ru.kinopoisk.tv", "Кинопоиск");
        return app;
    }

    /** The launcher opens Main; the screen settles once the access check has answered. */
    static Main launch() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View root = main.getWindow().getDecorView();
        settle(() -> !texts(root).contains("Проверяем доступ…"));
        return main;
    }

    private static void install(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The user accepts the system's VPN consent dialog that the activity asked for. */
    static void grantVpn(Activity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent == null) throw new AssertionError("no VPN consent was asked for");
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
    }

    /** The system's part for started services: each start goes to the running service, or a new one. */
    @SuppressWarnings("unchecked")
    static void serve() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            if (running == null) {
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The system takes the VPN away from the running VPN service. */
    static void revoke() {
        for (ServiceController<? extends Service> running : services.values())
            if (running.get() instanceof VpnService) ((VpnService) running.get()).onRevoke();
    }

    /** The app's process ends: its running services are destroyed. */
    static void halt() {
        for (ServiceController<? extends Service> running : services.values()) running.destroy();
        services.clear();
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post to it. */
    static void settle(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            serve();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the screen did not settle");
            Thread.sleep(20);
        }
    }

    /** The user presses the button; returns the next dialog that the app shows. */
    static AlertDialog press(View button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        settle(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view described by the given text, such as a rail button, else the first showing it. */
    static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no view described as " + description);
        return found.get(0);
    }

    /** The texts that the visible views under root show, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
