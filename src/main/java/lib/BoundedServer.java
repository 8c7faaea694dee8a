package lib;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs connection tasks on its own worker pool when maxSocketWorkers is non-zero, else on the base
 * server's executor.
 */
public class BoundedServer extends BaseServer implements Session {

	private final Mask executor;

	public BoundedServer(final InetAddress bindAddress, final int bindPort,
			final int maxBindPort, final int socketBacklog,
			final int socketTimeout, final String logTag,
			final String protocol, final int maxDatagramSize,
			final int maxQueue, final int nioBufferSize,
			final int maxSocketWorkers, final int socketPriority,
			final int idleSensitivity) {

		super(bindAddress, bindPort, maxBindPort, socketBacklog, socketTimeout,
				logTag, protocol, maxDatagramSize, maxQueue, nioBufferSize);

		// Zero workers means no pool; every task then goes through the base class.
		if (maxSocketWorkers == 0) {
			executor = null;
		} else {
			executor = new Mask(maxSocketWorkers, null, true, socketPriority,
					idleSensitivity, false, this);
		}
	}

	@Override
	public boolean shutdown(final boolean complete) {
		// A true result from the base means shutdown was already handled, so the pool is left
		// alone.
		if (super.shutdown(complete)) {
			return true;
		}

		if (executor != null) {
			executor.stop();
		}
		return false;
	}

	@Override
	protected final boolean execute(final Runnable runnable) {
		if (executor == null) {
			return super.execute(runnable);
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
