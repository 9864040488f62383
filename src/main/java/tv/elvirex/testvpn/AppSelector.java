/*
 * Shows a card where the user chooses which installed apps are routed through the VPN. reload gets
 * the installed list from RoutedApps, lets RoutedApps set up the stored choice, and rebuilds
 * inline checkboxes for a shortcut subset. A button opens a dialog listing every app plus an
 * all-traffic option. Each change is saved to preferences at once through RoutedApps.save. D-pad
 * focus links run to a connect view given through bindNavigation, which must come before
 * setEditable(false) while the card holds focus.
 */
package tv.elvirex.testvpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AppSelector extends LinearLayout {
    private final Main app;
    private final SharedPreferences prefs;
    private final TextView hint;
    private final LinearLayout shortcuts;
    private final Button showAll;
    /**
     * The shortcut checkboxes in layout order; updateFocusPaths chains focus by this order.
     */
    private final List<CheckBox> boxes = new ArrayList<CheckBox>();
    /**
     * Empty until reload runs.
     */
    private List<RoutedApps.App> installed = Collections.emptyList();
    /**
     * Null until bindNavigation, and until then updateFocusPaths does nothing.
     */
    private View connect;
    private boolean editable = true;

    AppSelector(Main ui, SharedPreferences preferences) {
        super(ui);
        app = ui;
        prefs = preferences;
        setOrientation(VERTICAL);
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF17263A, 0xFF151E32});
        card.setCornerRadius(ui.dp(22));
        card.setStroke(ui.dp(1), 0xFF3D526D);
        setBackground(card);

        TextView title = new TextView(app);
        title.setText("Приложения через VPN");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(ui.dp(6), 0, ui.dp(3), ui.dp(5));
        addView(title);

        hint = new TextView(app);
        hint.setTextColor(0xFFBFCDE4);
        hint.setTextSize(14);
        hint.setPadding(ui.dp(6), ui.dp(4), ui.dp(3), ui.dp(4));
        addView(hint);

        shortcuts = new LinearLayout(app);
        shortcuts.setOrientation(VERTICAL);
        addView(shortcuts);
        showAll = app.button("Показать все");
        // Focus links refer to views by id, so this button needs a generated one.
        showAll.setId(View.generateViewId());
        showAll.setTextSize(15);
        showAll.setOnClickListener(v -> open());
        LayoutParams layout = new LayoutParams(MATCH_PARENT, ui.dp(42));
        layout.topMargin = ui.dp(6);
        addView(showAll, layout);
    }

    void bindNavigation(View nextAction) {
        connect = nextAction;
        updateFocusPaths();
    }

    void reload() {
        // The list has to be refreshed first, because initialize and updateShortcuts both read it.
        installed = RoutedApps.installed(app);
        RoutedApps.initialize(app, prefs, installed);
        updateShortcuts();
    }

    /**
     * All-traffic mode counts as a selection; otherwise only ids of apps still installed count, so
     * stale ids of removed apps do not.
     */
    boolean hasSelection() {
        if (RoutedApps.all(prefs)) return true;
        Set<String> selected = RoutedApps.selected(prefs);
        for (RoutedApps.App item : installed) {
            if (selected.contains(item.id)) return true;
        }
        return false;
    }

    void setEditable(boolean value) {
        if (editable == value) return;
        editable = value;
        // Focus moves to the connect view before the controls are disabled, so it is not left on a
        // disabled control.
        if (!editable && hasFocus()) connect.requestFocus();
        showAll.setEnabled(editable);
        for (CheckBox box : boxes) box.setEnabled(editable);
        updateFocusPaths();
    }

    void open() {
        if (!editable) return;
        // The dialog keeps its own item list and checked array, so a reload while it is open
        // cannot shift the indices. Cancel drops the edits, and "Весь трафик" saves the selection
        // as it was at opening with all set to true.
        Set<String> selected = RoutedApps.selected(prefs);
        List<RoutedApps.App> items = installed;
        String[] labels = new String[items.size()];
        boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            labels[i] = items.get(i).label;
            checked[i] = selected.contains(items.get(i).id);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(app)
                .setTitle("Приложения через VPN")
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Весь трафик", (d, w) -> {
                    RoutedApps.save(prefs, selected, true);
                    updateShortcuts();
                })
                .setPositiveButton("Готово", (d, w) -> {
                    Set<String> result = new HashSet<String>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) result.add(items.get(i).id);
                    }
                    RoutedApps.save(prefs, result, false);
                    updateShortcuts();
                });
        // With no apps, a message replaces the list, and "Готово" then saves an empty set with all
        // set to false.
        if (items.isEmpty()) {
            builder.setMessage("На приставке нет доступных приложений");
        } else {
            builder.setMultiChoiceItems(labels, checked, (dialog, which, value) ->
                    checked[which] = value);
        }
        AlertDialog dialog = builder.create();
        // Returns D-pad focus to the button that opened the dialog.
        dialog.setOnDismissListener(d -> showAll.requestFocus());
        dialog.show();
    }

    private void updateShortcuts() {
        // Focus is checked before the boxes are removed, because removing a focused view drops
        // focus; if it was inside, it moves to the button.
        boolean shortcutHadFocus = shortcuts.hasFocus();
        shortcuts.removeAllViews();
        boxes.clear();
        boolean all = RoutedApps.all(prefs);
        Set<String> selected = RoutedApps.selected(prefs);
        List<RoutedApps.App> visible = RoutedApps.shortcuts(installed, selected);
        // The hint is hidden only when specific apps are chosen and there are shortcuts to show;
        // in all-traffic mode no boxes are built.
        hint.setVisibility(!all && !visible.isEmpty() ? GONE : VISIBLE);
        hint.setText(all ? "Весь трафик" : "Выберите приложения");
        if (!all) {
            for (RoutedApps.App item : visible) addShortcut(item, selected.contains(item.id));
        }
        updateFocusPaths();
        if (shortcutHadFocus && editable) showAll.requestFocus();
    }

    private void addShortcut(RoutedApps.App item, boolean checked) {
        CheckBox box = new CheckBox(app);
        // A generated id lets the focus links point at this box.
        box.setId(View.generateViewId());
        box.setText(item.label);
        box.setTextSize(15);
        box.setSingleLine();
        box.setEllipsize(TextUtils.TruncateAt.END);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(app.dp(6), 0, app.dp(6), 0);
        // The first matching state wins, so the disabled color comes before the catch-all empty
        // state.
        box.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xFFBFCDE4, 0xFFFFFFFF}));
        box.setButtonTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {0xFF8DF9E8, 0xFF9CAFD0}));
        StateListDrawable background = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF2C4567);
        focused.setCornerRadius(app.dp(12));
        focused.setStroke(app.dp(2), 0xFFDAF4FF);
        background.addState(new int[] {android.R.attr.state_focused}, focused);
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        box.setBackground(background);
        // The built-in highlight is turned off so that only the outlined focused background shows.
        box.setDefaultFocusHighlightEnabled(false);
        // The checked state is set before the listener is attached, so filling in the box does not
        // trigger a save.
        box.setChecked(checked);
        box.setEnabled(editable);
        box.setOnCheckedChangeListener((button, enabled) -> {
            // Reads the current selection fresh and saves with all set to false, so ticking a box
            // also leaves all-traffic mode.
            Set<String> next = RoutedApps.selected(prefs);
            if (enabled) next.add(item.id);
            else next.remove(item.id);
            RoutedApps.save(prefs, next, false);
        });
        boxes.add(box);
        shortcuts.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(36)));
    }

    /**
     * With boxes A and B while editable: left from connect goes to A, A goes up to connect and
     * down to B, B goes down to the button, the button goes up to B, and right from each goes to
     * connect. With no boxes, the button goes up to connect. When not editable, connect's left
     * target is set to NO_ID.
     */
    private void updateFocusPaths() {
        if (connect == null) return;
        int connectViewId = connect.getId();
        int firstTarget = editable ? (boxes.isEmpty() ? showAll.getId() : boxes.get(0).getId())
                : View.NO_ID;
        int lastViewId = boxes.isEmpty() ? connectViewId : boxes.get(boxes.size() - 1).getId();
        connect.setNextFocusLeftId(firstTarget);
        showAll.setNextFocusRightId(connectViewId);
        showAll.setNextFocusUpId(lastViewId);
        for (int i = 0; i < boxes.size(); i++) {
            CheckBox box = boxes.get(i);
            box.setNextFocusRightId(connectViewId);
            box.setNextFocusUpId(i == 0 ? connectViewId : boxes.get(i - 1).getId());
            box.setNextFocusDownId(i == boxes.size() - 1 ? showAll.getId()
                    : boxes.get(i + 1).getId());
        }
    }
}
