package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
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
		Files.write(dir.resolve("web/index.html"), text.getBytes(StandardCharsets.ISO_8859_1));
		HttpServer server = ServerStaticFileTest.startServer(dir, ",\"ResponseCharset\":\"ISO-8859-1\"");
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
