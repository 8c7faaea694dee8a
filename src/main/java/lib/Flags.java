package lib;

/**
 * Process-wide run flag of the script engine: cleared when the program shuts down, which ends
 * every command's wait loop.
 */
final class Flags {
    /**
     * Volatile so a clear from the shutdown thread is seen by every wait loop.
     */
    static volatile boolean running = true;

    private Flags() {
    }
}
