/*
 * Covers which app packages the tunnel routes. The tests use the shortcut check boxes and the full
 * selector dialog on Main, run RoutedApps.initialize on fresh preference files, and check the
 * selector's message on a device with no apps. Each check reads the choice back through
 * RoutedApps.selected and RoutedApps.all on the preferences the UI or initialize wrote.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoutedAppsTest {
    /**
     * Only the server starts here, because deviceWithNoAppsSaysSoInTheDialog must run without
     * Device.boot.
     */
    @Before public void boot() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
    }

    @Test public void shortcutTickAndShowAllDialogSaveTheChoice() throws Exception {
        Device.boot();
        Main main = Device.launch();
        View root = main.getWindow().getDecorView();
        // With no earlier choice, both default packages are selected.
        assertEquals(Set.of("com.google.android.youtube.tv", "tv.twitch.android.app"), RoutedApps.selected(main.prefs));
        ArrayList<View> boxes = new ArrayList<>();
        // findViewsWithText matches the label, and the first match is taken as the home shortcut
        // box. Clicking it unticks that package and saves at once, with no dialog.
        root.findViewsWithText(boxes, "Twitch", View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) boxes.get(0)).performClick();
        assertEquals(Set.of("com.google.android.youtube.tv"), RoutedApps.selected(main.prefs));

        main.appSelector.open();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            labels.add(dialog.getListView().getAdapter().getItem(i));
        // The dialog lists every installed app, including ones not ticked, in this order.
        assertEquals(List.of("Twitch", "YouTube", "Кинопоиск"), labels);
        // Ticking an item only marks it, and the positive button saves the dialog's choice. The
        // package unticked earlier stays out because the dialog starts from the current selection.
        shadowOf(dialog).clickOnItem(labels.indexOf("Кинопоиск"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(() -> true);
        assertEquals(Set.of("com.google.android.youtube.tv", "ru.kinopoisk.tv"), RoutedApps.selected(main.prefs));
        assertTrue(Device.texts(root).contains("Кинопоиск"));

        main.appSelector.open();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Device.settle(() -> true);
        assertTrue(RoutedApps.all(main.prefs));
        assertTrue(Device.texts(root).contains("Весь трафик"));
    }

    @Test public void firstRunDefaultsAndYoutubeOnlyMigration() throws Exception {
        var app = Device.boot();
        // Each case below uses its own preferences file, so one initialize cannot see another's
        // result.
        List<RoutedApps.App> installed = RoutedApps.installed(app);
        SharedPreferences fresh = app.getSharedPreferences("fresh", 0);
        // With no earlier preference, initialize selects the two defaults and leaves all-traffic
        // off.
        RoutedApps.initialize(app, fresh, installed);
        assertEquals(Set.of("com.google.android.youtube.tv", "tv.twitch.android.app"), RoutedApps.selected(fresh));
        assertFalse(RoutedApps.all(fresh));

        SharedPreferences youtubeOnly = app.getSharedPreferences("youtubeOnly", 0);
        youtubeOnly.edit().putBoolean("youtubeOnly", true).apply();
        // A youtubeOnly flag set to true migrates to a single selected package, while false
        // migrates to all traffic.
        RoutedApps.initialize(app, youtubeOnly, installed);
        assertEquals(Set.of("com.google.android.youtube.tv"), RoutedApps.selected(youtubeOnly));

        SharedPreferences everything = app.getSharedPreferences("everything", 0);
        everything.edit().putBoolean("youtubeOnly", false).apply();
        RoutedApps.initialize(app, everything, installed);
        assertTrue(RoutedApps.all(everything));
    }

    @Test public void deviceWithNoAppsSaysSoInTheDialog() throws Exception {
        // Built without Device.boot, so the selector finds no apps and shows a message instead of
        // a list.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.appSelector.open();
        assertEquals("На приставке нет доступных приложений",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
