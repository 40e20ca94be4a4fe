/*
 * Carries the per-request settings that ClientConnectionManager uses to key its pool and open
 * sockets: connection key, server list, SSL factory, read timeout and port.
 */
package webpay.client;

import javax.net.ssl.SSLSocketFactory;

public class ConnectionOptions {

    private String key;
    private String[] servers;
    
    private SSLSocketFactory sslFactory;
    private final Integer timeOutOverride;
    private final String transactionType;
    private final int port;
    
    public ConnectionOptions(String key, String[] servers, SSLSocketFactory sslFactory, Integer timeOutOverride, String transactionType, int port){
        this.key = key;
        this.servers = servers;
        this.sslFactory = sslFactory;
        this.timeOutOverride = timeOutOverride;
        this.transactionType = transactionType;
        this.port = port;
    }
    
    
    /**
     * createConnection parses the connect port from the third "|"-separated field of this key,
     * while getPort only keys the pool.
     */
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String[] getServers() {
        return servers;
    }
    
    public void setServers(String[] servers) {
        this.servers = servers;
    }
    
    public SSLSocketFactory getSslFactory() {
        return sslFactory;
    }


    public void setSslFactory(SSLSocketFactory sslFactory) {
        this.sslFactory = sslFactory;
    }

    /**
     * Used both as the socket read timeout and as the pool's outer key; a null value fails when it
     * is unboxed for setSoTimeout.
     */
    public Integer getTimeOut() {
        return timeOutOverride;
    }


    public String getTransactionType() {
        return transactionType;
    }
    
    public int getPort(){
        return port;
    }
}
