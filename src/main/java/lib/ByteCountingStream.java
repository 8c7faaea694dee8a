package lib;

/** OutputStream that only counts bytes; discards them. */
final class ByteCountingStream extends java.io.OutputStream {
    /**
     * Read directly by BufferedResponse. Being a long, it does not overflow past 2 GiB.
     */
    long byteCount = 0;

    @Override public void write(byte[] buf, int off, int len) { byteCount += len; }
    /**
     * A null buf throws NullPointerException from buf.length.
     */
    @Override public void write(byte[] buf) { write(buf, 0, buf.length); }
    @Override public void write(int b) { byteCount += 1L; }
    /** Nothing to close — byte counting only. */
    @Override public void close() {}
}
