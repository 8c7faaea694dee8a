package lib;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Delegating decorator over an {@link HttpResponse}. Every method forwards
 * to the wrapped instance; subclasses may override the non-final ones.
 */
class HttpResponseWrapper implements HttpResponse {
    /**
     * Never reassigned; this wrapper keeps no state of its own.
     */
    private final HttpResponse delegate;

    /**
     * A null delegate is accepted here and fails with NullPointerException on the first forwarded
     * call.
     */
    HttpResponseWrapper(HttpResponse delegate) {
        this.delegate = delegate;
    }

    /**
     * Final forwards cannot be overridden; only setHeader, getOutputStream, getWriter and flush
     * stay open to subclasses.
     */
    @Override public final void writeLine(String description) { delegate.writeLine(description); }
    @Override public void setHeader(String key, String value) { delegate.setHeader(key, value); }
    @Override public final void setStatus(int value) { delegate.setStatus(value); }
    @Override public final String getOutput() { return delegate.getOutput(); }
    @Override public final String getError() { return delegate.getError(); }
    @Override public LogOutputStream getOutputStream() { return delegate.getOutputStream(); }
    @Override public PrintWriter getWriter() { return delegate.getWriter(); }
    @Override public final void setInput(String input) { delegate.setInput(input); }
    @Override public final void setExitCode(int code) { delegate.setExitCode(code); }
    @Override public final void setTimeout(long timestamp) { delegate.setTimeout(timestamp); }
    @Override public final void setOutputText(String text) { delegate.setOutputText(text); }
    @Override public final int getExitCode() { return delegate.getExitCode(); }
    @Override public void flush() throws IOException { delegate.flush(); }
    @Override public final void close() { delegate.close(); }

    @Override public final boolean isClosed() { return delegate.isClosed(); }
}
