/*
 * Builds SSLSocketFactory instances from a key store, configured through chained with methods
 * before getSSLFactory is called. getSSLFactory caches each factory by certificate path in a
 * static map that every instance shares. Later calls with a cached path get that factory back
 * without reading the key store, alias or passphrase. A new factory comes from an SSLContext of
 * sslType and sslProvider, set up with key managers and trust managers built over the same key
 * store.
 */
package webpay.client;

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

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import webpay.client.net.SelectableKeyManager;

public class SocketFactory 
{
    /**
     * Raw map from certificate path to SSLSocketFactory. It is static, so it outlives each
     * SocketFactory and is keyed by the path alone.
     */
    private static HashMap sslSessions = new HashMap();

    private TrustManagerFactory trustManagerFactory; 
    private SecureRandom randomKey;
    private String sslType;
    private String keyManagerType;
    private String trustManagerType;
    private static final Logger logger = Logger.getLogger(SocketFactory.class.getName());
    private String sslProvider;

    public SocketFactory withTrustManagerFactory(TrustManagerFactory trustManagerFactory) {
        this.trustManagerFactory = trustManagerFactory; 
        return this;
    }

    
    public SocketFactory withSSLType(String sslType){
        this.sslType = sslType;
        return this;
    }
    
    public SocketFactory withSSLProvider(String sslProvider){
        this.sslProvider = sslProvider;
        return this;
    }
    
    public SocketFactory withKeyManagerType(String keyManagerType){
        this.keyManagerType = keyManagerType;
        return this;
    }
    
    public SocketFactory withTrustManagerType(String trustManagerType){
        this.trustManagerType = trustManagerType;
        return this;
    }
    
    public SocketFactory withRandomKey(SecureRandom randomKey) {
        this.randomKey = randomKey;
        return this;
    }

    /**
     * A null certificatePath is a valid HashMap key, so it also caches exactly one factory.
     */
    public SSLSocketFactory getSSLFactory(KeyStore keyStore, String certificatePath, char[] passphrase, String alias)
                    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchProviderException,
                    KeyManagementException {

        // Reuse current socket factory if available.
        if (sslSessions.containsKey(certificatePath)) {
            return ((SSLSocketFactory) sslSessions.get(certificatePath));
        }

        SSLSocketFactory sslSocketFactory = createSocketFactory(alias, keyStore, passphrase);
        sslSessions.put(certificatePath, sslSocketFactory);
        return sslSocketFactory;
    }

    /**
     * Creates a new SSLSocketFactory from the configured SSL context, key managers and trust managers.
     */
    private SSLSocketFactory createSocketFactory(String alias, KeyStore keyStore, char[] passphrase) 
                    throws UnrecoverableKeyException,
                    NoSuchProviderException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException
    {
        // sslType and sslProvider must be set beforehand, since SSLContext.getInstance rejects a
        // null or empty provider name. A null randomKey leaves the context to use its default
        // random source.
        SSLContext sslContext = SSLContext.getInstance(sslType, sslProvider);
        sslContext.init(getKeyManagerFactory(alias, keyStore, passphrase), 
                        getTrustManagerFactory(keyStore), randomKey);
        return sslContext.getSocketFactory();
    }

    private KeyManager[] getKeyManagerFactory(String alias, KeyStore keyStore, char[] passphrase)
                    throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException 
    {
        // Without an alias, every key in the store is offered through a KeyManagerFactory of
        // keyManagerType. With an alias, a SelectableKeyManager is set up with that alias instead.
        if(alias == null) {
            return getKeyManagerFactoryStandard(keyStore, passphrase);
        } else {
            return getSelectableKeyManager(alias, keyStore, passphrase); 
        }
    }
    
    private TrustManager[] getTrustManagerFactory(KeyStore keyStore)
                                    throws NoSuchAlgorithmException, KeyStoreException 
    {
         // A factory given to withTrustManagerFactory is used; otherwise one of trustManagerType.
         if (trustManagerFactory == null) {
             // The created factory is kept on the instance, so later calls reuse it and init sets
             // it up again with the key store passed in.
             trustManagerFactory = TrustManagerFactory.getInstance(trustManagerType);
         }
         // Trust anchors come from the same key store that holds the client keys.
         trustManagerFactory.init(keyStore);
         return trustManagerFactory.getTrustManagers();
    }

    private KeyManager[] getSelectableKeyManager(String alias, KeyStore keyStore, char[] passphrase) {
        logger.log(Level.FINEST, "Using SelectableKeyManager to load key '{0}'", alias);
        SelectableKeyManager selectableKeyManager = new SelectableKeyManager();
        selectableKeyManager.init(keyStore, alias, passphrase);
        return new KeyManager[] { selectableKeyManager };
    }

    private KeyManager[] getKeyManagerFactoryStandard(KeyStore keyStore, char[] passphrase) 
                           throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
        // keyManagerType must be set, because it is the algorithm name passed to getInstance.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerType);
        keyManagerFactory.init(keyStore, passphrase);
        return keyManagerFactory.getKeyManagers();
    }

}
