/*
 * Extends PaymentServer so that each request it is sent is recorded, and builds purchases aimed at
 * it. The constructor starts the server, so getPort is ready at once. purchase and transaction
 * return a filled Webpay for the caller to execute, pooled gathers the pool's connections for this
 * port, and settings writes a settings file and names it by system property for the rest of the
 * JVM.
 */
package webpay.client;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PaymentServer;

/** The stand-in payment server, recording what it is sent, and purchases made against it. */
class StandIn extends PaymentServer {

    /**
     * The keystore path comes from the "keystore" system property set by the build.
     */
    static final String KEYSTORE = System.getProperty("keystore");
    /**
     * The PKCS12 store must sit beside the JKS one under the same name with ".p12".
     */
    static final String P12 = KEYSTORE.replace(".jks", ".p12");
    static final String PASSWORD = "changeit";
    static final String CARD = "4564710000000004";
    /**
     * Month 12, two-digit year five ahead of the current one.
     */
    static final String EXPIRY = "12" + (Year.now().getValue() % 100 + 5);

    /**
     * answer runs on server threads while tests read the list, hence a list safe for that.
     */
    final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    StandIn(boolean plain) throws Exception {
        super(0, KEYSTORE, PASSWORD, plain);
        start();
    }

    static StandIn tls() throws Exception {
        return new StandIn(false);
    }

    @Override
    protected Map<String, String> answer(Map<String, String> request) {
        // The request is recorded before the reply, so one answered with null is still recorded
        // here.
        requests.add(request);
        return super.answer(request);
    }

    Webpay purchase() throws Exception {
        return transaction("PURCHASE");
    }

    Webpay transaction(String type) throws Exception {
        return purchase(new Webpay("10000000", KEYSTORE, PASSWORD), type);
    }

    Webpay purchase(Webpay webpay, String type) {
        webpay.setServers(new String[] {"localhost"});
        // This overload takes the port as an int.
        webpay.setPort(getPort());
        webpay.put("TRANSACTIONTYPE", type);
        webpay.put("CARDDATA", CARD);
        webpay.put("CARDEXPIRYDATE", EXPIRY);
        webpay.put("TOTALAMOUNT", "10.00");
        return webpay;
    }

    /** The connections that the pool holds for this server. */
    List<WebpayConnection> pooled() {
        // Every first-level key and host is walked, and each queue stored under this server's port
        // is added.
        List<WebpayConnection> all = new ArrayList<>();
        ClientConnectionManager.connectionsMap.values().forEach(servers -> servers.values().forEach(ports -> {
            if (ports.containsKey(getPort())) {
                ports.get(getPort()).values().forEach(all::addAll);
            }
        }));
        return all;
    }

    /** Names a settings file for this JVM: the bundled settings followed by the lines given. */
    static void settings(String fileName, String... lines) throws Exception {
        // A fresh directory per call keeps one JVM's file apart from another's.
        Path file = Files.createTempDirectory("webpay").resolve(fileName);
        try (InputStream bundled = StandIn.class.getResourceAsStream("/webpay/client/Webpay.properties")) {
            // The bundled Webpay.properties is copied first and the given lines are appended after
            // it.
            Files.write(file, bundled.readAllBytes());
        }
        Files.write(file, List.of(lines), StandardOpenOption.APPEND);
        // The client finds the file through the "webpay.properties" system property.
        System.setProperty("webpay.properties", file.toString());
    }
}
