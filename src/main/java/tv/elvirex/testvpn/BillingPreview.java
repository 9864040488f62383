/*
 * Runs a local test checkout in a dialog, with no real payment, so the access panel can be tried
 * against a gateway backed by SharedPreferences. The dialog builds its buttons, then places an
 * AccessPanel that talks to PreviewGateway and calls back into paint to refresh the buttons. The
 * trial, paid, order and device values live in the "subscription_preview" preferences store. The
 * static homeRemaining reads the same store, so the main screen sees the same deadlines. The skip,
 * confirm and reset buttons change that state through restartPanel, which throws away the panel
 * and builds a fresh one that reads the new values.
 */
package tv.elvirex.testvpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public final class BillingPreview extends DialogFragment {

    private static final String STORAGE = "subscription_preview";
    private static final String TAG = "billing-preview";

    private SharedPreferences prefs;
    private PreviewGateway gateway;
    private TextView countdown;
    private LinearLayout status;
    private Button purchase;
    private Button skip;
    private Button confirm;
    private AccessPanel access;

    /**
     * Returns without showing when the activity is finishing, when its state is already saved (a
     * fragment commit then would throw), or when a dialog with this tag is already attached, so
     * repeated calls never stack dialogs.
     */
    static void show(Main main) {
        if (main.isFinishing() || main.getFragmentManager().isStateSaved()
                || main.getFragmentManager().findFragmentByTag(TAG) != null) return;
        new BillingPreview().show(main.getFragmentManager(), TAG);
    }

    /**
     * Takes the later of the trial and paid deadlines. If neither was ever stored, the deadline is
     * 0 and AccessPanel.countdown gets a negative span.
     */
    static String homeRemaining(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        long deadline = Math.max(prefs.getLong(PreviewGateway.TRIAL_UNTIL, 0L),
                prefs.getLong(PreviewGateway.PAID_UNTIL, 0L));
        return AccessPanel.countdown(deadline - System.currentTimeMillis());
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // The dialog is built here, so every view field is set before onStart calls access.resume.
        Main main = (Main) getActivity();
        prefs = main.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        gateway = new PreviewGateway(prefs);
        LinearLayout body = new LinearLayout(main);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(main.dp(24), main.dp(8), main.dp(24), main.dp(8));
        TextView banner = new TextView(main);
        banner.setText("Тестовая оплата. Деньги не списываются.");
        banner.setTextSize(15f);
        body.addView(banner);

        countdown = new TextView(main);
        countdown.setTextSize(15f);
        countdown.setPadding(0, main.dp(12), 0, 0);
        body.addView(countdown);

        status = new LinearLayout(main);
        status.setOrientation(LinearLayout.VERTICAL);
        body.addView(status);

        purchase = main.button("Выбрать срок");
        purchase.setId(View.generateViewId());
        purchase.setOnClickListener(view -> access.offerPurchase());
        main.row(body, purchase, 44);

        skip = main.button("Пропустить пробный период");
        skip.setOnClickListener(view -> restartPanel(gateway::skipTrial));
        main.row(body, skip, 44);

        confirm = main.button("Подтвердить тестовую оплату");
        confirm.setOnClickListener(view -> restartPanel(gateway::confirmOrder));
        main.row(body, confirm, 44);

        Button reset = main.button("Начать тест заново");
        reset.setOnClickListener(view -> restartPanel(gateway::reset));
        main.row(body, reset, 44);

        ScrollView scroll = new ScrollView(main);
        scroll.addView(body);
        // Must run after the buttons exist, because addPanel binds navigation to purchase and
        // paint writes to countdown, purchase, skip and confirm.
        addPanel(main);
        return new AlertDialog.Builder(main).setTitle("Тестовый режим")
                .setView(scroll).setNegativeButton("Закрыть", null).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        access.resume();
    }

    @Override
    public void onStop() {
        // The null check covers a stop after onDestroyView has already released the panel.
        if (access != null) access.pause();
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Main main = (Main) getActivity();
        // Redraws the main screen after closing, so it reflects any trial or payment change made
        // here, unless the activity is on its way out.
        if (main != null && !main.isFinishing()) main.render();
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        if (access != null) {
            access.close();
            access = null;
        }
        super.onDestroyView();
    }

    private void addPanel(Main main) {
        // The panel gets paint as its change callback, so every panel update also refreshes this
        // dialog's buttons and countdown text.
        access = new AccessPanel(main, prefs, gateway, this::paint);
        access.bindNavigation(purchase);
        status.addView(access, -1, -2);
        paint();
    }

    // Rebuilds the access panel so it picks up the state changed by the mutation.
    private void restartPanel(Runnable mutation) {
        access.close();
        status.removeView(access);
        access = null;
        // Runs while access is null, so any paint callback fired in between returns early instead
        // of touching the closed panel; the new panel then reads the state after the mutation.
        mutation.run();
        addPanel((Main) getActivity());
        access.resume();
    }

    private void paint() {
        if (access == null) return;
        access.paint();
        boolean pendingOrder = gateway.hasPendingOrder();
        String remaining = access.buttonRemaining();
        String details = access.buttonStatus();
        // Joins status and remaining time with a newline when both are present. When both are
        // empty the countdown view is hidden.
        if (!remaining.isEmpty()) details = details.isEmpty() ? remaining : details + '\n' + remaining;
        countdown.setText(details);
        countdown.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
        purchase.setText(pendingOrder ? "Открыть тестовый заказ" : "Выбрать срок");
        // Purchase stays clickable while an order is pending, so that order can be reopened, and
        // otherwise only when the panel reports that access is needed.
        purchase.setEnabled(pendingOrder || access.needsAccess());
        // Skip is offered only while the trial deadline is in the future and no paid deadline has
        // passed it, as checked in trialRunning.
        skip.setEnabled(gateway.trialRunning());
        confirm.setEnabled(pendingOrder);
    }

    /**
     * Simulates the access service on top of the preferences store. The public methods are
     * synchronized on the gateway, so reads and writes of the order and deadline keys from the
     * panel and the dialog never interleave.
     */
    private static final class PreviewGateway implements AccessPanel.Gateway {
        private static final String DEVICE_CODE = "device.code";
        private static final String TRIAL_UNTIL = "trial.until";
        private static final String PAID_UNTIL = "paid.until";
        private static final String PAID_ORDER = "paid.order";
        private static final String ORDER_ID = "order.id";
        private static final String ORDER_MONTHS = "order.months";
        private static final String ORDER_UNTIL = "order.until";
        /**
         * Trial length: 3 days, or 259,200,000 ms.
         */
        private static final long TRIAL_DURATION = 3L * 24L * 60L * 60L * 1000L;
        /**
         * A pending order stays open for 10 minutes, or 600,000 ms.
         */
        private static final long QR_DURATION = 10L * 60L * 1000L;
        private static final List<AccessClient.Plan> PLANS = Collections.unmodifiableList(Arrays.asList(
                new AccessClient.Plan(1, "499", "RUB"),
                new AccessClient.Plan(3, "1299", "RUB"),
                new AccessClient.Plan(6, "2399", "RUB"),
                new AccessClient.Plan(12, "4199", "RUB")));
        private final SharedPreferences prefs;

        PreviewGateway(SharedPreferences prefs) {
            this.prefs = prefs;
            // Every construction clears these three email keys, so no email entered in an earlier
            // session survives into the test.
            prefs.edit().remove("paid.email")
                    .remove("order.email")
                    .remove("access.draft.email").apply();
        }

        @Override public boolean isPreview() { return true; }

        /**
         * Starts the trial lazily on the first call that finds no trial deadline. The state is
         * "paid" while the paid deadline is ahead, then "trial", then "expired". The same deadline
         * is also given on the elapsedRealtime clock, with the remaining span clamped at zero.
         */
        @Override public synchronized AccessClient.Snapshot status() throws InterruptedIOException {
            requireRunning();
            long now = System.currentTimeMillis();
            long trial = prefs.getLong(TRIAL_UNTIL, 0L);
            if (trial == 0L) {
                trial = now + TRIAL_DURATION;
                prefs.edit().putLong(TRIAL_UNTIL, trial).apply();
            }
            long paid = prefs.getLong(PAID_UNTIL, 0L);
            long until = Math.max(trial, paid);
            String state = paid > now ? "paid" : trial > now ? "trial" : "expired";
            return new AccessClient.Snapshot(true, state, until,
                    SystemClock.elapsedRealtime() + Math.max(0L, until - now),
                    checkout(now), prefs.getString(PAID_ORDER, ""), deviceCode(), PLANS);
        }

        @Override
        public synchronized AccessClient.Checkout order(int months, String requestId, String email)
                throws Exception {
            requireRunning();
            // Only 1, 3, 6 or 12 months are accepted, which matches PLANS. The request id must be
            // exactly 32 lowercase hex characters.
            if ((months != 1 && months != 3 && months != 6 && months != 12)
                    || !requestId.matches("[a-f0-9]{32}")) {
                throw new ClientError.Failure(ClientError.Code.ORDER_INVALID);
            }
            long now = System.currentTimeMillis();
            AccessClient.Checkout existing = checkout(now);
            // Repeating the same request id returns the stored order, which makes retries
            // idempotent. It is a conflict if that order has expired or was made for a different
            // number of months.
            if (existing.orderId.equals(requestId)) {
                if (existing.expired() || prefs.getInt(ORDER_MONTHS, 0) != months) {
                    throw new ClientError.Failure(ClientError.Code.ORDER_CONFLICT);
                }
                return existing;
            }
            // A new request id is refused while a different order is still unexpired. An expired
            // one is simply overwritten below.
            if (existing.present() && !existing.expired()) {
                throw new ClientError.Failure(ClientError.Code.ORDER_PENDING);
            }
            prefs.edit().putString(ORDER_ID, requestId).putInt(ORDER_MONTHS, months)
                    .putLong(ORDER_UNTIL, now + QR_DURATION).apply();
            return checkout(now);
        }

        private AccessClient.Checkout checkout(long now) {
            String orderId = prefs.getString(ORDER_ID, "");
            long until = prefs.getLong(ORDER_UNTIL, 0L);
            // NONE is returned unless both the id and the expiry are stored. confirmOrder and
            // reset remove both together.
            if (orderId.isEmpty() || until == 0L) return AccessClient.Checkout.NONE;
            String address = "https://checkout-preview.example/checkout/" + orderId;
            return new AccessClient.Checkout(orderId, address, until,
                    SystemClock.elapsedRealtime() + Math.max(0L, until - now), null);
        }

        // Device code is formatted as xxxx-xxxx-xxxx from random hex digits.
        private String deviceCode() {
            String stored = prefs.getString(DEVICE_CODE, "");
            // The code is generated once and then reused. reset keeps it across a full clear.
            if (!stored.isEmpty()) return stored;
            String digits = AccessClient.randomHex(6);
            stored = digits.substring(0, 4) + '-' + digits.substring(4, 8)
                    + '-' + digits.substring(8);
            prefs.edit().putString(DEVICE_CODE, stored).apply();
            return stored;
        }

        synchronized boolean hasPendingOrder() {
            AccessClient.Checkout checkout = checkout(System.currentTimeMillis());
            return checkout.present() && !checkout.expired();
        }

        synchronized boolean trialRunning() {
            long now = System.currentTimeMillis();
            return prefs.getLong(TRIAL_UNTIL, 0L) > now && prefs.getLong(PAID_UNTIL, 0L) <= now;
        }

        synchronized void skipTrial() {
            prefs.edit().putLong(TRIAL_UNTIL, System.currentTimeMillis()).apply();
        }

        synchronized void confirmOrder() {
            AccessClient.Checkout order = checkout(System.currentTimeMillis());
            if (!order.present() || order.expired()) return;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Extends from the later of now and the current paid deadline, so early renewals
            // stack. Months are added on a UTC calendar; for example, 1 month from 31 January
            // clamps to the last day of February.
            calendar.setTimeInMillis(Math.max(System.currentTimeMillis(), prefs.getLong(PAID_UNTIL, 0L)));
            calendar.add(Calendar.MONTH, prefs.getInt(ORDER_MONTHS, 0));
            // The pending order keys are removed in the same edit that records the payment, so the
            // order cannot be confirmed twice.
            prefs.edit().putLong(PAID_UNTIL, calendar.getTimeInMillis())
                    .putString(PAID_ORDER, order.orderId)
                    .remove(ORDER_ID).remove(ORDER_MONTHS).remove(ORDER_UNTIL).apply();
        }

        synchronized void reset() {
            String device = deviceCode();
            // Clears the trial, payment and order keys, then puts back the device code read just
            // before.
            prefs.edit().clear().putString(DEVICE_CODE, device).apply();
        }

        /**
         * status and order call this check first, so an interrupted caller thread gets an
         * InterruptedIOException instead of a result.
         */
        private static void requireRunning() throws InterruptedIOException {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        }
    }
}
