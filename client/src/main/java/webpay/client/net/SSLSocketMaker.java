package webpay.client.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import webpay.client.utils.ClientUtil;

/**
 * Builds a TLS socket factory from one keystore. sslFactory is static, so each construction
 * replaces the factory that getSocket uses on every instance.
 */
public class SSLSocketMaker {
    private static SSLSocketFactory sslFactory;
    private static SecureRandom randomkey;

    private static final String SSL_TYPE = "TLS";
    private static final String TRUST_MANAGER_INSTANCE = "SunX509";
    private static final String KEY_MANAGER_INSTANCE = "SunX509";
    private static final String KEYSTORE_TYPE = "JKS";

    private static final String EXPLODED = "getSocketFactory() exploded ";
    private static final String GET_SOCKET = "SSLSocketMaker->getSocket(): ";

    private static final String PKCS12_ENDING = ".p12";
    private static final String PKCS11_ENDING = ".p11";
    private static final String PKCS12_TYPE = "PKCS12";
    private static final String PKCS11_TYPE = "PKCS11";
    private static final String JKS_ENDING = ".jks";
    private static final String JKS_TYPE = "JKS";
    private static final String ERR_MULTI_TRIES = "Multiple attempts to open the keystore '";
    private static final String ERR_HAVE_FAILED = "' have failed.";

    private static final String THIS = "matrix.net.SSLSocketMaker";


    private String certificatePath, storeType;
    private char[] passphrase;
    private String alias = "mykey";


    private SSLContext ctx;
    private KeyManagerFactory kmf;
    private TrustManagerFactory tmf;
    private SelectableKeyManager selectableKeyManager = null;
    private KeyStore ks;

    private static final Logger logger = Logger.getLogger(SSLSocketMaker.class.getName());

    static {
        try {
            randomkey = ClientUtil.getSecureRandom();
        } catch (Exception e) {
           logger.log(Level.SEVERE,"Exception initialising Secure Random {0}",e.toString());
        }
    }

    /**
     * Create the SSL socket factory.
     * @param certificatePath the certificate path
     * @param storeFormat the object type. PKCS12 etc
     * @param passphrase the pass phrase to decrypt the object
     * @throws Exception if something went wrong creating the SSL socket
     */
    public SSLSocketMaker(String certificatePath, String storeFormat, String passphrase) throws Exception {
        this(certificatePath, storeFormat, passphrase, null);
    }

    public SSLSocketMaker(String certificatePath, String storeFormat, String passphrase, String alias) throws Exception {
        this.certificatePath = certificatePath;
        this.storeType = storeFormat;
        // A null passphrase throws NullPointerException here. The same char array opens the store
        // and recovers the private keys.
        this.passphrase = passphrase.toCharArray();
        this.alias = alias;
        sslFactory = getSocketFactory();
    }

    private javax.net.ssl.SSLSocketFactory getSocketFactory() throws Exception {
        KeyManager[] kma;
        try {
            ctx = SSLContext.getInstance(SSL_TYPE);
            ks = openKeyStore(certificatePath, storeType, passphrase);
            tmf = TrustManagerFactory.getInstance(TRUST_MANAGER_INSTANCE);
            // Trust managers come from the same keystore, so the server is checked against the
            // certificates held in the client's own store.
            tmf.init(ks);
            // With no alias, the default key manager picks any suitable key entry. With an alias,
            // SelectableKeyManager always offers that one entry.
            if (alias == null) {
                kmf = KeyManagerFactory.getInstance(KEY_MANAGER_INSTANCE);
                kmf.init(ks, passphrase);
                kma = kmf.getKeyManagers();
            }else{
                selectableKeyManager = new SelectableKeyManager();
                selectableKeyManager.init(ks, alias, passphrase);
                kma = new KeyManager[] { selectableKeyManager };
            }
            ctx.init(kma, tmf.getTrustManagers(), randomkey);
            return ctx.getSocketFactory();
        } catch (Exception e) {
        	// Logs the failure and rethrows it, so the constructor fails and sslFactory keeps its
        	// previous value.
        	logger.log(Level.SEVERE, e.toString());
        	throw e;
        }
	}

    public SSLSocket getSocket(InetAddress ia, int port) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(ia, port);
        // The handshake runs here, so certificate or protocol failures surface from getSocket as
        // IOException instead of on the first read or write.
        sslSocket.startHandshake();
        logger.log(Level.INFO, GET_SOCKET  + sslSocket.toString());
        return sslSocket;
    }

    /**
 	 * Convenience method to open a KeyStore
 	 *
 	 * @param path the path to the KeyStore file
 	 * @param type the type of the KeyStore file
 	 * @param pass the password to open the KeyStore
 	 * @return the opened KeyStore
 	 * @throws GeneralSecurityException if a quasi-security error occurs
 	 * @throws IOException if an I/O error occurs
 	 */
 	public static KeyStore openKeyStore(String path, String type, char[] pass) throws GeneralSecurityException,IOException {
 		return openKeyStore(path, type, pass, true);
 	} // public static KeyStore openKeyStore(String path, String type, char[] pass) throws GeneralSecurityException,IOException {

 	/**
 	 * Convenience method to open a KeyStore
 	 *
 	 * @param path the path to the KeyStore file
 	 * @param type the type of the KeyStore file
 	 * @param pass the password to open the KeyStore
 	 * @param multipleTries whether to try multiple times with various combinations of arguments
 	 * @return the opened KeyStore
 	 * @throws GeneralSecurityException if a quasi-security error occurs
 	 * @throws IOException if an I/O error occurs
 	 */
 	public static KeyStore openKeyStore(String path, String type, char[] pass, boolean multipleTries) throws GeneralSecurityException,IOException {
 		// Builds an ordered list of store types and tries them in turn. An explicit type comes
 		// first. Otherwise the file extension decides the first type, and the platform default is
 		// used when no extension matches.
 		Vector guesses = new Vector();
 		KeyStore theStore = null;
 		String defType = KeyStore.getDefaultType();
 		// A null path throws NullPointerException. The extension match ignores case, so
 		// "client.P12" counts as PKCS12.
 		String lowerCasePath = path.toLowerCase();

 		if(type != null) {
 			guesses.addElement(type);
 		}
 		else {
 			if(lowerCasePath.endsWith(PKCS11_ENDING)) {
 				guesses.addElement(PKCS11_TYPE);
 			}
 			else if(lowerCasePath.endsWith(PKCS12_ENDING)) {
 				guesses.addElement(PKCS12_TYPE);
 			}
 			else if(lowerCasePath.endsWith(JKS_ENDING)) {
 				guesses.addElement(JKS_TYPE);
 			}
 			else {
 				guesses.addElement(defType);
 			}
 		} // if..else

 		// Adds fallback types after the first guess, skipping any type already listed (ignoring
 		// case). Example, with type null, path "a.p12" and default "jks": the list is PKCS12, jks,
 		// PKCS11, and JKS is skipped as a duplicate of jks.
 		if(multipleTries) {
 			addToVector(defType, guesses);
 			addToVector(JKS_TYPE, guesses);
 			addToVector(PKCS12_TYPE, guesses);
 			addToVector(PKCS11_TYPE, guesses);
 		} // if(multipleTries) {
 		if(multipleTries) {
 			int numGuesses = guesses.size();
 			// Stops at the first type that loads. Each failure is discarded, and only the
 			// KeyStoreException below reports that every type failed.
 			for(int i=0;((i<numGuesses)&&(theStore==null));i++) {
 				try {
 					theStore = loadKeyStore(path, (String)guesses.elementAt(i), pass);
 				}
 				catch(IOException except) {
 					theStore = null;
 				}
 				catch(GeneralSecurityException except) {
 					theStore = null;
 				}
 			}

 			if(theStore == null) {
 				logger.log(Level.FINEST,"Unable to open the keystore - throw keystore exception.");
 				throw new KeyStoreException(ERR_MULTI_TRIES + path + ERR_HAVE_FAILED);
 			}
 		} // if(multipleTries) {
 		else {
 			// Without retries only the first guess is loaded, and its IOException or
 			// GeneralSecurityException reaches the caller unchanged.
 			theStore = loadKeyStore(path, (String)guesses.elementAt(0), pass);
 		} // if(multipleTries) {...} else {...}

 		return theStore;
 	} // public static KeyStore openKeyStore(String path, String type, char[] pass, boolean multipleTries) throws GeneralSecurityException,IOException {

 	/**
 	 * Convenience method to load a KeyStore
 	 *
 	 * @param path the path to the KeyStore file
 	 * @param type the type of the KeyStore file
 	 * @param pass the password to open the KeyStore
 	 * @return the opened KeyStore
 	 * @throws GeneralSecurityException if a quasi-security error occurs
 	 * @throws IOException if an I/O error occurs
 	 */
 	public static KeyStore loadKeyStore(String path, String type, char[] pass) throws GeneralSecurityException,IOException {
 		// A null type falls back to the platform default keystore type.
 		KeyStore theStore = null;
 		if(type != null) {
 			theStore = KeyStore.getInstance(type);
 		}
 		else {
 			theStore = KeyStore.getInstance(KeyStore.getDefaultType());
 		} // if..else

 		theStore.load(new FileInputStream(path), pass);
 		return theStore;
 	} // public static KeyStore loadKeyStore(String path, String type, char[] pass) throws GeneralSecurityException,IOException {

 	/**
 	 * Adds a value to a given Vector if it isn't already present. The elements of the Vector are expected to be Strings.
 	 *
 	 * @param elem the element to add
 	 * @param theCollection the Vector to add it to
 	 */
 	public static void addToVector(String elem, Vector theCollection) {
 		// Does nothing when the element or the Vector is null. Non-String entries are skipped in
 		// the duplicate check.
 		if((theCollection != null)&&(elem != null)) {
 			boolean found = false;

 			int numElems = theCollection.size();
 			for(int i=0;((i<numElems)&&(!found));i++) {
 				Object currElem = theCollection.elementAt(i);
 				if((currElem != null)&&(currElem instanceof String)) {
 					if(elem.equalsIgnoreCase((String)currElem)) {
 						found = true;
 					} // if(elem.equalsIgnoreCase((String)currElem)) {
 				} // if((currElem != null)&&(currElem instanceof String)) {
 			} // for(int i=0;((i<numElems)&&(!found));i++) {

 			if(!found) {
 				theCollection.addElement(elem);
 			} // if(!found) {
 		} // if((theCollection != null)&&(elem != null)) {
 	} // public static void addToVector(String elem, Vector theCollection) {
}
