package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, with a connection expiry spread whose maximum is below its minimum. */
class ExpirySpreadTest {

    @Test
    void getInstanceRefusesASpreadWithItsMaximumBelowItsMinimum() throws Exception {
        StandIn.settings("spread.properties", "CONNECTION_EXPIRY_SPREAD=60,30");
        Exception refused = assertThrows(Exception.class, ClientConnectionManager::getInstance);
        assertEquals("Maximum connection spread value greater than minimum value", refused.getMessage());
        assertThrows(Exception.class, () -> new Webpay("1", StandIn.KEYSTORE, StandIn.PASSWORD));
    }
}
