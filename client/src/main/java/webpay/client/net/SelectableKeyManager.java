/*
 * Pins TLS key selection to one keystore alias, set through init, which must run before any other
 * method because each of them reads the keystore and alias stored there. Every alias query returns
 * that single alias whatever key type or issuers are asked for. getPrivateKey unlocks the key
 * under that alias with the stored password. getCertificateChain re-parses the alias's chain
 * through a certificate factory shared by all instances. Keystore and certificate errors are
 * logged and returned as null instead of being thrown.
 */
package webpay.client.net;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509KeyManager;

public class SelectableKeyManager implements X509KeyManager {

	private String alias;
	   private KeyStore keystore;
	   /**
	    * Kept as the same array the caller passed in, not a copy, and used only to unlock the
	    * private key.
	    */
	   private char[] password;
	   /**
	    * Created once in the static block below; it stays null if the SUN provider or the X.509
	    * type cannot be obtained, because those errors are only logged.
	    */
	   private static CertificateFactory cf;
	   private static final String SINGLE_QUOTE = "'";
	   private static final String NO_KEY = "Unable to retrieve private key for '";
	   private static final String NO_CHAIN = "Unable to get certificate chain for alias '";
	   private static final String  NO_FACTORY= "Unable to initialise CertificateFactory ";
	   private static final String X_509= "X.509";
	   private static final String SUN= "SUN";
		private static final char DOT =  '.';

	   private static final Logger logger = Logger.getLogger(SelectableKeyManager.class.getName());

	   static{
			try {
				cf = CertificateFactory.getInstance(X_509, SUN);
			} catch (NoSuchProviderException e) {
			     logger.log(Level.SEVERE,NO_FACTORY,e);
			} catch (CertificateException e) {
			     logger.log(Level.SEVERE,NO_FACTORY,e);
			}
		}


	   /**
	    * Initialise the Key Store, the alias and the password
	    * @param keystore The key store to take the certificate from
	    * @param alias The alias of the certificate
	    * @param password The password of the private key
	    */
	   public void init(KeyStore keystore, String alias, char[] password){
	      this.keystore = keystore;
	      this.alias = alias;
	      this.password = password;
	   }

	   @Override
	   public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
	                                   Socket socket) {
	         // The requested key types, issuers and socket are ignored, so the handshake always
	         // gets the alias from init, even when that alias is null.
	         return alias;
	   }

	   @Override
	   public String chooseServerAlias(String keyType, Principal[] issuers,
	                                   Socket socket) {
	      return alias;
	   }

	   @Override
	   public X509Certificate[] getCertificateChain(String keyType) {
	      try {
	    	  Certificate[] certs;
	    	  // For an ERACOM provider, an alias with a '.' suffix takes its chain from the part before the first '.'
	    	  if (keystore.getProvider().toString().contains("ERACOM") && alias.indexOf(DOT) != -1) {
	    		// Example: an alias of "sig.2" reads its chain from the entry "sig".
	    		certs = keystore.getCertificateChain(alias.substring(0, alias.indexOf(DOT)));
	    	  }
	    	  else {
	    		certs = keystore.getCertificateChain(alias);
	    	  }


	         // A missing or empty chain is logged and returned as null rather than as an empty
	         // array.
	         if(certs == null || certs.length < 1) {
	             logger.log(Level.SEVERE,NO_CHAIN + alias + SINGLE_QUOTE);
	            return null;
	         }


	         X509Certificate[] retCerts = new X509Certificate[certs.length];
	         for(int i=0;i<certs.length;i++) {
	            // Each certificate is rebuilt from its encoded bytes, so the result holds
	            // X509Certificate objects made by the shared factory, whatever class the keystore
	            // returned.
	            ByteArrayInputStream bais =
	               new ByteArrayInputStream((certs[i]).getEncoded());
	            retCerts[i] = (X509Certificate)cf.generateCertificate(bais);
	         }
	         return retCerts;
	      }catch(KeyStoreException kse) {
	         logger.log(Level.SEVERE,NO_CHAIN + alias + SINGLE_QUOTE, kse);
	         return null;
	      }catch(CertificateException ce) {
	         logger.log(Level.SEVERE,NO_CHAIN + alias + SINGLE_QUOTE, ce);
	         return null;
	      }
	   }

	   @Override
	   public String[] getClientAliases(String keyType, Principal[] issuers) {
	      return new String[] { alias };
	   }


	   @Override
	   public PrivateKey getPrivateKey(String keyType) {
	      try {
	         // keyType is ignored; getKey returns null when the alias has no key entry.
	         return (PrivateKey)keystore.getKey(alias, password);
	      }catch(KeyStoreException kse) {
	    	  logger.log(Level.SEVERE,NO_KEY + alias + SINGLE_QUOTE, kse);
	         return null;
	      }catch(NoSuchAlgorithmException nsae) {
	    	  logger.log(Level.SEVERE,NO_KEY + alias + SINGLE_QUOTE, nsae);
	         return null;
	      }catch(UnrecoverableKeyException uke) {
	    	  logger.log(Level.SEVERE,NO_KEY + alias + SINGLE_QUOTE, uke);
	         return null;
	      }
	   }

	   @Override
	   public String[] getServerAliases(String keyType, Principal[] issuers) {
	     return new String[] { alias };
	   }
}
