package lib;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Finds UPnP gateways on local IPv4 interfaces and asks them to map ports.
 */
public final class UpnpPortMapper {

	private static final String[] serviceTypes = {
			"urn:schemas-upnp-org:device:InternetGatewayDevice:1",
			"urn:schemas-upnp-org:service:WANIPConnection:1",
			"urn:schemas-upnp-org:service:WANPPPConnection:1" };

	public static void quickMap(final int port, final String description)
			throws SocketException, UnknownHostException {

		final UpnpPortMapper mapper = new UpnpPortMapper();

		// Discovery only queues and starts lookups; findDevices blocks until they all finish.
		mapper.discoverDevices(null);

		final int count = mapper.findDevices();
		if (count == 0) {
			Log.log((byte) 6, "Device.quickMap",
					"not device found");
			return;
		}

		// Iterates from the last device down; a failure on one device is logged and the rest are
		// still tried.
		for (int i = count; --i >= 0;) {
			try {
				final int code = mapper.addPortMapping(i, "TCP", port, description);
				Log.log((byte) 6, "Device.quickMap", Integer.valueOf(i),
						Integer.valueOf(code), mapper.getExternalIp(i, null));
			} catch (final Exception u) {
				Log.log((byte) 6, "Device.quickMap",
						Integer.valueOf(i), u);
			}
		}
	}

	private final ListSequence devices;
	private final CountDownLatch lock;
	final InetSocketAddress ssdpEndpoint;
	final int retries;
	final int timeout;
	final int bindPort;

	public UpnpPortMapper() {
		this(0, 3000, 0);
	}

	public UpnpPortMapper(final int bindPort, final int bindTimeout,
			final int bindRetries) {
		this.lock = new CountDownLatch(1);
		// SSDP goes to the UPNPDiscoveryAddress setting (host:port), the multicast group unless
		// it points at a stand-in gateway.
		final String ssdp = ServerConfig.getUpnpDiscoveryAddress();
		final int colon = ssdp.lastIndexOf(':');
		this.ssdpEndpoint = new InetSocketAddress(ssdp.substring(0, colon),
				Integer.parseInt(ssdp.substring(colon + 1)));
		this.bindPort = bindPort;
		this.devices = new ListSequence();
		this.timeout = bindTimeout;
		// A non-positive retry count falls back to 4.
		this.retries = bindRetries > 0 ? bindRetries : 4;
	}

	/**
	 * Returns 0 without waiting when nothing was queued, since no lookup would ever release the
	 * lock.
	 */
	public final int findDevices() {
		if (devices.isEmpty()) {
			return 0;
		}

		try {
			lock.await();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return devices.size();
	}

	public final int discoverDevices(final PortVisibility config)
			throws SocketException, UnknownHostException {
		/** Find the network interface to find a UPnP device on */
		for (final Enumeration<NetworkInterface> e = NetworkInterface
				.getNetworkInterfaces(); e.hasMoreElements();) {
			final NetworkInterface networkInterface = e.nextElement();
			for (final InterfaceAddress address : networkInterface
					.getInterfaceAddresses()) {
				final InetAddress inetAddress = address.getAddress();
				// Wildcard and IPv6 addresses are skipped, as is everything when config reports not
				// visible; loopback addresses are used only, and then alone, when the discovery
				// address is a loopback one (a stand-in gateway).
				if (inetAddress.isLoopbackAddress() != ssdpEndpoint.getAddress().isLoopbackAddress()
						|| inetAddress.isAnyLocalAddress()
						|| !(inetAddress instanceof Inet4Address)
						|| config != null && !config.isVisible()) {
					continue;
				}

				/** Queue a lookup for each device and service type */
				for (final String schema : serviceTypes) {
					devices.add(new UpnpGateway(this, networkInterface,
							(Inet4Address) inetAddress, schema));
				}

				/** Only the first usable address of each interface is used */
				break;
			}
		}

		/** Start the lookups once all are queued; a copy is walked, as they drop failures */
		for (final Object pair : devices.v.toArray()) {
			((UpnpGateway) pair).start();
		}

		return devices.size();
	}

	public final int addPortMapping(final int device, final String protocol,
			final int port, final String mappingName) throws IOException {

		/** Set port mapping */
		return ((UpnpGateway) devices.get(device)).addPortMapping(protocol,
				port, mappingName);
	}

	/**
	 * Called as each lookup ends; it returns early while any is unfinished, so only the last one
	 * wakes the waiter.
	 */
	final synchronized void releaseLock() {
		for (final Iterator iter = devices.v.iterator(); iter
				.hasNext();) {
			final UpnpGateway gateway = (UpnpGateway) iter.next();
			if (!gateway.finished) {
				return;
			}

			// Failed lookups are dropped, so device indices afterwards count only responding
			// gateways.
			if (gateway.result < 0) {
				iter.remove();
			}
		}

		lock.countDown();
	}

	private String getExternalIp(final int index, CharBuilder buffer)
			throws IOException {
		if (buffer == null) {
			buffer = new CharBuilder();
		}

		if (((UpnpGateway) devices.get(index)).soapCall(
				"GetExternalIPAddress",
				"<NewExternalIPAddress></NewExternalIPAddress>\r\n", buffer) >= 0) {

			final CharSource source = new CharSource(buffer);
			final FilteredTokenReader reader = new FilteredTokenReader(
					new HtmlTokenizer(source));
			try {
				// The text token after the NewExternalIPAddress tag is the address; null when the
				// call fails or the tag is absent.
				if (reader.skipTo("NewExternalIPAddress")) {
					reader.delegate.read();
					return reader.delegate.getText();
				}
			} finally {
				reader.close();
			}
		}

		return null;
	}
}
