/*
 * Loads packet fragmentation settings from SharedPreferences: an enabled flag, default on, and
 * four string fields with defaults. When enabled, apply writes them into a connection
 * configuration as a "finalmask" tcp fragment entry. edit shows a dialog that checks the fields
 * with valid before saving. Stored values are not re-checked on load; only the dialog validates
 * them.
 */
package tv.elvirex.testvpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class Fragments {

    private static final String ENABLED = "fragment.enabled";
    /**
     * KEYS, LABELS, DEFAULTS and FIELD_ERRORS are parallel arrays; valid depends on index 0 being
     * packets and index 2 being delay.
     */
    private static final String[] KEYS = {"packets", "length", "delay", "maxSplit"};
    private static final String[] LABELS = {"Пакеты",
            "Длина фрагмента, байт", "Задержка, мс", "Максимум фрагментов"};
    private static final String[] DEFAULTS = {"tlshello", "50-100", "10-20", "3-6"};
    private static final ClientError.Code[] FIELD_ERRORS = {
            ClientError.Code.FRAGMENT_PACKETS, ClientError.Code.FRAGMENT_LENGTH,
            ClientError.Code.FRAGMENT_DELAY, ClientError.Code.FRAGMENT_COUNT};
    private final boolean enabled;
    private final String[] values = DEFAULTS.clone();

    Fragments(SharedPreferences preferences) {
        // Missing preferences fall back to DEFAULTS, and the enabled flag falls back to true.
        enabled = preferences.getBoolean(ENABLED, true);
        for (int i = 0; i < values.length; i++)
            values[i] = preferences.getString("fragment." + KEYS[i], DEFAULTS[i]);
    }

    void apply(JSONObject configuration) throws Exception {
        // When disabled, the configuration is left untouched; when enabled, any existing
        // "finalmask" value is replaced.
        if (!enabled) return;
        JSONObject settings = new JSONObject();
        for (int i = 0; i < values.length; i++) settings.put(KEYS[i], values[i]);
        configuration.put("finalmask", Profile.obj("tcp", new JSONArray().put(
                Profile.obj("type", "fragment", "settings", settings))));
    }

    // Accepts a single number or a "min-max" range; only the delay field may start at zero
    static boolean valid(int field, String value) {
        // Examples: "tlshello" passes only for packets; "50-100" gives start 50 and end 100 and
        // passes; "10" gives start = end = 10.
        if (field == 0 && "tlshello".equals(value)) return true;
        if (!value.matches("[0-9]{1,5}(-[0-9]{1,5})?")) return false;
        String[] parts = value.split("-");
        int start = Integer.parseInt(parts[0]), end = Integer.parseInt(parts[parts.length - 1]);
        // "0-20" passes only for delay, "100-50" fails on start <= end, and "70000" fails the
        // 65535 limit.
        return start >= (field == 2 ? 0 : 1) && start <= end && end <= 65535;
    }

    static void edit(Main main, SharedPreferences preferences) {
        Fragments current = new Fragments(preferences);
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(main.dp(24), main.dp(8), main.dp(24), main.dp(8));
        Switch enabled = new Switch(main);
        enabled.setText("Использовать фрагментацию");
        enabled.setChecked(current.enabled);
        layout.addView(enabled);
        EditText[] fields = new EditText[KEYS.length];
        for (int i = 0; i < fields.length; i++) {
            TextView label = new TextView(main);
            label.setText(LABELS[i]);
            layout.addView(label);
            EditText field = new EditText(main);
            fields[i] = field;
            field.setSingleLine(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            field.setText(current.values[i]);
            field.setSelectAllOnFocus(true);
            field.setContentDescription(LABELS[i]);
            field.setEnabled(current.enabled);
            layout.addView(field);
        }
        enabled.setOnCheckedChangeListener((view, checked) -> {
            for (EditText field : fields) field.setEnabled(checked);
        });
        ScrollView scroll = new ScrollView(main);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(main).setTitle("Фрагментация")
                .setView(scroll).setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null).setNeutralButton("По умолчанию", null).create();
        // Buttons exist only after show(); attaching click listeners to them directly keeps the
        // dialog open, so invalid input can be reported in place.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // Only refills the form; nothing is stored until Save.
            enabled.setChecked(true);
            for (int i = 0; i < fields.length; i++) fields[i].setText(DEFAULTS[i]);
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The switch state is stored even when some fields are invalid while switched off.
            SharedPreferences.Editor editor = preferences.edit().putBoolean(ENABLED, enabled.isChecked());
            for (int i = 0; i < fields.length; i++) {
                String value = fields[i].getText().toString().trim();
                if (!valid(i, value)) {
                    // While disabled, an invalid field is skipped and keeps its stored value, and
                    // valid fields are still written.
                    if (enabled.isChecked()) {
                        fields[i].requestFocus();
                        fields[i].setError(ClientError.Operation.SAVE_SETTINGS.message(FIELD_ERRORS[i]));
                        // Returning before apply() discards every pending edit, so nothing is
                        // saved.
                        return;
                    }
                } else editor.putString("fragment." + KEYS[i], value);
            }
            editor.apply();
            dialog.dismiss();
            Toast.makeText(main, "Сохранено для следующего подключения",
                    Toast.LENGTH_SHORT).show();
        });
    }
}
