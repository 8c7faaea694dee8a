/*
 * Stream that zlib-compresses written bytes through a DeflaterOutputStream. The Deflater is made
 * with nowrap false, so output carries the zlib header and Adler-32 trailer, and the level
 * defaults to 8. Writes rethrow checked IOExceptions unchecked. execute finishes the compressed
 * data without closing the target, while close also closes it.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public final class ZlibOutputStream extends ExecutableTask {
    public final DeflaterOutputStream deflater;

    private ZlibOutputStream(OutputStream c, Deflater def) {
        this.deflater = new DeflaterOutputStream(c, def);
    }

    public ZlibOutputStream(OutputStream c, int level) {
        this(c, new Deflater(level, false));
    }

    public ZlibOutputStream(OutputStream c) {
        this(c, 8);
    }

    @Override
    public final void write(int b) {
        try {
            this.deflater.write(b);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        try {
            this.deflater.write(b, off, len);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void execute() throws IOException {
        this.deflater.finish();
    }

    @Override
    public final void flush() throws IOException {
        // Without sync flush this only flushes the target stream; deflated bytes still buffered in
        // the Deflater wait for execute or close.
        this.deflater.flush();
    }

    @Override
    public final void close() throws IOException {
        this.deflater.close();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
