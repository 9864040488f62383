/*
 * Tracks subscription access for the app and drives the purchase dialogs. The panel asks a Gateway
 * for a status snapshot on one background thread, posts the result back to the main looper, and
 * schedules the next check from that result. The snapshot and the current checkout feed the
 * connect-button texts, an optional details button and one dialog at a time: the subscription
 * card, the plan list, the support data or the payment QR. resume() must run before any check, and
 * close() ends all later work. A pending order's request id, term and replaced order are kept in
 * preferences, so a retried purchase sends the same request id.
 */
package tv.elvirex.testvpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AccessPanel extends LinearLayout {
    /**
     * Both methods are only called on the worker thread. The defaults give an empty support code
     * and non-preview behaviour.
     */
    interface Gateway {
        AccessClient.Snapshot status() throws Exception;
        /**
         * submit passes the stored or new request id and the hidden order id as replacingId.
         */
        AccessClient.Checkout order(int months, String requestId, String replacingId) throws Exception;
        default String supportDeviceCode() { return ""; }
        default boolean isPreview() { return false; }
    }

    /**
     * Base poll delays: normal, while an unexpired order is open, and after a failed status check.
     * checked may shorten them further.
     */
    private static final long STATUS_INTERVAL_MS = 60_000;
    private static final long ORDER_INTERVAL_MS = 10_000;
    private static final long RETRY_INTERVAL_MS = 15_000;
    /**
     * Preference keys for the pending order draft. clearDraft removes all three together.
     */
    private static final String DRAFT_MONTHS = "access.draft.months";
    private static final String DRAFT_REQUEST = "access.draft.request";
    private static final String DRAFT_REPLACING = "access.draft.replacing";

    private final Main app;
    private final SharedPreferences prefs;
    private final Gateway client;
    private final Runnable onChanged;
    /**
     * All state changes happen on the main thread. Worker results reach the panel only through
     * posts to this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps status and order calls strictly one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as fixed Runnable instances so removeCallbacks cancels exactly the callbacks posted
     * earlier.
     */
    private final Runnable poll = this::refresh;
    private final Runnable qrExpired = this::onQrExpired;
    private final Button details;
    private AccessClient.Snapshot snapshot;
    /**
     * Starts as NONE rather than null, so present() and expired() can be called before the first
     * snapshot arrives.
     */
    private AccessClient.Checkout checkout = AccessClient.Checkout.NONE;
    private ClientError.Code statusError;
    /**
     * dialog is the one currently showing. waitingForStatus and subscriptionDialog hold it only
     * while it is that kind, and the dismiss listener clears them.
     */
    private AlertDialog dialog, waitingForStatus, subscriptionDialog;
    private PaymentDisplay payment;
    private Button connect;
    /**
     * resumed gates polling and reopening dialogs, and closed stops all callbacks. checking blocks
     * overlapping status calls, submitting blocks a second order, and profileShowedOrder records
     * whether the last card offered to continue an order.
     */
    private boolean resumed, closed, checking, submitting, profileShowedOrder;

    AccessPanel(Main app, SharedPreferences prefs) {
        // Production wiring: the real AccessClient, with app.render as the change callback.
        this(app, prefs, new AccessClient(app, prefs), app::render);
    }

    AccessPanel(Main app, SharedPreferences prefs, Gateway client, Runnable onChanged) {
        super(app);
        this.app = app;
        this.prefs = prefs;
        // Deletes the access.draft.email entry whenever it exists. No code here writes that key.
        if (prefs.contains("access.draft.email")) {
            prefs.edit().remove("access.draft.email").apply();
        }
        this.client = client;
        this.onChanged = onChanged;
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        // Only a preview gateway gets the details button. Otherwise details stays null, and
        // bindNavigation and paint return at once.
        if (client.isPreview()) {
            details = app.button("Данные подписки");
            details.setId(View.generateViewId());
            details.setTextSize(14);
            details.setOnClickListener(v -> openSubscription());
            details.setVisibility(GONE);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, app.dp(36));
            lp.topMargin = app.dp(4);
            addView(details, lp);
        } else {
            details = null;
        }
    }

    void bindNavigation(Button button) {
        // Links D-pad focus from details down and left to the connect button. paint sets the
        // upward link from connect.
        if (details == null) return;
        connect = button;
        details.setNextFocusDownId(button.getId());
        details.setNextFocusLeftId(button.getId());
    }

    void resume() {
        // Must be set before refresh, which returns early while the panel is not resumed.
        resumed = true;
        refresh();
    }

    void pause() {
        resumed = false;
        // A status call already in flight still ends in checked, which returns before rescheduling
        // while the panel is paused.
        handler.removeCallbacks(poll);
        handler.removeCallbacks(qrExpired);
    }

    void close() {
        // With closed set, any checked or orderFinished already posted returns early. shutdownNow
        // also interrupts a running gateway call.
        closed = true;
        pause();
        if (dialog != null) dialog.dismiss();
        worker.shutdownNow();
    }

    boolean needsAccess() {
        // Unknown status gives false, so a connect press before the first check is handled by
        // handleConnect instead.
        return snapshot != null && snapshot.enabled && !snapshot.allowsConnection();
    }

    /**
     * Returns true when the panel consumed the connect press: unknown status starts a check, and
     * expired access opens purchase. False lets the caller connect.
     */
    boolean handleConnect() {
        if (snapshot == null) {
            refresh();
            return true;
        }
        if (!needsAccess()) return false;
        offerPurchase();
        return true;
    }

    void paint() {
        if (details == null) return;
        // Details appears only with an enabled snapshot. connect's up-focus points at it only
        // while it is visible.
        boolean show = snapshot != null && snapshot.enabled;
        details.setVisibility(show ? VISIBLE : GONE);
        if (connect != null) connect.setNextFocusUpId(show ? details.getId() : View.NO_ID);
    }

    String buttonStatus() {
        String progress = progressText();
        // A checking or error text takes precedence over the expiry text.
        if (!progress.isEmpty()) return progress;
        return needsAccess() ? "Срок доступа закончился" : "";
    }

    String buttonRemaining() {
        // A countdown appears only while connection is currently allowed.
        if (snapshot == null || !snapshot.enabled || !snapshot.allowsConnection()) return "";
        return countdown(snapshot.remainingMillis());
    }

    /**
     * Hours are floored. For example, 3,000,000 ms gives 0 h, so the under-one-hour label.
     * 90,000,000 ms is 25 h, giving 1 day 1 hour. 172,800,000 ms is 48 h, giving 2 days with no
     * hour part.
     */
    static String countdown(long millis) {
        if (millis <= 0) return "";
        long hours = millis / 3_600_000L;
        if (hours == 0) return "⏳ < 1 ч";
        long days = hours / 24;
        if (days == 0) return "⏳ " + hours + " ч";
        long restHours = hours % 24;
        return "⏳ " + days + " д" + (restHours == 0 ? "" : " " + restHours + " ч");
    }

    /**
     * An order counts as open when present and unexpired, unless the user hid it with the
     * remove-order action, which saves its id under access.hiddenOrder.
     */
    private boolean openOrder() {
        return checkout.present() && !checkout.expired()
                && !checkout.orderId.equals(prefs.getString("access.hiddenOrder", ""));
    }

    private String progressText() {
        // Only the pre-snapshot state produces text: the checking message, or the error for the
        // last failed check. Every branch with a snapshot returns empty.
        if (snapshot == null) return statusError == null
                ? "Проверяем доступ…"
                : ClientError.Operation.CHECK_ACCESS.message(statusError);
        if (!snapshot.enabled) return "";
        return "";
    }

    /**
     * Priority: progress text, then expired, then paid with its end date, then trial with time
     * left.
     */
    private String summaryText() {
        String progress = progressText();
        if (!progress.isEmpty() || snapshot == null || !snapshot.enabled) return progress;
        if (!snapshot.allowsConnection()) return "Период доступа закончился";
        if ("paid".equals(snapshot.status)) return "Доступ до " + date(snapshot.expiresAt);
        return "Пробный период · " + remaining(snapshot.remainingMillis());
    }

    private String date(long epochMilli) {
        return DateFormat.getDateFormat(app).format(new Date(epochMilli));
    }

    private static String remaining(long millis) {
        // Rounds up to whole minutes. For example, 61,000 ms becomes 2 min, and 90,000,000 ms
        // becomes 1500 min, shown as 1 day 1 hour.
        long minutes = (millis + 59_999) / 60_000;
        if (minutes >= 24 * 60) return (minutes / (24 * 60)) + " д " + ((minutes / 60) % 24) + " ч";
        if (minutes >= 60) return (minutes / 60) + " ч " + (minutes % 60) + " мин";
        return minutes + " мин";
    }

    void refresh() {
        // checking stays true until checked runs, so presses and timers during a call are dropped
        // rather than queued.
        if (closed || !resumed || checking) return;
        checking = true;
        // This check replaces the pending periodic poll.
        handler.removeCallbacks(poll);
        // Repaints before the request so the connect text and the payment dialog can show the
        // checking state. The manual-check label depends on checking.
        onChanged.run();
        paintCheckout();
        worker.execute(() -> {
            try {
                AccessClient.Snapshot s = client.status();
                handler.post(() -> checked(s, null));
            } catch (Exception e) {
                // Any failure is mapped to a code, with ACCESS_UNAVAILABLE as the fallback, and
                // reported on the main thread.
                ClientError.Code code = ClientError.code(e, ClientError.Code.ACCESS_UNAVAILABLE);
                handler.post(() -> checked(null, code));
            }
        });
    }

    /**
     * A failed check keeps the old snapshot and checkout and only records the error.
     */
    private void checked(AccessClient.Snapshot status, ClientError.Code problem) {
        if (closed) return;
        AccessClient.Snapshot oldSnapshot = snapshot;
        checking = false;
        statusError = problem;
        if (status != null) {
            snapshot = status;
            checkout = status.checkout;
            // Once the server reports a live order, the local draft is no longer needed.
            if (checkout.present() && !checkout.expired()) clearDraft();
        }
        onChanged.run();
        paintCheckout();
        // While paused, no dialog is rebuilt and no poll is scheduled. resume starts a fresh
        // check.
        if (!resumed) return;
        // The status-wait dialog turns into the full card once the feature is enabled. Otherwise
        // only its message is updated.
        if (waitingForStatus != null && waitingForStatus == dialog && dialog.isShowing()) {
            if (status != null && status.enabled) openSubscription();
            else waitingForStatus.setMessage(subscriptionStatusMessage());
        }
        // An open card is rebuilt when the paid order, the checkout order id or the status string
        // changed between two snapshots.
        if (subscriptionDialog != null && subscriptionDialog == dialog && dialog.isShowing()
                && status != null && oldSnapshot != null && (
                !oldSnapshot.paidOrder.equals(status.paidOrder)
                        || !oldSnapshot.checkout.orderId.equals(status.checkout.orderId)
                        || !oldSnapshot.status.equals(status.status))) openSubscription();
        // The card is also rebuilt when it offered to continue an order that has since expired.
        if (subscriptionDialog != null && subscriptionDialog == dialog
                && checkout.expired() && profileShowedOrder) openSubscription();
        // For example, with no error and no order the delay is 60,000 ms. With access allowed and
        // 20,000 ms left, it becomes min(60000, max(1000, 20000)) = 20000. An open order with
        // 4,000 ms left brings it down to 4000.
        long delay = problem != null ? RETRY_INTERVAL_MS
                : (checkout.present() && !checkout.expired()) ? ORDER_INTERVAL_MS : STATUS_INTERVAL_MS;
        if (status != null && status.enabled && status.allowsConnection())
            delay = Math.min(delay, Math.max(1_000, status.remainingMillis()));
        if (openOrder()) delay = Math.min(delay, Math.max(1, checkout.remainingMillis()));
        handler.postDelayed(poll, delay);
    }

    void openSubscription() {
        if (closed || app.isFinishing()) return;
        // Without an enabled snapshot this shows a plain status dialog and starts a check. checked
        // later swaps it for the card or updates its text.
        if (snapshot == null || !snapshot.enabled) {
            refresh();
            AlertDialog status = new AlertDialog.Builder(app)
                    .setTitle("Подписка")
                    .setMessage(subscriptionStatusMessage())
                    .setPositiveButton("Закрыть", null)
                    .create();
            showDialog(status);
            waitingForStatus = status;
            return;
        }
        LinearLayout content = card("Подписка");
        heading(content, summaryText(), 21, 0xff9ee9dc);
        if (openOrder()) {
            action(content, "Продолжить оплату", this::showCheckout);
            action(content, "Убрать заказ", () -> {
                // Stores the id so openOrder ignores this order, drops the draft and rebuilds the
                // card, which now offers plans.
                prefs.edit().putString("access.hiddenOrder", checkout.orderId).apply();
                clearDraft();
                openSubscription();
            });
        } else {
            action(content, "paid".equals(snapshot.status) ? "Продлить подписку" : "Выбрать тариф",
                    this::showPlans);
        }
        action(content, "Данные для поддержки", this::showSupport);
        present(content);
        // present, through showDialog, has just set dialog. Recording it lets checked rebuild this
        // card.
        subscriptionDialog = dialog;
        // checked reads this to rebuild the card after the offered order expires.
        profileShowedOrder = openOrder();
    }

    private void showSupport() {
        LinearLayout content = card("Данные для поддержки");
        heading(content, "Код устройства", 14, 0xffa6b9cb);
        // This is reached only from a card built while an enabled snapshot existed, so snapshot is
        // set here.
        heading(content, snapshot.deviceCode, 20, 0xffffffff);
        if (!snapshot.paidOrder.isEmpty()) {
            heading(content, "Оплаченный заказ", 14, 0xffa6b9cb);
            heading(content, snapshot.paidOrder, 16, 0xffffffff);
        }
        action(content, "Назад", this::openSubscription);
        present(content);
    }

    /**
     * Builds a rounded gradient panel with a title. Callers add rows to it and then pass it to
     * present.
     */
    private LinearLayout card(String title) {
        LinearLayout content = new LinearLayout(app);
        content.setOrientation(VERTICAL);
        content.setPadding(app.dp(24), app.dp(18), app.dp(24), app.dp(22));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] {0xff20384c, 0xff111f32});
        background.setCornerRadius(app.dp(20));
        background.setStroke(app.dp(1), 0xff496375);
        content.setBackground(background);
        heading(content, title, 28, 0xffffffff);
        return content;
    }

    private void heading(LinearLayout parent, String text, int sizeSp, int color) {
        TextView view = new TextView(app);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, 0, 0, app.dp(8));
        parent.addView(view);
    }

    private void action(LinearLayout parent, String label, Runnable command) {
        Button button = app.button(label);
        button.setOnClickListener(v -> command.run());
        app.row(parent, button, 44);
    }

    private void present(LinearLayout content) {
        ScrollView scroll = new ScrollView(app);
        scroll.addView(content);
        AlertDialog created = new AlertDialog.Builder(app).setView(scroll).create();
        // The window size is set after show because getWindow settings are applied to the shown
        // dialog. The width is capped at 410 dp or the screen width minus 36 dp.
        showDialog(created);
        created.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        created.getWindow().setLayout(
                Math.min(app.dp(410), getResources().getDisplayMetrics().widthPixels - app.dp(36)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Moves focus to the first direct child that reports itself focusable, so the D-pad starts
        // on the first action.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).isFocusable()) {
                content.getChildAt(i).requestFocus();
                break;
            }
        }
    }

    private String subscriptionStatusMessage() {
        String deviceCode = client.supportDeviceCode();
        // A non-preview gateway without a device code gets the invalid-access text plus a support
        // prompt. Otherwise the text is the error, progress or unavailable message, with the
        // device code appended when there is one.
        if (!client.isPreview() && deviceCode.isEmpty()) {
            return ClientError.Operation.CHECK_ACCESS.message(ClientError.Code.ACCESS_INVALID)
                    + "\n\nОбратитесь в поддержку.";
        }
        String message = statusError != null
                ? ClientError.Operation.CHECK_ACCESS.message(statusError)
                : snapshot == null
                ? progressText()
                : "Подписка пока недоступна";
        if (!deviceCode.isEmpty()) {
            message += "\n\nКод устройства " + deviceCode;
        }
        return message;
    }

    void offerPurchase() {
        if (closed || snapshot == null || !snapshot.enabled || submitting) return;
        // An open order is resumed rather than starting another purchase.
        if (openOrder()) {
            showCheckout();
            return;
        }
        showPlans();
    }

    private void showPlans() {
        if (closed || snapshot == null || !snapshot.enabled || submitting) return;
        List<AccessClient.Plan> plans = snapshot.plans;
        LinearLayout content = card("Выберите срок");
        // Each plan row is a focusable, clickable pill. Choosing it submits that plan's months.
        for (AccessClient.Plan plan : plans) {
            LinearLayout option = new LinearLayout(app);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setFocusable(true);
            option.setClickable(true);
            option.setBackground(app.pillBackground());
            option.setPadding(app.dp(18), 0, app.dp(18), 0);
            TextView term = new TextView(app);
            term.setText(plan.term());
            term.setTextSize(18);
            term.setTextColor(0xffffffff);
            option.addView(term, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView price = new TextView(app);
            price.setText(plan.price);
            price.setTextSize(19);
            price.setTextColor(0xffffffff);
            option.addView(price);
            option.setContentDescription(plan.term() + ", " + plan.price);
            option.setOnClickListener(v -> submit(plan.months));
            app.row(content, option, 46);
        }
        action(content, "Назад", this::openSubscription);
        present(content);
    }

    /**
     * A stored request id is reused only for the same months and the same replaced order, so
     * retrying after a failure sends the same id. For example, choosing 3 months saves a new id.
     * After a failure, choosing 3 months again reuses it, while choosing 6 months makes a new one.
     */
    private void submit(int months) {
        if (closed || submitting) return;
        if (openOrder()) {
            showCheckout();
            return;
        }
        String requestId = prefs.getString(DRAFT_REQUEST, "");
        // An empty replacing value always matches the draft. Otherwise the draft must have been
        // saved against this expired order.
        String replacing = checkout.expired() ? checkout.orderId : "";
        boolean matchingDraft = replacing.isEmpty()
                || replacing.equals(prefs.getString(DRAFT_REPLACING, ""));
        boolean reusable = matchingDraft
                && requestId.matches("[a-f0-9]{32}")
                && months == prefs.getInt(DRAFT_MONTHS, 0);
        if (!reusable) {
            requestId = AccessClient.randomHex(16);
            prefs.edit().putString(DRAFT_REQUEST, requestId)
                    .putInt(DRAFT_MONTHS, months)
                    .putString(DRAFT_REPLACING, replacing).apply();
        }
        // The hidden order id, not replacing, is what goes to the gateway as replacingId.
        String hidden = prefs.getString("access.hiddenOrder", "");
        submitting = true;
        onChanged.run();
        // An effectively final copy for use inside the lambda.
        String request = requestId;
        worker.execute(() -> {
            try {
                AccessClient.Checkout result = client.order(months, request, hidden);
                handler.post(() -> orderFinished(result, null));
            } catch (Exception e) {
                // CHECKOUT_UNAVAILABLE is the fallback code for failures that map to no other
                // code.
                ClientError.Code code = ClientError.code(e, ClientError.Code.CHECKOUT_UNAVAILABLE);
                handler.post(() -> orderFinished(null, code));
            }
        });
    }

    /**
     * Success stores the checkout and drops the draft. ORDER_CONFLICT also drops it, so the next
     * submit gets a fresh id. Any other failure keeps the draft for reuse.
     */
    private void orderFinished(AccessClient.Checkout result, ClientError.Code problem) {
        if (closed) return;
        submitting = false;
        if (result != null) {
            checkout = result;
            clearDraft();
        } else if (problem == ClientError.Code.ORDER_CONFLICT) {
            clearDraft();
        }
        onChanged.run();
        if (resumed && !app.isFinishing()) {
            if (result != null) showCheckout();
            else showDialog(new AlertDialog.Builder(app)
                    .setMessage(ClientError.Operation.CREATE_ORDER.message(problem))
                    .setPositiveButton("Закрыть", null).create());
        }
        // Follows with a status check to pick up the server's view. It does nothing while the
        // panel is paused or a check is already running.
        refresh();
    }

    private void showCheckout() {
        // Button listeners are replaced after show, since getButton returns the buttons only then.
        // This also stops the check and new-QR buttons from closing the dialog.
        if (!checkout.present()) return;
        PaymentDisplay display = new PaymentDisplay(checkout.orderId);
        AlertDialog paymentDialog = new AlertDialog.Builder(app)
                .setTitle(client.isPreview() ? "Тестовая оплата" : "Оплата")
                .setView(display.body)
                .setNegativeButton("Закрыть", null)
                .setNeutralButton("Новый QR-код", null)
                .setPositiveButton("Проверить оплату", null)
                .create();
        showDialog(paymentDialog);
        // Assigned after showDialog because dismissing the previous payment dialog clears payment
        // in its listener.
        payment = display;
        display.dialog = paymentDialog;
        paymentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // requestedCheck switches paintCheckout to the manual-check wording.
            display.requestedCheck = true;
            refresh();
            paintCheckout();
        });
        paymentDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> showPlans());
        paintCheckout();
    }

    private void showDialog(AlertDialog next) {
        // Dismissing the previous dialog runs its listener, which clears only the references that
        // still point to that old dialog.
        if (dialog != null) dialog.dismiss();
        dialog = next;
        next.setOnDismissListener(done -> {
            if (dialog == next) dialog = null;
            if (waitingForStatus == next) waitingForStatus = null;
            if (subscriptionDialog == next) subscriptionDialog = null;
            if (payment != null && payment.dialog == next) {
                payment = null;
                handler.removeCallbacks(qrExpired);
            }
        });
        next.show();
    }

    private void paintCheckout() {
        // The QR timer is always cancelled first and re-posted only for a live unpaid order, so at
        // most one timer is pending.
        handler.removeCallbacks(qrExpired);
        if (payment == null || !payment.dialog.isShowing()) return;
        // The order counts as paid once it is the snapshot's paid order. It counts as expired when
        // unpaid and either no longer the current checkout or past its expiry. manual means a
        // user-requested check is running.
        boolean paid = snapshot != null && payment.orderId.equals(snapshot.paidOrder);
        boolean current = checkout.orderId.equals(payment.orderId);
        boolean expired = !paid && (!current || checkout.expired());
        boolean manual = payment.requestedCheck && checking;
        boolean canCheck = !paid && !expired && !manual;
        String message;
        String qrUrl = "";
        if (paid) {
            message = "Оплата подтверждена. Доступ до " + date(snapshot.expiresAt);
        } else if (expired) {
            message = "Время ожидания истекло. Можно выбрать тариф снова.";
        } else if (checkout.problem != null) {
            message = ClientError.Operation.SHOW_QR.message(checkout.problem);
        } else if (!checkout.url.isEmpty()) {
            message = client.isPreview()
                    ? "QR-код для проверки. Подтвердите оплату в тестовом экране."
                    : "Наведите камеру телефона на QR-код для оплаты.";
            // Preview keeps the test instructions even after a manual check.
            if (payment.requestedCheck && !client.isPreview()) {
                message = manual
                        ? "Проверяем оплату…"
                        : "Подтверждение пока не поступило. Проверим снова автоматически.";
            }
            if (statusError != null) {
                message += "\n" + ClientError.Operation.CHECK_ACCESS.message(statusError);
            }
            qrUrl = checkout.url;
        } else {
            message = statusError == null
                    ? "Готовим QR-код…"
                    : ClientError.Operation.CHECK_ACCESS.message(statusError);
        }
        payment.update(message, qrUrl);
        // New QR appears only after expiry. The check button is hidden once paid and disabled
        // while a check runs or after expiry.
        payment.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(
                expired ? VISIBLE : GONE);
        Button check = payment.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        check.setVisibility(paid ? GONE : VISIBLE);
        check.setText(manual ? "Проверяем…" : "Проверить оплату");
        check.setEnabled(canCheck);
        // Fires when the order expires, at least 1 ms ahead, so the dialog switches to the expired
        // state without a poll.
        if (resumed && current && !paid && checkout.expiresAt > 0 && !expired) {
            handler.postDelayed(qrExpired, Math.max(1, checkout.remainingMillis()));
        }
    }

    private void clearDraft() {
        // The contains check skips writing to preferences when no draft exists.
        if (prefs.contains(DRAFT_REQUEST)) {
            prefs.edit().remove(DRAFT_REQUEST).remove(DRAFT_MONTHS)
                    .remove(DRAFT_REPLACING).apply();
        }
    }

    /**
     * Repaints the payment dialog in its expired state and lets the host refresh the connect
     * texts.
     */
    private void onQrExpired() {
        paintCheckout();
        onChanged.run();
    }

    /**
     * Views for one order's payment dialog. drawnUrl remembers which URL the current QR image
     * encodes.
     */
    private final class PaymentDisplay {
        final String orderId;
        final LinearLayout body;
        final TextView hint;
        final ImageView qr;
        final int side;
        AlertDialog dialog;
        String drawnUrl = "";
        boolean requestedCheck;

        PaymentDisplay(String orderId) {
            this.orderId = orderId;
            body = new LinearLayout(app);
            body.setOrientation(VERTICAL);
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            body.setPadding(app.dp(24), app.dp(8), app.dp(24), app.dp(8));
            TextView number = new TextView(app);
            number.setText("Заказ № " + orderId);
            number.setGravity(Gravity.CENTER);
            body.addView(number, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            hint = new TextView(app);
            hint.setGravity(Gravity.CENTER);
            body.addView(hint, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The QR side is the smaller of 270 dp and 45% of the screen height. For example, a
            // 720 px tall screen gives 324 px before that comparison.
            side = Math.min(app.dp(270), app.getResources().getDisplayMetrics().heightPixels * 45 / 100);
            qr = new ImageView(app);
            qr.setContentDescription(client.isPreview() ? "Тестовый QR-код" : "QR-код оплаты");
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LayoutParams qrParams = new LayoutParams(side, side);
            qrParams.topMargin = app.dp(8);
            body.addView(qr, qrParams);
        }

        void update(String message, String url) {
            // The QR is re-encoded only when the URL changes. An empty URL clears the image, and
            // an encoding failure replaces the message and leaves the QR hidden.
            if (!drawnUrl.equals(url)) {
                drawnUrl = "";
                qr.setImageDrawable(null);
                if (!url.isEmpty()) {
                    try {
                        qr.setImageBitmap(PaymentQr.image(url, side));
                        drawnUrl = url;
                    } catch (IllegalArgumentException | WriterException encodingFailed) {
                        message = ClientError.Operation.SHOW_QR.message(
                                ClientError.Code.QR_ENCODING);
                    }
                }
            }
            hint.setText(message);
            qr.setVisibility(drawnUrl.isEmpty() ? GONE : VISIBLE);
        }
    }
}
