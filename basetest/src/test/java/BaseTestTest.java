/*
 * Runs the BaseTest command-line program in a child JVM against a PaymentServer on an ephemeral
 * port, then checks its exit code and printed output. baseTest builds the java command from the
 * running JVM, merges stderr into stdout and waits for the exit. purchase fills in the card,
 * amount, expiry and host arguments that every run shares. settlingAfter returns a server that
 * drops each one-field request and counts STATUS enquiries in an AtomicInteger the test also
 * holds, so a test can check how many enquiries the program made.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.PaymentServer;
import webpay.client.Webpay;

/** Runs BaseTest as its users do, in a JVM of its own, against the stand-in payment server. */
class BaseTestTest {

    /**
     * One keystore serves both sides: the server's TLS store and the certificate file that
     * BaseTest is given.
     */
    private static final String KEYSTORE = System.getProperty("keystore");
    private static final String PASSWORD = "changeit";

    private record Run(int exit, String out) {
    }

    private static Run baseTest(String... args) throws Exception {
        // java.home and java.class.path make the child use the same JDK and classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "BaseTest"));
        command.addAll(List.of(args));
        // Merging stderr means out holds everything the program printed, including stack traces.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    private static Run purchase(PaymentServer server, String clientId) throws Exception {
        // Expiry is MMYY, with month 12 and a two-digit year five ahead of the current one.
        return baseTest(KEYSTORE, PASSWORD, clientId, "4564710000000004", "10.00", "12" + (Year.now().getValue() % 100 + 5),
                "localhost", String.valueOf(server.getPort()));
    }

    /** Loses every complete request, and settles a transaction at the status enquiry after the given number. */
    private static PaymentServer settlingAfter(int enquiries, AtomicInteger statuses) throws Exception {
        // Port 0 takes a free port, and the final false selects TLS, as StandIn's plain flag
        // shows.
        return new PaymentServer(0, KEYSTORE, PASSWORD, false) {
            @Override
            protected Map<String, String> answer(Map<String, String> request) {
                // A one-field request is the completion message carrying only TXNREFERENCE;
                // returning null leaves it unanswered.
                if (request.size() == 1) {
                    return null;
                }
                // When the count passes the limit, the one-field map is fed to super.answer first,
                // so the transaction is settled before this enquiry is answered. With enquiries 1,
                // the first STATUS (count 1) stays open and the second (count 2) settles it.
                if ("STATUS".equals(request.get("TRANSACTIONTYPE")) && statuses.incrementAndGet() > enquiries) {
                    super.answer(Map.of("TXNREFERENCE", request.get("TXNREFERENCE")));
                }
                return super.answer(request);
            }
        }.start();
    }

    @Test
    void purchasePrintsItsResult() throws Exception {
        Run run = purchase(new PaymentServer(0, KEYSTORE, PASSWORD, false).start(), "10000000");
        assertEquals(0, run.exit());
        // (?s) lets .* span lines, and \R+ accepts any line break, including blank lines between
        // fields.
        assertTrue(run.out().matches("(?s).*Transaction Reference: \\d+\\R+Response Code: 00\\R+Response Text: APPROVED\\R+"
                + "Authorisation Code: \\d{6}\\R+Error Message: null\\R.*"), run.out());
    }

    @Test
    void fewerThanSixArgumentsPrintTheUsage() throws Exception {
        // Only five arguments are passed, one short of the six the usage requires.
        Run run = baseTest(KEYSTORE, PASSWORD, "10000000", "4564710000000004", "10.00");
        assertEquals(1, run.exit());
        assertTrue(run.out().startsWith("Usage: BaseTest [certificate file] [certificate password] [clientid]"), run.out());
    }

    @Test
    void refusedRequestPrintsTheServerError() throws Exception {
        // An empty client id makes the server refuse the request with a CLIENTID error.
        Run run = purchase(new PaymentServer(0, KEYSTORE, PASSWORD, false).start(), "");
        String out = run.out();
        int error = out.indexOf("Error executing transaction.");
        // The error line must come before the result lines, which print null because no reply
        // fields were set.
        assertTrue(error >= 0 && error < out.indexOf("Transaction Reference: null\nResponse Code: null"), out);
        assertTrue(out.contains("Error Message: CLIENTID is missing"), out);
    }

    @Test
    void indeterminateOutcomeIsSettledByStatusEnquiries() throws Exception {
        AtomicInteger statuses = new AtomicInteger();
        // With a limit of 1 the second enquiry settles, so exactly 2 are expected.
        Run run = purchase(settlingAfter(1, statuses), "10000000");
        assertTrue(run.out().contains("Response Code: 00"), run.out());
        assertEquals(2, statuses.get());

        statuses.set(0);
        // Integer.MAX_VALUE never settles, so the program gives up after 4 enquiries and still
        // exits 0.
        run = purchase(settlingAfter(Integer.MAX_VALUE, statuses), "10000000");
        assertEquals(0, run.exit());
        assertTrue(run.out().contains("The server failed to respond in a timely fashion.\nTry sending transaction again."), run.out());
        assertEquals(4, statuses.get());
    }

    @Test
    void libraryJarSendsItsManifestVersion() throws Exception {
        String version = System.getProperty("project.version");
        // project.version comes from the build, so this checks the version taken from the library
        // jar.
        assertTrue(new Webpay("1", KEYSTORE, PASSWORD).toStringSimple().contains("VERSION=" + version + "\r\n"));
    }
}
