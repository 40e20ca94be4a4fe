/*
 * Checks how Webpay.execute recovers from a closed pooled socket, a first server it cannot reach,
 * a lost completion request, a server error and a reply with neither reference nor error. StandIn
 * subclasses change answer to drop or replace replies, and each test reads the requests that
 * StandIn recorded.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecoveryTest {

    @Test
    void stalePooledConnectionIsRetriedOnAFreshOne() throws Exception {
        StandIn server = StandIn.tls();
        server.purchase().execute();
        WebpayConnection stale = server.pooled().get(0);
        // Closing the socket while it sits in the pool leaves a stale connection for the next
        // purchase.
        stale.getSocket().close();

        Webpay webpay = server.purchase();
        webpay.execute();
        assertEquals("00", webpay.get("RESPONSECODE"));
        // The stale connection is removed and a single fresh one is pooled.
        assertEquals(1, server.pooled().size());
        assertFalse(server.pooled().contains(stale));
    }

    @Test
    void refusedFirstServerIsPassedOverForTheNext() throws Exception {
        Webpay webpay = StandIn.tls().purchase();
        webpay.setServers(new String[] {"127.0.0.2", "localhost"});
        webpay.execute();
        assertEquals("00", webpay.get("RESPONSECODE"));
    }

    @Test
    void failedCompleteRequestIsFollowedByAStatusEnquiry() throws Exception {
        StandIn server = new StandIn(false) {
            @Override
            protected Map<String, String> answer(Map<String, String> request) {
                if (request.size() == 1) {
                    // The dropped completion is still recorded by hand, since super.answer, which
                    // records, is not called for it.
                    requests.add(request);
                    return null;
                }
                return super.answer(request);
            }
        };
        Webpay webpay = server.purchase();
        webpay.execute();

        assertEquals("IP", webpay.get("RESPONSECODE"));
        // Index 0 is the init, 1 the lost completion, and 2 the status enquiry that followed.
        Map<String, String> status = server.requests.get(2);
        assertEquals("STATUS", status.get("TRANSACTIONTYPE"));
        assertEquals(webpay.get("TXNREFERENCE"), status.get("TXNREFERENCE"));
    }

    @Test
    void serverErrorEndsExecuteAndTheReplyStaysReadable() throws Exception {
        StandIn server = StandIn.tls();
        // An empty client id makes the server answer with an ERROR field.
        Webpay webpay = server.purchase(new Webpay("", StandIn.KEYSTORE, StandIn.PASSWORD), "PURCHASE");

        IOException refused = assertThrows(IOException.class, webpay::execute);
        assertEquals("Unable to retrieve the Transaction reference", refused.getMessage());
        assertEquals("CLIENTID is missing", webpay.get("ERROR"));
        // One request only: a server error is not retried.
        assertEquals(1, server.requests.size());
    }

    @Test
    void replyWithNeitherReferenceNorErrorIsSentOnceMoreOnAFreshConnection() throws Exception {
        StandIn server = new StandIn(false) {
            @Override
            protected Map<String, String> answer(Map<String, String> request) {
                // super.answer records the request, and its reply is thrown away.
                super.answer(request);
                return Map.of("RESPONSETEXT", "BUSY");
            }
        };
        Webpay webpay = server.purchase();

        assertThrows(IOException.class, webpay::execute);
        // Two requests: the first and one resend, after which execute gives up.
        assertEquals(2, server.requests.size());
        assertEquals("BUSY", webpay.get("RESPONSETEXT"));
    }
}
