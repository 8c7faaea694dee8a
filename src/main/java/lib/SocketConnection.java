package lib;

import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;

/**
 * Wraps a socket with Nagle's algorithm left on (TCP_NODELAY false); equality follows the wrapped
 * socket.
 */
public final class SocketConnection {

	public final Socket socket;

	SocketConnection(final Socket socket) {
		this.socket = socket;
		// A failure to set the option is logged, not thrown, so construction still succeeds.
		try {
			setNoDelay(false);
		} catch (final SocketException e) {
			Log.log((byte) 4, e);
		}
	}

	public SocketConnection() {
		this(Proxy.NO_PROXY);
	}

	private SocketConnection(final Proxy proxy) {
		// The public no-argument path builds an unconnected socket that connects directly, without
		// any proxy.
		this(new Socket(proxy));
	}

	@Override
	public final boolean equals(final Object obj) {
		if (obj instanceof SocketConnection) {
			return ((SocketConnection) obj).socket.equals(socket);
		}

		return false;
	}

	@Override
	public final String toString() {
		return socket.toString();
	}

	public final void setNoDelay(final boolean noDelay) throws SocketException {
		socket.setTcpNoDelay(noDelay);
	}
}
