/*
 * Drives the fragment settings dialog on a launched Main, then builds a config with Profile.config
 * from the same preferences and reads back what the dialog saved. The test therefore ties the
 * form's validation, the stored preferences and the generated outbound JSON together. fieldRules
 * checks Fragments.valid one field index at a time.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    /**
     * Used only as input to Profile.config; nothing connects to it.
     */
    private static final String LINK = "vless://6f1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d@127.0.0.1:443?security=none";

    @Test public void dialogRefusesAnInvalidFieldThenSavesWhatTheNextConfigCarries() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        Device.boot();
        Main main = Device.launch();
        Device.described(main.getWindow().getDecorView(), "Настройки").performClick();
        main.fragments.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        EditText length = (EditText) Device.described(form, "Длина фрагмента, байт");
        EditText delay = (EditText) Device.described(form, "Задержка, мс");

        // A range starting at zero is refused for the length field, so the error shows S-35 and
        // the dialog stays open.
        length.setText("0-5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Проверьте значение (S-35)", String.valueOf(length.getError()));
        assertTrue(dialog.isShowing());

        // The neutral button puts back the default length 50-100.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("50-100", length.getText().toString());
        length.setText("80-120");
        delay.setText("0-5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // The saved values land under outbounds[0].streamSettings.finalmask.tcp[0].settings, and
        // packets reads tlshello although the form never set it.
        JSONObject settings = new JSONObject(Profile.config(LINK, true, new Fragments(main.prefs)))
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
                .getJSONObject("finalmask").getJSONArray("tcp").getJSONObject(0).getJSONObject("settings");
        assertEquals("80-120", settings.getString("length"));
        assertEquals("0-5", settings.getString("delay"));
        assertEquals("tlshello", settings.getString("packets"));

        // With fragment.enabled off, finalmask is left out of the stream settings entirely rather
        // than written empty.
        main.prefs.edit().putBoolean("fragment.enabled", false).apply();
        assertNull(new JSONObject(Profile.config(LINK, true, new Fragments(main.prefs)))
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").opt("finalmask"));
    }

    @Test public void fieldRules() {
        // Field 0 accepts tlshello, but field 1 does not. Field 2 takes 0-5 while field 3 refuses
        // it. A reversed range 9-3 and 70000 fail, and 65535 is accepted.
        assertTrue(Fragments.valid(0, "tlshello"));
        assertFalse(Fragments.valid(1, "tlshello"));
        assertTrue(Fragments.valid(2, "0-5"));
        assertFalse(Fragments.valid(3, "0-5"));
        assertFalse(Fragments.valid(1, "9-3"));
        assertFalse(Fragments.valid(1, "70000"));
        assertTrue(Fragments.valid(3, "65535"));
    }
}
