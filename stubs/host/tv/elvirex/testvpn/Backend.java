// Stand-in for the app's backend, the one web app at Feed.DEFAULT_SOURCE: a small HTTPS server on
// this machine, written from the app's own requests (Feed, Tunnel, Updates, AccessClient). The JVM
// settings in pom.xml point script.google.com at 127.0.0.1 and trust this server's certificate.
// Billing is a plain stand-in that answers unpaid: orders are real but stay unpaid, and only a
// test's own call to markPaid pays one.
package tv.elvirex.testvpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backend {
    static final int PORT = 443;
    /** The token after '#' in a custom source that this server accepts instead of the app's client name. */
    static final String TOKEN = "4f1e0c2b9a8d7e6f5a4b3c2d1e0f9a8b7c6d5e4f3a2b1c0d9e8f7a6b5c4d3e2f";
    private static final String CLIENT = "elvirex-tv-v1";
    private static final int PAGE_ROWS = 3;
    private static final int CHUNK_BYTES = 1_048_576;
    private static final long ORDER_MILLIS = 15 * 60_000L;
    private static final String[][] PLANS = {{"1", "299"}, {"3", "799"}, {"6", "1490"}, {"12", "2690"}};

    private static HttpsServer server;
    private static List<String> keys = new ArrayList<>();
    private static byte[] release;
    private static int releaseCode;
    private static String releaseName;
    private static long releaseStamp;
    /**
     * Accounts, orders and used request ids live only in this JVM's static fields, so they last as
     * long as the JVM does and the order counter starts over with it; an Apps Script web app keeps
     * no global state from one execution to the next and must hold such data in an outside store.
     */
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Account> orders = new HashMap<>();
    private static final Set<String> usedRequests = new HashSet<>();
    private static int orderCount;

    private static final class Account {
        long paidUntil;
        String paidOrder = "";
        String orderId = "", requestId = "";
        int months;
        long orderUntil;
    }

    /** Starts the server once for this JVM; the key sheet is a file with one link a line. */
    static synchronized void start(Path sheet) throws Exception {
        keys = new ArrayList<>();
        for (String line : Files.readAllLines(sheet)) if (!line.isBlank()) keys.add(line.trim());
        if (server != null) return;
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("backend.keyStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/macros/s/", Backend::handle);
        server.start();
    }

    /** Serves this APK as the current release, with its version code and name. */
    static synchronized void serveRelease(Path apk, int code, String name) throws Exception {
        release = Files.readAllBytes(apk);
        releaseCode = code;
        releaseName = name;
        releaseStamp = System.currentTimeMillis();
    }

    /** A test's own payment: the order is paid, and access runs for its months from now or the paid end. */
    static synchronized void markPaid(String orderId) {
        Account account = orders.remove(orderId);
        if (account == null || !orderId.equals(account.orderId)) throw new IllegalArgumentException(orderId);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.setTimeInMillis(Math.max(System.currentTimeMillis(), account.paidUntil));
        end.add(Calendar.MONTH, account.months);
        account.paidUntil = end.getTimeInMillis();
        account.paidOrder = orderId;
        account.orderId = "";
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/macros/s/[A-Za-z0-9_-]+/exec")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JSONObject reply;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                synchronized (Backend.class) {
                    reply = answer(request);
                }
            } catch (Exception bad) {
                reply = error("bad_request");
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        }
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("error", code);
    }

    private static JSONObject answer(JSONObject request) throws Exception {
        if (!CLIENT.equals(request.optString("client")) && !TOKEN.equals(request.optString("token")))
            return error("denied");
        String action = request.optString("action");
        switch (action) {
            case "release": return releaseInfo();
            case "chunk": return chunk(request);
            case "keys":
                // The app's own source pages through the keys for a device with access; a custom
                // source's token stands for its owner's access.
                if (request.has("token")) return page(request.getInt("row"));
                break;
            case "access_status": case "create_order": break;
            default: return error("bad_request");
        }
        String deviceId = request.optString("deviceId"), installToken = request.optString("installToken");
        if (!deviceId.matches("[a-f0-9]{64}") || !installToken.matches("[a-f0-9]{64}"))
            return error("access_invalid");
        Account account = accounts.computeIfAbsent(deviceId + ':' + installToken, id -> new Account());
        long now = System.currentTimeMillis();
        if ("keys".equals(action))
            return account.paidUntil > now ? page(request.getInt("row")) : error("access_required");
        if ("create_order".equals(action)) return order(account, request, now);
        JSONObject status = new JSONObject().put("enabled", true)
                .put("status", account.paidUntil > now ? "paid" : "expired")
                .put("now", now).put("expiresAt", account.paidUntil)
                .put("paidOrder", account.paidOrder);
        JSONArray plans = new JSONArray();
        for (String[] plan : PLANS)
            plans.put(new JSONObject().put("months", Integer.parseInt(plan[0])).put("amount", plan[1])
                    .put("currency", "RUB"));
        status.put("plans", plans);
        if (!account.orderId.isEmpty() && account.orderUntil > now)
            status.put("pendingOrder", account.orderId).put("checkoutUrl", checkoutUrl(account.orderId))
                    .put("checkoutExpiresAt", account.orderUntil);
        return status;
    }

    private static JSONObject page(int row) throws Exception {
        if (row < 2) return error("bad_request");
        JSONArray page = new JSONArray();
        int first = row - 2;
        for (int i = first; i < Math.min(keys.size(), first + PAGE_ROWS); i++) page.put(keys.get(i));
        int next = first + PAGE_ROWS < keys.size() ? row + PAGE_ROWS : 0;
        return new JSONObject().put("keys", page).put("next", next);
    }

    private static String checkoutUrl(String orderId) {
        return "https://payment.platega.com/checkout/" + orderId;
    }

    private static JSONObject order(Account account, JSONObject request, long now) throws Exception {
        int months = request.optInt("months");
        String requestId = request.optString("requestId");
        if (!Arrays.asList(1, 3, 6, 12).contains(months) || !requestId.matches("[a-f0-9]{32}"))
            return error("order_invalid");
        boolean live = !account.orderId.isEmpty() && account.orderUntil > now;
        if (live && requestId.equals(account.requestId)) {
            if (months != account.months) return error("order_conflict");
        } else {
            if (usedRequests.contains(requestId)) return error("order_conflict");
            // One pending order at a time, unless the app asks to replace the one it hid.
            if (live && !account.orderId.equals(request.optString("replaceOrder"))) return error("order_pending");
            orders.remove(account.orderId);
            usedRequests.add(requestId);
            account.orderId = "EL" + (100_000 + ++orderCount);
            account.requestId = requestId;
            account.months = months;
            account.orderUntil = now + ORDER_MILLIS;
            orders.put(account.orderId, account);
        }
        return new JSONObject().put("orderId", account.orderId).put("checkoutUrl", checkoutUrl(account.orderId))
                .put("checkoutExpiresAt", account.orderUntil).put("now", now);
    }

    private static JSONObject releaseInfo() throws Exception {
        if (release == null) return error("empty");
        return new JSONObject().put("code", releaseCode).put("name", releaseName).put("size", release.length)
                .put("id", "release-" + releaseCode).put("stamp", releaseStamp);
    }

    private static JSONObject chunk(JSONObject request) throws Exception {
        if (release == null) return error("empty");
        if (!("release-" + releaseCode).equals(request.optString("id")) || request.optLong("stamp") != releaseStamp)
            return error("release_changed");
        long offset = request.optLong("offset", -1);
        if (offset < 0 || offset >= release.length || offset % CHUNK_BYTES != 0) return error("incomplete");
        byte[] part = Arrays.copyOfRange(release, (int) offset, (int) Math.min(release.length, offset + CHUNK_BYTES));
        return new JSONObject().put("offset", offset).put("data", Base64.getEncoder().encodeToString(part));
    }
}
