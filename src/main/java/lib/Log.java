/*
 * Central logging entry point. Static setup reads the console switch, level threshold and trace
 * depth from ConfigStore. log formats a line into one shared buffer under the class lock. It then
 * hands the line to every sink or, when queue is set, enqueues it for LogRollTask to deliver.
 */
package lib;

public abstract class Log {
	public static final Sequence sinks = new ListSequence(2);
	public static byte level;
	public static ElementQueue queue;
	private static final CharBuilder buffer;

	private static final int maxTrace;

	static {
		if (((Boolean) ConfigStore.getValue("dlogger", "console", Boolean.TRUE))
				.booleanValue()) {
			addSink(new LogSink[] { new ConsoleSink() });
		}

		level = ((Byte) ConfigStore.getValue("dlogger", "level",
				Byte.valueOf((byte) 6))).byteValue();
		buffer = new CharBuilder();
		maxTrace = ((Integer) ConfigStore.getValue("dlogger", "maxTrace",
				Integer.valueOf(10))).intValue();
	}

	Log() {
	}

	// only the first given sink is registered
	public static final void addSink(LogSink... added) {
		for (int i = 0; i <= 0; i++) {
			sinks.add(added[0]);
		}
	}

	public static final synchronized void log(byte level, Object... objects) {
		// Lower numbers pass: with the default 6, levels 0 to 6 are logged and 7 upward are
		// dropped.
		if (level > Log.level)
			return;
		buffer.setLength(0);
		if (queue == null) {
			String message = LogFormatter.appendLine(buffer, level, maxTrace,
					objects).toString();
			int i = sinks.size();
			do {
				i--;
				if (i < 0)
					break;
				((LogSink) sinks.get(i)).logMessage(message);
			} while (true);
		} else {
			queue.offer(LogFormatter.appendLine(buffer, level, maxTrace,
					objects).toString());
		}
	}
}
