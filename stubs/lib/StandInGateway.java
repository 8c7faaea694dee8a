/*
 * Stand-in for a UPnP Internet Gateway Device (a home router), the device UpnpPortMapper maps
 * ports on. Everything runs on 127.0.0.1 only: an SSDP responder on a UDP port (answers M-SEARCH
 * for the gateway's device and service types with a LOCATION), an HTTP server on a free port that
 * serves the device description (InternetGatewayDevice > WANDevice > WANConnectionDevice >
 * WANIPConnection) and the SOAP control URL. The control URL keeps a port-mapping table:
 * AddPortMapping adds an entry (or refuses one held by another client, error 718), and
 * GetExternalIPAddress answers the external address given at start. Unknown actions get error 401.
 * Point discovery at it with the jws setting "UPNPDiscoveryAddress": "127.0.0.1:<ssdp port>".
 * Start by hand: java -cp <classes> lib.StandInGateway [ssdpPort=1900] [externalIp=203.0.113.7]
 */
package lib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StandInGateway implements AutoCloseable {

	static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	static final String WAN_DEVICE = "urn:schemas-upnp-org:device:WANDevice:1";
	static final String WAN_CONNECTION_DEVICE = "urn:schemas-upnp-org:device:WANConnectionDevice:1";
	static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** One row of the port-mapping table. */
	public static final class Mapping {
		public final String protocol, internalClient, description;
		public final int externalPort, internalPort, leaseDuration;
		public final boolean enabled;

		Mapping(Map<String, String> args) {
			protocol = args.get("NewProtocol");
			externalPort = Integer.parseInt(args.get("NewExternalPort").trim());
			internalPort = Integer.parseInt(args.get("NewInternalPort").trim());
			internalClient = args.get("NewInternalClient");
			enabled = "1".equals(args.get("NewEnabled")) || "true".equalsIgnoreCase(args.get("NewEnabled"));
			description = args.get("NewPortMappingDescription");
			leaseDuration = Integer.parseInt(args.getOrDefault("NewLeaseDuration", "0").trim());
		}

		@Override
		public String toString() {
			return protocol + " " + externalPort + " -> " + internalClient + ":" + internalPort + " \"" + description
					+ "\" lease " + leaseDuration + (enabled ? "" : " (disabled)");
		}
	}

	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final String externalIp;
	private final String uuid = "uuid:" + java.util.UUID.randomUUID();
	private final Map<String, Mapping> mappings = new LinkedHashMap<>();
	private final Thread ssdpThread;

	/** ssdpPort 0 picks a free port. */
	public StandInGateway(int ssdpPort, String externalIp) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		this.externalIp = externalIp;
		this.ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
		this.http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		// The SCPDURL and eventSubURL in the description have no context here, so they get 404,
		// unlike on a gateway.
		http.createContext("/rootDesc.xml", this::description);
		http.createContext("/ctl/IPConn", this::control);
		http.start();
		ssdpThread = new Thread(this::answerSearches, "stand-in-ssdp");
		ssdpThread.setDaemon(true);
		ssdpThread.start();
	}

	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	public String getLocation() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml";
	}

	/** A copy of the port-mapping table, keyed "PROTOCOL externalPort". */
	public synchronized Map<String, Mapping> getMappings() {
		return new LinkedHashMap<>(mappings);
	}

	@Override
	public void close() {
		ssdp.close();
		http.stop(0);
	}

	// ---- SSDP ----

	private void answerSearches() {
		byte[] buf = new byte[8192];
		while (!ssdp.isClosed()) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				ssdp.receive(in);
				String st = searchTarget(new String(in.getData(), in.getOffset(), in.getLength(), StandardCharsets.UTF_8));
				if (st == null) {
					continue;
				}
				String usn = st.equals(uuid) ? uuid : uuid + "::" + st;
				byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + st + "\r\nUSN: " + usn
						+ "\r\nSERVER: Linux UPnP/1.0 StandInGateway/1.0\r\nLOCATION: " + getLocation() + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII);
				ssdp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
			} catch (SocketException closed) {
				return;
			} catch (IOException e) {
				System.err.println("stand-in gateway: SSDP " + e);
			}
		}
	}

	/** The ST of an M-SEARCH this gateway answers, or null for other messages and targets. */
	private String searchTarget(String message) {
		String[] lines = message.split("\r?\n");
		if (!lines[0].trim().equalsIgnoreCase("M-SEARCH * HTTP/1.1")) {
			return null;
		}
		String st = null;
		boolean discover = false;
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("ST")) {
				st = value;
			} else if (name.equalsIgnoreCase("MAN")) {
				discover = value.equals("\"ssdp:discover\"");
			}
		}
		if (!discover || st == null) {
			return null;
		}
		// ssdp:all gets a single reply that echoes ssdp:all. A UPnP device sends one reply per
		// device and service type instead.
		switch (st) {
			case "ssdp:all":
			case "upnp:rootdevice":
			case IGD:
			case WAN_DEVICE:
			case WAN_CONNECTION_DEVICE:
			case WAN_IP:
				return st;
			default:
				return st.equals(uuid) ? st : null;
		}
	}

	// ---- HTTP: description and SOAP control ----

	private void description(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "GET only");
			return;
		}
		String xml = "<?xml version=\"1.0\"?>\r\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>\r\n"
				+ "<device>\r\n"
				+ "<deviceType>" + IGD + "</deviceType>\r\n"
				+ "<friendlyName>Stand-in gateway</friendlyName>\r\n"
				+ "<manufacturer>lib</manufacturer>\r\n"
				+ "<modelDescription>Loopback stand-in Internet gateway</modelDescription>\r\n"
				+ "<modelName>StandInGateway</modelName>\r\n"
				+ "<UDN>" + uuid + "</UDN>\r\n"
				+ "<deviceList>\r\n"
				+ "<device>\r\n"
				+ "<deviceType>" + WAN_DEVICE + "</deviceType>\r\n"
				+ "<friendlyName>WAN device</friendlyName>\r\n"
				+ "<deviceList>\r\n"
				+ "<device>\r\n"
				+ "<deviceType>" + WAN_CONNECTION_DEVICE + "</deviceType>\r\n"
				+ "<friendlyName>WAN connection device</friendlyName>\r\n"
				+ "<serviceList>\r\n"
				+ "<service>\r\n"
				+ "<serviceType>" + WAN_IP + "</serviceType>\r\n"
				+ "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>\r\n"
				+ "<controlURL>/ctl/IPConn</controlURL>\r\n"
				+ "<eventSubURL>/evt/IPConn</eventSubURL>\r\n"
				+ "<SCPDURL>/WANIPCn.xml</SCPDURL>\r\n"
				+ "</service>\r\n"
				+ "</serviceList>\r\n"
				+ "</device>\r\n"
				+ "</deviceList>\r\n"
				+ "</device>\r\n"
				+ "</deviceList>\r\n"
				+ "</device>\r\n"
				+ "</root>\r\n";
		send(ex, 200, "text/xml; charset=\"utf-8\"", xml);
	}

	private void control(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "POST only");
			return;
		}
		String soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
		byte[] body = readAll(ex.getRequestBody());
		Element action;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			Element soapBody = (Element) doc.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
			action = firstElement(soapBody);
		} catch (Exception e) {
			send(ex, 400, "text/plain", "bad SOAP request: " + e);
			return;
		}
		// The SOAPAction header ("<serviceType>#<action>", quoted or not) must name the action
		// of the body, for this gateway's service.
		String expected = WAN_IP + "#" + action.getLocalName();
		if (soapAction == null || !soapAction.replace("\"", "").trim().equals(expected)
				|| !WAN_IP.equals(action.getNamespaceURI())) {
			fault(ex, 401, "Invalid Action");
			return;
		}
		Map<String, String> args = new LinkedHashMap<>();
		for (Element e = firstElement(action); e != null; e = nextElement(e)) {
			args.put(e.getLocalName(), e.getTextContent());
		}
		switch (action.getLocalName()) {
			case "AddPortMapping": {
				Mapping m;
				try {
					m = new Mapping(args);
				} catch (RuntimeException e) {
					fault(ex, 402, "Invalid Args");
					return;
				}
				if (!"TCP".equals(m.protocol) && !"UDP".equals(m.protocol)) {
					fault(ex, 402, "Invalid Args");
					return;
				}
				String key = m.protocol + " " + m.externalPort;
				synchronized (this) {
					Mapping old = mappings.get(key);
					if (old != null && !old.internalClient.equals(m.internalClient)) {
						fault(ex, 718, "ConflictInMappingEntry");
						return;
					}
					// The mapping never expires. Its lease duration is stored but not counted down
					// as a gateway would.
					mappings.put(key, m);
				}
				System.out.println("stand-in gateway: mapped " + m);
				respond(ex, "AddPortMapping", "");
				return;
			}
			case "GetExternalIPAddress":
				respond(ex, "GetExternalIPAddress", "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>");
				return;
			// DeletePortMapping and the other WANIPConnection actions end here with 401, although
			// the service defines them.
			default:
				fault(ex, 401, "Invalid Action");
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element nextElement(Node node) {
		for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static void respond(HttpExchange ex, String action, String args) throws IOException {
		send(ex, 200, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>\r\n"
				+ "<s:Envelope xmlns:s=\"" + SOAP_ENV + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body><u:" + action + "Response xmlns:u=\"" + WAN_IP + "\">" + args + "</u:" + action
				+ "Response></s:Body></s:Envelope>\r\n");
	}

	/** A UPnP error: HTTP 500 with a SOAP fault carrying the UPnP error code. */
	private static void fault(HttpExchange ex, int code, String text) throws IOException {
		send(ex, 500, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>\r\n"
				+ "<s:Envelope xmlns:s=\"" + SOAP_ENV + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
				+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
				+ "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>\r\n");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1900;
		String ip = args.length > 1 ? args[1] : "203.0.113.7";
		StandInGateway g = new StandInGateway(port, ip);
		System.out.println("stand-in gateway: SSDP on 127.0.0.1:" + g.getSsdpPort() + ", description at "
				+ g.getLocation() + ", external address " + ip);
		System.out.println("set \"UPNPDiscoveryAddress\": \"127.0.0.1:" + g.getSsdpPort()
				+ "\" (and \"EnableUPNP\": true) under \"jws\" in libjp.json");
		g.ssdpThread.join();
	}
}
