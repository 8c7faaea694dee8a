package lib;

/** Told by a worker pool about a task that failed or that the pool refused. */
public interface PoolListener {
	/**
	 * caught is the exception the task failed with; report serves a refused task, which has none.
	 */
	void reportError(IoTask task, Exception caught);

	void report(IoTask task);
}
