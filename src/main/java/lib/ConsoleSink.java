/*
 * Prints log lines to standard output, or to standard error when the line starts with level digit
 * 4.
 */
package lib;

final class ConsoleSink implements LogSink {
    @Override
    public final void logMessage(String msg) {
        if (msg.charAt(0) == '4') {
            System.err.print(msg);
        } else
            System.out.print(msg);
    }

    @Override
    public final void close() {
    }
}
