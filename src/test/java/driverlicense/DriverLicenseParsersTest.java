/*
 * Tests the driver licence parsers on hand-built tag-length buffers. DriverLicenseEntries turns an
 * entry buffer and an optional registry of external characters into fields such as name and
 * licenseNumber. DriverLicenseSignature parses a signature entry. SavedStateRegistry parses two
 * buffers into a seven-slot data list and an authenticated flag. Each test feeds just enough bytes
 * to reach one rule: an odd text length, a missing external glyph, the long length form, or the
 * 0xFF terminator.
 */
package driverlicense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import androidx.savedstate.SavedStateRegistry;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

public class DriverLicenseParsersTest {
    /**
     * Narrows each int to a byte, so values such as 0xFF or 0x82 can be written unsigned and still
     * reach the parsers as the negative byte values they become.
     */
    private static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) b[i];
        }
        return out;
    }

    @Test
    public void oddJisBufferIsRefused() {
        // Tag 0x12 with length 3 carries three content bytes, which is one short of a whole number
        // of two-byte characters, so the constructor refuses the buffer.
        IOException e = assertThrows(IOException.class,
                () -> new DriverLicenseEntries(bytes(0x12, 0x03, 0x30, 0x21, 0x30), null));
        assertEquals("invalid jis: odd buffer", e.getMessage());
    }

    @Test
    public void externalCharacterTheRegistryLacksIsMarkedMissing() throws Exception {
        // FFF1 is held (tag 48, a 2-pixel glyph), FFF2 is not.
        SavedStateRegistry registry = new SavedStateRegistry(bytes(0x48, 0x02, 0x02, 0x90), bytes(0xFF));
        JSONArray name = new JSONArray(new DriverLicenseEntries(bytes(0x12, 0x04, 0xFF, 0xF1, 0xFF, 0xF2), registry)
                .name.buildDocument());
        assertEquals("image/png", name.getJSONObject(0).getString("type"));
        assertEquals("image/x-missing", name.getJSONObject(1).getString("type"));
    }

    @Test
    public void longLengthFormTakesTwoBytesOnly() throws Exception {
        byte[] data = new byte[4 + 300];
        data[0] = 0x12;
        // 0x82 says two length bytes follow, and 0x01 0x2C gives 300. The 300 content bytes,
        // filled with one repeated two-byte character, must therefore yield 150 characters.
        data[1] = (byte) 0x82;
        data[2] = 0x01;
        data[3] = 0x2C;
        for (int i = 4; i < data.length; i += 2) {
            data[i] = 0x30;
            data[i + 1] = 0x21;
        }
        assertEquals(150, new DriverLicenseEntries(data, null).name.toString().length());
        // DriverLicenseSignature refuses long forms with one or with three length bytes, and its
        // message reports only the low seven bits, 1 and 3.
        for (int lengthOfLength : new int[] {0x81, 0x83}) {
            IOException e = assertThrows(IOException.class,
                    () -> new DriverLicenseSignature(bytes(0xB4, lengthOfLength, 0x00, 0x01, 0x41)));
            assertEquals("unexpected length of length: " + (lengthOfLength & 0x7F), e.getMessage());
        }
    }

    @Test
    public void tagFfEndsTheFile() throws Exception {
        // Parsing stops at 0xFF, so the licence number is "12" and not the later "99". The
        // truncated entry at the end is never read, so it raises no error.
        byte[] data = bytes(0x21, 0x02, 0x31, 0x32, 0xFF, 0x21, 0x02, 0x39, 0x39, 0x22, 0x81);
        assertEquals("12", new DriverLicenseEntries(data, null).licenseNumber);
        // Both registry buffers open with 0xFF, so nothing is parsed: all seven slots stay null
        // and the flag stays false.
        SavedStateRegistry none = new SavedStateRegistry(bytes(0xFF, 0x48, 0x02, 0x02, 0x90), bytes(0xFF, 0xA0, 0x01, 0x11));
        assertEquals(Arrays.asList(null, null, null, null, null, null, null), none.data);
        assertFalse(none.authenticated);
    }
}
