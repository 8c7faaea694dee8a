package lib;

/**
 * Step trace of the script engine: every dispatched step is counted and, unless the mode is 0,
 * logged at trace level (7) with its address, outcome and whether it jumped.
 */
final class StepTrace {
    private StepTrace() {
    }

    static void logAt(int x, int y, boolean success, boolean jumped, int mode) {
        // Counted in every mode, quiet included, so the counters do not depend on logging.
        Counters.steps++;

        if (jumped) {
            Counters.jumps++;
        }

        if (mode != ModeOptions.MODE_QUIET) {
            Log.log((byte) 7, "step", x, y, success, jumped, mode);
        }
    }
}
