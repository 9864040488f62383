/*
 * Walks the subscription flow against Backend. It goes from the home button through plan choice to
 * a payment dialog whose QR code is decoded with ZXing, then resumes the pending order after
 * markPaid. A scripted Gateway checks when AccessPanel keeps or renews its request id after failed
 * orders, and a last test runs BillingPreview's trial, skip and test-payment path. main is set in
 * @Before, so every test starts with the server running and the activity launched.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Main main;

    @Before public void boot() throws Exception {
        Backend.start(Paths.get("stubs/keys.txt"));
        Device.boot();
        main = Device.launch();
    }

    /** The screen of the next dialog that pressing the button shows. */
    private static View press(View button) throws Exception {
        return Device.press(button).getWindow().getDecorView();
    }

    private static String decode(View payment) throws Exception {
        // Copies the QR bitmap's ARGB pixels row by row, using the width as stride, and decodes
        // them with QRCodeReader. If no code is found, decode throws and the test fails.
        Bitmap qr = ((BitmapDrawable) ((ImageView) Device.described(payment, "QR-код оплаты")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test public void subscriptionButtonOrdersAPlanAndATestPaymentIsConfirmed() throws Exception {
        View card = press(Device.described(main.getWindow().getDecorView(), "Подписка"));
        // For an expired account the card offers plan choice and support data.
        assertTrue(Device.texts(card).containsAll(List.of("Период доступа закончился", "Выбрать тариф", "Данные для поддержки")));
        View plans = press(Device.described(card, "Выбрать тариф"));
        // The plans mirror Backend's PLANS table: 1 month for 299 up to 12 months for 2690, in
        // roubles.
        assertTrue(Device.texts(plans).containsAll(List.of("1 месяц", "299 ₽", "3 месяца", "6 месяцев", "1 год", "2690 ₽")));
        View payment = press(Device.described(plans, "3 месяца"));
        // Backend numbers orders "EL" plus 100,000 plus a running count, so the first order in a
        // JVM is EL100001.
        String order = Device.texts(payment).stream().filter(text -> text.startsWith("Заказ № ")).findFirst().get()
                .substring("Заказ № ".length());
        // The QR carries Backend's checkout address for this order id.
        assertEquals("https://payment.platega.com/checkout/" + order, decode(payment));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Backend still answers unpaid, so the check reports that no confirmation has arrived and
        // offers to check again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(() -> Device.texts(payment).contains("Проверить оплату"));
        assertTrue(Device.texts(payment).toString(),
                Device.texts(payment).contains("Подтверждение пока не поступило. Проверим снова автоматически."));

        dialog.dismiss();
        // While the 15-minute ORDER_MILLIS window lasts, Backend reports pendingOrder in the
        // status, so the card offers to continue or remove the order.
        card = press(Device.described(main.getWindow().getDecorView(), "Подписка"));
        assertTrue(Device.texts(card).containsAll(List.of("Продолжить оплату", "Убрать заказ")));
        View resumed = press(Device.described(card, "Продолжить оплату"));
        // Paid only after the payment dialog is open again, so the next check is what sees status
        // paid.
        Backend.markPaid(order);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(() -> Device.texts(resumed).stream().anyMatch(text -> text.startsWith("Оплата подтверждена. Доступ до ")));
    }

    /** A gateway whose orders fail as the test says, recording the request ids it was sent. */
    private static final class Orders implements AccessPanel.Gateway {
        /**
         * Request ids in the order the panel sent them.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each order call consumes the head of this queue; with nothing queued, remove(0) throws
         * IndexOutOfBoundsException instead of a ClientError.Failure.
         */
        final List<ClientError.Code> failures = Collections.synchronizedList(new ArrayList<>());

        @Override public AccessClient.Snapshot status() {
            // An expired account with no pending checkout and two plans, so the panel always
            // offers a purchase.
            return new AccessClient.Snapshot(true, "expired", 0, SystemClock.elapsedRealtime(),
                    AccessClient.Checkout.NONE, "", "1a2b-3c4d-5e6f",
                    List.of(new AccessClient.Plan(1, "299", "RUB"), new AccessClient.Plan(3, "799", "RUB")));
        }

        @Override public AccessClient.Checkout order(int months, String requestId, String replacingId) throws Exception {
            requests.add(requestId);
            throw new ClientError.Failure(failures.remove(0));
        }
    }

    @Test public void draftRequestIsReusedAfterAFailureAndDroppedAfterAConflict() throws Exception {
        Orders orders = new Orders();
        SharedPreferences prefs = main.getSharedPreferences("orders", 0);
        // Uses a separate preferences file that starts empty, so no earlier draft is reused.
        AccessPanel panel = new AccessPanel(main, prefs, orders, () -> {});
        panel.resume();
        Device.settle(panel::needsAccess);
        // The order of failures matters. After CHECKOUT_UNAVAILABLE the second attempt repeats the
        // first request id, and after ORDER_CONFLICT the third attempt gets a new one.
        for (ClientError.Code failure : List.of(ClientError.Code.CHECKOUT_UNAVAILABLE,
                ClientError.Code.ORDER_CONFLICT, ClientError.Code.CHECKOUT_UNAVAILABLE)) {
            orders.failures.add(failure);
            panel.offerPurchase();
            Device.settle(() -> true);
            View error = press(Device.described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 месяц"));
            // Each failure shows a message with a P- code as the first text of the next dialog.
            assertTrue(Device.texts(error).toString(), Device.texts(error).get(0).startsWith("Не удалось создать заказ (P-"));
        }
        assertEquals(orders.requests.get(0), orders.requests.get(1));
        assertNotEquals(orders.requests.get(1), orders.requests.get(2));
        // The fresh id has the 32 lowercase hex characters Backend requires.
        assertTrue(orders.requests.get(2).matches("[a-f0-9]{32}"));
    }

    @Test public void billingPreviewSkipsTrialTakesATestPaymentAndReportsTheCountdown() throws Exception {
        // The preview is a DialogFragment tagged billing-preview. Its countdown starts at two days
        // before the trial is skipped.
        BillingPreview.show(main);
        Device.settle(() -> main.getFragmentManager().findFragmentByTag("billing-preview") != null);
        Dialog preview = ((DialogFragment) main.getFragmentManager().findFragmentByTag("billing-preview")).getDialog();
        View screen = preview.getWindow().getDecorView();
        Device.settle(() -> Device.texts(screen).stream().anyMatch(text -> text.startsWith("⏳ 2 д")));

        Device.described(screen, "Пропустить пробный период").performClick();
        // Skipping the trial leaves the account expired, so plans are offered.
        Device.settle(() -> Device.texts(screen).contains("Срок доступа закончился"));
        View plans = press(Device.described(screen, "Выбрать срок"));
        View payment = press(Device.described(plans, "1 месяц"));
        assertTrue(Device.texts(payment).contains("QR-код для проверки. Подтвердите оплату в тестовом экране."));
        // The test-payment button is enabled only some time after the payment dialog opens, so the
        // test waits for it.
        Device.settle(() -> Device.described(screen, "Подтвердить тестовую оплату").isEnabled());
        Device.described(screen, "Подтвердить тестовую оплату").performClick();
        // One month from payment gives 28 to 31 days.
        Device.settle(() -> Device.texts(screen).stream().anyMatch(text -> text.matches("⏳ (2[89]|3[01]) д.*")));
        // The preview's label must equal what the home screen would show.
        assertTrue(Device.texts(screen).contains(BillingPreview.homeRemaining(main)));
    }
}
