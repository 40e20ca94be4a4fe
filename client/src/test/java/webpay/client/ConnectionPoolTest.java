/*
 * Checks how ClientConnectionManager pools WebpayConnection objects, by reading its static
 * connectionsMap directly. The map nests an integer key, then host, then port, then the options
 * key, down to a queue of connections. The tests cover reuse of a kept-alive connection,
 * replacement of one past its lifetime, closing of one returned to a full queue, and a put racing
 * a get or another put for a new key. The pool is static and lasts for the JVM, so each test uses
 * its own port or key to keep its queues apart.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CyclicBarrier;

import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import webpay.client.net.SSLSocketMaker;

class ConnectionPoolTest {

    /**
     * SSLSocketMaker.openKeyStore takes the password as a char array.
     */
    private static final char[] PASSWORD = StandIn.PASSWORD.toCharArray();

    @Test
    void keepAliveConnectionIsReusedForItsKey() throws Exception {
        StandIn server = StandIn.tls();
        // The first purchase leaves one connection in the pool.
        server.purchase().execute();
        WebpayConnection first = server.pooled().get(0);
        server.purchase().execute();
        // The second purchase got back the same pooled object rather than a new one.
        assertSame(first, server.pooled().get(0));
        // Requests 0 and 1 are the first purchase's init and completion, so index 2 is the second
        // purchase's init.
        assertEquals("TRUE", server.requests.get(2).get("KEEPALIVE"));

        // The options key includes the store path, so the PKCS12 store gets a queue of its own and
        // a second connection.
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
        // Each pooled connection draws its lifetime between 30000 and 60000 ms.
        assertTrue(lifetime >= 30000 && lifetime <= 60000, "lifetime " + lifetime);

        // The same socket is wrapped again with a lifetime of -1, which the assertions below
        // require to count as expired.
        WebpayConnection expired = new WebpayConnection(pooled.getSocket(), -1);
        queue.add(expired);
        server.purchase().execute();
        // The expired wrapper is dropped and its socket closed, and a fresh connection takes its
        // place, so the queue still holds one.
        assertEquals(1, queue.size());
        assertNotSame(expired, queue.peek());
        assertTrue(expired.getSocket().isClosed());
    }

    @Test
    void connectionReturnedToAFullQueueIsClosed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A key of its own keeps this queue apart from those of the other tests.
            ConnectionOptions options = new ConnectionOptions("full|localhost|1", new String[] {"localhost"}, null, 1, "PURCHASE", 1);
            List<Socket> sockets = new ArrayList<>();
            // 21 connections, i from 0 to 20, are returned to one queue.
            for (int i = 0; i <= 20; i++) {
                sockets.add(new Socket(server.getInetAddress(), server.getLocalPort()));
                ClientConnectionManager.put(options, new WebpayConnection(sockets.get(i), 0));
            }
            assertFalse(sockets.get(19).isClosed());
            // The 20th is kept and the 21st is closed, so the queue holds at most 20.
            assertTrue(sockets.get(20).isClosed());
        }
    }

    @Test
    void connectionReturnedForANewKeyWhileAnotherIsReturnedOrTakenStaysPooled() throws Exception {
        StandIn standIn = StandIn.tls();
        int port = standIn.getPort();
        // The factory is built from the same keystore as StandIn, so a get in the early rounds can
        // complete a TLS handshake with it.
        SSLSocketFactory tls = new SocketFactory().withSSLType("TLSv1.2").withSSLProvider("SunJSSE").withTrustManagerType("SunX509")
                .withKeyManagerType("SunX509").getSSLFactory(SSLSocketMaker.openKeyStore(StandIn.KEYSTORE, null, PASSWORD), StandIn.KEYSTORE, PASSWORD, null);
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
            // Each round uses a new key, so both threads meet a queue that does not exist yet.
            for (int round = 0; round < 300; round++) {
                ConnectionOptions options = new ConnectionOptions(round + "|localhost|" + port, new String[] {"localhost"}, tls, 2, "PURCHASE", port);
                // Both wrappers share one socket; only object identity matters to the assertions.
                WebpayConnection returned = new WebpayConnection(socket, 60000);
                WebpayConnection other = new WebpayConnection(socket, 60000);
                // The barrier lets the two threads go at the same moment, to make them race.
                CyclicBarrier together = new CyclicBarrier(2);
                Thread thread = new Thread(() -> {
                    try {
                        together.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    ClientConnectionManager.put(options, returned);
                });
                thread.start();
                together.await();
                // The first rounds take a connection, which connects to the stand-in, the others return one.
                if (round < 5) {
                    // The get may hand back the connection the other thread just put, which is why
                    // the assertion also accepts other == returned.
                    other = ClientConnectionManager.get(options);
                } else {
                    ClientConnectionManager.put(options, other);
                }
                thread.join();
                Queue<WebpayConnection> queue = ClientConnectionManager.connectionsMap.get(2).get("localhost").get(port).get(options.getKey());
                // Neither concurrent call may lose the connection returned for the new key.
                assertTrue(queue.contains(returned) || other == returned, "round " + round);
                assertTrue(round < 5 || queue.contains(other), "round " + round);
            }
        }
    }

    /**
     * StandIn purchases pool under the integer key 30000 and the options key
     * "keystore|localhost|port".
     */
    private static Queue<WebpayConnection> queue(StandIn server) {
        return ClientConnectionManager.connectionsMap.get(30000).get("localhost").get(server.getPort())
                .get(StandIn.KEYSTORE + "|localhost|" + server.getPort());
    }
}
