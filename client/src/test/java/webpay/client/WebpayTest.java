/*
 * Runs whole transactions through Webpay against StandIn and checks replies, the requests the
 * server saw, read timeouts per transaction type, the version sent, and masking in the printed
 * forms.
 */
package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import webpay.client.transaction.TransactionBundleClient;

class WebpayTest {

    @Test
    void twoPhasePurchaseIsApprovedAndADeclinedCardComesBackWithItsReason() throws Exception {
        StandIn server = StandIn.tls();
        Webpay webpay = server.purchase();
        // The String overload of setPort replaces the int port set by purchase.
        webpay.setPort(String.valueOf(server.getPort()));
        webpay.execute();

        assertEquals("00", webpay.get("RESPONSECODE"));
        assertTrue(webpay.get("AUTHCODE").matches("\\d{6}"));
        assertEquals("APPROVED", webpay.getBundle().getResponseText());
        assertTrue(Arrays.asList(webpay.getResponseNames()).containsAll(List.of("TXNREFERENCE", "RESPONSECODE", "AUTHCODE")));
        // The completion request carries only the reference returned by the init.
        assertEquals(Map.of("TXNREFERENCE", webpay.get("TXNREFERENCE")), server.requests.get(1));

        Webpay declined = server.purchase();
        // Changing the last digit makes the number fail its check digit, so the server declines
        // it.
        declined.put("CARDDATA", "4564710000000005");
        declined.execute();
        assertEquals("05", declined.get("RESPONSECODE"));
        assertEquals("DECLINED: CARD NUMBER FAILS THE CHECK DIGIT", declined.get("RESPONSETEXT"));
    }

    @Test
    void onePhaseCommitStatusAndDetokeniseAreFinishedByTheInitReply() throws Exception {
        StandIn server = StandIn.tls();
        Webpay onePhase = server.purchase();
        // A one-phase commit is finished by the init reply, so only one request is sent.
        onePhase.put("ONEPHASECOMMIT", "TRUE");
        onePhase.execute();
        assertEquals("00", onePhase.get("RESPONSECODE"));
        assertEquals(1, server.requests.size());

        Webpay status = server.transaction("STATUS");
        status.put("TXNREFERENCE", onePhase.get("TXNREFERENCE"));
        status.execute();
        // The status enquiry returns the earlier transaction's authorisation code.
        assertEquals(onePhase.get("AUTHCODE"), status.get("AUTHCODE"));
        assertEquals(2, server.requests.size());

        server.transaction("DETOKENISE").execute();
        // DETOKENISE is sent with "NA" as its reference, since it has none of its own.
        assertEquals("NA", server.requests.get(2).get("TXNREFERENCE"));
    }

    @Test
    void readTimeoutFollowsTheTransactionType() throws Exception {
        StandIn server = StandIn.tls();
        server.purchase().execute();
        Webpay status = server.transaction("STATUS");
        status.put("TXNREFERENCE", "1");
        status.execute();

        Set<Integer> timeouts = new HashSet<>();
        for (WebpayConnection connection : server.pooled()) {
            timeouts.add(connection.getSocket().getSoTimeout());
        }
        // PURCHASE and STATUS each use their own pooled connection, with 30000 and 60000 ms read
        // timeouts.
        assertEquals(Set.of(30000, 60000), timeouts);
    }

    @Test
    void configuredVersionIsSentWhenRunFromClasses() throws Exception {
        // Run from classes rather than a jar, the version comes from configuration as "vX.Y.Z".
        assertTrue(new Webpay("1", StandIn.KEYSTORE, StandIn.PASSWORD).toStringSimple().contains("VERSION=vX.Y.Z\r\n"));
    }

    @Test
    void printingMasksCardNumbersAndLeavesOutSecrets() throws Exception {
        Webpay webpay = StandIn.tls().purchase();
        webpay.put("CVC2", "123");
        webpay.put("PASSWORD", "secret");
        webpay.put("_NOTE", "kept");
        webpay.execute();

        for (String all : List.of(webpay.toString(), webpay.toStringSimple())) {
            // The card number keeps its first six and last four digits and the password is masked.
            assertTrue(all.contains("CARDDATA=456471XXXXXX0004") && all.contains("PASSWORD=XXXXXX"), all);
            // Expiry date, CVC2 and fields whose name starts with "_" are left out entirely.
            assertFalse(all.contains(StandIn.CARD) || all.contains("CARDEXPIRYDATE") || all.contains("CVC2") || all.contains("_NOTE"), all);
        }
        assertTrue(webpay.toString().contains("OUTPUT[") && webpay.toString().contains("RESPONSECODE=00;"));
        // The filter list ignores case and spaces, and each name is shown in whichever section
        // holds it.
        assertEquals("Webpay Transaction Bundle{ INPUT[(FILTERED);CARDDATA=456471XXXXXX0004;]"
                + " OUTPUT[(FILTERED);RESPONSECODE=00;]}", webpay.toString(" cardData,responsecode,cvc2,cardexpirydate"));
        // A null second filter leaves the OUTPUT section out.
        assertEquals("Webpay Transaction Bundle{ INPUT[(FILTERED);PASSWORD=XXXXXX;]}", webpay.toString("password", null));
        // Empty filters for both sections print only a notice.
        assertEquals("Webpay Transaction Bundle{ INPUT and OUTPUT data not shown. }", webpay.toString("", ""));

        TransactionBundleClient bundle = new TransactionBundleClient("_NOTE=x;TXNREFERENCE=4564710000000004;CVC2=1");
        // toLogString keeps underscore fields that toString leaves out.
        assertTrue(bundle.toLogString().contains("_NOTE=x\r\n") && !bundle.toString().contains("_NOTE"));
        // The log string does not mask a card-like TXNREFERENCE and still leaves out CVC2.
        assertTrue(bundle.toLogString().contains("TXNREFERENCE=4564710000000004\r\n") && !bundle.toLogString().contains("CVC2"));
    }
}
