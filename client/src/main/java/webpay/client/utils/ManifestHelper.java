package webpay.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManifestHelper {
    
    /**
     * Returns the api version found in the manifest
     * @param theClass
     * @return the api version, or null if it cannot be determined
     */
    public static String getApiVersion(Class theClass){
        
        String theVersion = null;
        
        try {
            Attributes manifestAttributes = getManifestAttributes(theClass);
            theVersion = manifestAttributes.getValue(API_ATTRIBUTE_NAME);
            logIfNotNull(Level.FINE, "Implementation-Title:", manifestAttributes.getValue("Implementation-Title"));
            logIfNotNull(Level.FINE, "Implementation-Version:", manifestAttributes.getValue("Implementation-Version"));
            logIfNotNull(Level.FINE, "Built-Date:", manifestAttributes.getValue("Built-Date"));
            
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to determine API version: [{0}]", ex.getMessage());
            logger.log(Level.FINEST, "Unable to determine API version detail: ", ex);
        }
        
        // An empty attribute is logged here but still returned as an empty string, not null.
        if(theVersion == null || theVersion.length() < 1){
            logger.log(Level.FINER, "Attribute [{0}] not found or empty.", API_ATTRIBUTE_NAME);
        }
        
        return theVersion;
        
    }
    
    private static void logIfNotNull(Level logLevel, String message, String value){
        // Values of one character or less are skipped, not only null ones.
        if(value != null && value.length() > 1){
        logger.log(logLevel, "{0}\t{1}", new Object[]{message, value});
        }
    }
    
    /*
     * Returns the main attributes of the manifest of the jar containing the class.
     */
    private static Attributes getManifestAttributes(Class theClass) throws Exception{
        
        Manifest theManifest = getManifest(theClass);
        
        if(theManifest == null){
            throw new Exception("Manifest not found");
        }
        else{
            return theManifest.getMainAttributes();
        }

    }
    
    /*
     * Reads the manifest of the jar containing the class, or returns null
     * if the class was not loaded from a jar or the manifest cannot be read.
     */
    private static Manifest getManifest(Class theClass){
        Manifest manifest;
        // The binary name without its package, so a nested class gives "Outer$Inner.class".
        String className = theClass.getName().substring(theClass.getName().lastIndexOf('.') + 1) + ".class";
        // The class file URL starts with "jar" only when the class was loaded from a jar. Any
        // other source, such as a directory, has no manifest to read.
        String classPath = theClass.getResource(className).toString();
        if (!classPath.startsWith("jar")) {
            logger.log(Level.FINE, "No manifest found.");
            return null;
        }
        // Keeps everything up to and including "!", so "jar:file:/a.jar!/webpay/X.class" becomes
        // "jar:file:/a.jar!/META-INF/MANIFEST.MF".
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) +
                MANIFEST_PATH;

        manifest = null;
        try (InputStream in = new URL(manifestPath).openStream()) {
            manifest = new Manifest(in);
        } catch (IOException ex) {
            logger.log(Level.FINEST, "IO Exception getting manifest info: ", ex);
        }
        
        return manifest;
    }
    
    private static final Logger logger = Logger.getLogger(ManifestHelper.class.getName());
    private static final String MANIFEST_PATH = "/META-INF/MANIFEST.MF";
    private static final String API_ATTRIBUTE_NAME = "Webpay-API-Version";
    
}
