package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetHttpFetcherTest {

	/** The program's server labels pages "text/html; charset=ISO-8859-1"; the text must come back intact. */
	@Test
	void fetchesTextInTheCharsetOfTheResponse(@TempDir Path dir) throws Exception {
		String text = "<p>Grüße, café</p>";
		Files.createDirectories(dir.resolve("web"));
		// Stored as ISO-8859-1, so ü, ß and é are single bytes that would be garbled if decoded as
		// UTF-8.
		Files.write(dir.resolve("web/index.html"), text.getBytes(StandardCharsets.ISO_8859_1));
		// The extra JSON fragment adds the ResponseCharset setting to the server's config.
		HttpServer server = ServerStaticFileTest.startServer(dir, ",\"ResponseCharset\":\"ISO-8859-1\"");
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/index.html";
			assertEquals(text, HttpFetcher.fetchTextDefault(url, null, null));
			// A missing file reports 404 rather than throwing.
			assertEquals(404, HttpFetcher.getResponseCode(url + ".missing"));
		} finally {
			server.stop(true);
			// Starting the server points ConfigStore at another file, so the default is restored.
			ConfigStore.setConfigFile(new File("libjp.json"));
		}
	}

	/** Every value of a multi-valued request header goes out, each on its own line. */
	@Test
	void sendsEveryValueOfARequestHeader() throws Exception {
		// Port 0 picks a free port, and loopback keeps the socket local.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MutableTable header = new JsonMap();
			header.put("x", new ListSequence().addAll("v1", "v2"));
			Thread fetch = new Thread(() -> {
				try {
					// Failures of the fetch are ignored; only the request header it sent is
					// checked.
					HttpFetcher.fetchTextDefault("http://127.0.0.1:" + listener.getLocalPort() + "/", header, null);
				} catch (Exception ignored) {
				}
			});
			fetch.start();
			StringBuilder head = new StringBuilder();
			try (Socket s = listener.accept()) {
				InputStream in = s.getInputStream();
				// Reads byte by byte up to the blank line that ends the request header.
				while (head.indexOf("\r\n\r\n") < 0) {
					head.append((char) in.read());
				}
				// A 204 with Connection: close lets the fetch finish, so join returns.
				s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			fetch.join();
			// Each value must go out on its own header line.
			assertTrue(head.indexOf("\r\nx: v1\r\n") > 0 && head.indexOf("\r\nx: v2\r\n") > 0, head.toString());
		}
	}
}
