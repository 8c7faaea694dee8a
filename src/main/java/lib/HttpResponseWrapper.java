/*
 * Passes every HttpResponse call straight to one held response, so a subclass changes only what it
 * overrides. BufferedResponse, for example, replaces setHeader, getWriter, getOutputStream and
 * flush.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Delegating decorator over an {@link HttpResponse}. Every method forwards
 * to the wrapped instance; subclasses may override the non-final ones.
 */
class HttpResponseWrapper implements HttpResponse {
    private final HttpResponse delegate;

    HttpResponseWrapper(HttpResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * Non-final so that a subclass can inspect headers, such as Content-Length, before passing
     * them on.
     */
    @Override public void setHeader(String key, String value) { delegate.setHeader(key, value); }
    @Override public final void setStatus(int value) { delegate.setStatus(value); }
    @Override public final void setContentType(String type) { delegate.setContentType(type); }
    @Override public final String getCharset() { return delegate.getCharset(); }
    @Override public OutputStream getOutputStream() { return delegate.getOutputStream(); }
    @Override public PrintWriter getWriter() { return delegate.getWriter(); }
    /**
     * Final, so a subclass that computes a length, as BufferedResponse.flush does, reaches the
     * delegate through this method.
     */
    @Override public final void setContentLength(long length) { delegate.setContentLength(length); }
    @Override public final void reset() { delegate.reset(); }
    @Override public void flush() throws IOException { delegate.flush(); }
    @Override public final void close() { delegate.close(); }

    @Override public final boolean isCommitted() { return delegate.isCommitted(); }
}
