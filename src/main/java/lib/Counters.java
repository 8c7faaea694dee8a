package lib;

/**
 * Counts of the steps the script engine has run and of the jumps among them.
 */
final class Counters {
    /**
     * Reads see the latest write from any thread; reset clears the two separately, not as one
     * step.
     */
    static volatile int steps;
    static volatile int jumps;

    private Counters() {
    }

    static void reset() {
        steps = 0;
        jumps = 0;
    }
}
