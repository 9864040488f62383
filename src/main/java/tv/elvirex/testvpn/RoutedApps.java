/*
 * Finds the launchable apps on the device and stores which of them go through the VPN in
 * SharedPreferences as a string set plus a route-everything flag. initialize fills that choice
 * once, either migrating an older youtubeOnly setting or picking known default packages that are
 * installed. selected, all and save read and write the two keys. shortcuts picks at most four
 * apps, known shortcut packages first and then selected ones.
 */
package tv.elvirex.testvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Список приложений, направляемых через VPN, и их ярлыки
final class RoutedApps {

    /**
     * CHOSEN holds the selected package set, ALL the boolean for routing every app.
     */
    private static final String CHOSEN = "vpnApps";
    private static final String ALL = "vpnAllApps";

    // Пакет YouTube для Android TV
    private static final String YOUTUBE = "com.google.android.youtube.tv";
    private static final String BROWSER = "com.phlox.tvwebbrowser";

    // Приложения, выбранные по умолчанию
    private static final Set<String> DEFAULTS = new HashSet<>(Arrays.asList(
            YOUTUBE, "org.smarttube.stable", "org.smarttube.beta",
            "tv.twitch.android.app", "com.netflix.ninja"));

    /**
     * The order here sets shortcut priority, and these packages are also looked up directly when
     * they have no launcher activity.
     */
    private static final List<String> SHORTCUTS = Arrays.asList(
            YOUTUBE, "org.smarttube.stable", "tv.twitch.android.app",
            "com.netflix.ninja", BROWSER, "org.smarttube.beta");

    static final class App {
        final String id;
        final String label;

        App(String id, CharSequence label) {
            this.id = id;
            // A null or empty label falls back to the package name.
            this.label = label == null || label.length() == 0 ? id : label.toString();
        }
    }

    static List<App> installed(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, App> found = new LinkedHashMap<>();
        for (String category : Arrays.asList(
                Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER)) {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
                ApplicationInfo app = info.activityInfo.applicationInfo;
                if (app.enabled && !app.packageName.equals(context.getPackageName())) {
                    // putIfAbsent keeps the first match, so an app found under the leanback
                    // category keeps that label; this app and disabled apps are skipped.
                    found.putIfAbsent(app.packageName,
                            new App(app.packageName, app.loadLabel(pm)));
                }
            }
        }
        // Ярлыки, которых нет среди запускаемых приложений, ищутся напрямую
        for (String id : SHORTCUTS) {
            if (found.containsKey(id)) continue;
            try {
                ApplicationInfo app = pm.getApplicationInfo(id, 0);
                // A package that is not installed throws NameNotFoundException and is silently
                // skipped.
                if (app.enabled) found.put(id, new App(id, app.loadLabel(pm)));
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        List<App> apps = new ArrayList<>(found.values());
        Collator order = Collator.getInstance();
        // Сортировка по названию, при совпадении — по пакету
        apps.sort((left, right) -> {
            int byName = order.compare(left.label, right.label);
            // Collator compares labels by the default locale; ties on label are broken by package
            // name, so the order is fixed.
            return byName == 0 ? left.id.compareTo(right.id) : byName;
        });
        return apps;
    }

    // Заполняет выбор при первом обращении
    static void initialize(Context context, SharedPreferences prefs) {
        // Once CHOSEN exists this returns before scanning installed apps.
        if (prefs.contains(CHOSEN)) return;
        initialize(context, prefs, installed(context));
    }

    // После обновления переносится старая настройка youtubeOnly, новая установка получает набор по умолчанию
    static void initialize(Context context, SharedPreferences prefs, List<App> apps) {
        if (prefs.contains(CHOSEN)) return;

        Set<String> selected = new HashSet<>();
        boolean routeAll;
        // An old youtubeOnly value or an updated install means migration; if updated without the
        // key, getBoolean returns true, so only YouTube is selected and routeAll is false.
        boolean migrated = prefs.contains("youtubeOnly") || wasUpdated(context);
        if (migrated) {
            routeAll = !prefs.getBoolean("youtubeOnly", true);
            if (!routeAll) selected.add(YOUTUBE);
        } else {
            routeAll = false;
            for (App app : apps) {
                // Only installed defaults are stored, so missing packages never enter the
                // selection.
                if (DEFAULTS.contains(app.id)) selected.add(app.id);
            }
        }
        // Writing CHOSEN here makes later initialize calls return early.
        save(prefs, selected, routeAll);
    }

    private static boolean wasUpdated(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.lastUpdateTime > info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    static Set<String> selected(SharedPreferences prefs) {
        // The set from getStringSet must not be modified, so callers get a copy.
        return new HashSet<>(prefs.getStringSet(CHOSEN, Collections.emptySet()));
    }

    static boolean all(SharedPreferences prefs) {
        return prefs.getBoolean(ALL, false);
    }

    static void save(SharedPreferences prefs, Set<String> selected, boolean routeAll) {
        // apply writes asynchronously; the copied set keeps later changes by the caller out of the
        // stored value.
        prefs.edit()
                .putStringSet(CHOSEN, new HashSet<>(selected))
                .putBoolean(ALL, routeAll)
                .apply();
    }

    // Не больше четырёх: сначала известные ярлыки, затем выбранные приложения
    static List<App> shortcuts(List<App> installed, Set<String> selected) {
        // Installed shortcut packages go first in SHORTCUTS order whether or not they are
        // selected; with YouTube and the browser installed plus selected apps X, Y, Z, the result
        // is YouTube, browser, X, Y.
        Map<String, App> found = new LinkedHashMap<>();
        for (String id : SHORTCUTS) {
            for (App app : installed) {
                if (app.id.equals(id)) found.put(id, app);
            }
        }
        for (App app : installed) {
            if (selected.contains(app.id)) found.putIfAbsent(app.id, app);
        }
        List<App> apps = new ArrayList<>(found.values());
        // subList returns a view of apps, capped at four items.
        return apps.subList(0, Math.min(4, apps.size()));
    }
}
