/*
 * Gives the device an identity for a subscription backend and turns its access-status and order
 * replies into checked snapshots. The constructor derives a hashed device id and a short support
 * code from the Android ID, and reads or creates a stored random install token. authorize adds the
 * id and token to the requests that status and order send through Feed. Replies are checked
 * strictly, and any unexpected shape raises a RESPONSE_FORMAT failure instead of returning partial
 * data. Server times become deadlines on the elapsed-realtime clock, so the time left does not
 * depend on the device wall clock.
 */
package tv.elvirex.testvpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccessClient implements AccessPanel.Gateway {
    /**
     * One of the two checkout hosts that validCheckoutUrl accepts; the other is written inline
     * there.
     */
    private static final String CHECKOUT_HOST = "payment.platega.com";

    static final boolean LIVE_BILLING = true;
    /**
     * The exact plan lengths in months: parsePlans needs one plan for each, in this order, and
     * Plan.term handles only these values.
     */
    private static final int TERMS[] = {1, 3, 6, 12};
    /**
     * Preferences key under which the install token is kept across launches.
     */
    private static final String INSTALL_TOKEN = "access.installToken";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String deviceId;
    private final String installToken;
    private final String deviceCode;

    AccessClient(Context c, SharedPreferences prefs) {
        String source = null;
        try {
            source = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (SecurityException ignored) {
            // No readable ID: the device stays unidentified.
        }
        // A usable ID is 1 to 16 hex digits and not all zeros, so "abc" passes and "0000" fails;
        // without one, all three identity fields stay empty and authorize refuses every request.
        boolean stableDevice = source != null && source.matches("[a-fA-F0-9]{1,16}")
                && !source.matches("0+");
        // Lower-casing makes the upper- and lower-case spellings of the same ID hash to the same
        // value.
        deviceId = stableDevice
                ? digest("elvirex.tv.trial.v1:" + source.toLowerCase(Locale.ROOT)) : "";
        installToken = stableDevice ? getInstallToken(prefs) : "";
        deviceCode = stableDevice ? supportCode(deviceId) : "";
    }

    /**
     * Hashes the device id a second time and keeps the first 12 hex characters grouped as
     * xxxx-xxxx-xxxx, so the code shown to the user differs from the id sent to the server.
     */
    private static String supportCode(String deviceId) {
        String h = digest("elvirex-device:" + deviceId);
        return h.substring(0, 4) + "-" + h.substring(4, 8) + "-" + h.substring(8, 12);
    }


    @Override public String supportDeviceCode() {
        return deviceCode;
    }

    /**
     * Reuses the stored token only if it is exactly 64 lowercase hex characters (32 bytes);
     * anything else is replaced by a new random one. Class-level locking keeps concurrent callers
     * in this process from each writing their own token.
     */
    private static synchronized String getInstallToken(SharedPreferences prefs) {
        String saved = prefs.getString(INSTALL_TOKEN, "");
        if (saved.matches("[a-f0-9]{64}")) return saved;
        String next = randomHex(32);
        prefs.edit().putString(INSTALL_TOKEN, next).apply();
        return next;
    }

    /**
     * Every Java platform must provide SHA-256, so the catch only turns the checked exception into
     * an unchecked one.
     */
    private static String digest(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes]; RANDOM.nextBytes(b); return hex(b);
    }

    /**
     * Each byte becomes two lowercase characters, high nibble first: 0xA7 masks to 167, 167 >>> 4
     * is 10 giving 'a', and 167 & 0x0f is 7 giving '7'. The 0xff mask keeps negative bytes in
     * 0..255.
     */
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0f];
        }
        return new String(out);
    }

    /**
     * Adds the identity fields to the given body and returns that same object; with no usable
     * device ID, no request is sent at all.
     */
    JSONObject authorize(JSONObject body) throws JSONException, ClientError.Failure {
        if (deviceId.isEmpty()) throw new ClientError.Failure(ClientError.Code.ACCESS_INVALID);
        return body.put("deviceId", deviceId).put("installToken", installToken);
    }

    /**
     * A disabled snapshot has enabled false, which allowsConnection treats as unrestricted.
     */
    static Snapshot disabled() {
        return disabled("");
    }

    private static Snapshot disabled(String deviceCode) {
        return new Snapshot(false, "", 0, 0, Checkout.NONE, "", deviceCode, Collections.emptyList());
    }

    @Override public Snapshot status() throws Exception {
        // The time is taken before the request, so the round trip counts as already used and the
        // local deadline errs early rather than late.
        long received = SystemClock.elapsedRealtime();
        JSONObject value = Feed.request(Feed.DEFAULT_SOURCE,
                authorize(new JSONObject().put("action", "access_status")));
        Object enabled = value.opt("enabled");
        // Only an explicit false disables access; a missing or non-boolean value is a format
        // error.
        if (Boolean.FALSE.equals(enabled)) return disabled(deviceCode);
        if (!Boolean.TRUE.equals(enabled)) {
            throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
        }

        String status = value.getString("status");
        long serverNow = value.getLong("now");
        long expires = value.getLong("expiresAt");
        // Status must be one of three known words, the server clock must be positive, and
        // expiresAt must not be negative.
        if ((!"trial".equals(status) && !"paid".equals(status) && !"expired".equals(status))
                || serverNow <= 0 || expires < 0) {
            throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
        }
        return new Snapshot(true, status, expires, localDeadline(received, serverNow, expires),
                parseCheckout(value, "pendingOrder", received, serverNow), orderNumber(value.optString("paidOrder")),
                deviceCode, parsePlans(value.getJSONArray("plans")));
    }

    /**
     * Converts a server expiry into elapsed-realtime terms. Example: received 1000, serverNow
     * 50000 and expiresAt 80000 leave 30000, so the deadline is 31000. A past expiry gives
     * received itself, and the min keeps the sum from overflowing Long.MAX_VALUE.
     */
    private static long localDeadline(long received, long serverNow, long expiresAt) {
        long remaining = Math.max(0, expiresAt - serverNow);
        return received + Math.min(Long.MAX_VALUE - received, remaining);
    }

    /**
     * A missing or empty field gives NONE, and a non-empty but malformed order id is a format
     * error. A valid id with no URL keeps an empty URL and no problem. A rejected URL, or a
     * checkoutExpiresAt that is absent or zero, keeps the order but blanks the URL and records
     * CHECKOUT_URL.
     */
    private static Checkout parseCheckout(JSONObject value, String field, long received, long serverNow)
            throws ClientError.Failure {
        String orderId = orderNumber(value.optString(field));
        if (orderId.isEmpty()) {
            if (!value.optString(field).isEmpty()) {
                throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
            }
            return Checkout.NONE;
        }
        long expires = value.optLong("checkoutExpiresAt");
        long deadline = localDeadline(received, serverNow, expires);
        String raw = value.optString("checkoutUrl");
        if (raw.isEmpty()) return new Checkout(orderId, "", expires, deadline, null);
        String url = validCheckoutUrl(raw);
        boolean fresh = !url.isEmpty() && expires > 0;
        return new Checkout(orderId, fresh ? url : "", expires, deadline,
                fresh ? null : ClientError.Code.CHECKOUT_URL);
    }

    /**
     * Accepts only https to the two checkout hosts with no user info, no fragment, the default
     * port and a non-empty path, and returns the ASCII form or "". A URI with no host fails before
     * getRawPath is read. The length is checked again after conversion because percent-encoding
     * non-ASCII text makes it longer.
     */
    private static String validCheckoutUrl(String value) {
        if (value.length() > 512) return "";
        try {
            URI uri = new URI(value);
            boolean https = "https".equalsIgnoreCase(uri.getScheme());
            boolean allowedHost = CHECKOUT_HOST.equalsIgnoreCase(uri.getHost())
                    || "pay.platega.io".equalsIgnoreCase(uri.getHost());
            boolean safe = https && allowedHost && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && !uri.getRawPath().isEmpty();
            String canonical = safe ? uri.toASCIIString() : "";
            return canonical.length() <= 512 ? canonical : "";
        } catch (URISyntaxException ignored) { return ""; }
    }

    /**
     * Allows 1 to 64 letters, digits, underscores or hyphens; anything else, including empty,
     * yields "".
     */
    private static String orderNumber(String value) {
        return value.matches("[A-Za-z0-9_-]{1,64}") ? value : "";
    }

    /**
     * The reply names the new order under "orderId" rather than "pendingOrder". If it has no
     * "now", the device wall clock stands in for the server time.
     */
    @Override public Checkout order(int months, String requestId, String replaceOrderId) throws Exception {
        long received = SystemClock.elapsedRealtime();
        JSONObject value = Feed.request(Feed.DEFAULT_SOURCE,
                authorize(new JSONObject().put("action", "create_order").put("months", months)
                        .put("requestId", requestId).put("replaceOrder", replaceOrderId)));
        Checkout checkout = parseCheckout(value, "orderId", received,
                value.optLong("now", System.currentTimeMillis()));
        // A successful return therefore always carries an order id.
        if (!checkout.present()) throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
        return checkout;
    }

    /**
     * For each term in TERMS, scans every entry and requires exactly one match; a duplicate, a
     * missing term, or a bad amount or currency is a format error. Entries for other month counts
     * are skipped, but each one still needs a readable "months". The amount allows up to 9 integer
     * digits and 1 or 2 decimals, and "0.00" matches the pattern but fails the signum check.
     */
    private static List<Plan> parsePlans(JSONArray value) throws Exception {
        List<Plan> result = new ArrayList<Plan>(TERMS.length);
        for (int months : TERMS) {
            Plan selected = null;
            for (int i = 0; i < value.length(); i++) {
                JSONObject plan = value.getJSONObject(i);
                if (plan.getInt("months") != months) continue;
                String amount = plan.getString("amount");
                String currency = plan.getString("currency");
                if (selected != null || !amount.matches("[0-9]{1,9}(\\.[0-9]{1,2})?")
                        || new BigDecimal(amount).signum() <= 0
                        || !currency.matches("[A-Z]{3}")) {
                    throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
                }
                selected = new Plan(months, amount, currency);
            }
            if (selected == null) {
                throw new ClientError.Failure(ClientError.Code.RESPONSE_FORMAT);
            }
            result.add(selected);
        }
        return Collections.unmodifiableList(result);
    }

    static final class Snapshot {
        final boolean enabled;
        final String status;
        final long expiresAt;
        /**
         * Held on the elapsed-realtime clock; it is readable only through remainingMillis.
         */
        private final long deadline;
        final Checkout checkout;
        final String paidOrder;
        final String deviceCode;
        final List<Plan> plans;
        Snapshot(boolean enabled, String status, long expiresAt, long deadline, Checkout checkout, String paidOrder,
                 String deviceCode, List<Plan> plans) {
            this.enabled = enabled; this.status = status; this.expiresAt = expiresAt;
            this.deadline = deadline; this.checkout = checkout;
            this.paidOrder = paidOrder; this.deviceCode = deviceCode; this.plans = plans;
        }

        /**
         * Counts down on elapsed realtime, so wall-clock changes do not affect it; it stays at 0
         * once the deadline passes.
         */
        long remainingMillis() {
            return Math.max(0, deadline - SystemClock.elapsedRealtime());
        }

        boolean allowsConnection() {
            // && binds tighter than ||: a disabled feature always allows, and otherwise the status
            // must not be "expired" and time must remain, so a trial with 0 ms left is refused.
            return !enabled || !"expired".equals(status) && remainingMillis() > 0;
        }
    }

    static final class Checkout {
        /**
         * The empty order id makes present() false.
         */
        static final Checkout NONE = new Checkout("", "", 0, 0, null);
        final String orderId;
        final String url;
        final long expiresAt;
        private final long deadline;
        final ClientError.Code problem;
        Checkout(String orderId, String url, long expiresAt, long deadline, ClientError.Code problem) {
            this.orderId = orderId; this.url = url; this.expiresAt = expiresAt;
            this.deadline = deadline; this.problem = problem;
        }
        boolean present() { return !orderId.isEmpty(); }

        boolean expired() {
            // A checkout without an expiry (expiresAt 0) never counts as expired.
            return expiresAt > 0 && remainingMillis() == 0;
        }

        long remainingMillis() {
            return Math.max(0, deadline - SystemClock.elapsedRealtime());
        }
    }

    static final class Plan {
        final int months;
        final String price;
        Plan(int months, String decimalAmount, String currency) {
            this.months = months;
            // stripTrailingZeros drops zero decimals, and toPlainString avoids exponent form:
            // "100.00" becomes "100", and "1490.50" becomes "1490,5" with a comma as the decimal
            // mark.
            String value = new BigDecimal(decimalAmount).stripTrailingZeros()
                    .toPlainString().replace('.', ',');
            // RUB is shown with the ruble sign; any other currency keeps its code, as in "100
            // USD".
            price = value + ("RUB".equals(currency) ? " ₽" : " " + currency);
        }
        /**
         * Returns Russian labels for the four terms; any other month count throws, and parsePlans
         * only creates plans for values in TERMS.
         */
        String term() {
            switch (months) {
                case 1: return "1 месяц";
                case 3: return "3 месяца";
                case 6: return "6 месяцев";
                case 12: return "1 год";
                default: throw new IllegalStateException();
            }
        }
    }
}
