/*
 * Stream wrapper that hands every write, flush and close to a LeveledGzipStream built at the given
 * level, and calls its finish from execute. The constructor and both writes rethrow checked
 * exceptions unchecked, because their signatures declare none.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;

public final class GzipOutputStream
        extends ExecutableTask {
    public final LeveledGzipStream out;

    public GzipOutputStream(OutputStream c, int level) {
        try {
            this.out = new LeveledGzipStream(c, level);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void write(int b) {
        try {
            this.out.write(b);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        try {
            this.out.write(b, off, len);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final void execute() throws IOException {
        this.out.finish();
    }

    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public final void close() throws IOException {
        this.out.close();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the cast is unchecked and the
        // original throwable is thrown unchanged. The return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
