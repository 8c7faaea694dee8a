package lib;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Response wrapper that remembers a {@code Content-Length} header,
 * installs its own {@link PrintWriter}, and writes into a byte-counting
 * output stream. On flush the header value, or else the counted bytes,
 * is passed on. Everything else defers to the wrapped delegate.
 */
final class BufferedResponse extends HttpResponseWrapper {
    private PrintWriter writer;
    private ByteCountingStream byteCounter;
    /**
     * -1 means no Content-Length header has been seen.
     */
    private long contentLength = -1;

    BufferedResponse(HttpResponse delegate) { super(delegate); }

    @Override
    public final void setHeader(String key, String value) {
        // Header names match case-insensitively; Locale.ENGLISH keeps lowercasing independent of
        // the default locale, where a Turkish locale would map "I" to a dotless i.
        if ("content-length".equals(key.toLowerCase(Locale.ENGLISH))) {
            // A non-numeric value or one beyond int range throws NumberFormatException here, and
            // the header is then not forwarded.
            contentLength = Integer.parseInt(value);
        }
        // The header is always forwarded after being recorded.
        super.setHeader(key, value);
    }

    @Override public final PrintWriter getWriter() {
        try {
            // Created once; later calls return the same writer.
            if (writer == null) {
                // Characters go into the counting stream, so they are counted, not sent.
                // getCharset() supplies the charset name. With autoflush off, bytes reach the
                // counter only on flush.
                writer = new PrintWriter(
                        new OutputStreamWriter(getOutputStream(), getCharset()), false);
            }
            return writer;
        } catch (Throwable t) {
            // An UnsupportedEncodingException from the charset name is rethrown unwrapped, though
            // getWriter declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    @Override public final void flush() {
        // Does nothing unless getWriter or getOutputStream has been called.
        if (writer != null) {
            writer.flush();
        }
        if (byteCounter != null) {
            // An explicit Content-Length wins; otherwise the counted bytes are used, e.g. 12 ASCII
            // characters in UTF-8 give 12.
            long rt = (contentLength < 0 && byteCounter != null)
                ? byteCounter.byteCount
                : contentLength;
            setContentLength(rt);
        }
    }

    @Override public final OutputStream getOutputStream() {
        // One counter per response, so every write adds to the same total.
        if (byteCounter == null) {
            byteCounter = new ByteCountingStream();
        }
        return byteCounter;
    }

    /** Rethrows {@code t} without wrapping, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is unchecked and erases to Throwable, so nothing is wrapped; the return type
        // only lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
