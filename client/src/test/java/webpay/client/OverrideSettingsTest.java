/*
 * Names an override settings file in a static block, before any test builds a Webpay, then checks
 * that its settings take effect. Those settings are plain sockets, a 12345 ms read timeout for
 * PURCHASE and a minimum pool size of 2.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, with the settings file named by -Dwebpay.properties. */
class OverrideSettingsTest {

    static {
        try {
            StandIn.settings("override.properties", "USE_SSL=false", "READ_TIMEOUT_BY_TRANSACTION_TYPE=PURCHASE=12345",
                    "ENABLE_MINIMUM_CONNECTION_CACHE_SIZE=true", "MINIMUM_CONNECTION_CACHE_SIZE=2");
        } catch (Exception e) {
            // A static initialiser cannot throw a checked exception, so any failure is wrapped.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void plainSocketsAndThePerTypeReadTimeoutComeFromTheOverrideFile() throws Exception {
        // true makes StandIn accept plain sockets, matching USE_SSL=false.
        StandIn server = new StandIn(true);
        Webpay webpay = server.purchase();
        webpay.execute();

        assertEquals("00", webpay.get("RESPONSECODE"));
        WebpayConnection pooled = server.pooled().get(0);
        assertFalse(pooled.getSocket() instanceof SSLSocket);
        // The socket read timeout comes from the per-type entry for PURCHASE.
        assertEquals(12345, pooled.getSocket().getSoTimeout());
    }

    @Test
    void poolGrowsToItsMinimumSize() throws Exception {
        StandIn server = new StandIn(true);
        Webpay webpay = server.purchase();
        webpay.execute();
        // Two executes leave two pooled connections, the minimum size set above.
        webpay.execute();
        assertEquals(2, server.pooled().size());
    }
}
