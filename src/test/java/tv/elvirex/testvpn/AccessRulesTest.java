/*
 * Checks three rules that need no server. Feed.valid decides which feed sources are accepted,
 * AccessPanel.countdown turns milliseconds left into a days-and-hours label, and ClientError.code
 * picks a code out of a thrown exception or falls back to the code it is given.
 */
package tv.elvirex.testvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    @Test public void feedAcceptsTheDefaultSourceAndTokenisedCustomSources() {
        assertTrue(Feed.valid(Feed.DEFAULT_SOURCE));
        assertTrue(Feed.valid("https://script.google.com/macros/s/abc_DEF-1/exec#" + Backend.TOKEN));
        // A custom source passes only with the full Backend.TOKEN after '#'. A source with no
        // fragment fails, as does one whose token lacks its first character or one on another
        // host.
        assertFalse(Feed.valid("https://script.google.com/macros/s/abc/exec"));
        assertFalse(Feed.valid("https://script.google.com/macros/s/abc/exec#" + Backend.TOKEN.substring(1)));
        assertFalse(Feed.valid("https://example.com/macros/s/abc/exec#" + Backend.TOKEN));
    }

    @Test public void countdownShowsWholeDaysAndHours() {
        // Zero gives an empty label. 3,599,999 ms is one millisecond under an hour, so it reads as
        // less than one hour, and 5 h plus 1 ms shows 5 h. 48 h shows 2 days with no hours part,
        // and 90,000,000 ms is 25 h, shown as 1 day 1 hour.
        assertEquals("", AccessPanel.countdown(0));
        assertEquals("⏳ < 1 ч", AccessPanel.countdown(3_599_999));
        assertEquals("⏳ 5 ч", AccessPanel.countdown(5 * 3_600_000L + 1));
        assertEquals("⏳ 2 д", AccessPanel.countdown(48 * 3_600_000L));
        assertEquals("⏳ 1 д 1 ч", AccessPanel.countdown(90_000_000));
    }

    @Test public void clientErrorCodeUnwrapsOneExecutionException() {
        var tls = new ClientError.Failure(ClientError.Code.TLS);
        assertEquals(ClientError.Code.TLS, ClientError.code(tls, ClientError.Code.NETWORK));
        assertEquals(ClientError.Code.TLS, ClientError.code(new ExecutionException(tls), ClientError.Code.NETWORK));
        // Only one ExecutionException is unwrapped. A failure two levels down, or an exception
        // that is not a ClientError.Failure, yields the fallback.
        assertEquals(ClientError.Code.NETWORK, ClientError.code(new ExecutionException(new ExecutionException(tls)),
                ClientError.Code.NETWORK));
        assertEquals(ClientError.Code.NETWORK, ClientError.code(new IllegalStateException(), ClientError.Code.NETWORK));
        assertEquals("Не удалось проверить доступ (A-40)",
                ClientError.Operation.CHECK_ACCESS.message(ClientError.Code.ACCESS_INVALID));
    }
}
