/*
 * Wraps one HTTP request read from a socket connection. The constructor parses the query string
 * into parameters, reads the headers, wraps the body in a length-limited stream, and parses
 * cookies. It then looks the session id up in a static session table shared by all requests and
 * drops the session when its IP or User-Agent binding fails. parseBody reads a POST form body at
 * most once, and getSession creates a session lazily. expireSessions prunes the shared table on a
 * timer, and close drains the body and clears the per-request tables once handling ends.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Request wrapper.
 */
public class BaseRequest implements TextResource, HttpRequest {
    /**
     * Shared by every request and by expireSessions. Entries are added in getSession under the
     * session id, and looked up in the constructor by the hashed cookie value.
     */
    private static final MutableTable sessions = new JsonMap(11);
    /**
     * Hands out session ids in getSession and takes them back when a session expires.
     */
    private static final UniqueIdAllocator allocator = new UniqueIdAllocator();
    private final byte[] body;
    private final String protocol;
    public final String method, uri;
    private final InetAddress remoteAddress;
    final int port;
    private final CharsetDecoder decoder;
    private final SocketInputStream connection;
    private final InputStream bodyStream;
    private final ServerContext server;
    private final Sequence listeners;
    private final MutableTable parameters = new JsonMap();
    private final MutableTable headers = new JsonMap();
    private final MutableTable uploadedFiles = new JsonMap();
    private final ListSequence cookies = new ListSequence();
    private final MutableTable attributes = new JsonMap();
    /**
     * Null when the request has no usable session cookie. Set later by getSession(true).
     */
    DataUtils session;
    /**
     * Becomes true only when getSession made a new session during this request.
     */
    boolean sessionCreated = false;
    private String charsetName;
    /**
     * Used only as a marker: parseBody sets it so the body is parsed at most once.
     */
    private Reader reader;

    /**
     * Drops sessions idle for longer than the configured timeout.
     */
    public static void expireSessions(Sequence listeners) {
        // The cutoff is now minus the timeout (600000 ms by default). At now = 1,000,000 the
        // cutoff is 400,000, so a session last used at 399,999 is dropped.
        long key = System.currentTimeMillis() - ServerConfig.getSetting("SessionTimeoutMS", 600000);
        for (final Iterator it = sessions.entries().iterator(); it.hasNext(); ) {
            DataUtils e = (DataUtils) ((Map.Entry) it.next()).getValue();
            if (e.lastAccess < key) {
                // Removing through the iterator, rather than through the table, lets the loop
                // continue over the remaining entries.
                it.remove();
                new EmptyHolder();
                for (Object filter : listeners.iterate()) {
                }
                // Returns the expired session's id to the allocator so a later getSession can
                // reuse it.
                allocator.release(Long.valueOf(e.id));
            }
        }
    }

    public BaseRequest(final String method,
                        final String uri,
                        final String query,
                        final String protocol,
                        final InetAddress remoteAddress,
                        final int listenPort,
                        final ServerContext server,
                        final CharsetDecoder decoder,
                        final SocketInputStream connection,
                        final byte[] body,
                        final Sequence listeners
    ) throws IOException {
        this.body = body;
        this.decoder = decoder;
        this.method = method;
        this.protocol = protocol;
        this.uri = uri;
        this.remoteAddress = remoteAddress;
        this.port = listenPort;
        this.server = server;
        this.listeners = listeners;
        final CharBuilder tmp = new CharBuilder();
        // The query string is decoded with the connection decoder's charset, used both for the
        // body charset and for the parameter charset.
        parseUrlEncoded(query, decoder.charset().name(), decoder.charset().name(), tmp, parameters);
        // Headers must be read before the Content-Length and Cookie lookups below, which both read
        // from this table.
        OptionsLookup.readHeaders(connection, body, decoder, headers);
        // The body is read through a stream that ends with it, and close() skips what is left, so
        // the next request on the connection starts after it whatever the handler read.
        bodyStream = new LimitedInputStream(connection, Math.max(0, TextScanner.parseIntSafe(getHeader("Content-Length"))));
        connection.connection.socket.getRemoteSocketAddress();
        // Fills the cookie list and returns the value of the session id cookie, or null when there
        // is none.
        String sessionId = parseCookies(headers, cookies, tmp);
        if (TextScanner.isEmpty(sessionId)) {
            session = null;
        } else {
            // Sessions are keyed by the hash of the cookie value, so an unknown, expired or
            // malformed id leaves session null.
            try {
                session = (DataUtils) sessions.get(Long.valueOf(DataUtils.hashString(sessionId, ServerConfig.getSessionIdEncodeType())));
            } catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
                session = null;
            }
            if (session == null) {
                connection.connection.socket.getRemoteSocketAddress();
            } else if (ServerConfig.getSetting("SessionBindIP", Boolean.FALSE) && !session.payload.equals(remoteAddress)) {
                Log.log((byte) 6, this, "sid void id1", remoteAddress);
                session = null;
            } else if (ServerConfig.getSetting("SessionBindUserAgent", Boolean.TRUE) && !java.util.Objects.equals(session.metadata, getHeader("User-Agent"))) {
                Log.log((byte) 6, this, "sid void id2", getHeader("User-Agent"));
                session = null;
            } else {
                // Refreshing the access time keeps expireSessions from dropping a session that is
                // still in use.
                session.lastAccess = System.currentTimeMillis();
            }
        }
        // getRemoteAddress reads the live socket through this field.
        this.connection = connection;
    }

    @Override
    @SneakyThrows
    public final void close() {
        // Deletes each uploaded part's file and ignores deletion failures so cleanup continues.
        // The tables are then cleared, so the object holds no request data after handling.
        StreamUtils.skipFully(bodyStream, Long.MAX_VALUE);
        for (Object f : uploadedFiles.values()) {
            try {
                ((Part) f).delete();
            } catch (IOException ignored) {
            }
        }
        uploadedFiles.clear();
        headers.clear();
        cookies.clear();
        parameters.clear();
        attributes.clear();
    }

    /**
     * Parses a POST body.
     *
     * @param test when true a url-encoded body is only read into the body buffer
     * @param asParameter whether multipart bodies are accepted
     */
    @SneakyThrows
    public final void parseBody(boolean test, boolean asParameter) {
        // Requests other than POST, and any call after the first, do nothing.
        if ("POST".equals(method) && reader == null) {
            // Marks the body as taken, so a later call reads nothing more.
            reader = Reader.nullReader();
            String g;
            // A POST without a Content-Type header fails with IllegalArgumentException.
            if ((g = OptionsLookup.getFirstValue(headers, "Content-Type", 0)) == null) {
                throw new IllegalArgumentException("Content-Type");
            } else if (g.startsWith("multipart/form-data")) {
                // In HttpServer this flag is true only when the handler class carries the
                // Multipart annotation.
                if (!asParameter) {
                    throw new UnsupportedOperationException(g);
                }
                // The parseMultipart defined here throws UnsupportedOperationException, so
                // multipart bodies need an overriding subclass.
                parseMultipart(g, bodyStream, new CharBuilder(), body, decoder, headers, parameters, uploadedFiles);
            } else if (g.startsWith("application/x-www-form-urlencoded")) {
                String post = null;
                int maxLength = ServerConfig.getMaxPostContentLength();
                int k;
                // A Content-Length of 0, or one parseIntSafe yields as 0, leaves post null, and
                // that null is then handed to the query parser.
                if ((k = TextScanner.parseIntSafe(OptionsLookup.getFirstValue(headers, "Content-Length", 0))) != 0) {
                    if (k < 0)
                        throw new IllegalArgumentException("Content-Length");
                    // With a maximum of 1000, a length of 1001 throws an IllegalArgumentException
                    // whose message is "1001".
                    if (k > maxLength)
                        throw new IllegalArgumentException(Integer.toString(k));
                    if (!test) {
                        byte[] o = new byte[k];
                        StreamUtils.readBlock(bodyStream, o, k, true);
                        // When the body charset equals the decoder's charset the decoder is
                        // reused. Otherwise the bytes are decoded by charset name.
                        post = decoder.charset().name().equals(getBodyCharset()) ? decoder.decode(ByteBuffer.wrap(o, 0, k)).toString() : new String(o, 0, k, getBodyCharset());
                    } else {
                        // In test mode the k bytes go into the shared body buffer and are not
                        // parsed into parameters.
                        StreamUtils.readExactly(bodyStream, body, k);
                    }
                }
                if (!test) {
                    String charset = getBodyCharset();
                    parseUrlEncoded(post, charset, charset, new CharBuilder(), parameters);
                }
            }
        }
    }

    protected final ServerConfig getConfig() {
        return server.config;
    }

    private String getBodyCharset() {
        // Uses the charset parameter of Content-Type when it is non-empty, and otherwise the
        // decoder's charset.
        return TextScanner.defaultIfEmpty(parseCharset(), decoder.charset().name());
    }

    private static void parseUrlEncoded(final String input, final String bodyCharset, final String paramCharset, final CharBuilder tmp, final MutableTable target) throws UnsupportedEncodingException {
        // The number of parameters taken is capped by the configured maximum for request query
        // parameters.
        OptionsLookup.parseQuery(input, ServerConfig.getMaxRequestQueryParameters(), '&', tmp, bodyCharset, false, paramCharset, target);
    }

    private String parseCookies(final MutableTable headers, final ListSequence cookies, final CharBuilder tmp) throws UnsupportedEncodingException {
        Sequence g;
        if ((g = (Sequence) headers.get("Cookie")) == null) {
            return null;
        }
        MutableTable c = new JsonMap();
        // Only the first Cookie header value is parsed, capped at MaxCookieItemsInRequest items
        // (20 by default).
        OptionsLookup.parseQuery((String) g.get(0), ServerConfig.getSetting("MaxCookieItemsInRequest", 20), ';', tmp, null, false, null, c);
        String s = Integer.toHexString(port);
        String s2 = null;
        for (Object aEntry : c.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            final String h = (String) l.getKey();
            boolean i = ServerConfig.isCookieBindPort();
            // With port binding on, a name must end in the listen port in hex, and that suffix is
            // stripped. Port 8180 is "1ff4", so "sid1ff4" becomes "sid", while a name without the
            // suffix is skipped.
            String j = i ? h.endsWith(s) ? h.substring(0, h.length() - s.length()) : null : h;
            String g2;
            // Empty values and values longer than MaxCookiePreLength (2048 by default) are
            // ignored.
            if (j != null && !TextScanner.isEmpty(g2 = OptionsLookup.getFirstValue(c, (String) l.getKey(), 0)) && g2.length() <= ServerConfig.getSetting("MaxCookiePreLength", 2048)) {
                // The session id cookie is returned rather than listed. If it appears twice, the
                // later value wins.
                if (j.equals(ServerConfig.getSessionIdName())) {
                    s2 = g2;
                } else {
                    cookies.add(new Cookie(j, g2));
                }
            }
        }
        g.trim();
        return s2;
    }

    protected void parseMultipart(String contentType, InputStream stream, CharBuilder tmp, byte[] buffer, CharsetDecoder decoder, MutableTable headers, MutableTable parameters, MutableTable uploadedFiles) throws IOException {
        throw new UnsupportedOperationException(contentType);
    }

    @Override
    public final String getProtocol() {
        return protocol;
    }

    @Override
    public final String getHeader(String headerName) {
        return OptionsLookup.getFirstValue(headers, headerName, 4);
    }

    @Override
    public final String getMethod() {
        return method;
    }

    @Override
    public final String getUri() {
        return uri;
    }

    /**
     * Create session only when required (one time).
     */
    @Override
    public final Session getSession(boolean create) {
        // A session is made only when none exists and create is true. The remote address and
        // User-Agent stored here are what the constructor's binding checks compare against on
        // later requests.
        if (session == null && create) {
            session = new DataUtils(allocator.allocate(), ServerConfig.getSessionIdEncodeType(), remoteAddress, getHeader("User-Agent"));
            sessionCreated = true;
            // Registering the session in the shared table makes it findable by later requests and
            // subject to expiry.
            sessions.put(session.id, session);
            new EmptyHolder();
            for (Object filter1 : listeners.iterate()) {
            }
        }
        return session;
    }

    @Override
    public final Part getPart(String name) {
        return (Part) uploadedFiles.get(name);
    }

    private String parseCharset() {
        // The result is cached. A missing charset parameter leaves the field null, so the header
        // is parsed again on the next call.
        if (charsetName == null) {
            String con = getHeader("Content-Type");
            // A ';' must appear after at least one character before any parameters are parsed.
            if (con != null && con.indexOf(';') > 0) {
                MutableTable y = new JsonMap();
                try {
                    // Parses at most 4 ';'-separated items of the Content-Type value.
                    OptionsLookup.parseQuery(con, 4, ';', null, null, true, null, y);
                } catch (UnsupportedEncodingException ignored) {
                }
                for (Object aEntry : y.entries()) {
                    Map.Entry l = (Map.Entry) aEntry;
                    if (((String) l.getKey()).equals("charset")) {
                        if (((Sequence) l.getValue()).isEmpty()) {
                            // An empty charset is cached as "". This call returns "", and later
                            // calls return null. getBodyCharset treats both as empty.
                            charsetName = "";
                        } else
                            charsetName = (String) ((Sequence) l.getValue()).get(0);
                        break;
                    }
                }
            }
        } else if (charsetName.length() == 0) {
            return null;
        }
        return charsetName;
    }

    @Override
    public final String getParameter(String key) {
        return OptionsLookup.getFirstValue(parameters, key, 0);
    }

    @Override
    public final Map getParameterMap() {
        // Builds a new map on every call, copying each value sequence into a String array.
        JsonMap z = new JsonMap();
        for (Object aEntry : parameters.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            z.put((String) l.getKey(), (String[]) ((Sequence) l.getValue()).toArray(new String[((Sequence) l.getValue()).size()]));
        }
        return z.map;
    }

    /**
     * Get "client" address.
     */
    @Override
    public final String getRemoteAddress() {
        // Reads the socket's current peer. InetSocketAddress peers give the bare IP text, and any
        // other address type gives its toString form.
        return connection.connection.socket.getRemoteSocketAddress() instanceof InetSocketAddress ?
                ((InetSocketAddress) connection.connection.socket.getRemoteSocketAddress()).getAddress().getHostAddress() :
                connection.connection.socket.getRemoteSocketAddress().toString();
    }

    @Override
    public final Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public final void setAttribute(String name, Object value) {
        // Setting a null value removes the attribute rather than storing null.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public final ServerContext getServer() {
        return server;
    }
}
