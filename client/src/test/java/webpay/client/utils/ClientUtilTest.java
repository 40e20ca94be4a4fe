/*
 * Unit tests pin down ClientUtil's behaviour by example: masking card numbers inside free text,
 * hex encoding and parsing, splitting with trimmed pieces, and caching SecureRandom instances per
 * key.
 */
package webpay.client.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientUtilTest {

    @Test
    void cardNumbersPassingTheLuhnCheckAreMasked() {
        // Only the first number is masked: its first six and last four digits stay and the middle
        // six become X.
        assertEquals("card 456471XXXXXX0004, order 4564710000000005",
                ClientUtil.toPCICompliantString("card 4564710000000004, order 4564710000000005"));
        assertEquals("", ClientUtil.toPCICompliantString(null));
        assertEquals("378282XXXXX0005", ClientUtil.maskPan("378282246310005"));
        // This 11-digit number comes back unchanged.
        assertEquals("79927398713", ClientUtil.maskPan("79927398713"));
        assertEquals("45647100000000X4", ClientUtil.maskPan("45647100000000X4"));
        // Twenty digits keep the first six and last four, so ten X appear.
        assertEquals("123456XXXXXXXXXX0006", ClientUtil.maskPan("12345678901234560006"));
    }

    @Test
    void hexRoundTrip() {
        byte[] bytes = ClientUtil.parseHex("0aFF");
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, bytes);
        assertEquals("0aff", ClientUtil.toHexString(bytes));
        // The length argument counts hex digits, so 3 cuts off the final f.
        assertEquals("0af", ClientUtil.toHexString(bytes, 3));
        // An odd digit count and non-hex characters both throw.
        assertThrows(NumberFormatException.class, () -> ClientUtil.parseHex("abc"));
        assertThrows(NumberFormatException.class, () -> ClientUtil.parseHex("zz"));
    }

    @Test
    void splitTrimsAndKeepsEmptyPieces() {
        assertArrayEquals(new String[] {"a", "b", "", "c", ""}, ClientUtil.split("a, b,,c,", ','));
        // With a space separator, a tab splits too.
        assertArrayEquals(new String[] {"a", "b"}, ClientUtil.split("a\tb", ' '));
        assertArrayEquals(new String[] {"a"}, ClientUtil.split(" a ", ','));
        assertEquals(0, ClientUtil.split(null, ',').length);
    }

    @Test
    void secureRandomIsCachedPerKeyAndEmptinessIsChecked() {
        assertSame(ClientUtil.getSecureRandom(), ClientUtil.getSecureRandom());
        assertNotSame(ClientUtil.getSecureRandom(), ClientUtil.getSecureRandom("other"));
        // A single space does not count as empty.
        assertTrue(ClientUtil.isEmpty("") && ClientUtil.isEmpty(null) && !ClientUtil.isEmpty(" "));
    }
}
