package lib;

import java.util.Map;

/**
 * Request-side interface: what servlets, Routing handlers and ServiceInvoker read of a request.
 */
public interface HttpRequest {
    /** The protocol of the request line, e.g. "HTTP/1.1". */
    String getProtocol();

    String getMethod();

    String getUri();

    String getHeader(String headerName);

    String getParameter(String key);

    /** Parameter name to String[] of its values. */
    Map getParameterMap();

    /** An uploaded multipart part, or null. */
    Part getPart(String name);

    /**
     * The client's session; with create true a new one is made when there is none.
     */
    Session getSession(boolean create);

    String getRemoteAddress();

    Object getAttribute(String name);

    /** A null value removes the attribute. */
    void setAttribute(String name, Object value);

    ServerContext getServer();

    void close();
}
