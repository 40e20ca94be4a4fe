/*
 * Sets matrix.net.ciphersList before the first connection and checks that the TLS session
 * negotiates exactly that suite.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, with a -Dmatrix.net system property. */
class SystemPropertiesTest {

    private static final String CIPHER = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";

    @Test
    void matrixNetPropertyChoosesTheCipherSuite() throws Exception {
        System.setProperty("matrix.net.ciphersList", CIPHER);
        StandIn server = StandIn.tls();
        server.purchase().execute();
        // The pooled socket is the one the purchase used, so its session shows the suite chosen.
        assertEquals(CIPHER, ((SSLSocket) server.pooled().get(0).getSocket()).getSession().getCipherSuite());
    }
}
