/*
 * Checks TransactionBundleClient on its own: parsing from ";"-separated text, from a reader and
 * from a delimited message, the framed END form, key/value strings, field checks, test marking,
 * serialisation and the utility cache. Field names are compared in upper case, as assertFields
 * shows through getHashtable.
 */
package webpay.client.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.ProtocolException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TransactionBundleClientTest {

    private static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    private static void assertFields(Map<String, String> expected, TransactionBundleClient bundle) {
        // Comparing whole maps catches both extra and missing fields.
        assertEquals(expected, bundle.getHashtable());
    }

    @Test
    void pairsAreParsedAtTheFirstEqualsSignAndNamesIgnoreCase() {
        // Traced: "c" has no "=", and the empty pair is skipped, so both are dropped; " d=2 "
        // trims to D=2; "end=3" is dropped as well; b keeps "x=y" after the first "=".
        TransactionBundleClient bundle = new TransactionBundleClient("a=1;b=x=y;c;; d=2 ;end=3");
        assertFields(Map.of("A", "1", "B", "x=y", "D", "2"), bundle);
        assertEquals("x=y", bundle.get("b"));
        // Putting null removes the field rather than storing null.
        bundle.put("A", null);
        assertNull(bundle.get("A"));
        bundle.put("b", null);
        assertFields(Map.of("D", "2"), bundle);
    }

    @Test
    void endStringIsFramedAndReadBackUpToEnd() throws IOException {
        TransactionBundleClient bundle = new TransactionBundleClient("A=1;_HIDDEN=2");
        String framed = bundle.toEndString();
        // Underscore fields are left out of the framed form, which ends with END and a blank line.
        assertEquals("\r\n\r\nA=1\r\nEND\r\n\r\n", framed);
        // Reading stops at the first END, so B=2 after it is never read.
        assertFields(Map.of("A", "1"), TransactionBundleClient.getTransactionBundle(reader(framed + "B=2\r\nEND\r\n")));
        // Without END the reader takes pairs until end of stream, and a bare LF ends a line.
        assertFields(Map.of("A", "1", "B", "2"), TransactionBundleClient.getTransactionBundle(reader("A=1\nB=2\n")));
    }

    @Test
    void readerRefusesHttpRequestsAndEmptyInput() {
        // An HTTP request line is refused with ProtocolException.
        assertThrows(ProtocolException.class, () -> TransactionBundleClient.getTransactionBundle(reader("GET / HTTP/1.0\r\n")));
        assertThrows(ProtocolException.class, () -> TransactionBundleClient.getTransactionBundle(reader("POST / HTTP/1.0\r\n")));
        // Input that is only END, in any case, counts as no data.
        IOException empty = assertThrows(IOException.class, () -> TransactionBundleClient.getTransactionBundle(reader("end\r\n")));
        assertEquals("No data for TransactionBundle.", empty.getMessage());
    }

    @Test
    void messageWithDelimitersKeepsOnlyWholePairs() throws IOException {
        // Traced: the empty piece, "C=x=y" with its second "=", " =3" with a blank name and "D="
        // with an empty value are all dropped, leaving A and B. The delimiter is a regular
        // expression, hence the escaped bar.
        assertFields(Map.of("A", "1", "B", "2"), TransactionBundleClient.getTransactionBundle("A=1|B=2||C=x=y| =3|D=", "\\|"));
        // A blank message, and a null delimiter, each throw.
        assertThrows(IOException.class, () -> TransactionBundleClient.getTransactionBundle(" ", "\\|"));
        assertThrows(IOException.class, () -> TransactionBundleClient.getTransactionBundle("A=1", null));
    }

    @Test
    void keyValueStringFieldChecksAndTestMarking() {
        TransactionBundleClient bundle = new TransactionBundleClient("A=1;RESPONSETEXT=APPROVED");
        // The key/value string parses back into the same fields.
        assertFields(bundle.getHashtable(), new TransactionBundleClient(bundle.getKeyValueString(';')));
        // Every pair, the last one included, is followed by the delimiter.
        assertTrue(bundle.getKeyValueString('|').endsWith("|"));

        // Names ignore case, and every field named must be present.
        assertTrue(bundle.checkFields("a;responsetext") && bundle.checkFields(new String[] {"A"}));
        assertFalse(bundle.checkFields("A;B") || bundle.checkFields(new String[] {"B"}));

        bundle.markAsTest();
        // A second call does not append the suffix again.
        bundle.markAsTest();
        assertEquals("APPROVED - TEST TRANSACTION", bundle.getResponseText());
        TransactionBundleClient unanswered = new TransactionBundleClient();
        unanswered.markAsTest();
        // With no response text, the marker stands alone.
        assertEquals("TEST TRANSACTION", unanswered.getResponseText());
    }

    @Test
    void externalizedBundleReadsBackItsFields() throws Exception {
        TransactionBundleClient bundle = new TransactionBundleClient("A=1;B=x=y");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bundle);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Both fields, including a value that holds "=", come back after a serialisation round
            // trip.
            assertFields(Map.of("A", "1", "B", "x=y"), (TransactionBundleClient) in.readObject());
        }
    }

    @Test
    void cacheRefusesAnEmptyKeyAndANullValue() throws Exception {
        TransactionBundleClient bundle = new TransactionBundleClient();
        bundle.setCache("key", 1);
        // utilityCache is visible within the package, so the test reads it directly.
        assertEquals(1, bundle.utilityCache.get("key"));
        assertThrows(Exception.class, () -> bundle.setCache("", 1));
        // A null value fails with NullPointerException rather than being stored.
        assertThrows(NullPointerException.class, () -> bundle.setCache("key", null));
    }
}
