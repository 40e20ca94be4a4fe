package webpay.client;

import java.io.IOException;
import java.net.ConnectException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManagerFactory;

import webpay.client.net.SSLSocketMaker;
import webpay.client.transaction.TransactionBundleClient;
import webpay.client.utils.ClientUtil;
import webpay.client.utils.ManifestHelper;
import webpay.client.utils.WebpayResource;

/**
 * Webpay class representing the interface to the WebPay client API.
 */
public class Webpay {

    /**
     * The logger
     */
    private static final Logger logger = Logger.getLogger(Webpay.class.getName());

    /**
     * Static block constants
     */
    private static final String STATIC_BLOCK_EXCEPTION = "Exception in static block: ";

    private static final String CLIENTID_LABEL = "CLIENTID";

    private static final String VERSION_LABEL = "VERSION";

    private static final String CLIENTTYPE_LABEL = "CLIENTTYPE";

    private static final String CLIENTTYPE = "WebpayJava";

    private static final String TXNREFERENCE_LABEL = "TXNREFERENCE=";

    private static final String TXNREFERENCE_ERROR = "Unable to retrieve the Transaction reference";

    private static final String JKS = "JKS";

    private static final String TRANSACTIONTYPE = "TRANSACTIONTYPE";

    private static final String STATUS = "STATUS";

    private static final String ONEPHASECOMMIT = "ONEPHASECOMMIT";

    private static final String KEEPALIVE = "KEEPALIVE";

    private static final String TRUE = "TRUE";

    private static final String ERROR = "ERROR";

    //WebPay configurable variables
    private static final int READ_TIMEOUT;
    private static final String SSL_PROVIDER;
    private static final String KEYMANAGER_TYPE;
    private static final String TRUSTMANAGER_TYPE;

    static {
        // These defaults apply when the resource does not define the key.
        READ_TIMEOUT = WebpayResource.getResource("READ_TIMEOUT", 30000);
        SSL_PROVIDER = WebpayResource.getResource("SSL_PROVIDER", "SunJSSE");
        KEYMANAGER_TYPE = WebpayResource.getResource("KEYMANAGER_TYPE", "SunX509");
        TRUSTMANAGER_TYPE = WebpayResource.getResource("TRUSTMANAGER_TYPE", "SunX509");
    }


    /**
     * Boolean.valueOf yields true only for "true" in any case; any other text disables the
     * manifest lookup.
     */
    private static final boolean getVersionFromManifest = Boolean.valueOf(WebpayResource.getResource("GET_VERSION_FROM_MANIFEST", "true"));
    private static final String VERSION_FALLBACK = WebpayResource.getResource("VERSION", "vX.Y.Z");

    //The Webpay client API version for use in the Webpay bundle.
    private static final String VERSION;
    private static final String JVM_VERSION;

    static {

        // This block must stay below the declarations of getVersionFromManifest and
        // VERSION_FALLBACK, because static fields initialise in textual order; moved above them,
        // getWebpayApiVersion would see false and null. VERSION_MAX_LENGTH is a compile-time
        // constant, so its position does not matter.
        VERSION = getWebpayApiVersion();
        JVM_VERSION = getJvmVersion();
    }

    private static final int VERSION_MAX_LENGTH = 64;

    private static final String SSL_TYPE;
    private static final boolean SSL_DEBUG;

    static {

        SSL_TYPE = WebpayResource.getProperty("SSL_TYPE", "matrix.net.sslType", "TLSv1.2");

        SSL_DEBUG = Boolean.valueOf(WebpayResource.getProperty("SSL_DEBUG", "matrix.net.debug", "false"));

    }

    private static HashMap<String, String> transactionTypeTimeOutOverride;

    static {
        // An unset property yields an empty string and so no per-type overrides.
        transactionTypeTimeOutOverride = WebpayResource.getPropertyMap(
                WebpayResource.getPropertyList(
                        WebpayResource.getResource("READ_TIMEOUT_BY_TRANSACTION_TYPE", "")), "=");
    }

    /**
     * One generator is shared by the socket factories of all instances.
     */
    private static SecureRandom randomkey;

    //Connection options to be used for connecting to the server
    private ConnectionOptions connectionOptions = null;

    //Port the server is listening on
    private int serverPort;

    //Names of the host servers in order that they should be connected to.
    private String[] servers;

    /**
     * The client identification number as allocated by the payment provider.
     */
    private String clientID;

    /**
     * The path of the certificate key store.
     */
    private String certificatePath;

    /**
     * The certificate key store format, e.g. JKS.
     */
    private String storeFormat;

    /**
     * The certificate passphrase.
     */
    private String certificatePassphrase;

    /**
     * The specific alias to use when retrieving a certificate from the keystore
     */
    private String alias;

    /**
     * Transaction Reference
     */
    private String lastTxnRef = "";

    /**
     * Connection to WebPay
     */
    private WebpayConnection connection;

    /**
     * The collection of key/ values to be sent to the payment server.
     */
    private TransactionBundleClient bundle = new TransactionBundleClient();

    /**
     * The collection of key/ values received from the payment server.
     */
    private TransactionBundleClient results = new TransactionBundleClient();

    /**
     * Holder to store any Exception that occurs during static initialization.
     * This variable/ field is needed as the constructor call for the event may
     * be some way after the static block would have been run. The exception is
     * thrown when a constructor is called.
     */
    private static Exception staticException;

    private static final String TXNREFERENCE = "TXNREFERENCE";

    private static final String DETOKENISE = "DETOKENISE";

    private static final String NA = "NA";

    /**
     * The transaction reference returned by the init transaction
     */
    private String initTxnReference;

    private static final int STATUS_RETRY_LIMIT = 3;

    /**
     * The Client Connection Manager
     */
    private ClientConnectionManager clientConnectionManager;

    static
    {
        logger.log(Level.FINEST, "Initiate SSL Sessions");

        try {
            randomkey = ClientUtil.getSecureRandom();

            // This sets a JVM-wide system property, so SSL debug output covers every connection in
            // the process, not just this client's.
            if(SSL_DEBUG) {
               System.setProperty("javax.net.debug","all");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, STATIC_BLOCK_EXCEPTION, e);
            // The exception is kept instead of rethrown so the class still loads; construction
            // reports it.
            staticException = e;
        }
        logger.log(Level.FINEST, "SSL Sessions Initiated");
    }

    /**
     * Constructor using a JKS key store.
     *
     * @param clientID - the allocated customer number/client ID. - Mandatory
     * @param certificatePath - the certificate key store filename. - Mandatory
     * @param certificatePassphrase - the passphrase for use with the
     * certificate. - Mandatory
     */
    public Webpay(String clientID, String certificatePath, String certificatePassphrase) throws Exception {
        initWebpay(clientID, certificatePath, JKS, certificatePassphrase, null);
    }

    /**
     * Constructor.
     *
     * @param clientID - the allocated customer number/client ID. - Mandatory
     * @param certificatePath - the certificate key store filename. - Mandatory
     * @param storeFormat - the type of keystore used to store the certificate
     * & private key, e.g. JKS (java keystore) - Mandatory
     * @param certificatePassphrase - the passphrase for use with the
     * certificate. - Mandatory
     */
    public Webpay(String clientID, String certificatePath, String storeFormat, String certificatePassphrase)
            throws Exception {
        initWebpay(clientID, certificatePath, storeFormat, certificatePassphrase, null);
    }

    /**
     * Constructor.
     *
     * @param clientID - the allocated customer number/client ID. - Mandatory
     * @param certificatePath - the certificate key store filename. - Mandatory
     * @param storeFormat - the type of keystore used to store the certificate
     * & private key, e.g. JKS (java keystore) - Mandatory
     * @param certificatePassphrase - the passphrase for use with the
     * certificate. - Mandatory
     * @param alias - alias of the certificate that you want to retrieve from
     * keystore
     */
    public Webpay(String clientID, String certificatePath, String storeFormat, String certificatePassphrase, String alias)
            throws Exception {
        initWebpay(clientID, certificatePath, storeFormat, certificatePassphrase, alias);
    }

    /**
     * Initialise the WebPay class
     *
     * @param clientID - the allocated customer number/client ID. - Mandatory
     * @param certificatePath - the certificate key store filename. - Mandatory
     * @param storeFormat - the type of keystore used to store the certificate
     * & private key, e.g. JKS (java keystore) - Mandatory
     * @param certificatePassphrase - the passphrase for use with the
     * certificate. - Mandatory
     * @param alias alias of certificate in keystore (Optional)
     */
    protected final void initWebpay(String clientID, String certificatePath, String storeFormat, String certificatePassphrase, String alias)
            throws Exception {
        this.clientID = clientID;
        this.certificatePath = certificatePath;
        this.storeFormat = storeFormat;
        this.certificatePassphrase = certificatePassphrase;
        this.alias = alias;

        this.setClientConnectionManager();

        // A failure captured by the static initialiser surfaces here, so every constructor throws
        // that same exception and the default bundle is never filled.
        if (staticException != null) {
            throw staticException;
        }

        // These values are set at construction, so a later put with the same key replaces them.
        this.initialiseDefaultBundleValues();
    }

    /**
     * Configures the connectionOptions from the certificate key store,
     * password, key store format, servers and port, if not already configured.
     *
     * @param password the password needed to use the certificate passed in
     * @param fileName the path to the certificate
     * @param keyStoreFormat the format of the key store
     * @param serverIDs the list of the servers to use
     * @param portNumber the port to use
     * @param alias the alias of the certificate in the key store
     * @param transactionType the transaction type used to pick the read timeout
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchProviderException
     * @throws KeyStoreException
     */
    private void setConnectionOptions(String password,
            String fileName, String keyStoreFormat,
            String[] serverIDs, int portNumber, String alias, String transactionType)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, GeneralSecurityException, IOException,
            KeyManagementException, NoSuchProviderException, KeyStoreException {

        // Options are built only on the first call for this instance and reused afterwards, so the
        // key store, servers, port and read timeout chosen for the first transaction type apply to
        // every later transaction.
        if (null == connectionOptions) {
            SocketFactory socketFactory = new SocketFactory()
                    .withTrustManagerFactory(TrustManagerFactory.getInstance(TRUSTMANAGER_TYPE))
                    .withSSLType(SSL_TYPE)
                    .withSSLProvider(SSL_PROVIDER)
                    .withTrustManagerType(TRUSTMANAGER_TYPE)
                    .withKeyManagerType(KEYMANAGER_TYPE)
                    .withRandomKey(randomkey);
            // A null passphrase throws here.
            char[] passphrase = password.toCharArray();

            KeyStore keyStore = SSLSocketMaker.openKeyStore(fileName, keyStoreFormat, passphrase);
            // Key joining store path, first server and port, e.g. "store.jks|host1|3006".
            // setServers must have been given at least one name, or indexing the first server
            // throws.
            String key = fileName + "|" + serverIDs[0] + "|" + portNumber;

            Integer timeOutOverride = getTimeOutOverride(transactionType);

            connectionOptions = new ConnectionOptions(key, serverIDs,
                    socketFactory.getSSLFactory(keyStore, fileName, passphrase, alias),
                    timeOutOverride, transactionType, portNumber);
        }

    }

    private void setClientConnectionManager() throws Exception {
        this.clientConnectionManager = ClientConnectionManager.getInstance();
    }

    /**
     * Set up the default values in the bundle, these will be sent to the server
     * with every transaction.
     */
    private void initialiseDefaultBundleValues() {
        this.bundle.put("JVM_VERSION", JVM_VERSION);
        this.bundle.put(VERSION_LABEL, VERSION);
        this.bundle.put(CLIENTTYPE_LABEL, CLIENTTYPE);
        this.bundle.put(CLIENTID_LABEL, clientID);
        // Each request asks the server to keep the socket open, so the connection manager can
        // reuse it.
        this.bundle.put(KEEPALIVE, TRUE);
    }

    /**
     * Execute starts a transaction (handshake) then completes a transaction.
     * The transaction response data is then available to access through the get
     * & getResponseNames methods.
     *
     * @throws IOException
     */
    public void execute() throws ConnectException, IOException {
        // Detokenise requests carry a placeholder transaction reference
        if (DETOKENISE.equals(bundle.get(TRANSACTIONTYPE))) {
            this.put(TXNREFERENCE, NA);
        }

        /*
         * One-phase commit and status transactions are finished by the init
         * request, so no complete request is sent; the connection has already
         * been handed back to the connection manager.
         */

        if (initialiseTransaction()) {
            return;
        }

        try {
            this.completeTransaction();
        } catch (IOException e) {
            this.statusCheck();
        }
    }

    private void statusCheck() throws IOException {
        // Switching the type to STATUS turns the resend into a status query for the same
        // reference, using the reference kept by initialiseTransaction.
        this.put(TRANSACTIONTYPE, STATUS);

        for (int i = 0; i < STATUS_RETRY_LIMIT; i++) {

            logger.log(Level.INFO, "Retry transaction. Attempt: [{0}]. TxnReference: [{1}]", new Object[]{i + 1, this.get(TXNREFERENCE)});

            try {
                this.initTransaction();
                break;
            } catch (IOException ex) {
                logger.log(Level.INFO, "Unable to complete transaction. TxnReference: [{0}]", this.get(TXNREFERENCE));
                if (i == STATUS_RETRY_LIMIT - 1) {
                    throw ex;
                }
            }
        }
    }

    private void completeTransaction() throws IOException {
        try {
            logger.log(Level.FINE, "Complete Transaction. TxnReference: [{0}]", this.get(TXNREFERENCE));
            this.sendCompleteTransaction();
        } catch (IOException e1) {
            logger.log(Level.WARNING, "IOException during complete Transaction: {0}. TxnReference: [{1}]",
                    new Object[]{e1.getMessage(), this.get(TXNREFERENCE)});
            // The socket is closed rather than pooled because its state after a failed exchange is
            // unknown. The caller then runs the status check.
            this.closeConnection();
            throw e1;
        }
    }

    /**
     * Sets up the connection options and sends the init transaction request.
     * When the response shows a one-phase commit, or the request was a status
     * request, no complete request is needed: the connection is handed back to
     * the connection manager and true is returned. Otherwise the transaction
     * reference from the response is kept for the complete request.
     *
     * @return true if no complete request is needed
     * @throws IOException if the key store cannot be opened, or no transaction
     * reference was returned by the init transaction
     */
    private boolean initialiseTransaction() throws IOException {
        // set up the connection options
        try {
            setConnectionOptions(certificatePassphrase, certificatePath, storeFormat, servers, serverPort, alias, bundle.get(TRANSACTIONTYPE));
        } catch (UnrecoverableKeyException ex) {
            logger.log(Level.SEVERE, "", ex);
            throw new IOException(ex.getMessage(), ex);
        } catch (GeneralSecurityException ex) {
            logger.log(Level.SEVERE, "", ex);
            throw new IOException(ex.getMessage(), ex);
        }

        // Clear any reference from an earlier transaction so the init request does not send it.
        this.initTxnReference = "";

        String initTransactionResult = this.initTransaction();

        // One-phase commit and status responses end the exchange, so the connection goes back to
        // the pool here instead of after a complete request.
        if ("true".equalsIgnoreCase(results.get(ONEPHASECOMMIT)) || STATUS.equalsIgnoreCase(bundle.get(TRANSACTIONTYPE))) {

            ClientConnectionManager.put(connectionOptions, connection);
            return true;

        }

        // A null result means the server answered with an error bundle. results already holds it,
        // so the response code and text can be logged before failing.
        if (initTransactionResult == null) {
            logger.log(Level.INFO, "ResponseCode=[{0}];ResponseText=[{1}];Error=[{2}]",
                    new Object[]{this.get("RESPONSECODE"), this.get("RESPONSETEXT"), this.get(ERROR)});
            throw new IOException(TXNREFERENCE_ERROR);
        } else {
            logger.log(Level.FINE, "Transaction Initialised: TxnReference: [{0}]", this.get(TXNREFERENCE));
        }

        //Set Transaction Reference from response to use in complete request.
        this.initTxnReference = this.get(TXNREFERENCE);
        return false;
    }

    /**
     * Initialise a web pay transaction. Sets the TXNREF in the bundle if there
     * is one. If an exception occurs, it may mean that a stale connection was
     * encountered this will create a new fresh connection.
     *
     * @return String - the transaction reference, or null if the server
     * returned an error
     * @throws IOException
     */
    public String initTransaction() throws ConnectException, IOException {
        // The reference is empty on the first init, because initialiseTransaction clears it. It is
        // only set during the status retry, so the status request names the transaction being
        // checked.
        if (initTxnReference != null && initTxnReference.length() > 0) {
            logger.log(Level.FINE, "Adding TXNREF to transaction bundle");
            bundle.put(TXNREFERENCE, initTxnReference);
        }

        String txr;

        // A pooled connection may have gone stale. Any exception, or a null reference without a
        // server ERROR, triggers exactly one resend on a fresh connection. A failure on that
        // resend propagates to the caller.
        try {
            txr = this.sendInitTransact(false);
            // A null reference with ERROR set is a server-reported error: it is returned as null
            // and not retried.
            if (txr == null && this.get(ERROR) == null) {
                throw new Exception();
            }
        } catch (Exception ioe) {
            logger.log(Level.FINE, "Stale Connection Encountered - Retrying...[{0}]", ioe.getMessage());
            txr = this.sendInitTransact(true);
        }
        return txr;
    }

    private void closeConnection() throws IOException {
        if (null != this.connection) {
            this.connection.getSocket().close();
        }
    }

    /**
     * Send a string to the server.
     *
     * @param String the string to be sent to the server.
     * @throws IOException
     */
    public void send(String data) throws IOException {
        // getBytes uses the platform default charset, the same one the reader in WebpayConnection
        // decodes with.
        this.connection.getBufferedOutputStream().write(data.getBytes());
        this.connection.getBufferedOutputStream().flush();
    }

    private String sendInitTransact(boolean freshConnection) throws IOException {

        this.setConnection(freshConnection);

        this.send(this.bundle.toEndString());

        return this.readInitTransactionBundle();
    }

    private String readInitTransactionBundle() throws IOException {

        TransactionBundleClient txnb = TransactionBundleClient.getTransactionBundle(this.connection.getBufferedInputStreamReader());

        // On an error the response still replaces results so callers can read it, but lastTxnRef
        // keeps its previous value.
        if (txnb.getError() != null) {

            this.results = txnb;

            return null;
        }
        this.lastTxnRef = txnb.getTxnReference();
        this.results = txnb;

        return lastTxnRef;

    }

    private void setConnection(boolean freshConnection) throws ConnectException {
        // A fresh connection bypasses the pool. Otherwise the manager hands back a pooled
        // connection for these options.
        this.connection = (freshConnection) ? ClientConnectionManager.createConnection(connectionOptions) : ClientConnectionManager.get(connectionOptions);
    }

    /**
     * Send a complete transaction to the server. This makes the assumption that
     * the connection to the server is still there, the initTransaction method
     * needs to have been run prior to this method.
     *
     * @throws IOException
     */
    public void sendCompleteTransaction() throws IOException {

        // The complete request carries only the reference from the init response, e.g.
        // "TXNREFERENCE=123".
        TransactionBundleClient txnb = new TransactionBundleClient(TXNREFERENCE_LABEL + this.lastTxnRef);
        this.send(txnb.toEndString());

        this.results = TransactionBundleClient.getTransactionBundle(this.connection.getBufferedInputStreamReader());

        // The connection is returned to the pool only after the response is read. On an
        // IOException, completeTransaction closes the socket instead, so it is never pooled again.
        ClientConnectionManager.put(this.connectionOptions, this.connection);
    }

    /**
     * Output the webpay client bundle & response values in a string format.
     *
     * @return String - Output of the Transaction data.
     */
    @Override
    public String toString() {
        // Shows both bundles unfiltered, with CRLF replaced.
        return toString(true, true, false, false, "", "");
    }

    /**
     * Output the webpay client bundle & response values in a string format;
     * using the supplied, filter value to display only those fields in either
     * the input or output bundle.
     *
     * @param String - List of the key names separated by a comma. eg
     * 'RESPONSECODE, TXNREFERENCE'
     * @return String - Output of the Transaction data.
     */
    public String toString(String filterBundle) {
        // The same filter is applied to both the request and the response bundle.
        return toString(true, true, true, true, filterBundle, filterBundle);
    }

    /**
     * Output the webpay client bundle & response values in a string format;
     * using the supplied, filter value to display only those fields in either
     * the input or output bundle.
     *
     * @param String - List of the input bundle key names separated by a comma.
     * If null or empty, then not shown.
     * @param String - List of the output bundle key names separated by a comma.
     * If null or empty, then not shown.
     * @return String - Output of the Transaction data.
     */
    public String toString(String inputBundleFilter, String outputBundleFilter) {
        boolean showInputBundle = false;
        boolean showOutputBundle = false;

        // A null or empty filter hides that bundle entirely rather than showing it unfiltered.
        if (hasValue(inputBundleFilter)) {
            showInputBundle = true;
        }
        if (hasValue(outputBundleFilter)) {
            showOutputBundle = true;
        }
        return toString(showInputBundle, showOutputBundle, true, true, inputBundleFilter, outputBundleFilter);
    }

    /**
     * Output the webpay client bundle & response values in a string format;
     * using the supplied, filter value to display only those fields in either
     * the input or output bundle.
     *
     * @param showInputBundle
     * @param showOutputBundle
     * @param filterInputBundle
     * @param filterOutputBundle
     * @param inputBundleFilter
     * @param outputBundleFilter
     * @return
     */
    public String toString(boolean showInputBundle, boolean showOutputBundle, boolean filterInputBundle, boolean filterOutputBundle, String inputBundleFilter, String outputBundleFilter) {
        StringBuilder webpayToString = new StringBuilder();

        webpayToString.append("Webpay Transaction Bundle{");

        if (showInputBundle) {

            webpayToString.append(" INPUT[");
            if (!filterInputBundle) {
                webpayToString.append(this.getCleanValue(this.bundle.toString()));
            } else {
                webpayToString.append(this.getFilteredBundle(this.bundle, inputBundleFilter));
            }

            webpayToString.append("]");
        }
        if (showOutputBundle) {
            webpayToString.append(" OUTPUT[");
            if (!filterOutputBundle) {
                webpayToString.append(this.getCleanValue(this.results.toString()));
            } else {
                webpayToString.append(this.getFilteredBundle(this.results, outputBundleFilter));
            }
            webpayToString.append("]");
        }

        if (!showInputBundle && !showOutputBundle) {
            webpayToString.append(" INPUT and OUTPUT data not shown. ");
        }

        webpayToString.append("}");

        return webpayToString.toString();
    }

    /**
     * Filters passed in bundle data base on values of the filter string. The
     * filter string is a comma delimited list of key names to filter by. After
     * Filtering, the output is a semi-colon (;) delimited string.
     *
     * @param TransactionBundleClient
     * @param filter
     * @return
     */
    private String getFilteredBundle(TransactionBundleClient theBundle, String filter) {

        StringBuilder theString = new StringBuilder();
        theString.append("(FILTERED);");

        // The filter must not be null. Items are trimmed and upper-cased, e.g. "
        // responsecode,TxnReference" looks up RESPONSECODE and TXNREFERENCE. Keys with no or empty
        // values are left out.
        String[] filterList = filter.split(",");

        for (String filterItem : filterList) {

            String theFilterItem = filterItem.toUpperCase().trim();
            String theValue = theBundle.get(theFilterItem);
            if (hasValue(theValue)) {
                // Printed as the bundle prints a field: card numbers masked, passwords as X, expiry
                // date and CVC2 left out.
                TransactionBundleClient field = new TransactionBundleClient();
                field.put(theFilterItem, theValue);
                theString.append(this.getCleanValue(field.toString()));
            }
        }

        return theString.toString();
    }

    /**
     * Replaces CRLF with a semi-colon (;).
     *
     * @param String
     * @return string
     */
    private String getCleanValue(String theValue) {

        String retValue = "";

        if (theValue != null && theValue.length() > 0) {
            // CRLF becomes ";" so a bundle prints on one line, e.g. "A=1\r\nB=2" gives "A=1;B=2".
            // A lone "\n" is kept.
            retValue = theValue.replace("\r\n", ";");
        }

        return retValue;
    }

    /**
     * Check to see if the passed in string is a null or zero-length string.
     * Returns true if a non-zero length string, otherwise false;
     *
     * @param theValue
     * @return
     */
    private boolean hasValue(String theValue) {

        boolean hasValue = false;

        if (theValue != null && theValue.length() > 0) {
            hasValue = true;
        }

        return hasValue;
    }

    /**
     * Output the webpay client bundle.
     *
     * @return The output of the webpay client bundle.
     */
    public String toStringSimple() {
        return bundle.toString();
    }

    /**
     * Returns the output bundle.
     *
     * @return The output bundle.
     */
    public TransactionBundleClient getBundle() {
        // Returns the response bundle, not the request bundle filled by put.
        return results;
    }

    /**
     * Inserts a key/ value pair into the bundle, this is typically used prior
     * to sending a transaction.
     *
     * @param Key
     * to place in the bundle.
     * @param Value
     * for the item using the key.
     */
    public void put(String name, String value) {
        bundle.put(name, value);
    }

    /**
     * Get the named value from the bundle. Used after a transaction has been
     * completed to retrieve the response values.
     *
     * @param string - The name of the item to retrieve.
     * @return String - The value of the item requested.
     */
    public String get(String name) {
        if (results == null) {
            return null;
        }
        return results.get(name);
    }

    /**
     * Get the names of the response data items retrieved from the server.
     *
     * @return String[] - The names of the response items.
     */
    public String[] getResponseNames() {
        if (results == null) {
            return new String[0];
        } else {
            return results.getNames();
        }
    }

    /**
     * Set the array of server names, in the order they should be connected to.
     *
     * @param string [] - An array containing the names of the servers.
     */
    public void setServers(String[] servers) {
        this.servers = servers;
    }

    /**
     * Sets the port to use when connecting to the host.
     *
     * @param String
     */
    public void setPort(String port) {
        // Non-numeric text throws NumberFormatException and leaves the port unchanged.
        serverPort = Integer.parseInt(port);
    }

    /**
     * Sets the port to use when connecting to the host.
     *
     * @param int
     */
    public void setPort(int port) {
        serverPort = port;
    }

    /**
     * No longer has any effect.
     *
     * @param int - ignored.
     */
    @Deprecated
    public void setDebugLevel(int level) {
    }

    /*
     * Gets the Webpay API version to use from the manifest, falling back to
     * the configured version when the manifest gives none.
     */

    private static String getWebpayApiVersion() {

        String apiVersion = null;

        if (getVersionFromManifest) {
            apiVersion = ManifestHelper.getApiVersion(Webpay.class);
        }

        // A null or empty manifest version falls back to the configured VERSION, "vX.Y.Z" by
        // default.
        if (apiVersion == null || apiVersion.length() < 1) {
            apiVersion = VERSION_FALLBACK;
        }

        if (apiVersion.length() > VERSION_MAX_LENGTH) {
            apiVersion = apiVersion.substring(0, VERSION_MAX_LENGTH);
        }

        return apiVersion;

    }

    private static String getJvmVersion() {
        return System.getProperty("java.version");
    }

    private static HashMap<String, String> getPropertyMap(String[] array, String splitter) {

        HashMap<String, String> tmp = new HashMap<>();

        for (String element : array) {
            String[] property = element.split(splitter);
            tmp.put(property[0], property[1]);
        }

        return tmp;
    }

    /**
     * The read timeout for a type comes from READ_TIMEOUT_BY_TRANSACTION_TYPE, split on "=", e.g.
     * "STATUS=60000" gives 60000 for STATUS. A missing, empty, non-numeric, zero or negative value
     * falls back to READ_TIMEOUT.
     */
    private Integer getTimeOutOverride(String transactionType) {
        String override = transactionTypeTimeOutOverride.get(transactionType);
        int timeOut = 0;
        if (null != override && !override.equals("")) {
            try {
                timeOut = Integer.parseInt(override);
            } catch (NumberFormatException ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
        return (timeOut > 0) ? timeOut : READ_TIMEOUT;
    }
}
