/*
 * Reads from a slice of a caller-supplied array, which is kept by reference, with offset as the
 * cursor and end as the exclusive bound off + len. mark and reset save and restore the cursor with
 * no read limit. readFully either copies all requested bytes or throws EOFException without
 * consuming any.
 */
package lib;

import java.io.EOFException;
import java.io.InputStream;

public final class ByteArraySource extends ByteSource {

    private final byte data[];
    private final int end;
    private int offset = 0, mark = 0;

    public ByteArraySource(byte data[], int off, int len) {
        this.data = data;
        this.end = off + len;
        this.offset = off;
    }

    public ByteArraySource(byte[] data) {
        this(data, 0, data.length);
    }

    public final InputStream asInputStream() {
        return new WrappingInputStream(this, true);
    }

    @Override
    public final boolean markSupported() {
        return true;
    }

    @Override
    public final int available() {
        return end - offset;
    }

    @Override
    public final void mark(int readlimit) {
        mark = offset;
    }

    @Override
    public final void reset() {
        offset = mark;
    }

    @Override
    public final int read() {
        // Masking with 255 maps signed bytes to 0–255, so -1 only ever signals end of data.
        return offset < end ? (data[offset++] & 255) : -1;
    }

    @Override
    public final int readInto(byte b[], int off, int len) {
        if (len == 0) {
            return 0;
        }

        if (offset >= end) {
            return -1;
        }

        int available;

        // Short reads are allowed: with 5 bytes left and len 8 this copies 5 and returns 5, and
        // the next call returns -1.
        if ((available = available()) < len) {
            len = available;
        }

        System.arraycopy(data, offset, b, off, len);
        offset += len;
        return len;
    }

    @Override
    public final int read(byte[] b) {
        return readInto(b, 0, b.length);
    }

    @Override
    public final byte[] readFully(byte b[], int off, int len) {
        try {
            if (available() < len) {
                throw new EOFException();
            }

            System.arraycopy(data, offset, b, off, len);
            offset += len;
            return b;
        } catch (Throwable thrown) {
            throw forceThrow(thrown);
        }
    }

    @Override
    public final void close() {

    }

    /**
     * Rethrows any throwable, checked ones included, without a throws clause; the RuntimeException
     * return type exists only so callers can write throw forceThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException forceThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
