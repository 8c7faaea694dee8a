package lib;

/**
 * Trace modes of setMode: handed to MappingCache.logAt for every step; MODE_TRACE_CALLS also logs the queue calls.
 */
public interface ModeOptions {
	int MODE_QUIET = 0;
	int MODE_NORMAL = 1;
	int MODE_STEPS = 2;
	int MODE_BRANCHES = 3;
	int MODE_JUMPS = 4;
	int MODE_FAILURES = 5;
	int MODE_TRACE_CALLS = 6;
}
