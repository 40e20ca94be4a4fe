/*
 * Checks the two SocketConnector implementations against a loopback ServerSocket. Both must
 * connect and must rethrow a refused connect as ConnectException. The threaded one must report a
 * connect that outlasts its timeout as "Connection timed out" and close the socket when that
 * connect completes later.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SocketConnectorTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void bothConnectorsConnectAndRethrowARefusedConnect() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 50, LOOPBACK)) {
            for (SocketConnector connector : List.of(new NonThreadedSocketConnector(), new ThreadedSocketConnector())) {
                try (Socket socket = connector.connect(LOOPBACK, server.getLocalPort(), 5000)) {
                    assertTrue(socket.isConnected());
                }
            }
            // The port is kept after the server closes, so a connect to it is refused.
            closedPort = server.getLocalPort();
        }
        for (SocketConnector connector : List.of(new NonThreadedSocketConnector(), new ThreadedSocketConnector())) {
            ConnectException refused = assertThrows(ConnectException.class, () -> connector.connect(LOOPBACK, closedPort, 5000));
            assertTrue(refused.getMessage().startsWith("Connection refused"), refused.getMessage());
        }
    }

    @Test
    void threadedConnectThatOutlastsItsTimeoutIsReportedAsTimedOut() throws Exception {
        List<Socket> queued = new ArrayList<>();
        // A backlog of 1 lets the accept queue fill after a few connects.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            // Fill the accept queue: the server never accepts, so a further connect waits.
            try {
                // Connects pile up until one times out after 1000 ms; how many fit depends on the
                // platform.
                for (int i = 0; i < 20; i++) {
                    queued.add(new NonThreadedSocketConnector().connect(LOOPBACK, server.getLocalPort(), 1000));
                }
            } catch (SocketTimeoutException full) {
                // With the queue full, the threaded connect cannot complete within 300 ms.
                ConnectException timedOut = assertThrows(ConnectException.class,
                        () -> new ThreadedSocketConnector().connect(LOOPBACK, server.getLocalPort(), 300));
                assertEquals("Connection timed out", timedOut.getMessage());

                // Once the queue drains, the connect given up on completes, and is closed at once.
                for (int i = 0; i < queued.size(); i++) {
                    // Accepting and closing each queued socket drains the queue so the abandoned
                    // connect can complete.
                    server.accept().close();
                }
                // Without a timeout, the accept would wait forever if the late connect never
                // arrived.
                server.setSoTimeout(10000);
                try (Socket late = server.accept()) {
                    late.setSoTimeout(5000);
                    // End of stream shows that the connector closed the socket it had given up on.
                    assertEquals(-1, late.getInputStream().read());
                }
            }
            // If no connect timed out, the catch never ran and nothing was checked.
            assertTrue(queued.size() < 20, "the accept queue never filled");
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }
}
