package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Webapp components compiled against the library into the webapp directory, served by HttpServer
 * as Main builds it: an @Internal listener, an @Aliases servlet with a session and JSON services,
 * a @Routes handler, and the request limits.
 */
class ServerWebappTest {
    private static final String APP = "package app;\nimport lib.*;\n";
    private static final String[][] SOURCES = {
        { "Boot", "@Internal public class Boot implements Listener {\n"
            + " public void onBegin(CollectionUtil c) { System.setProperty(\"app.boot\", \"begun\"); }\n"
            + " public void onEnd(CollectionUtil c) { System.setProperty(\"app.boot\", \"ended\"); } }" },
        { "Hello", "@Aliases({\"/hello\", \"/svc\"}) public class Hello extends BaseServlet {\n"
            + " protected void doGet(HttpRequest req, HttpResponse resp) {\n"
            + "  if (req.getUri().equals(\"/svc\")) { ServiceInvoker.dispatch(Svc.class, req, resp); return; }\n"
            + "  Session s = req.getSession(true); Integer n = (Integer) s.lookupValue(\"n\");\n"
            + "  s.putValue(\"n\", n = n == null ? 1 : n + 1); resp.getWriter().print(\"hello \" + n); } }" },
        { "Svc", "public class Svc {\n"
            + " @MethodHint(maxAge = 0) public static int add(@ParamIndexAnn(name = \"a\") int a, @ParamIndexAnn(name = \"b\") int b) { return a + b; }\n"
            + " @MethodHint(permission = 1) public static int secret() { return 7; }\n"
            + " @MethodHint(compression = 0x16) public static String[] list() { return new String[] { \"a\", \"b\" }; } }" },
        { "Api", "@Routes(\"/api/*\") public class Api implements Routing {\n"
            + " public void handle(String m, HttpRequest req, HttpResponse resp) throws Exception {\n"
            + "  if (req.getParameter(\"wait\") != null) Thread.sleep(1500);\n"
            + "  resp.getWriter().print(\"api \" + m + \" \" + req.getParameter(\"x\")); } }" },
    };

    @TempDir
    static Path dir;
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        // Four option slots (-cp with the library's location, and -d with the webapp directory),
        // then one path per source.
        String[] args = new String[SOURCES.length + 4];
        args[0] = "-cp";
        args[1] = FileOps.getCodeLocation(BaseServlet.class);
        args[2] = "-d";
        args[3] = Files.createDirectories(dir.resolve("webapp")).toString();
        for (int i = 0; i < SOURCES.length; i++) {
            Path f = src.resolve(SOURCES[i][0] + ".java");
            Files.write(f, (APP + SOURCES[i][1]).getBytes(StandardCharsets.UTF_8));
            args[i + 4] = f.toString();
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        // SessionTimeoutMS 500, ConnectionHTTPPerAddress 1, MaxRequestHeaderLength 256 and
        // MaxPostContentLength 16 are the limits the tests below cross.
        server = ServerStaticFileTest.startServer(dir, ",\"DirectoryWebApp\":\"webapp\",\"HostName\":\"localhost\",\"SessionTimeoutMS\":500"
                + ",\"ThreadMaxParallel\":4,\"ConnectionHTTPPerAddress\":1,\"MaxRequestHeaderLength\":256,\"MaxPostContentLength\":16,\"CompressionLevel\":6");
    }

    @AfterAll
    static void stop() {
        server.stop(true);
        ConfigStore.setConfigFile(new File("libjp.json"));
        // Boot.onEnd must have run by the time stop returns.
        assertEquals("ended", System.getProperty("app.boot"));
    }

    static String request(String head) throws Exception {
        // Host keeps the name localhost with a port that is not the server's, and such requests
        // are still served.
        return ServerStaticFileTest.exchange(server.getPort(), head + "Host: localhost:1\r\nConnection: close\r\n\r\n");
    }

    static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    void servesScannedListenerServletAndRoutesWith405ForOtherMethods() throws Exception {
        assertEquals("begun", System.getProperty("app.boot"));
        assertEquals("hello 1", body(request("GET /hello HTTP/1.1\r\n")));
        // Hello overrides only doGet, so PUT gets 405.
        assertTrue(request("PUT /hello HTTP/1.1\r\n").startsWith("HTTP/1.1 405"));
        assertEquals("api GET 1", body(request("GET /api/x?x=1 HTTP/1.1\r\n")));
        String form = "x=a%20b";
        // The form value a%20b reaches the route decoded as "a b".
        assertEquals("api POST a b", body(ServerStaticFileTest.exchange(server.getPort(), "POST /api/y HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form)));
    }

    @Test
    void nextRequestOnTheConnectionStartsAfterTheBodyTheServletLeftUnread() throws Exception {
        // The 405 answer never reads the 3-byte body a=1, yet the GET after it must still parse;
        // it has no cookie, hence hello 1.
        String r = ServerStaticFileTest.exchange(server.getPort(), "POST /hello HTTP/1.1\r\nHost: localhost\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 3\r\n\r\na=1"
                + "GET /hello HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertTrue(r.startsWith("HTTP/1.1 405") && r.contains("HTTP/1.1 200") && r.endsWith("hello 1"), r);
    }

    @Test
    void sessionFollowsItsCookieUntilItExpires() throws Exception {
        String first = request("GET /hello HTTP/1.1\r\n");
        Matcher m = Pattern.compile("Set-Cookie: (JWS[0-9a-f]+=[0-9a-f]+);").matcher(first);
        assertTrue(m.find(), first);
        // The cookie name is JWS followed by the server port in hex.
        assertEquals("JWS" + Integer.toHexString(server.getPort()), m.group(1).substring(0, m.group(1).indexOf('=')));
        // Another cookie comes first, yet the session cookie is still found and no new cookie is
        // set.
        String second = request("GET /hello HTTP/1.1\r\nCookie: other=1; " + m.group(1) + "\r\n");
        assertEquals("hello 2", body(second));
        assertFalse(second.contains("Set-Cookie"));
        // zz12 is not hex, so a new session starts at 1 and a new cookie is set.
        String malformed = request("GET /hello HTTP/1.1\r\nCookie: JWS" + Integer.toHexString(server.getPort()) + "=zz12\r\n");
        assertTrue(malformed.contains("Set-Cookie") && body(malformed).equals("hello 1"), malformed);
        // 600 ms outlasts the 500 ms session timeout; running the expiry task directly removes the
        // session before the next request.
        Thread.sleep(600);
        new SessionExpiryTask(server).run();
        String third = request("GET /hello HTTP/1.1\r\nCookie: " + m.group(1) + "\r\n");
        assertEquals("hello 1", body(third));
        assertTrue(third.contains("Set-Cookie"));
    }

    @Test
    void dispatchesJsonServicesAndRefusesWithoutPermission() throws Exception {
        // maxAge = 0 on add shows as Cache-Control: max-age=0, and 2 + 3 comes back as code 5.
        String r = request("GET /svc?_fn=add&a=2&b=3 HTTP/1.1\r\n");
        assertTrue(r.contains("Content-Type: application/json") && r.contains("Cache-Control: max-age=0"), r);
        assertEquals("{\"code\":5}", body(r));
        // secret is marked permission 1, and this request is refused.
        assertTrue(body(request("GET /svc?_fn=secret HTTP/1.1\r\n")).contains("-1211"));
        assertTrue(body(request("GET /svc?_fn=nothing HTTP/1.1\r\n")).contains("-1229"));
        r = request("GET /svc?_fn=list HTTP/1.1\r\nAccept-Encoding: gzip\r\n");
        assertTrue(r.contains("Content-Encoding: gzip"), r);
        // exchange decoded the bytes as ISO-8859-1, so encoding back with it restores the gzip
        // stream.
        byte[] zipped = body(r).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("{\"code\":2,\"data\":[\"a\",\"b\"]}", new String(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void answersAServiceCallWithoutFnWithErrorJson() throws Exception {
        String r = request("GET /svc HTTP/1.1\r\n");
        // Without _fn the answer is still 200, with the error carried in the JSON.
        assertTrue(r.startsWith("HTTP/1.1 200 ") && body(r).contains("\"code\":-122"), r);
    }

    @Test
    void refusesOtherHostsLongHeadersLargePostsAndTooManyRequests() throws Exception {
        int port = server.getPort();
        // A Host other than localhost, or a header past 256 bytes, gets no answer at all.
        assertEquals("", ServerStaticFileTest.exchange(port, "GET /hello HTTP/1.1\r\nHost: example.org\r\n\r\n"));
        assertEquals("", ServerStaticFileTest.exchange(port, "GET /hello HTTP/1.1\r\nHost: localhost\r\nX-Long: " + "x".repeat(300) + "\r\n\r\n"));
        // "x=" plus 20 y's is 22 bytes, over the 16 allowed, and gets 500.
        String big = "x=" + "y".repeat(20);
        assertTrue(ServerStaticFileTest.exchange(port, "POST /api/z HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + big.length() + "\r\n\r\n" + big).startsWith("HTTP/1.1 500"));
        Thread slow = new Thread(() -> {
            try {
                request("GET /api/s?wait=1 HTTP/1.1\r\n");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        // The slow route holds its connection for 1.5 s; 500 ms in, a second request from the same
        // address exceeds ConnectionHTTPPerAddress 1 and gets 429.
        Thread.sleep(500);
        assertTrue(request("GET /hello HTTP/1.1\r\n").startsWith("HTTP/1.1 429"));
        slow.join();
        // Once the slow request has finished, the next one is answered again.
        assertNotEquals("", request("GET /hello HTTP/1.1\r\n"));
    }
}
