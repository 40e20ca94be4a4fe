/*
 * Pools client sockets to payment servers and hands them out per request. get finds a queue in a
 * static four-level map (timeout, first server, port, connection key) and polls a cached
 * connection. It opens a fresh connection instead when the queue has none, when the polled one is
 * past its random lifetime, or when the queue is below the configured minimum. put gives a
 * connection back to its queue, or closes it when the queue is full or pooling is off. getInstance
 * should run first, because its constructor checks the expiry spread and sets the lifetime bounds
 * that randomInt reads.
 */
package webpay.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import webpay.client.utils.WebpayResource;

public class ClientConnectionManager {

    /**
     * Cache connection pool, keyed as follows:
     * 
     * <pre>
     *      [socket timeout]
     *      |--- [first server address]
     *           |--- [port]
     *                |--- [connection key]
     *                     |--- ConcurrentLinkedQueue&lt;WebpayConnection&gt;</pre>
     */
    protected static HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>>>> connectionsMap = new HashMap<Integer, HashMap<String, HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>>>>();
    private static final String CONNECT_ERROR = "Failed connecting to: ";
    private static final boolean USE_SSL = Boolean.valueOf(WebpayResource.getResource("USE_SSL", "true"));
    /**
     * Connect timeout in milliseconds. It is passed to the socket connect and is also the read
     * timeout during the SSL handshake.
     */
    private static final long CONNECTION_TIMEOUT = WebpayResource.getResource("CONNECTION_TIMEOUT", 5000);
    
    public static String[] PROTOCAL_LIST = WebpayResource.getPropertyList(WebpayResource.getProperty("PROTOCOL_LIST", "matrix.net.protocolList",""));
    public static final String[] CIPHERS_LIST = WebpayResource.getPropertyList(WebpayResource.getProperty("CIPHERS_LIST","matrix.net.ciphersList",""));
    
    /**
     * Not final, because the constructor may raise it to MINIMUM_CONNECTION_POOL_SIZE. put keeps
     * each queue at or below this size.
     */
    private static int MAXIMUM_POOL_SIZE = WebpayResource.getResource("CONNECTION_CACHE_SIZE",10);
    private static final boolean ENABLE_CONNECTION_POOL = Boolean.valueOf(WebpayResource.getResource("ENABLE_CONNECTION_CACHE", "true"));
    private static final boolean ENABLE_CONNECTION_EXPIRY_SPREAD = Boolean.valueOf(WebpayResource.getResource("ENABLE_CONNECTION_EXPIRY_SPREAD", "true"));
    private static final boolean ENABLE_MINIMUM_CONNECTION_POOL_SIZE = Boolean.valueOf(WebpayResource.getResource("ENABLE_MINIMUM_CONNECTION_CACHE_SIZE", "false"));
    /**
     * When the minimum is enabled and a queue is smaller than this, get puts the polled connection
     * back and opens a new one, so the pool grows toward this size.
     */
    private static final int MINIMUM_CONNECTION_POOL_SIZE = Integer.parseInt(WebpayResource.getResource("MINIMUM_CONNECTION_CACHE_SIZE", "20"));
    /**
     * Expected as two comma-separated whole seconds, minimum then maximum, such as "30,60".
     */
    private static final String CONNECTION_EXPIRY_SPREAD  = WebpayResource.getResource("CONNECTION_EXPIRY_SPREAD", "");
    /**
     * Lifetime bounds in seconds, set only by the constructor; both stay 0 until getInstance has
     * run.
     */
    private static int minimumConnectionExpirySpread;
    private static int maximumConnectionExpirySpread;
    
    private static final Logger logger = Logger.getLogger(ClientConnectionManager.class.getName());
    private static ClientConnectionManager clientConnectionManager = null;
    
    private ClientConnectionManager() throws Exception {
        // Applies only when ENABLE_MINIMUM_CONNECTION_POOL_SIZE is true. For example, with a
        // maximum of 10 and a minimum of 20, the maximum becomes 20.
        if(ENABLE_MINIMUM_CONNECTION_POOL_SIZE && MAXIMUM_POOL_SIZE > 0 && MAXIMUM_POOL_SIZE < MINIMUM_CONNECTION_POOL_SIZE){
            logger.log(Level.WARNING, "Connection Poolsize is configured at a value less than the minimum connection poolsize. Setting Poolsize = minimum Poolsize");
            MAXIMUM_POOL_SIZE = MINIMUM_CONNECTION_POOL_SIZE;
        }
        // Must run before any connection is created, so that randomInt uses the configured bounds.
        setExpirySpreadMinMax();
    }

    /**
     * Synchronized so that the constructor, which rewrites MAXIMUM_POOL_SIZE and the spread
     * bounds, runs once. If the constructor throws, the field stays null and the next call tries
     * again.
     */
    public static synchronized ClientConnectionManager getInstance() throws Exception {
        if (null == clientConnectionManager) {
            clientConnectionManager = new ClientConnectionManager();
        }
        return clientConnectionManager;
    }

    /**
     * Returns a connection to its key's queue. When the queue already holds MAXIMUM_POOL_SIZE
     * entries, or the pool is disabled, the connection is not added and is closed. Synchronized on
     * the class, like createConnectionMap, so that two threads cannot register the same key.
     */
    public static synchronized void put(ConnectionOptions connectionOptions, WebpayConnection connection) {
        if (ENABLE_CONNECTION_POOL) {
            HashMap<String, ConcurrentLinkedQueue<WebpayConnection>> connections = createConnectionMap(connectionOptions);
            if (connections.containsKey(connectionOptions.getKey())) {
                ConcurrentLinkedQueue<WebpayConnection> queue = connections.get(connectionOptions.getKey());
                if (shouldAddToPool(queue)) {
                    queue.add(connection);
                } else {
                    close(connection);
                }
            } else {
                ConcurrentLinkedQueue<WebpayConnection> queue = new ConcurrentLinkedQueue<WebpayConnection>();
                if (shouldAddToPool(queue)) {
                    queue.add(connection);
                } else {
                    close(connection);
                }
                // The new queue is registered even when the connection was closed, for example
                // when the maximum is 0.
                connections.put(connectionOptions.getKey(), queue);
            }
        } else {
            close(connection);
        }

    }

    /**
     * A failure to close is ignored; the connection is dropped either way.
     */
    private static void close(WebpayConnection connection) {
        try {
            connection.getSocket().close();
        } catch (IOException e) {
            // already unusable
        }
    }

    /**
     * With MAXIMUM_POOL_SIZE 10, a queue of 9 accepts one more connection and a queue of 10
     * rejects it.
     */
    private static boolean shouldAddToPool(ConcurrentLinkedQueue<WebpayConnection> queue) {
        return queue.size() < MAXIMUM_POOL_SIZE;
    }

    /**
     * Walks the nested map by timeout, first server and port, creates each level that is missing,
     * and returns the map from connection key to queue. Only servers[0] keys the pool, so options
     * that differ only in later servers share queues. Example: timeout 30000, server "a", port 443
     * creates connectionsMap[30000]["a"][443] on first use and returns that same inner map
     * afterwards.
     */
    private static synchronized HashMap<String, ConcurrentLinkedQueue<WebpayConnection>> createConnectionMap(
            ConnectionOptions connectionOptions) {
        
        HashMap<String, HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>>> timeout = connectionsMap.get(connectionOptions.getTimeOut());
        if(null == timeout){
            timeout = new HashMap<String, HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>>>();
            connectionsMap .put(connectionOptions.getTimeOut(), timeout);
        }
        
        HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>> server = timeout.get(connectionOptions.getServers()[0]);
        if(null ==server) {
            server = new HashMap<Integer, HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>>();
            timeout.put(connectionOptions.getServers()[0], server);
        }

        HashMap<String, ConcurrentLinkedQueue<WebpayConnection>> port = server.get(connectionOptions.getPort());
        if(null == port){
            port = new HashMap<String, ConcurrentLinkedQueue<WebpayConnection>>();
            server.put(connectionOptions.getPort(), port);
        }
        return port;
    }

    /**
     * Returns a pooled connection for the key when one is usable, otherwise a new one from
     * createConnection, which can throw ConnectException. The connection returned has been taken
     * out of the queue, and callers hand it back with put.
     */
    public static WebpayConnection get(ConnectionOptions connectionOptions) throws ConnectException {
        if (ENABLE_CONNECTION_POOL) {
            HashMap<String, ConcurrentLinkedQueue<WebpayConnection>> connections = createConnectionMap(connectionOptions);
            ConcurrentLinkedQueue<WebpayConnection> queue;
            synchronized (ClientConnectionManager.class) {
                queue = connections.get(connectionOptions.getKey());
            }
            WebpayConnection connection;
            if(null != queue){
                // poll removes the connection atomically, so two threads cannot receive the same
                // pooled connection.
                connection = queue.poll();
                if(shouldCreateNewConnection(connection, queue)) {
                    connection = createConnection(connectionOptions); 
                }
            } else {
                connection = createConnection(connectionOptions); 
                // An empty queue is registered so that a later put for this key finds it, unless a
                // put has registered one meanwhile.
                synchronized (ClientConnectionManager.class) {
                    if (!connections.containsKey(connectionOptions.getKey())) {
                        connections.put(connectionOptions.getKey(), new ConcurrentLinkedQueue<WebpayConnection>());
                    }
                }
            }
            return connection;
        } else {
            return createConnection(connectionOptions);
        }
    }

    /**
     * Decides whether get must open a new connection instead of using the polled one, and disposes
     * of the polled one. Example with the spread on: a connection created 40 s ago with a lifetime
     * of 30000 ms is expired, so unless the minimum rule applies it is closed and true is
     * returned. With the minimum on and set to 20, a queue of 5 after the poll gets the connection
     * back, expired or not, and true is returned so the pool gains a new connection.
     */
    private static boolean shouldCreateNewConnection(WebpayConnection connection, ConcurrentLinkedQueue<WebpayConnection> queue) {
        if (null ==connection) {
            return true;
        } 
        boolean isExpired = false;
        // With the spread off, isExpired stays false and age alone never replaces a connection.
        if (ENABLE_CONNECTION_EXPIRY_SPREAD) {
            long now = new Date().getTime();
            long diff = now - connection.getCreatedTime();
            isExpired = diff > connection.getRandomExpiresAfter();
        } 
        
        boolean isMinimumQueueSizeReached = false; 
        if(ENABLE_MINIMUM_CONNECTION_POOL_SIZE) {
            isMinimumQueueSizeReached = queue.size() < MINIMUM_CONNECTION_POOL_SIZE;
            if(isMinimumQueueSizeReached) {
                queue.add(connection);
            }
        }
        
        if (isExpired && !isMinimumQueueSizeReached) {
            // The expired connection is not put back, so it is closed here.
            close(connection);
        }
        return isExpired || isMinimumQueueSizeReached;
    }

    /**
     * The port is parsed from the third "|"-separated field of the key, not taken from getPort. A
     * key with fewer fields, or with a non-numeric third field, throws before the server checks
     * run.
     */
    public static WebpayConnection createConnection(ConnectionOptions connectionOptions) throws ConnectException {
        logger.log(Level.INFO, "Creating new Socket connection.");

        String[] split = connectionOptions.getKey().split("\\|");
        int port = Integer.parseInt(split[2]);
        if (null == connectionOptions.getServers()) {
            throw new ConnectException("No server addresses supplied");
        }

        if (port == 0) {
            throw new ConnectException("No Port supplied");
        }
        
        // Each resolved address of each server is tried in turn, and the first connection is
        // returned. When every one fails, the last failure is thrown.
        String failure = null;
        for (String server : connectionOptions.getServers()) {
            try {
                InetAddress[] ads = InetAddress.getAllByName(server);
                for (InetAddress inet : ads) {
                    try {
                        return USE_SSL ? createSSLSocket(connectionOptions, inet, port, server) : 
                                               createSocket(connectionOptions, inet, port);
                    } catch (IOException e) {
                        logger.log(Level.WARNING, CONNECT_ERROR + inet.getHostAddress(), e);
                        failure = e.getMessage();
                    }
                }
            } catch (UnknownHostException ux) {
                logger.log(Level.WARNING, CONNECT_ERROR + server, ux);
                failure = ux.getMessage();
            }
        }
        
        // An empty server list leaves failure null, so the method returns null without trying
        // anything.
        if (failure != null) {
            throw new ConnectException("Failed connecting to server(s): " + failure);
        }
        return null;
    }

    private static WebpayConnection createSocket(ConnectionOptions connectionOptions, InetAddress inet, int port)
            throws SocketException, IOException {
        // The connect uses CONNECTION_TIMEOUT; later reads use the per-options timeout, which is
        // also the pool's outer key.
        SocketConnector socketConnector = new NonThreadedSocketConnector();
        
        Socket socket = socketConnector.connect(inet, port, CONNECTION_TIMEOUT);
        socket.setSoTimeout(connectionOptions.getTimeOut());
        return new WebpayConnection(socket, randomInt());
    }

    private static WebpayConnection createSSLSocket(ConnectionOptions connectionOptions, InetAddress inet, int port, String server)
    throws SocketException, IOException {
    SocketConnector socketConnector = new NonThreadedSocketConnector();
    // The SSL socket is layered over a plain socket that is already connected. The server name and
    // port are passed on for the session, and the final true makes closing the SSL socket also
    // close the socket beneath it.
    SSLSocket sslSocket = (SSLSocket)(connectionOptions.getSslFactory()).createSocket(socketConnector.connect(inet, port, CONNECTION_TIMEOUT), server, port, true);
    
    
    // When the configured protocol and cipher lists are present, they replace the socket's
    // defaults.
    if (PROTOCAL_LIST != null) {
        sslSocket.setEnabledProtocols(PROTOCAL_LIST);
    }
    
    if (CIPHERS_LIST != null) {
        sslSocket.setEnabledCipherSuites(CIPHERS_LIST);
    }
    
    // Handshake uses the connect timeout, then the socket switches to the configured read timeout.
    sslSocket.setSoTimeout((int)CONNECTION_TIMEOUT);
    sslSocket.startHandshake();
    sslSocket.setSoTimeout(connectionOptions.getTimeOut());
    
    // Each connection draws its own lifetime from randomInt, so connections created together can
    // expire at different times.
    return new WebpayConnection(sslSocket, randomInt());
    }

    /**
     * Parses CONNECTION_EXPIRY_SPREAD only when the spread is enabled; "30,60" sets the bounds to
     * 30 and 60. It throws on anything other than two fields, on a zero in either field, or on a
     * maximum below the minimum. A non-integer field throws NumberFormatException. In every one of
     * these cases getInstance fails.
     */
    private void setExpirySpreadMinMax() throws Exception{
        if(ENABLE_CONNECTION_EXPIRY_SPREAD) {
            String[] split = CONNECTION_EXPIRY_SPREAD.split(",");
            if(split.length != 2) {
                throw new Exception("Invalid number of parameters for CONNECTION_EXPIRY_SPREAD defined in Webpay.properties [" + CONNECTION_EXPIRY_SPREAD + "]");
            }
            
            minimumConnectionExpirySpread = Integer.parseInt(split[0]);
            maximumConnectionExpirySpread = Integer.parseInt(split[1]);
            
            if(minimumConnectionExpirySpread == 0 || maximumConnectionExpirySpread == 0){
                throw new Exception("Invalid parameters CONNECTION_EXPIRY_SPREAD defined in Webpay.properties [" + CONNECTION_EXPIRY_SPREAD + "]");
            }
            
            if(maximumConnectionExpirySpread < minimumConnectionExpirySpread) {
                throw new Exception("Maximum connection spread value greater than minimum value");
            }
        }
    }

    /**
     * Random connection lifetime in milliseconds, between the configured minimum and maximum seconds.
     */
    private static int randomInt() {
        Random rand = new Random();
        // nextInt(max - min + 1) yields 0 to max - min. With bounds 30 and 60 the sum lies in
        // 30..60, so the result lies in 30000..60000 ms. While both bounds are still 0 it yields
        // 0.
        int randomNum = rand.nextInt(maximumConnectionExpirySpread - minimumConnectionExpirySpread + 1) + minimumConnectionExpirySpread;
        return randomNum * 1000;
    }
}
