/*
 * Checks how keystores are opened and used for client authentication. It covers a PKCS12 store
 * with a named alias, a store type guessed from the file name, the message after a wrong password,
 * a TrustManagerFactory handed to SocketFactory, and the certificate that a handshake presents.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

import webpay.client.net.SSLSocketMaker;

class KeyStoreTest {

    private static final char[] PASSWORD = StandIn.PASSWORD.toCharArray();

    @Test
    void pkcs12StoreWithANamedAliasPays() throws Exception {
        // The five-argument constructor takes client id, store path, store type, password and key
        // alias.
        Webpay webpay = StandIn.tls().purchase(new Webpay("10000000", StandIn.P12, "PKCS12", StandIn.PASSWORD, "mykey"), "PURCHASE");
        webpay.execute();
        assertEquals("00", webpay.get("RESPONSECODE"));
    }

    @Test
    void storeTypeIsGuessedFromTheFileName() throws Exception {
        // P12 differs from KEYSTORE only in its extension, so ".p12" gives PKCS12 and ".jks" gives
        // JKS.
        assertEquals("PKCS12", SSLSocketMaker.openKeyStore(StandIn.P12, null, PASSWORD).getType());
        assertEquals("JKS", SSLSocketMaker.openKeyStore(StandIn.KEYSTORE, null, PASSWORD).getType());
        // A copy with no extension falls back to the JVM's default keystore type.
        Path unnamed = Files.copy(Path.of(StandIn.KEYSTORE), Files.createTempDirectory("store").resolve("store"));
        assertEquals(KeyStore.getDefaultType(), SSLSocketMaker.openKeyStore(unnamed.toString(), null, PASSWORD).getType());
        // An explicitly named type that cannot read this file must fail rather than be replaced by
        // a guess.
        assertThrows(Exception.class, () -> SSLSocketMaker.openKeyStore(StandIn.KEYSTORE, "PKCS11", PASSWORD, false));
    }

    @Test
    void wrongPasswordFailsAfterEveryStoreType() throws Exception {
        // The message reports failure after every store type was tried, not a password error.
        KeyStoreException failed = assertThrows(KeyStoreException.class,
                () -> new SSLSocketMaker(StandIn.P12, null, "wrong"));
        assertEquals("Multiple attempts to open the keystore '" + StandIn.P12 + "' have failed.", failed.getMessage());

        // Construction with the wrong password succeeds; the same failure surfaces from execute as
        // an IOException.
        IOException refused = assertThrows(IOException.class, new Webpay("10000000", StandIn.KEYSTORE, "wrong")::execute);
        assertEquals("Multiple attempts to open the keystore '" + StandIn.KEYSTORE + "' have failed.", refused.getMessage());
    }

    @Test
    void socketFactoryUsesTheTrustManagerFactoryItIsGiven() throws Exception {
        // A fresh factory has no trust managers; getTrustManagers throws until it has been
        // initialised.
        TrustManagerFactory given = TrustManagerFactory.getInstance("PKIX");
        new SocketFactory().withTrustManagerFactory(given).withSSLType("TLSv1.2").withSSLProvider("SunJSSE")
                .withTrustManagerType("SunX509").withKeyManagerType("SunX509")
                .getSSLFactory(SSLSocketMaker.openKeyStore(StandIn.KEYSTORE, null, PASSWORD), "given", PASSWORD, null);
        // One trust manager shows that getSSLFactory initialised the factory it was given.
        assertEquals(1, given.getTrustManagers().length);
    }

    @Test
    void sslSocketMakerHandshakesWithTheNamedClientCertificate() throws Exception {
        StandIn server = StandIn.tls();
        try (SSLSocket socket = new SSLSocketMaker(StandIn.KEYSTORE, "JKS", StandIn.PASSWORD, "mykey")
                .getSocket(InetAddress.getLoopbackAddress(), server.getPort())) {
            // The first local certificate is the one sent for the "mykey" alias.
            X509Certificate sent = (X509Certificate) socket.getSession().getLocalCertificates()[0];
            assertTrue(sent.getSubjectX500Principal().getName().startsWith("CN=localhost"));
            // StandIn serves from the same keystore, so the peer presents the very same
            // certificate.
            assertEquals(sent, socket.getSession().getPeerCertificates()[0]);
        }
    }
}
