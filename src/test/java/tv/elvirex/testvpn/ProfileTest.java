/*
 * Passes vless links through Profile.config and reads the first outbound of the generated JSON. It
 * checks the fields each supported transport and security mode produce, and that unsupported links
 * are refused with an exception.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The user id is upper case and the host is a bracketed IPv6 address. Each test appends its
     * own query after the '?'.
     */
    private static final String BASE = "vless://6F1B2C3D-4E5F-4A6B-8C7D-9E0F1A2B3C4D@[::1]:8443?";

    private static JSONObject proxy(String query) throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        return new JSONObject(Profile.config(BASE + query, true, new Fragments(prefs)))
                .getJSONArray("outbounds").getJSONObject(0);
    }

    /**
     * Passes when config throws any Exception. If config returns instead, fail throws an
     * AssertionError, which is an Error and so escapes the catch.
     */
    private static void refused(String link) {
        try {
            Profile.config(link, true, new Fragments(RuntimeEnvironment.getApplication().getSharedPreferences("test", 0)));
            fail(link);
        } catch (Exception expected) {
            // refused
        }
    }

    @Test public void acceptsTheTransportsAndSecurityModesItSupports() throws Exception {
        JSONObject server = proxy("type=tcp").getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // The address loses its brackets, the port is kept, and the user id is lowercased.
        assertEquals("::1", server.getString("address"));
        assertEquals(8443, server.getInt("port"));
        assertEquals("6f1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d",
                server.getJSONArray("users").getJSONObject(0).getString("id"));
        // ws with no path gets "/", grpc with mode=multi sets multiMode, and xhttp defaults its
        // mode to auto.
        assertEquals("/", proxy("type=ws").getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"));
        assertTrue(proxy("type=grpc&mode=multi").getJSONObject("streamSettings").getJSONObject("grpcSettings")
                .getBoolean("multiMode"));
        assertEquals("auto", proxy("type=xhttp").getJSONObject("streamSettings").getJSONObject("xhttpSettings")
                .getString("mode"));
        assertEquals("raw", proxy("type=raw").getJSONObject("streamSettings").getString("network"));
        JSONObject tls = proxy("security=tls&alpn=h2,http/1.1").getJSONObject("streamSettings").getJSONObject("tlsSettings");
        assertEquals("[\"h2\",\"http\\/1.1\"]", tls.getJSONArray("alpn").toString());
        // Without sni the TLS serverName is the host with its brackets, unlike the plain address
        // in vnext.
        assertEquals("[::1]", tls.getString("serverName"));
        // reality needs pbk (compare the refused link without it), and sni sets serverName.
        JSONObject reality = proxy("security=reality&pbk=key&sid=ab&sni=example.org")
                .getJSONObject("streamSettings").getJSONObject("realitySettings");
        assertEquals("key", reality.getString("publicKey"));
        assertEquals("example.org", reality.getString("serverName"));
    }

    @Test public void refusesWhatItDoesNotSupport() {
        // Refused in turn: another scheme, no user id, an id that is not a UUID, the kcp
        // transport, xtls, reality without pbk, and tcp with an http header.
        refused("vmess://6f1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d@example.org:443");
        refused("vless://example.org:443");
        refused("vless://not-a-uuid@example.org:443");
        refused(BASE + "type=kcp");
        refused(BASE + "security=xtls");
        refused(BASE + "security=reality");
        refused(BASE + "type=tcp&headerType=http");
    }
}
