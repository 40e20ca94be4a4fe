/*
 * Validates client and server certificate chains by handing each check to the platform's default
 * X509 trust manager, which is looked up again on every call.
 */
package webpay.client;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class ThyX509TrustManager
    implements  X509TrustManager
{

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // No issuer list is advertised; only the delegated checks decide trust.
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType ) 
        throws CertificateException {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) 
        throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    /**
     * Platform default trust manager, used to validate certificate chains.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Lookup failures are rethrown as CertificateException, which both check methods
            // declare, so a failed lookup rejects the chain.
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509TrustManager.
        throw new CertificateException("No default X509TrustManager available");
    }
}
