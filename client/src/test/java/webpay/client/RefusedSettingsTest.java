package webpay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import webpay.client.utils.WebpayResource;

/** Runs in a JVM of its own, with a settings file whose name does not end in .properties. */
class RefusedSettingsTest {

    @Test
    void settingsFileNotEndingInPropertiesIsRefused() throws Exception {
        StandIn.settings("override.txt", "CLIENTTYPE=named");
        assertEquals("unset", WebpayResource.getResource("CLIENTTYPE", "unset"));
        assertEquals(7, WebpayResource.getResource("READ_TIMEOUT", 7));
        Exception refused = assertThrows(Exception.class, () -> new Webpay("1", StandIn.KEYSTORE, StandIn.PASSWORD));
        assertEquals("Invalid number of parameters for CONNECTION_EXPIRY_SPREAD defined in Webpay.properties []", refused.getMessage());
    }
}
