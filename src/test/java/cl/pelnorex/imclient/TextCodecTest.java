/*
 * Checks that TextCodec.decode restores the bytes passed to TextCodec.encode, and that it refuses
 * text without the closing '*'.
 */
package cl.pelnorex.imclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TextCodecTest {

    @Test
    void decodeGivesBackWhatWasEncoded() {
        // every byte value, so bit 0x20 is both set and clear; lengths end each partial group of 7 and whole groups
        byte[] all = new byte[256];
        // Because 37 is odd, i * 37 + 11 taken mod 256 gives each of the 256 byte values exactly
        // once, for example 11 for i = 0 and 48 for i = 1.
        for (int i = 0; i < all.length; i++) all[i] = (byte) (i * 37 + 11);
        for (int length = 0; length <= 16; length++) {
            String text = TextCodec.encode(all, length);
            // Every encoding must end in '*', even for zero bytes.
            assertEquals('*', text.charAt(text.length() - 1));
            assertArrayEquals(Arrays.copyOf(all, length), TextCodec.decode(text), "length " + length);
        }
        assertArrayEquals(all, TextCodec.decode(TextCodec.encode(all, all.length)));
    }

    @Test
    void textWithoutEndMarkIsRefused() {
        String text = TextCodec.encode(new byte[] {1, 2, 3}, 3);
        // Dropping only the last character removes the '*' mark and leaves the rest intact.
        assertThrows(IllegalArgumentException.class, () -> TextCodec.decode(text.substring(0, text.length() - 1)));
    }
}
