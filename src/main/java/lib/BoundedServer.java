package lib;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs connection tasks on its own worker pool when maxSocketWorkers is non-zero, else on the base
 * server's executor. It refuses a connection beyond maxConnections open sockets, or beyond
 * maxPerAddress open sockets from one client address (0 = no limit).
 */
public class BoundedServer extends FileServer implements PoolListener {

	private final WorkerPool executor;
	private final int maxConnections;
	private final int maxPerAddress;
	/** The sockets handed to workers; only the accept thread touches it. */
	private final List<SocketConnection> open = new ArrayList<SocketConnection>();

	public BoundedServer(final InetAddress bindAddress, final int bindPort,
			final int socketBacklog, final int soTimeout,
			final int mode, final String rootDir,
			final String charset, final int bufferSize,
			final int maxConnections, final int maxPerAddress,
			final int maxSocketWorkers, final int socketPriority,
			final int maxQueueSize) {

		super(bindAddress, bindPort, socketBacklog, soTimeout, mode,
				rootDir, charset, bufferSize);
		this.maxConnections = maxConnections;
		this.maxPerAddress = maxPerAddress;

		// Zero workers means no pool; every task then goes through the base class.
		if (maxSocketWorkers == 0) {
			executor = null;
		} else {
			// A negative count (the default -1) gives a worker for each connection allowed, so
			// an idle kept-alive connection does not hold up the others.
			executor = new WorkerPool(maxSocketWorkers < 0 ? maxConnections : maxSocketWorkers, null, true,
					socketPriority, maxQueueSize, false, this);
		}
	}

	@Override
	public boolean stop(final boolean complete) {
		// A true result from the base means shutdown was already handled, so the pool is left
		// alone.
		if (super.stop(complete)) {
			return true;
		}

		if (executor != null) {
			executor.stop();
		}
		return false;
	}

	@Override
	protected void serveConnection(final SocketConnection source)
			throws SocketException {
		int all = 0, same = 0;
		final InetAddress remote = source.socket.getInetAddress();
		for (final Iterator<SocketConnection> it = open.iterator(); it.hasNext();) {
			final SocketConnection c = it.next();
			if (c.socket.isClosed()) {
				it.remove();
			} else {
				all++;
				if (remote.equals(c.socket.getInetAddress())) {
					same++;
				}
			}
		}
		// TcpServer.run closes and logs a connection refused here.
		if (maxConnections > 0 && all >= maxConnections
				|| maxPerAddress > 0 && same >= maxPerAddress) {
			throw new SocketException("too many connections from " + remote);
		}
		open.add(source);
		super.serveConnection(source);
	}

	/**
	 * Counts key in counters unless it already holds limit; true means the limit was reached
	 * and nothing was counted.
	 */
	protected static boolean tryAcquire(final Table counters, final Object key,
			final int limit) {
		synchronized (counters) {
			final Integer n = (Integer) counters.get(key);
			if (n != null && n.intValue() >= limit) {
				return true;
			}
			counters.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			return false;
		}
	}

	/** Takes back one count of key; a key not counted is left alone. */
	protected static void release(final Table counters, final Object key) {
		synchronized (counters) {
			final Integer n = (Integer) counters.get(key);
			if (n == null) {
				return;
			}
			if (n.intValue() <= 1) {
				counters.remove(key);
			} else {
				counters.put(key, Integer.valueOf(n.intValue() - 1));
			}
		}
	}

	@Override
	protected final boolean startThread(final Runnable runnable) {
		if (executor == null) {
			return super.startThread(runnable);
		}

		// Plain runnables are wrapped so the pool only ever receives IoTask instances.
		if (runnable instanceof IoTask) {
			return executor.submit((IoTask) runnable);
		} else {
			return executor.submit(new RunnableTask(runnable));
		}
	}

	@Override
	public final void reportError(final IoTask task, final Exception caught) {
		// Socket errors are routine disconnects and are not logged.
		if (!(caught instanceof SocketException)) {
			Log.log((byte) 6, task, caught);
		}
	}

	@Override
	public final void report(final IoTask task) {
		Log.log((byte) 4, RejectedExecutionException.class
				.getSimpleName(), task);
	}
}
