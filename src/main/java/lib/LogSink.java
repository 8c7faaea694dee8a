package lib;

/** One destination of formatted log lines (console, daily file). */
public interface LogSink {
	/**
	 * The message is already formatted when it arrives.
	 */
	void logMessage(String message);

	void close();
}
