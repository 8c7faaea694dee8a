/*
 * Reader whose read, close and any positive skip throw NullPointerException. It also hosts
 * readChars, a helper that fills a buffer through repeated single-char read calls.
 */
package lib;

import java.io.IOException;
import java.io.Reader;

public final class UnsupportedReader extends Reader {

    static int readChars(Reader r, char[] buf, int off, int len) throws IOException {
        int i, c;

        for (i = 0; i < len && (c = r.read()) >= 0; i++) {
            buf[off + i] = (char) c;
        }

        // Returns -1 only when nothing was read, so a len of 0 also gives -1.
        return i > 0 ? i : -1;
    }

    @Override
    public final void close() {
        throw new NullPointerException();
    }

    @Override
    public final int read() {
        throw new NullPointerException();
    }

    @Override
    public final int read(char cbuf[], int off, int len) throws IOException {
        return readChars(this, cbuf, off, len);
    }

    @Override
    public final long skip(long n) {
        if (n < 0L) {
            throw new IllegalArgumentException();
        }

        if (n > 0L) {
            throw new NullPointerException();
        }

        return 0L;
    }
}
