package webpay.client.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Loads a properties file into a ResourceBundle, which can be accessed via helper methods.
 */
public class WebpayResource {

  private static final String RESOURCE = "webpay.client.Webpay";
  private static final String WEBPAY_PROPERTIES_OVERRIDE = "webpay.properties";
  // must be initialized before RESOURCE_BUNDLE, whose loading logs
  private static final Logger logger = Logger.getLogger(WebpayResource.class.getName());
  /**
   * Null when the override file is rejected. getResource then gives every key its default value.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = getResourceBundle();

  public static String getResource(String name, String defaultVal) {
    try {
      return RESOURCE_BUNDLE.getString(name);
    } catch (Exception ex) {
      logger.log(Level.INFO, "Could not retrieve String resource [{0}] - using default value [{1}]. Exception message: {2}", new Object[]{name, defaultVal, ex.getMessage()});
      return defaultVal;
    }
  }

  public static int getResource(String name, int defaultVal) {
    try {
      return Integer.parseInt(RESOURCE_BUNDLE.getString(name));
    } catch (Exception ex) {
      logger.log(Level.INFO, "Could not retrieve resource [{0}] - using default int value [{1}]. Exception message: {2}", new Object[]{name, defaultVal, ex.getMessage()});
      return defaultVal;
    }
  }

  private static ResourceBundle getResourceBundle() {
    // Setting -Dwebpay.properties=/etc/app/my.properties loads "my" from /etc/app instead of the
    // bundled defaults.
    String propertyFile = System.getProperty(WebpayResource.WEBPAY_PROPERTIES_OVERRIDE);
    if (null == propertyFile || propertyFile.equals("")) {
      //Load the default properties file: /webpay/client/Webpay.properties
      return ResourceBundle.getBundle(RESOURCE);
    } else {
      try {
        File fileFullName = new File(propertyFile);
        if (!fileFullName.exists()) {
          logger.log(Level.SEVERE, "Override properties file webpay.properties does not exist");
          return null;
        }
        File filePath = fileFullName.getAbsoluteFile().getParentFile();

        if (!filePath.exists()) {
          logger.log(Level.SEVERE, "File path [{0}] does not exist", filePath.getPath());
          return null;
        }
        String fileName = fileFullName.getName();
        if (null == fileName || fileName.equals("")) {
          logger.log(Level.SEVERE, "Invalid override file name provided [{0}] Should be [x].properties", fileName);
          return null;
        }
        if (!fileName.matches(".*\\.properties")) {
          logger.log(Level.SEVERE, "Invalid override file name provided [{0}] Should be [x].properties", fileName);
          return null;
        }

        URL[] urls = {filePath.toURI().toURL()};
        ClassLoader loader = new URLClassLoader(urls);
        // The base name is the text before the first dot, so "my.prod.properties" loads bundle
        // "my". The default locale may select a variant such as my_fr.properties.
        return ResourceBundle.getBundle(fileName.split("\\.")[0], Locale.getDefault(), loader);
      } catch (MalformedURLException ex) {
        logger.log(Level.SEVERE, "", ex.getMessage());
      }
    }
    return null;
  }

  public static String[] getPropertyList(String string) {
    if (string == null || string.length() < 1) {
      return null;
    }
    // Pieces are not trimmed. An empty input gives null, not an empty array.
    return string.split(",");
  }

  public static String getProperty(String key, String javaProperty, String def) {
    // A -D system property wins over the file, even when it is set to an empty string.
    String property = System.getProperty(javaProperty);
    if (property != null) {
      logger.log(Level.INFO, "Setting property [{0}] to the "
              + "value of [{1}] configured as a -D java system variable {2}",
              new Object[]{key, property, javaProperty});
      return property;
    }

    property = getResource(key, def);
    logger.log(Level.INFO, "Setting property [{0}] to the value of [{1}] configured in properties file",
            new Object[]{key, property});
    return property;
  }

  /**
   * Every element must contain the splitter, which is a regex, or property[1] throws. Pieces after
   * the second are dropped, and later keys overwrite earlier ones. For example {"a=1","b=2"} with
   * "=" gives {a=1, b=2}. A null array, which getPropertyList gives for an unset property, gives an
   * empty map.
   */
  public static HashMap<String, String> getPropertyMap(String[] array, String splitter) {
    HashMap<String, String> tmp = new HashMap<String, String>();
    if (array == null) {
      return tmp;
    }
    for (String element : array) {
      String[] property = element.split(splitter);
      tmp.put(property[0], property[1]);
    }
    return tmp;
  }
}
