package cl.pelnorex.imclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;

import javax.swing.JFileChooser;

// This class implements routines to encode and decode text sequences
// in the IM text encoding format.
public final class TextCodec {

    // The charset to use in the string conversions.
    private static Charset charset = Charset.forName("ISO-8859-1");

    // Gets the default directory used in the file chooser.
    // Returns the default directory for the file chooser.
    public static File getDefaultDirectory() {
        return (new JFileChooser()).getCurrentDirectory();
    }

    // Encodes a byte array into a string in the IM format.
    // data = Array of bytes to encode.
    // length = Number of bytes to encode.
    // Returns the encoded text string.
    // Throws IllegalArgumentException if the length is negative.
    public static String encode(final byte[] data, final int length) {
        // Verify the input parameters.
        if (length < 0) throw new IllegalArgumentException("length is negative: " + length);

        // Loop over the byte array.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(((length << 3) + 6) / 7 + 1);

        for (int i = 0, j = length, h; i < j; ) {
            // Collect bit 0x20 of each byte of the group into the header.
            h = ((h = data[i]) & 0x20) != 0 ? 0x80 : 0;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x40;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 2] | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x10;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 3] | 0x20);
                buffer.write(data[i - 2] | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x08;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 4] | 0x20);
                buffer.write(data[i - 3] | 0x20);
                buffer.write(data[i - 2] | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x04;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 5] | 0x20);
                buffer.write(data[i - 4] | 0x20);
                buffer.write(data[i - 3] | 0x20);
                buffer.write(data[i - 2] | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x02;
            if (++i >= j) {
                buffer.write(h | 0x20);
                buffer.write(data[i - 6] | 0x20);
                buffer.write(data[i - 5] | 0x20);
                buffer.write(data[i - 4] | 0x20);
                buffer.write(data[i - 3] | 0x20);
                buffer.write(data[i - 2] | 0x20);
                buffer.write(data[i - 1] | 0x20);
                break;
            }
            if (((data[i] & 0x20) != 0)) h |= 0x01;
            ++i;
            buffer.write(h | 0x20);
            buffer.write(data[i - 7] | 0x20);
            buffer.write(data[i - 6] | 0x20);
            buffer.write(data[i - 5] | 0x20);
            buffer.write(data[i - 4] | 0x20);
            buffer.write(data[i - 3] | 0x20);
            buffer.write(data[i - 2] | 0x20);
            buffer.write(data[i - 1] | 0x20);
        }
        buffer.write(0x2A); // end-of-string mark
        final byte[] bytes = buffer.toByteArray();
        return new String(bytes, charset);
    }

    // Decodes the given text using the IM encoding.
    // text = Text string to decode.
    // Returns the decoded byte array.
    // Throws IllegalArgumentException if the input string contains incorrect
    //      data or has an incorrect format.
    public static byte[] decode(final String text) {
        // Verify the input arguments.
        if (text == null || text.isEmpty()) throw new NullPointerException("text is null or empty");
        final int textLength;
        if (text.charAt(textLength = text.length() - 1) != '*') {
            throw new IllegalArgumentException("missing end-of-string mark");
        }
        // Convert the string to a byte array.
        final byte[] bytes = text.substring(0, textLength).getBytes(charset);

        // Decode the byte elements.
        final ByteArrayOutputStream data = new ByteArrayOutputStream(((bytes.length * 7 - 6) / 8));

        for (int i = 0, j; i < (j = bytes.length); ++i) {
            // Get the header.
            byte h = bytes[i++];

            if (i >= j) throw new IllegalArgumentException("missing input bytes");
            data.write(((h & 0x80) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x40) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x10) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x08) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x04) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x02) == 0) ? bytes[i] & ~0x20 : bytes[i]);
            if (++i >= j) break;
            data.write(((h & 0x01) == 0) ? bytes[i] & ~0x20 : bytes[i]);
        }
        return data.toByteArray();
    }

} // end TextCodec
