/*
 * A base for listening threads. The constructor binds a server socket to the first free port in a
 * range. run accepts connections one at a time and hands each to handleConnection, and stop closes
 * the socket to end the loop. A connection whose handler throws is closed and logged while the
 * loop goes on; an I/O failure from accept ends the thread.
 */
package lib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;

public abstract class TcpServer extends ManagedThread {

	private final ServerSocket serverSocket;

	public TcpServer(final InetAddress bindAddress, final int bindPort,
			final int maxBindPort, final int socketBacklog) {
		try {
			serverSocket = new ServerSocket();
			// Address reuse lets a restart bind a port still held in TIME_WAIT by earlier
			// connections.
			serverSocket.setReuseAddress(true);

			IOException e = null;
			// Each port from bindPort to maxBindPort is tried in turn; the first successful bind
			// returns, and once all fail the socket is closed and the last error thrown.
			for (int port = bindPort; port <= maxBindPort; port++) {
				try {
					serverSocket.bind(new InetSocketAddress(bindAddress, port),
							socketBacklog);
					return;
				} catch (final IOException i) {
					e = i;
				}
			}

			serverSocket.close();
			throw e;
		} catch (final Throwable t) {
			// rethrow lets the checked IOException leave a constructor that declares none.
			throw rethrow(t);
		}
	}

	public final InetAddress getAddress() {
		return serverSocket.getInetAddress();
	}

	public final int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public String getThreadName() {
		return new StringBuilder(getClass().getSimpleName()).append(
				serverSocket.getLocalPort()).toString();
	}

	protected abstract void handleConnection(SocketConnection socket)
			throws SocketException;

	@Override
	public final void run() {
		try {
			Log.log((byte) 2, getThreadName(), "started on",
					serverSocket.getInetAddress(), serverSocket
							.getLocalPort());

			while (isRunning()) {
				final SocketConnection socket = new SocketConnection(
						serverSocket.accept());
				try {
					handleConnection(socket);
				} catch (final Exception caught) {
					try {
						socket.socket.close();
					} catch (final Exception e) {
					}
					Log.log((byte) 4, getThreadName(), caught);
				}
			}
		} catch (final IOException e) {
			// An I/O failure ends the loop; cleanup follows below
		} finally {
			try {
				serverSocket.close();
			} catch (final IOException e) {
			}
			Log.log((byte) 2, getThreadName(), "stoped");
		}
	}

	@Override
	public boolean stop(final boolean hardExit) {
		try {
			// Closing the server socket unblocks accept, which ends the run loop with an
			// IOException; it must happen before super.stop waits for the accept thread.
			serverSocket.close();
		} catch (final IOException e) {
		}
		return super.stop(hardExit);
	}

	/** Throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
