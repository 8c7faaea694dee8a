package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Static files through HttpServer as Main builds it, on a free loopback port. */
class ServerStaticFileTest {

    /** Sends raw request text and reads until the server closes the connection. */
    static String exchange(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A server that never closes the connection fails the test after ten seconds instead
            // of hanging it.
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            // Half-closing marks the end of the request bytes; the read loop below ends only when
            // the server closes.
            s.shutdownOutput();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so binary bodies such as gzip can be turned
            // back into bytes.
            return all.toString("ISO-8859-1");
        }
    }

    /** Writes libjp.json with the given "jws" settings and starts the server the way Main does. */
    static HttpServer startServer(Path dir, String jws) throws Exception {
        // jws is pasted in after the port, so it must be empty or start with a comma.
        Files.write(dir.resolve("libjp.json"), ("{\"jws\":{\"ServerOnListenAddress\":\"127.0.0.1\",\"ServerOnListenPort\":0" + jws + "}}").getBytes(StandardCharsets.UTF_8));
        ConfigStore.setConfigFile(new File(dir.toFile(), "libjp.json"));
        HttpServer server = new HttpServer(new ServerConfig());
        server.start(null, null, null, null);
        server.start();
        return server;
    }

    @Test
    void servesFilesWithIndexHeadAnd404NothingAboveTheRootOnOneKeptAliveConnection(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("web/sub"));
        Files.write(dir.resolve("web/index.html"), "<p>home</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("web/sub/index.html"), "sub!".getBytes(StandardCharsets.UTF_8));
        HttpServer server = startServer(dir, ",\"ServerReadTimeOutMS\":30000");
        // A kept-alive connection left idle must not hold up the next client.
        try (Socket idle = new Socket("127.0.0.1", server.getPort())) {
            idle.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // Reading one byte leaves this connection open and idle, and the 30 s read timeout
            // outlasts the exchange below.
            idle.getInputStream().read();
            String r = exchange(server.getPort(),
                    "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n"
                    + "HEAD /sub/ HTTP/1.1\r\nHost: localhost\r\n\r\n"
                    + "GET /%2e%2e/libjp.json HTTP/1.1\r\nHost: localhost\r\n\r\n"
                    + "GET /missing.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
            // Four pipelined answers split into five parts, the first one empty; %2e%2e is an
            // encoded "..", which must get 404 rather than the libjp.json above web.
            String[] parts = r.split("HTTP/1.1 ");
            assertEquals(5, parts.length, r);
            assertTrue(parts[1].startsWith("200 OK\r\nServer: jws\r\nConnection: keep-alive\r\n"), parts[1]);
            assertTrue(parts[1].contains("Content-Type: text/html; charset=UTF-8") && parts[1].endsWith("\r\n\r\n<p>home</p>"), parts[1]);
            // HEAD /sub/ reports the 4 bytes of sub/index.html and sends no body.
            assertTrue(parts[2].startsWith("200 OK") && parts[2].contains("Content-Length: 4\r\n") && parts[2].endsWith("\r\n\r\n"), parts[2]);
            assertTrue(parts[3].startsWith("404 Not Found") && parts[3].contains("Connection: keep-alive"), parts[3]);
            // Only the last request asks to close, which ends the connection and lets exchange
            // return.
            assertTrue(parts[4].startsWith("404 Not Found") && parts[4].contains("Connection: close"), parts[4]);
        } finally {
            server.stop(true);
            ConfigStore.setConfigFile(new File("libjp.json"));
        }
    }
}
