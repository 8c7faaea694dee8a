package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileServer on its own, on a free loopback port. */
class ServerFileServerTest {

    @Test
    void servesGetAndHeadAnswersOtherMethodsWith405Only(@TempDir Path root) throws Exception {
        Files.write(root.resolve("index.html"), "<b>root</b>".getBytes(StandardCharsets.UTF_8));
        // Port 0 takes a free port, and getPort reports the one actually bound.
        FileServer server = new FileServer(InetAddress.getLoopbackAddress(), 0, 50, 10000, 0, root.toString(), "UTF-8", 4096);
        server.start();
        try {
            int port = server.getPort();
            String get = ServerStaticFileTest.exchange(port, "GET / HTTP/1.1\r\nHost: localhost\r\nUser-Agent: a b c\r\n\r\n");
            // 11 is the byte length of "<b>root</b>"; this server writes Content-Length with no
            // space after the colon.
            assertTrue(get.startsWith("HTTP/1.1 200 OK\r\n") && get.contains("Content-Length:11\r\n") && get.endsWith("\r\n\r\n<b>root</b>"), get);
            String head = ServerStaticFileTest.exchange(port, "HEAD /index.html HTTP/1.1\r\n\r\n");
            // HEAD gets the headers and the blank line, but no body.
            assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n") && head.endsWith("\r\n\r\n"), head);
            assertTrue(ServerStaticFileTest.exchange(port, "GET /nothing.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
            String post = ServerStaticFileTest.exchange(port, "POST /index.html HTTP/1.1\r\n\r\n");
            assertTrue(post.startsWith("HTTP/1.1 405 "), post);
            // Exactly one status line, so the 405 is not followed by a second response.
            assertEquals(1, post.split("HTTP/1.1").length - 1, post);
        } finally {
            server.stop(true);
        }
    }
}
