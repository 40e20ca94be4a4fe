package webpay.client.utils;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utilities shared across the library.
 *
 */
public class ClientUtil {

  private static final String DEFAULT = "default";
  private static Hashtable cache = new Hashtable();


  /**
   * Do not log sensitive cardholder data - like PAN except in limited cases where
   * 1st 6 and last 4 are allowed.
   * 
   * @param inputString - all sensitive cardholder data will be masked
   * @return the input with every valid card number masked
   */
  public static String toPCICompliantString(String inputString) {
    // A null input yields an empty string rather than null, so callers can log the result
    // directly.
    if (inputString == null) {
      return "";
    }
    Matcher m = p.matcher(inputString);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String cardNum = m.group();
      // Only 12 to 19 digit runs reach maskPan; the masked text holds only digits and 'X', so it
      // has no '$' or '\' for appendReplacement to interpret.
      m.appendReplacement(sb, maskPan(cardNum));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * The input must not be null. Only 12 to 20 character strings that pass the check digit test are
   * masked; anything else comes back unchanged.
   */
  public static String maskPan(String pan) {

    if(pan.length() <= 20 && pan.length() >= 12){
      if(!isMod10(pan)) return pan;

      char[] digits = pan.toCharArray();
      //mask all but the first 6 and last 4 digits
      for(int i = 6; i < digits.length -4; i++){
        digits[i] = 'X';
      }
      return new String(digits);
    }

    return pan;
  }

  /**
   * IS mod10 of the given string
   * @param number the number to check mod10 against
   * @return boolean flag indicating if the string is mod10
   */
  private static boolean isMod10(String number) {
    int sum = 0;

    boolean alternate = false;

    try {
      // This is the Luhn check. Starting from the rightmost digit, every second digit is doubled.
      for (int i = number.length() - 1; i >= 0; i--) {
        int n = Integer.parseInt(number.substring(i, i + 1));
        if (alternate) {
          n *= 2;
          if (n > 9) {
            // A doubled digit above 9 is replaced by the sum of its digits, for example 7 * 2 = 14
            // becomes 1 + 4 = 5.
            n = (n % 10) + 1;
          }
        }
        sum += n;
        alternate = !alternate;
      }
    } catch (NumberFormatException nfe) {
      // There are non numeric values in the string that shouldn't be.
      return false;
    }

    return (sum % 10 == 0);
  }

  /**
   * Converts a String full of hex characters to an equivalent byte array,
   * appropriate for parsing BigIntegers and Keys in hex format.
   * 
   * @param source
   * @return
   * @throws java.lang.NumberFormatException
   */
  public static byte[] parseHex( String source )
          throws NumberFormatException {

    // Each pair of characters becomes one byte, so "0aFF" gives {0x0A, (byte) 0xFF}. A pair that
    // is not hex throws NumberFormatException from parseInt.
    int len = source.length() / 2;

    if( (source.length() & 0x1) == 1 ) {
      throw new NumberFormatException(
              "StringTools.parseHex() expects a String of even length");
    }

    byte[] data = new byte[ len ];

    for( int x = 0 ; x < len ; x++ ) {
      int v = Integer.parseInt( source.substring( x * 2, x * 2 + 2 ), 16 );
      data[ x ] = (byte) (v & 0xff);
    }

    return data;

  }

  /**
   * Hex-encodes the array and returns the first {@code chars} characters.
   */
  public static String toHexString( byte[] b, int chars )
          throws NumberFormatException {

    // Throws StringIndexOutOfBoundsException if chars exceeds 2 * b.length.
    return toHexString( b ).substring( 0, chars );

  }

  /**
   * Converts a byte array to an equivalent Hex-encoded String, appropriate for
   * storing BigIntegers and Keys in hex format.
   * 
   * @param b
   * @return
   * @throws java.lang.NumberFormatException
   */
  public static String toHexString( byte[] b ) throws NumberFormatException {

    StringBuilder sb = new StringBuilder();
    int i;

    for ( int x = 0; x < b.length; x++ ) {
      // The mask turns negative bytes into 128..255, so -1 prints as "ff" instead of a
      // sign-extended value.
      i = b[ x ] & 0xff;

      // Pads single-digit values so every byte takes exactly two lowercase characters, for example
      // 0x0A gives "0a".
      if ( i <= 0xf ) {
        sb.append( '0' );
      }

      sb.append( Integer.toHexString(i) );
    }

    return sb.toString();
  }

  public static SecureRandom getSecureRandom() {
    return getSecureRandom(DEFAULT);
  }

  /**
   * Returns the cached SecureRandom for the key, creating it on first use.
   */
  public synchronized static SecureRandom getSecureRandom(Object objectKey) {
    SecureRandom sr = null;
    try {
      if (null == (sr = (SecureRandom) cache.get(objectKey))) {
        sr = SecureRandom.getInstance(SHA1PRNG);
        cache.put(objectKey, sr);
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, ERROR_GENERATING, e);
    }
    return sr;
  }

  public static boolean isEmpty(CharSequence cs) {
    return (cs == null || cs.length() == 0);
  }

  /**
   * Tabs become spaces and each piece is trimmed. Empty pieces are kept, so "a, b,,c," split on
   * ',' gives {"a","b","","c",""}. A null or empty input gives an empty array.
   */
  public static String[] split(String in, char split) {
    if (null == in || in.length() == 0) {
      return new String[0];
    }

    int x, y;
    if (in.indexOf('\t') != -1) {
      in = in.replace('\t', ' ');
    }

    if (in.indexOf(split) == -1) {
      return new String[] {in.trim()};
    }

    // The first pass counts separators so the array can be sized exactly before the second pass
    // fills it.
    int cc = 0;              //count the separators
    for (y = 0; (x = in.indexOf(split, y)) != -1; y = x + 1) {
      cc++;
    }

    String[] sa = new String[cc + 1];
    y = 0;

    for (int z = 0; z < cc; z++) {
      sa[z] = in.substring(y, (x = in.indexOf(split, y))).trim();
      y = x + 1;
    }

    sa[cc] = in.substring(y).trim();

    return sa;
  }
  
  private static final String SHA1PRNG = "SHA1PRNG";
  private static final String ERROR_GENERATING = "Error generating secure random: ";
  private static final String patternPCICompliantString = "\\d{12,19}";
  private static final Pattern p = Pattern.compile(patternPCICompliantString);
  private static final Logger logger = Logger.getLogger(ClientUtil.class.getName());
}
