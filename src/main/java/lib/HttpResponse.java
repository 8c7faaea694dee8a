package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Response-side interface: status, headers and body of the answer to one request.
 */
public interface HttpResponse {
    void setHeader(String key, String value);

    void setStatus(int value);

    void setContentType(String type);

    void setContentLength(long length);

    /** The charset name the writer encodes with. */
    String getCharset();

    OutputStream getOutputStream();

    PrintWriter getWriter();

    /** Drops the status, headers and buffered body; only before the response is committed. */
    void reset();

    /** True once the status line and headers have been sent. */
    boolean isCommitted();

    void flush() throws IOException;

    void close();
}
