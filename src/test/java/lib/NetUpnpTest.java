package lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetUpnpTest {

	/** The server started with EnableUPNP, discovery pointed at the stand-in gateway on loopback. */
	@Test
	void serverStartMapsItsPortOnTheStandInGateway(@TempDir Path dir) throws Exception {
		// The discovery address uses the port read back from the gateway, so discovery reaches
		// whichever port it bound.
		try (StandInGateway gateway = new StandInGateway(0, "203.0.113.7")) {
			HttpServer server = ServerStaticFileTest.startServer(dir, ",\"EnableUPNP\":true,\"ServerOnListenPort\":"
					+ freePort() + ",\"UPNPDiscoveryAddress\":\"127.0.0.1:" + gateway.getSsdpPort() + "\"");
			try {
				// Mappings are keyed by protocol and the server's port, and must point back to
				// loopback and that port under the description jws.
				StandInGateway.Mapping m = gateway.getMappings().get("TCP " + server.getPort());
				assertEquals("127.0.0.1:" + server.getPort() + " jws", m.internalClient + ":" + m.internalPort + " " + m.description);
			} finally {
				server.stop(true);
				// ConfigStore's config file is static, so it is pointed back at libjp.json for the
				// tests that follow.
				ConfigStore.setConfigFile(new File("libjp.json"));
			}
		}
	}

	private static int freePort() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
