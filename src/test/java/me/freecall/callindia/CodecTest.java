package me.freecall.callindia;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;

import me.freecall.callindia.core.BaseCoreJni;

/** The body codec of the protocol (core.BaseCoreJni), keyed by app type and token. */
public class CodecTest {
    private static final String JSON = "{\"uid\":\"12345678\",\"email\":\"grüße@example.com\",\"error\":0}";
    private static final byte[] TOKEN = "1700000000000".getBytes(UTF_8);

    /** ged2 hides the body and gdd2j gives it back, for every app type; the key depends on the type. */
    @Test
    public void roundTrip() {
        for (int type = 1; type <= 5; type++) {
            byte[] sealed = BaseCoreJni.ged2(type, JSON.getBytes(UTF_8), TOKEN);
            assertFalse(new String(sealed, ISO_8859_1).contains("uid"));
            assertEquals(JSON, BaseCoreJni.gdd2j(type, sealed, TOKEN));
        }
        assertFalse(Arrays.equals(BaseCoreJni.ged2(1, JSON.getBytes(UTF_8), TOKEN),
                BaseCoreJni.ged2(2, JSON.getBytes(UTF_8), TOKEN)));
    }

    /** A body read with another token or app type, or cut short, decodes to "" (which the JSON parser refuses). */
    @Test
    public void wrongTokenFailsToDecode() {
        byte[] sealed = BaseCoreJni.ged2(2, JSON.getBytes(UTF_8), TOKEN);
        assertEquals("", BaseCoreJni.gdd2j(2, sealed, "1700000000001".getBytes(UTF_8)));
        assertEquals("", BaseCoreJni.gdd2j(3, sealed, TOKEN));
        assertEquals("", BaseCoreJni.gdd2j(2, Arrays.copyOf(sealed, sealed.length - 1), TOKEN));
    }
}
