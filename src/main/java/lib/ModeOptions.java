package lib;

/**
 * Trace modes of setMode: handed to StepTrace.logAt for every step, which logs in any mode but MODE_QUIET; MODE_TRACE_CALLS also logs the queue calls.
 */
public interface ModeOptions {
	/**
	 * Any value but 0 logs; 6 also logs the queue calls.
	 */
	int MODE_QUIET = 0;
	int MODE_NORMAL = 1;
	int MODE_TRACE_CALLS = 6;
}
