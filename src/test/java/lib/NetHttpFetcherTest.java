package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetHttpFetcherTest {

	/** Writes libjp.json with the given "jws" settings and starts the server the way Main does. */
	static HttpServer startServer(Path dir, String jws) throws Exception {
		Files.write(dir.resolve("libjp.json"), ("{\"jws\":{\"ServerOnListenAddress\":\"127.0.0.1\"" + jws + "}}")
				.getBytes(StandardCharsets.UTF_8));
		ConfigStore.setConfigFile(new File(dir.toFile(), "libjp.json"));
		HttpServer server = new HttpServer(new ServerConfig());
		server.start(null, null, null, null);
		server.start();
		return server;
	}

	/** The program's server labels pages "text/html; charset=ISO-8859-1"; the text must come back intact. */
	@Test
	void fetchesTextInTheCharsetOfTheResponse(@TempDir Path dir) throws Exception {
		String text = "<p>Grüße, café</p>";
		Files.createDirectories(dir.resolve("web"));
		Files.write(dir.resolve("web/index.html"), text.getBytes(StandardCharsets.ISO_8859_1));
		HttpServer server = startServer(dir, ",\"ServerOnListenPort\":0,\"ResponseCharset\":\"ISO-8859-1\"");
		try {
			String url = "http://127.0.0.1:" + server.getPort() + "/index.html";
			assertEquals(text, HttpFetcher.fetchTextDefault(url, null, null));
			assertEquals(404, HttpFetcher.getResponseCode(url + ".missing"));
		} finally {
			server.stop(true);
			ConfigStore.setConfigFile(new File("libjp.json"));
		}
	}
}
