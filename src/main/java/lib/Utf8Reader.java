/*
 * Decodes UTF-8 bytes from a ByteSource into chars, handling one-, two- and three-byte sequences
 * and throwing UnsupportedEncodingException for lead bytes 0xF0 and above. Bulk reads go through
 * UnsupportedReader.readChars, one read call per char.
 */
package lib;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public final class Utf8Reader extends Reader {

    private final ByteSource source;

    public Utf8Reader(ByteSource source) {
        this.source = source;
    }

    @Override
    public final void close() {
        source.close();
    }

    @Override
    public final int read() throws UnsupportedEncodingException {
        int b = source.read();
        // Bytes below 0xC0, including stray continuation bytes 0x80–0xBF, come back unchanged, and
        // -1 from the source passes through as end of stream.
        if (b < 0xC0) {
            return b;
        }

        if (b < 0xF0) {
            int b2 = source.read(), b3;

            // A stream that ends inside a character ends there.
            if (b2 < 0) {
                return -1;
            }
            b2 &= 0b00111111;

            if (b < 0xE0) {
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                return ((b & 0b00011111) << 6) | b2;
            }

            if ((b3 = source.read()) < 0) {
                return -1;
            }
            // Example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
            return ((b & 0b00001111) << 12) | (b2 << 6) | (b3 & 0b00111111);
        }

        throw new UnsupportedEncodingException(); //4-byte sequences are not supported
    }

    @Override
    public final int read(char cbuf[], int off, int len) throws IOException {
        return UnsupportedReader.readChars(this, cbuf, off, len);
    }

    @Override
    public final long skip(long n) {
        // A zero or negative n skips nothing and is returned unchanged.
        for (long i = n; i > 0; i--) {
            //skips one encoded character, not one byte
            boolean result;
            int b;

            if ((b = source.read()) >= 0) {
                if (b < 0xC0) {
                    result = true;
                } else if (b < 0xE0) {
                    result = (source.read() >= 0);
                } else if (b < 0xF0) {
                    if (source.read() >= 0) {
                        result = (source.read() >= 0);
                    } else {
                        result = false;
                    }
                } else if (b < 0xF8) {
                    result = (StreamUtils.skipFully(source, 3) == 3);
                } else if (b < 0xFC) {
                    result = (StreamUtils.skipFully(source, 4) == 4);
                } else {
                    result = (StreamUtils.skipFully(source, 5) == 5);
                }
            } else {
                result = false;
            }

            if (!result) {
                // n minus i is the count completed before the failure: with n = 5, failing on the
                // third character returns 2.
                return n - i;
            }
        }

        return n;
    }
}
