/*
 * Stand-in for the payment server, not the real one: it lets BaseTest and the Webpay library run
 * end to end on this machine. It speaks the client's protocol (NAME=value lines ended by END, many
 * requests on one kept-alive connection) over TLS with a required client certificate, or over plain
 * sockets, and decides card transactions with simple checks computed from each request.
 *
 * Start: java -cp stubs/target/classes stubs.PaymentServer PORT KEYSTORE PASSWORD [--plain]
 */
package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class PaymentServer implements Runnable {

    private static final String CHARSET = "UTF-8";

    private final ServerSocket listener;

    /** Init requests kept by transaction reference, and their results once decided. */
    private final Map<String, Map<String, String>> requests = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> results = new ConcurrentHashMap<String, Map<String, String>>();

    private final AtomicLong lastReference = new AtomicLong(System.currentTimeMillis() % 100000000L * 100);
    private final SecureRandom random = new SecureRandom();

    /**
     * Listens on the loopback address; port 0 picks a free port. The key store gives the server's
     * key and the certificates it trusts for the clients.
     */
    public PaymentServer(int port, String keyStore, String password, boolean plain) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (plain) {
            listener = new ServerSocket(port, 50, loopback);
            return;
        }
        char[] pass = password.toCharArray();
        KeyStore store = KeyStore.getInstance(keyStore.toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS");
        InputStream in = new FileInputStream(keyStore);
        try {
            store.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLServerSocket ssl = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, loopback);
        ssl.setNeedClientAuth(true);
        listener = ssl;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("Usage: PaymentServer PORT KEYSTORE PASSWORD [--plain]");
            System.exit(1);
        }
        PaymentServer server = new PaymentServer(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && "--plain".equals(args[3]));
        System.out.println("PaymentServer listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Serves in the background until closed. */
    public PaymentServer start() {
        daemon(this);
        return this;
    }

    public void close() throws IOException {
        listener.close();
    }

    /** Accepts connections until the listener is closed, each served on a thread of its own. */
    @Override
    public void run() {
        try {
            while (true) {
                final Socket socket = listener.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            }
        } catch (IOException closed) {
            // the listener was closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), CHARSET);
            Map<String, String> request;
            while ((request = read(in)) != null) {
                Map<String, String> reply = answer(request);
                if (reply == null) {
                    break;
                }
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> field : reply.entrySet()) {
                    text.append(field.getKey()).append('=').append(field.getValue()).append("\r\n");
                }
                out.write(text.append("END\r\n").toString());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away or failed the handshake
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Reads NAME=value lines up to END, skipping blank lines; null at the end of the stream. */
    private static Map<String, String> read(BufferedReader in) throws IOException {
        Map<String, String> request = new LinkedHashMap<String, String>();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equalsIgnoreCase("END")) {
                return request;
            }
            int equals = line.indexOf('=');
            if (equals > 0) {
                request.put(line.substring(0, equals).trim().toUpperCase(), line.substring(equals + 1).trim());
            }
        }
        return null;
    }

    /**
     * Answers one request: a complete request (TXNREFERENCE alone) decides its kept transaction;
     * an init request is checked, then STATUS looks its reference up and any other type is kept
     * under a new reference, decided at once when it asks for a one-phase commit. A subclass may
     * return null to drop the connection without a reply.
     */
    protected Map<String, String> answer(Map<String, String> request) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        String reference = request.get("TXNREFERENCE");
        String type = request.get("TRANSACTIONTYPE");
        boolean complete = request.size() == 1 && reference != null;
        if (complete || "STATUS".equalsIgnoreCase(type) && !isEmpty(request.get("CLIENTID"))) {
            if (!requests.containsKey(reference)) {
                reply.put("ERROR", "Unknown transaction reference [" + reference + "]");
                return reply;
            }
            reply.put("TXNREFERENCE", reference);
            Map<String, String> result = complete ? decide(reference) : results.get(reference);
            if (result == null) {
                reply.put("RESPONSECODE", "IP");
                reply.put("RESPONSETEXT", "TRANSACTION IN PROGRESS");
            } else {
                reply.putAll(result);
            }
        } else if (isEmpty(request.get("CLIENTID"))) {
            reply.put("ERROR", "CLIENTID is missing");
        } else if (isEmpty(type)) {
            reply.put("ERROR", "TRANSACTIONTYPE is missing");
        } else {
            reference = String.valueOf(lastReference.incrementAndGet());
            requests.put(reference, new HashMap<String, String>(request));
            reply.put("TXNREFERENCE", reference);
            if ("TRUE".equalsIgnoreCase(request.get("ONEPHASECOMMIT"))) {
                reply.put("ONEPHASECOMMIT", "TRUE");
                reply.putAll(decide(reference));
            }
        }
        return reply;
    }

    /** Decides a kept transaction once; later calls give the same result. */
    private synchronized Map<String, String> decide(String reference) {
        Map<String, String> result = results.get(reference);
        if (result != null) {
            return result;
        }
        Map<String, String> request = requests.get(reference);
        String failed = luhn(request.get("CARDDATA")) ? expiryProblem(request.get("CARDEXPIRYDATE"))
                : "CARD NUMBER FAILS THE CHECK DIGIT";
        if (failed == null && !positive(request.get("TOTALAMOUNT"))) {
            failed = "INVALID AMOUNT";
        }
        result = new LinkedHashMap<String, String>();
        if (failed == null) {
            result.put("RESPONSECODE", "00");
            result.put("RESPONSETEXT", "APPROVED");
            result.put("AUTHCODE", String.format("%06d", random.nextInt(1000000)));
        } else {
            result.put("RESPONSECODE", "05");
            result.put("RESPONSETEXT", "DECLINED: " + failed);
        }
        results.put(reference, result);
        return result;
    }

    private static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** MMYY: null when valid and not past. */
    private static String expiryProblem(String expiry) {
        if (expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d")) {
            return "INVALID EXPIRY DATE";
        }
        YearMonth date = YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2)));
        return date.isBefore(YearMonth.now()) ? "CARD EXPIRED" : null;
    }

    private static boolean positive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
