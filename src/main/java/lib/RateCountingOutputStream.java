package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts bytes written through it to give an average rate since the last reset.
 */
public class RateCountingOutputStream extends OutputStream {
 
    private final OutputStream out;
    private long count = 0;
    private long   startTime;

    public RateCountingOutputStream(OutputStream out) {
        this.out = out;
        this.resetCounter();
    }

    public final void resetCounter() {
        this.count = 0;
        this.startTime = System.currentTimeMillis();
    }

    public final long bytesPerSecond() {
        // Whole seconds only: under one second the raw count is returned, and 2500 bytes after 1.9
        // s gives 2500 per second.
        long elapsedTime = (System.currentTimeMillis() - startTime) / 1000;
        if (elapsedTime == 0) {
            return this.count;
        } else {
            return this.count / elapsedTime;
        }
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Counted only after the write returns, so a failing write adds nothing.
        count += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
