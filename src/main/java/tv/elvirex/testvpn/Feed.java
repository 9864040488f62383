/*
 * Sends JSON requests to a script endpoint by HTTPS POST, adding either a fixed client id or the
 * token taken from after '#' in a custom address. request retries retryable failures with jittered
 * backoff. requestOnce follows at most three 302/303 redirects, each screened by redirect.
 * readResponse caps the body at 2 MiB and parses it. HTTP statuses, service "error" strings and
 * I/O exceptions all become Failure objects carrying a ClientError code and a retryable flag. The
 * current thread's interrupt flag is checked before each attempt, each hop and each read chunk,
 * and ends the work with InterruptedIOException.
 */
package tv.elvirex.testvpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

final class Feed {

    /**
     * Compared by exact string: this address needs no token, and its requests carry PUBLIC_CLIENT
     * instead.
     */
    static final String DEFAULT_SOURCE = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    private static final String PUBLIC_CLIENT = "elvirex-tv-v1";
    /**
     * Waits before the second and third attempts, so there are at most three attempts; each wait
     * adds 0–149 ms of random jitter.
     */
    private static final int[] BACKOFF_MS = {400, 950};

    /**
     * Any address other than the default must carry exactly 64 hex characters after '#', which
     * request later sends as the token.
     */
    static boolean valid(String source) {
        return DEFAULT_SOURCE.equals(source)
                || source.matches("https://script\\.google\\.com/macros/s/[A-Za-z0-9_-]+/exec#[a-fA-F0-9]{64}");
    }

    static JSONObject page(String source, JSONObject request) throws Exception {
        // Works on a copy, so the caller's request object does not get the forced "keys" action.
        JSONObject response = request(source, new JSONObject(request.toString()).put("action", "keys"));
        if (response.optJSONArray("keys") == null)
            throw new Failure(ClientError.Code.RESPONSE_FORMAT, false);
        return response;
    }

    static JSONObject request(String source, JSONObject request) throws Exception {
        if (!valid(source)) throw new Failure(ClientError.Code.ADDRESS, false);
        // Copied so that adding "client" or "token" leaves the caller's JSON unchanged.
        JSONObject body = new JSONObject(request.toString());
        URL start;
        if (DEFAULT_SOURCE.equals(source)) {
            start = new URL(source);
            body.put("client", PUBLIC_CLIENT);
        } else {
            // Custom sources carry their access token after '#'
            int separator = source.indexOf('#');
            // The part after '#' is cut from the URL, so the token travels only in the JSON body.
            start = new URL(source.substring(0, separator));
            body.put("token", source.substring(separator + 1));
        }
        String action = request.optString("action");
        // The timeout is picked from the caller's action; page sends "keys" and so gets 15000 ms.
        int timeout = "chunk".equals(action) ? 60000 : "release".equals(action) ? 25000 : 15000;
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        for (int attempt = 0; ; attempt++) {
            requireRunning();
            try {
                return requestOnce(start, bytes, timeout);
            } catch (IOException exception) {
                // SocketTimeoutException is also an InterruptedIOException, so checking the flag
                // again tells a real interrupt (rethrown as is) apart from a timeout.
                requireRunning();
                Failure failure = transportFailure(exception);
                // Trace: attempt 0 fails and sleeps about 400 ms, attempt 1 fails and sleeps about
                // 950 ms, and attempt 2 equals BACKOFF_MS.length, so its failure is thrown.
                if (!failure.retryable || attempt == BACKOFF_MS.length) throw failure;
                Thread.sleep(BACKOFF_MS[attempt] + ThreadLocalRandom.current().nextInt(150));
            }
        }
    }

    private static void requireRunning() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    private static JSONObject requestOnce(URL start, byte[] bytes, int timeout) throws IOException {
        URL url = start;
        // Hop 0 plus up to three redirects; a fourth redirect leaves the loop and ends in
        // REDIRECT.
        for (int hop = 0; hop < 4; hop++) {
            requireRunning();
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(timeout);
                // Only the first hop posts the body; redirected hops keep HttpURLConnection's
                // default GET with no body.
                if (hop == 0) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
                }
                int code = connection.getResponseCode();
                // Redirects are followed by hand so each target passes the checks in redirect;
                // other 3xx codes fall through to httpFailure as HTTP_OTHER.
                if (code == 302 || code == 303) {
                    url = redirect(url, connection.getHeaderField("Location"));
                    continue;
                }
                if (code != 200) throw httpFailure(code);
                return readResponse(connection);
            } finally {
                // The finally block also runs on continue, so every hop's connection is released.
                connection.disconnect();
            }
        }
        throw new Failure(ClientError.Code.REDIRECT, false);
    }

    /**
     * Resolves a relative Location against the current URL; a redirect to the account login host
     * is reported as LOGIN, not as a bad redirect.
     */
    private static URL redirect(URL current, String location) throws IOException {
        if (location == null) throw new Failure(ClientError.Code.REDIRECT, false);
        final URL next;
        try { next = new URL(current, location); }
        catch (MalformedURLException exception) { throw new Failure(ClientError.Code.REDIRECT, false); }
        if ("accounts.google.com".equals(next.getHost()))
            throw new Failure(ClientError.Code.LOGIN, false);
        // getPort returns -1 when the URL names no port, so only the default port or an explicit
        // 443 passes.
        if (!"https".equals(next.getProtocol()) || !"script.googleusercontent.com".equals(next.getHost())
                || next.getUserInfo() != null || next.getPort() != -1 && next.getPort() != 443)
            throw new Failure(ClientError.Code.REDIRECT, false);
        return next;
    }

    private static JSONObject readResponse(HttpsURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] array = new byte[8192];
            int count;
            while ((count = input.read(array)) != -1) {
                requireRunning();
                // Checked before writing, so a body of exactly 2097152 bytes is accepted and one
                // more byte fails.
                if (output.size() + count > MAX_RESPONSE_BYTES)
                    throw new Failure(ClientError.Code.RESPONSE_SIZE, false);
                output.write(array, 0, count);
            }
            final JSONObject response;
            try { response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)); }
            catch (JSONException exception) {
                String type = connection.getContentType();
                // A body that claims to be JSON but does not parse is treated as transient, while
                // an HTML page, for example, is not.
                boolean retryable = type != null && type.toLowerCase(Locale.ROOT).startsWith("application/json");
                throw new Failure(ClientError.Code.RESPONSE_FORMAT, retryable);
            }
            // A service error can arrive with status 200, so the parsed body is checked for it
            // before it is returned.
            if (response.has("error")) throw serviceFailure(response.optString("error"));
            return response;
        }
    }

    private static Failure httpFailure(int code) {
        // getResponseCode returns -1 when the reply is not valid HTTP.
        if (code < 100) return new Failure(ClientError.Code.NO_HTTP_RESPONSE, true);
        if (code == 401 || code == 403) return new Failure(ClientError.Code.HTTP_ACCESS, false);
        if (code == 404 || code == 410) return new Failure(ClientError.Code.HTTP_MISSING, false);
        if (code == 408) return new Failure(ClientError.Code.TIMEOUT, true);
        if (code == 429) return new Failure(ClientError.Code.RATE_LIMIT, true);
        if (code >= 500 && code <= 599) {
            // Only these four are retryable; 501 or 505, for example, are not.
            boolean temporary = code == 500 || code == 502 || code == 503 || code == 504;
            return new Failure(ClientError.Code.SERVER_UNAVAILABLE, temporary);
        }
        return new Failure(ClientError.Code.HTTP_OTHER, false);
    }

    private static Failure serviceFailure(String code) {
        // Only drive_download, incomplete and access_unavailable are retryable; access_disabled
        // shares a code with access_unavailable but is final.
        switch (code) {
            case "denied": return new Failure(ClientError.Code.ACCESS, false);
            case "empty": return new Failure(ClientError.Code.NO_RELEASE, false);
            case "release_changed": return new Failure(ClientError.Code.RELEASE_CHANGED, false);
            case "drive_download": return new Failure(ClientError.Code.PART_REQUEST, true);
            case "incomplete": return new Failure(ClientError.Code.PART_INVALID, true);
            case "access_required": return new Failure(ClientError.Code.ACCESS_REQUIRED, false);
            case "access_invalid": return new Failure(ClientError.Code.ACCESS_INVALID, false);
            case "access_disabled": return new Failure(ClientError.Code.ACCESS_UNAVAILABLE, false);
            case "access_unavailable": return new Failure(ClientError.Code.ACCESS_UNAVAILABLE, true);
            case "order_invalid": return new Failure(ClientError.Code.ORDER_INVALID, false);
            case "order_pending": return new Failure(ClientError.Code.ORDER_PENDING, false);
            case "order_conflict": return new Failure(ClientError.Code.ORDER_CONFLICT, false);
            case "checkout_unavailable": return new Failure(ClientError.Code.CHECKOUT_UNAVAILABLE, false);
            case "payment_mismatch": return new Failure(ClientError.Code.PAYMENT_MISMATCH, false);
            case "payment_conflict": return new Failure(ClientError.Code.PAYMENT_CONFLICT, false);
            default: return new Failure(ClientError.Code.SERVICE_REQUEST, false);
        }
    }

    private static Failure transportFailure(IOException exception) {
        // Failures thrown inside requestOnce are IOExceptions too; they pass through with their
        // own retryable flag.
        if (exception instanceof Failure) return (Failure) exception;
        if (exception instanceof SSLPeerUnverifiedException ||
                exception instanceof SSLHandshakeException)
            return new Failure(ClientError.Code.TLS, false);
        if (exception instanceof SocketTimeoutException)
            return new Failure(ClientError.Code.TIMEOUT, true);
        if (exception instanceof UnknownHostException)
            return new Failure(ClientError.Code.DNS, true);
        return new Failure(ClientError.Code.NETWORK, true);
    }

    private static final class Failure extends ClientError.Failure {
        /**
         * Read only by the retry loop in request.
         */
        final boolean retryable;
        Failure(ClientError.Code code, boolean retryable) {
            super(code);
            this.retryable = retryable;
        }
    }
}
