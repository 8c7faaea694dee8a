package lib;

/**
 * A worker pool of up to size threads, all in one thread group, fed from a blocking queue of
 * IoTasks. Threads are started as tasks arrive (or all at once with startAll). A task that fails
 * is handed to the listener's reportError; a task the queue refuses goes to its report.
 */
public class WorkerPool {
	public final int size;
	public final ThreadGroup group;
	private final String name;
	private final boolean daemon;
	private final int priority;
	private final PoolListener listener;
	private final ElementQueue queue;
	private volatile boolean alive = true;
	private int started;

	/**
	 * @param size     the most worker threads
	 * @param name     names the thread group and threads; null gives "Mask"
	 * @param daemon   whether the workers are daemon threads
	 * @param priority tenths of the group maximum, see TaskUtil.setThreadPriority; 0 keeps the default
	 * @param maxQueue the most waiting tasks; 0 or less means no limit
	 * @param startAll start every worker now instead of on demand
	 * @param listener told about failed and refused tasks; null logs them
	 */
	public WorkerPool(int size, String name, boolean daemon, int priority, int maxQueue, boolean startAll,
			PoolListener listener) {
		// At least one worker, even for size 0 or less.
		this.size = Math.max(1, size);
		this.name = null == name ? "Mask" : name;
		this.daemon = daemon;
		this.priority = priority;
		this.listener = listener;
		this.group = new ThreadGroup(this.name);
		this.queue = new BlockingDequeQueue(true, maxQueue);
		if (startAll) {
			// started is changed only under this lock.
			synchronized (this) {
				while (started < this.size) {
					startWorker();
				}
			}
		}
	}

	/**
	 * Queues the task for a worker.
	 *
	 * @return false when the pool is stopped or its queue is full
	 */
	public boolean submit(IoTask task) {
		// A stopped pool refuses every task, and it is reported like one the full queue refused.
		if (!alive || !queue.offer(task)) {
			if (null != listener) {
				listener.report(task);
			} else {
				Log.log((byte) 4, "rejected", task);
			}
			return false;
		}
		synchronized (this) {
			// started counts live workers, so a worker that has ended is replaced on a later
			// submit.
			if (started < size) {
				startWorker();
			}
		}
		return true;
	}

	private void startWorker() {
		// Names use the running count: with 3 started and one ended, the next is named name-3
		// again.
		Thread t = new Thread(group, this::work, name + "-" + (++started));
		t.setDaemon(daemon);
		TaskUtil.setThreadPriority(t, priority);
		t.start();
	}

	/**
	 * Takes the next task, waiting as long as needed; a subclass may time out and return another
	 * task.
	 */
	protected IoTask poll(ElementQueue tasks) {
		return (IoTask) tasks.pollTimeout(0);
	}

	private void work() {
		try {
			while (alive) {
				IoTask task = poll(queue);
				// Only Exception is reported; an Error ends this worker, and started is still
				// decremented.
				try {
					task.execute();
				} catch (Exception e) {
					if (null != listener) {
						listener.reportError(task, e);
					} else {
						Log.log((byte) 4, task, e);
					}
				}
			}
		} catch (Exception stopped) {
			// interrupted while waiting for work: the pool was stopped
		} finally {
			synchronized (this) {
				// Pairs with the increment in startWorker, both under the pool's lock.
				started--;
			}
		}
	}

	protected void setAlive(boolean alive) {
		this.alive = alive;
	}

	/** Stops taking tasks and interrupts the workers. */
	public void stop() {
		alive = false;
		// Interrupts every thread in the group, including workers in the middle of a task.
		group.interrupt();
	}

	@Override
	public String toString() {
		return name;
	}
}
