package webpay.client.transaction;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import webpay.client.utils.ClientUtil;

/**
 * A name/value bundle. put and get upper-case the names, so lookups ignore case. It is serialised
 * as "NAME=value;" pairs.
 */
public class TransactionBundleClient implements Externalizable {

	private static final long serialVersionUID = -8185669139063617179L;
	private String response;
	protected Hashtable values = new Hashtable();
	protected HashMap<String, Object> utilityCache = new HashMap<String, Object>();

	private static final Logger logger = Logger.getLogger(TransactionBundleClient.class.getName());


	public TransactionBundleClient() {
	}


	/**
	 * Parses "a=1;b=x=y;c;": A gets "1" and B gets "x=y". "c" has no '=' and is dropped, and empty
	 * pieces are skipped.
	 */
	public TransactionBundleClient(String response) {
		this.response = response;
		if (response != null) {
			String[] responsePairs = ClientUtil.split(this.response, ';');
			for (int x = 0; x < responsePairs.length; x++) {
				String line = responsePairs[x];
				if (line.length() == 0)
					continue;

				String[] pair = split(line);
				if (pair != null)
					put(pair[0], pair[1]);
			}
		}

	}
	
	
	/**
	 * Splits at the first '=' only, so values may contain '='.
	 */
	private static String[] split(String line) {		
		int i = line.indexOf('=');
		if (i == -1)
			return null;
		return new String[] { line.substring(0, i), line.substring(i + 1) };
	}
	
	
    /**
     * Get the value.
     * @param name The name of the field
     * @return the value or null if the name does not exist
     */
	public String get(String name) {
		// A null name throws NullPointerException.
		return (String) values.get(name.toUpperCase());
	}


	public String[] getNames() {
		String[] na = new String[values.size()];
		Enumeration e = values.keys();
		for (int x = 0; x < na.length; x++) {
			na[x] = (String) e.nextElement();
		}
		return na;
	}


	public void remove(String name) {
		// Upper-cased like the stored keys, so the name's case does not matter.
		values.remove(name.toUpperCase());
	}


	public void put(String name, String value) {
		// enforce null values must remove
		if (value == null) {
			remove(name);
			return;
		}

		// A pair named "end" (any case) is never stored, because that word ends a streamed
		// message.
		if (!name.equalsIgnoreCase("end")) {
			values.put(name.toUpperCase(), value.trim());
		}

	}


	/**
	 * @return preset ERROR field
	 */
	public String getError() {
		return (String) values.get("ERROR");
	}


	/**
	 * @return preset TXNREFERENCE field
	 */
	public String getTxnReference() {
		return (String) values.get("TXNREFERENCE");
	}


	/**
	 * @return preset DETAIL field
	 */
	public String getDetail() {
		return (String) values.get("DETAIL");
	}


	/**
	 * @return preset RESPONSECODE field
	 */
	public String getResonseCode() {
		return (String) values.get("RESPONSECODE");
	}


	/**
	 * @return preset RESPONSETEXT field
	 */
	public String getResponseText() {
		return (String) values.get("RESPONSETEXT");
	}


	/**
	 * @return preset AUTHORISATIONCODE field
	 */
	public String getAuthorisationCode() {
		return (String) values.get("AUTHORISATIONCODE");
	}
	
	
	/**
	 * @return preset RESULT field
	 */
	public String getResult() {
		return (String) values.get("RESULT");
	}	
	/**
	 * @return preset PREAUTHNUMBER field
	 */
	public String getPreAuthNumber() {
		return (String) values.get("PREAUTHNUMBER");
	}


	/**
	 * Get the string used for logging, including fields that start with "_".
	 * Sensitive values are masked.
	 * 
	 * @return the fields as name=value lines
	 */
	public String toLogString() {
		return toString(true);
	}
	

	/**
	 * CARDEXPIRYDATE and CVC2 are always left out. Names starting with "_" appear only when
	 * verbose. Password and token fields become one X per character, TXNREFERENCE is written as
	 * is, and every other value goes through toPCICompliantString.
	 */
	private String toString(final boolean verbose) {
		StringBuilder sb = new StringBuilder(values.size() * 40);
		String name = null;
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			name = ((String) e.nextElement());

			// exclude keys that start with an underscore unless verbose
			if (verbose || !name.startsWith("_")) {
				// exclude card expiry date and CVC2
				if (!(name.equalsIgnoreCase("CARDEXPIRYDATE") || name.equalsIgnoreCase("CVC2"))) {
					sb.append(name);
					sb.append('=');
					String value = (String) values.get(name);
					
					// TXNREFERENCE is written unmasked
					if (!name.equalsIgnoreCase("TXNREFERENCE")) {					
						if (name.equalsIgnoreCase("PASSWORD") || name.equalsIgnoreCase("AUTHENTICATIONTOKEN")
								|| name.equalsIgnoreCase("TOKENAUTHPASSWORD") || name.equalsIgnoreCase("_PAYSECURE_PASSWORD")
								|| name.equalsIgnoreCase("_PAYSECURE_MERCHANT_PASSWORD")
								|| name.equalsIgnoreCase("_PAYSECURE_TOKEN"))
							value = maskString(value);
						else {
							value = ClientUtil.toPCICompliantString(value);
						}
					}
					
					sb.append(value);
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}


	@Override
	public String toString() {
		return toString(false);
	}


	public String toEndString() {
		StringBuilder sb = new StringBuilder(values.size() * 40);
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			/* print everything except keys that start with underscore */
			if (!name.startsWith("_")) {
				sb.append(name);
				sb.append('=');
				sb.append(values.get(name));
				sb.append("\r\n");
			}
		}
		// Framed with leading blank lines and a closing "END" line, which
		// getTransactionBundle(BufferedReader) reads as the terminator. "_" names are left out and
		// values are not masked.
		return "\r\n\r\n" + sb.toString() + "END\r\n\r\n";
	}


	public String getOriginalString() {
		return response;
	}


	/**
	 * Prints all keys, each pair followed by the separator.
	 * 
	 * @param separator the character written after each pair
	 * @return the key=value pairs
	 */
	public String getKeyValueString(char separator) {

		StringBuilder sb = new StringBuilder();
		// Hashtable order is unspecified. Every pair, including the last, is followed by the
		// separator, and the constructor skips the resulting empty piece.
		Iterator itr = values.keySet().iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
			sb.append(key);
			sb.append('=');
			sb.append(values.get(key));
			sb.append(separator);
		}
		return sb.toString();
	}


	/**
	 * Check that all the fields from the list exist in this TransactionBundleClient object
	 * @param list ';' delimited list of field names
	 * @return true, success; false otherwise
	 */
	public boolean checkFields(String list) {
		String[] listArray = ClientUtil.split(list, ';');
		for (String item : listArray) {
			if (get(item) == null) {
				logger.log(Level.FINEST,"i) Bundle field missing: [{0}]", item);
				return false;
			}
		}
		return true;
	}


	/**
	 *  Check that all the fields from the list exist in this TransactionBundleClient object
	 * @param list string array of field names
	 * @return true, success; false otherwise
	 */
	public boolean checkFields(String[] list) {
		for (String item : list) {
			if (get(item) == null) {
				logger.log(Level.FINEST,"ii) Bundle field missing: [{0}]", item);
				return false;
			}
		}
		return true;
	}


	/**
	 * Reads lines up to "end" into a bundle.
	 * @param br the reader to read from
	 * @return the bundle
	 * @throws IOException if there is no data or the input is an HTTP request
	 */
	public static TransactionBundleClient getTransactionBundle(BufferedReader br) throws IOException {
		StringBuilder message = new StringBuilder(512);
		String line;
		// Lines are joined with ';', so a line that itself contains ';' splits into several pairs.
		// End of stream without "end" still returns what was read.
		while ((line = br.readLine()) != null) {
			if (line.equalsIgnoreCase("end"))
				break;
			if (line.startsWith("GET ") || line.startsWith("POST ")) {
				// The exception text reads as an HTTP reply for a client that sent a request line.
				throw new ProtocolException("HTTP 1.0 200 OK\r\n" + "\r\n" + "System does not accept HTTP requests" + "\r\n");
			}
			message.append(line);
			message.append(';');
		}
		int l = message.length();
		if (l > 0) {
			// Drops the trailing ';' added after the last line.
			message.setLength(l - 1);
			return new TransactionBundleClient(message.toString());
		} else {
			throw new IOException("No data for TransactionBundle.");
		}
	}

		


	/**
	 * @param message the key=value pairs
	 * @param delimiters regular expression separating the pairs
	 * @return the bundle
	 * @throws IOException if the message is empty or the delimiters are not set
	 */
	public static TransactionBundleClient getTransactionBundle(final String message, final String delimiters) throws IOException {		
		if (message == null)
			throw new IOException("No data for TransactionBundle.");
		if (message.trim().equals(""))
			throw new IOException("No data for TransactionBundle.");
		if (delimiters == null)
			throw new IOException("Delimiters not set");
		
		String[] messageElements = message.split(delimiters);
		TransactionBundleClient bundle = new TransactionBundleClient();
		
		for (int i = 0; i < messageElements.length; i++) {
			String tmp = messageElements[i].trim();
			if (!"".equals(tmp)) {
				// Unlike the constructor, a pair is kept only when split gives exactly two parts.
				// "a=b=c" is dropped, "a=" is dropped, and "a=b=" keeps "b" because trailing empty
				// strings are removed.
				String[] keyValue = tmp.split("=");
				if (keyValue.length == 2) {
					String key = keyValue[0].trim();
					if (!key.equals("")) {
						bundle.put(key, keyValue[1]);
					}
				}
			}
		}
		return bundle;
	}	

	
	/**
	 * Appends " - TEST TRANSACTION" to the response text, or sets it to "TEST TRANSACTION" if absent.
	 */
	public void markAsTest() {
		String text = getResponseText();
		String warning = "TEST TRANSACTION";
		if (text != null) {
			// Repeated calls do not add the warning twice. The value is stored directly, bypassing
			// put.
			if (text.endsWith(warning) == false)
				text += " - " + warning;
		} else
			text = warning;
		values.put("RESPONSETEXT", text);
	}


	/**
	 * @return Hashtable of the parameters
	 */
	public Hashtable getHashtable() {
		// Returns the live table, so changes made by the caller change this bundle.
		return values;
	}


	// Externalizable implementation
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(getKeyValueString(';'));
	}


	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Only values is restored. response stays null and utilityCache stays empty.
		values = new TransactionBundleClient((String) in.readObject()).getHashtable();
	}
	
	/**
	 * @return masked string
	 */
	private String maskString(String theString) {
		StringBuilder maskedString = new StringBuilder();
		if (theString != null) {
			for (int i = 0; i < theString.length(); i++) {
				maskedString.append("X");
			}
		}
		return maskedString.toString();
	}

	/**
	 * Sets the value.
	 * 
	 * @param key
	 * @param value
	 * @throws Exception when the key is empty
	 * @throws NullPointerException when the value is null
	 */
	public void setCache(String key, final Object value) throws Exception {
		if (ClientUtil.isEmpty(key))
			throw new Exception();
		if (null == value)
			throw new NullPointerException();

		utilityCache.put(key, value);
	}

}
