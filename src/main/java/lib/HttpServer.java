/*
 * Runs an HTTP server configured from ServerConfig settings. start scans the web-app directory for
 * annotated classes and fills the listener, filter, servlet-route and handler tables, appends two
 * catch-all routes, notifies the listeners and registers a shutdown hook. For each request the
 * public handleRequest decodes the URI and builds a request. The private handleRequest then checks
 * the host, applies a per-address limit, dispatches to the first matching route, logs the request,
 * and returns whether to keep the connection open. A daemon timer runs session expiry every
 * minute, and stop cancels it and notifies listeners.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
 * HTTP server that dispatches requests to scanned listeners, filters, servlets and handlers.
 */
public class HttpServer extends BoundedServer {
    /**
     * Runs SessionExpiryTask. stop cancels it.
     */
    private final Timer timer;
    private final Sequence listeners = new ListSequence();
    /**
     * Package-visible so SessionExpiryTask can reach it. The same list is passed to every request
     * as its listener sequence.
     */
    final Sequence filters = new ListSequence();
    private final EntryMap routes = new EntryMap();
    private final MutableTable handlers = new JsonMap();
    private ServerConfig config;
    private ServerContext context;
    private final Thread shutdownHook;
    private final String domainFilter;
    private final String domainSuffix;
    private final boolean logAccess;
    /**
     * Per-address counters used by tryAcquire and release to limit concurrent requests.
     */
    private final Table keyCounters;

    public HttpServer(ServerConfig config) throws UnknownHostException {
        // An empty listen address setting passes null to the base server. The thread priority
        // setting is added to 5, so the default 0 gives 5.
        super(TextScanner.isEmpty(ServerConfig.getSetting("ServerOnListenAddress", null)) ? null : InetAddress.getByName(ServerConfig.getSetting("ServerOnListenAddress", null)),
                ServerConfig.getSetting("ServerOnListenPort", 8180),
                ServerConfig.getSetting("ServerOnListenBackLog", 1024),
                ServerConfig.getSetting("ServerReadTimeOutMS", 8000),
                ServerConfig.getSetting("ServerOnListenTcpNoDelay", 0),
                ServerConfig.getWebRootDirectory().getAbsolutePath(),
                ServerConfig.getSetting("RequestCharset", "UTF-8"),
                ServerConfig.getSetting("MaxRequestHeaderLength", 4096),
                ServerConfig.getSetting("ServerMaxConnections", 64),
                ServerConfig.getSetting("ConnectionSocketPerAddress", 0),
                ServerConfig.getThreadMaxParallel(),
                ServerConfig.getSetting("ThreadSocketIOPriority", 0) + 5,
                ServerConfig.getThreadIoMaxQueueSize());
        keyCounters = new JsonMap(5, 128);
        // A daemon timer does not keep the JVM alive after the other threads end.
        timer = new Timer("ServletServer-Timer", true);
        this.config = config;
        domainFilter = ServerConfig.getHostName();
        domainSuffix = domainFilter == null ? null : "." + ServerConfig.getHostName();
        logAccess = ServerConfig.getSetting("LogAccess", true);
        AnnotatedClassScanner.initialize();
        context = new ServerContext(this.config, timer);
        // The hook is only created here and is registered at the end of start.
        shutdownHook = new Thread(new ShutdownHook(this));
        // The first expiry run comes 60000 ms after construction, then one runs every 60000 ms.
        timer.schedule(new SessionExpiryTask(this), 60000, 60000);
    }

    /**
     *
     * @return server name
     */
    public final String getServerName() {
        return ServerConfig.getServerAppName();
    }

    /**
     * Inject server header.
     */
    @Override
    public final void appendHeaders(CharBuilder b) {
        // Writes "Server:" followed by the app name and CRLF, with no space after the colon.
        b.appendString("Server").appendRepeated(':', 1).appendString(ServerConfig.getServerAppName()).appendString("\r\n");
    }

    /**
     * Reads the configuration and walks the registered components; results are discarded.
     */
    private void validateEnvironment() {
        int d = ServerConfig.getThreadMaxParallel();
        final int e = ServerConfig.getThreadIoMaxQueueSize();
        OsInfo.osCode();
        OsInfo.arch();
        final String a = ServerConfig.getWebRootDirectory().getAbsolutePath();
        // The web-app directory is only consulted when the OS code is not 2051.
        if (OsInfo.osCode() != 2051) {
            final String p = ServerConfig.getWebAppDirectory().getAbsolutePath();
            final Class f = getClass();
        }
        for (Object k : listeners.iterate()) {
        }
        for (Object c : filters.iterate()) {
        }
        for (Object aEntry : routes.rawEntries()) {
            SimplePair l = (SimplePair) aEntry;
            l.getKey();
            l.getValue();
        }
        for (Object aEntry : handlers.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            l.getKey();
            l.getValue();
        }
    }

    /**
     * Scans the web application directory for components, merges the given ones (each may be null)
     * and notifies the listeners.
     */
    public final void start(final Sequence listeners,
                            final Sequence filters,
                            final EntryMap routes,
                            final MutableTable handlers
    ) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        // Clears the temp directory before any component is loaded.
        FileUtils.secureDelete(ServerConfig.getTempDirectory(), false, false);
        if (ServerConfig.isEnableUpnp()) {
            try {
                // A failed UPnP port mapping is only logged, and startup continues.
                UpnpPortMapper.quickMap(getPort(), ServerConfig.getServerAppName());
            } catch (Exception e) {
                Log.log((byte) 6, e);
            }
        }
        MutableTable internals = new JsonMap();
        AnnotatedClassScanner.scan(ServerConfig.getWebAppDirectory(), internals, Internal.class);
        for (Object aEntry : internals.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            // Classes implementing Listener go into this.listeners and Filter classes into
            // this.filters; the continue means a class implementing both is only added as a
            // Listener.
            if (Listener.class.isAssignableFrom((Class) l.getKey())) {
                // Class.newInstance needs an accessible no-argument constructor. Otherwise start
                // fails with the declared reflection exceptions.
                this.listeners.add((Listener) ((Class) l.getKey()).newInstance());
                continue;
            }
            if (Filter.class.isAssignableFrom((Class) l.getKey())) {
                this.filters.add((Filter) ((Class) l.getKey()).newInstance());
            }
        }
        MutableTable aliases = new JsonMap();
        AnnotatedClassScanner.scan(ServerConfig.getWebAppDirectory(), aliases, Aliases.class);
        for (Object aEntry : aliases.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            // Each class annotated with Aliases must be a BaseServlet. One instance serves all of
            // its non-empty paths, and a later class can replace an earlier class's path.
            BaseServlet servlet = (BaseServlet) ((Class) l.getKey()).newInstance();
            for (String path : ((Aliases) l.getValue()).value()) {
                if (!TextScanner.isEmpty(path)) {
                    this.routes.put(path, servlet);
                }
            }
        }
        MutableTable routed = new JsonMap();
        AnnotatedClassScanner.scan(ServerConfig.getWebAppDirectory(), routed, Routes.class);
        for (Object aEntry : routed.entries()) {
            Map.Entry l = (Map.Entry) aEntry;
            Routing handler = (Routing) ((Class) l.getKey()).newInstance();
            for (String path : ((Routes) l.getValue()).value()) {
                // put returns the previous handler, so a path claimed twice stops startup with an
                // InstantiationException naming the class. This also happens when one class lists
                // the same path twice.
                if (!TextScanner.isEmpty(path) && this.handlers.put(path, handler) != null) {
                    throw new InstantiationException(handler.getClass().getName());
                }
            }
        }
        // Null arguments are skipped. Given entries are added after the scanned ones, and putAll
        // lets given handlers silently replace scanned handlers on the same path.
        if (listeners != null)
            this.listeners.concat(listeners);
        if (filters != null)
            this.filters.concat(filters);
        if (routes != null)
            JsonMap.copyEntries(this.routes, routes);
        if (handlers != null)
            this.handlers.putAll(handlers);
        // Both catch-all entries share one pattern; putEntry keeps both, and the
        // HandlerRoute is inserted first so routed handlers are tried before static files.
        this.routes.putEntry(ServerConfig.getServerOnRequestPath() + "*", new HandlerRoute(this.handlers));
        this.routes.putEntry(ServerConfig.getServerOnRequestPath() + "*", new StaticFileHandler());
        validateEnvironment();
        CollectionUtil g = new CollectionUtil(context);
        // Every listener's onBegin gets the same context wrapper before the route check below and
        // before the shutdown hook is registered.
        for (Object h : this.listeners.iterate()) {
            ((Listener) h).onBegin(g);
        }
        new ServerStartup();
        Iterator it = this.routes.rawEntries().iterator();
        while (it.hasNext()) {
            try {
                if (false) {
                    throw (RouteException) null;
                }
                ((SimplePair) it.next()).getValue();
            } catch (RouteException e) {
                Log.log((byte) 4, e);
                // Routes whose value lookup raises RouteException are logged and dropped from the
                // table.
                it.remove();
            }
        }
        // Registering last means a start that throws earlier leaves no hook behind.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    @Override
    public final boolean stop(boolean aggressive) {
        // When the base stop returns true, this returns true at once and none of the cleanup below
        // runs.
        if (super.stop(aggressive)) {
            return true;
        }
        try {
            // removeShutdownHook throws IllegalStateException once the JVM is already shutting
            // down, as when the hook itself calls stop, so that case is ignored.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Exception ignored) {
        }
        // Stops the timer and with it session expiry.
        timer.cancel();
        CollectionUtil g = new CollectionUtil(context);
        for (Object h : listeners.iterate()) {
            try {
                ((Listener) h).onEnd(g);
            } catch (Exception e) {
                Log.log((byte) 4, e);
            }
        }
        for (Object aEntry : routes.values()) {
        }
        // Closes every log sink, so this runs after the last log call of stop.
        for (Object h : Log.sinks.iterate()) {
            ((LogSink) h).close();
        }
        return false;
    }

    private boolean rejectIfOverLimit(final Object remote, final DefaultResponse response) throws IOException {
        // A limit of 0, the default, turns the per-address check off.
        int limit = ServerConfig.getSetting("ConnectionHTTPPerAddress", 0);
        if (limit == 0)
            return false;
        // A true result from tryAcquire counts as over the limit. The client gets a bare 429, and
        // a disconnect during the flush is ignored.
        if (tryAcquire(keyCounters, remote, limit)) {
            response.setStatus(429);
            try {
                response.flush();
            } catch (SocketException e) {
                /* client disconnect */
            }
            return true;
        }
        return false;
    }

    private void releaseConnection(final Object item) {
        release(keyCounters, item);
    }

    private boolean handleRequest(
            final String method,
            final String uriFull,
            final String query,
            final SocketAddress remoteAddress,
            final BaseRequest request,
            final String host,
            final OutputStream out) throws IOException {
        // With a configured host name, requests for other hosts are refused before any counting,
        // so nothing is acquired or released. The port of the Host header is not compared.
        final String hostName = host == null ? "" : host.replaceFirst(":[0-9]*$", "");
        if (domainFilter != null && !domainFilter.equals(hostName) && !hostName.endsWith(domainSuffix)) {
            return false;
        }
        DefaultResponse response = new DefaultResponse(request, out);
        final String addressHeader = ServerConfig.getSetting("RemoteAddressHeader", null);
        // The cast requires the socket's peer address to be an InetSocketAddress.
        InetAddress check = ((InetSocketAddress) remoteAddress).getAddress();
        Object remote;
        // The configured header, for example one set by a local proxy, names the client only when
        // the peer is a loopback address. The header value may be null.
        if (addressHeader != null && check.isLoopbackAddress()) {
            remote = request.getHeader(addressHeader);
        } else
            remote = check;
        // A rejected request returns false, so the connection is not kept alive.
        if (rejectIfOverLimit(remote, response))
            return false;
        try {
            try {
                if (false) {
                    throw (SocketException) null;
                }
                // Routes are tried in table order and the first match ends the loop. A
                // HandlerRoute whose inner handlers all miss lets the loop go on to the next
                // route, such as the static file handler.
                Iterator it = routes.rawEntries().iterator();
                String uri = request.getUri();
                while (it.hasNext()) {
                    SimplePair g = (SimplePair) it.next();
                    BaseServlet b = (BaseServlet) g.getValue();
                    if (matchesRoute(uri, (String) g.getKey())) {
                        if (b instanceof HandlerRoute) {
                            HandlerRoute h = (HandlerRoute) b;
                            boolean handled = false;
                            for (Object aEntry : h.handlers.entries()) {
                                Map.Entry l = (Map.Entry) aEntry;
                                if (matchesRoute(request.uri, (String) l.getKey())) {
                                    // The body is parsed just before the handler runs. Multipart
                                    // is accepted only for handler classes annotated with
                                    // Multipart.
                                    request.parseBody(false, ((Routing) l.getValue()).getClass().getAnnotation(Multipart.class) != null);
                                    ((Routing) l.getValue()).handle(request.method, request, response);
                                    handled = true;
                                    break;
                                }
                            }
                            if (handled) {
                                break;
                            }
                            continue;
                        }
                        b.service(request.method, request, response);
                        break;
                    }
                }
            } catch (SocketException e) {
                // A socket error means the client is gone. It is logged, the connection is not
                // kept, and the finally block still runs.
                Log.log((byte) 6, e.getMessage());
                return false;
            } catch (Throwable e) {
                Log.log((byte) 4, e);
                // Only an uncommitted response can be replaced. It becomes a 500 plain-text reply
                // whose body is the exception's class name.
                if (!response.isCommitted()) {
                    response.reset();
                    response.setCharacterEncoding("UTF-8");
                    response.setStatus(500);
                    response.setHeader("Cache-Control", "max-age=0");
                    response.setContentType(OptionsLookup.contentTypeFor("txt"));
                    byte[] result = e.getClass().getName().getBytes(response.charset);
                    response.setContentLength(result.length);
                    response.getOutputStream().write(result);
                }
            }
            String extension = FileOps.fileExtension(uriFull);
            // Requests with no extension are logged. So are requests whose extension has no known
            // content type, except js and css. A path such as /x.png with a known type is not
            // logged.
            if (logAccess && (extension == null || OptionsLookup.contentTypeFor(extension) == null && !"js".equals(extension) && !"css".equals(extension))) {
                Log.log((byte) 6, response.status, method, uriFull, query, host, remote, request.getHeader("X-Forwarded-For"), request.getHeader("Referer"), request.getHeader("User-Agent"));
            }
            try {
                response.flush();
            } catch (SocketException e) {
                /* client disconnect */
            }
            // The connection is kept only when the response's Connection header is exactly
            // "keep-alive".
            return "keep-alive".equals(response.getHeader("Connection"));
        } finally {
            // Runs on every path once the limit check has passed, including after exceptions, so
            // the address counter is always given back.
            releaseConnection(remote);
            response.close();
        }
    }

    /**
     * Whether a request path matches a route pattern: a pattern ending in '*' matches every path
     * that starts with the rest of it, any other pattern only the same path.
     */
    private static boolean matchesRoute(String uri, String pattern) {
        return pattern.endsWith("*") ? uri.startsWith(pattern.substring(0, pattern.length() - 1)) : uri.equals(pattern);
    }

    /**
     * Services a full request.
     * @param bodyBuffer stream/buffer
     * @param out response
     * @return keep alive
     * @throws IOException
     */
    @Override
    public final boolean handleRequest(
            final String method,
            final String uriStripped,
            final String query,
            final String protocol,
            final SocketInputStream stream,
            final byte[] bodyBuffer,
            final OutputStream out) throws IOException {
        // A fresh decoder is made for each request.
        final CharsetDecoder decoder = createDecoder();
        final String s = TextScanner.decodeUrl(uriStripped, decoder.charset().name(), null);
        String action = s;
        // Collapse repeated leading slashes into one
        if (s.charAt(0) == '/') {
            int a=0;
            for (int i=1; i<s.length() && s.charAt(i)=='/'; ++i)
                a = i;
            if (a > 0)
                action = s.substring(a);
        }
        // The filter list becomes the request's listener sequence, which it iterates on session
        // creation and expiry.
        BaseRequest request = new RequestImpl(method, action, query, protocol, stream.connection.socket.getInetAddress(), getPort(), context, decoder, stream, bodyBuffer, filters);
        try {
            final String host = request.getHeader("Host");
            // Uses the request's Host header, so domain filtering follows the header.
            return handleRequest(method, action, query, stream.connection.socket.getRemoteSocketAddress(), request, host, out);
        } finally {
            // Closing in finally drains the unread body even when handling throws, so the next
            // request on the connection starts at the right byte.
            request.close();
        }
    }
}
