package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {

    @Test
    void keepAliveConnectionIsReusedForItsKey() throws Exception {
        StandIn server = StandIn.tls();
        server.purchase().execute();
        WebpayConnection first = server.pooled().get(0);
        server.purchase().execute();
        assertSame(first, server.pooled().get(0));
        assertEquals("TRUE", server.requests.get(2).get("KEEPALIVE"));

        server.purchase(new Webpay("10000000", StandIn.P12, StandIn.PASSWORD), "PURCHASE").execute();
        List<WebpayConnection> pooled = server.pooled();
        assertEquals(2, pooled.size());
        assertTrue(pooled.contains(first));
    }

    @Test
    void connectionPastItsLifetimeIsReplacedAndLifetimesFallInTheSpread() throws Exception {
        StandIn server = StandIn.tls();
        server.purchase().execute();
        Queue<WebpayConnection> queue = queue(server);
        WebpayConnection pooled = queue.poll();
        long lifetime = pooled.getRandomExpiresAfter();
        assertTrue(lifetime >= 30000 && lifetime <= 60000, "lifetime " + lifetime);

        WebpayConnection expired = new WebpayConnection(pooled.getSocket(), -1);
        queue.add(expired);
        server.purchase().execute();
        assertEquals(1, queue.size());
        assertNotSame(expired, queue.peek());
    }

    private static Queue<WebpayConnection> queue(StandIn server) {
        return ClientConnectionManager.connectionsMap.get(30000).get("localhost").get(server.getPort())
                .get(StandIn.KEYSTORE + "|localhost|" + server.getPort());
    }
}
