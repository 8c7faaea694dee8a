/*
 * Background loop that drains Log.queue and delivers each message to every sink from last to
 * first. The poll waits at most a minute, so rollover checks run at least once a minute even when
 * nothing is logged. They rotate the DailyLogWriter at midnight, or truncate it once it has
 * reached maxBytes.
 */
package lib;

import java.util.Calendar;

public final class LogRollTask implements Runnable {
    private final DailyLogWriter logger;

    public LogRollTask(DailyLogWriter logger) {
        this.logger = logger;
    }

    @Override
    public final void run() {
        ElementQueue q = Log.queue;
        Sequence s = Log.sinks;
        try {
            // keeps the InterruptedException handler below valid
            if (false) {
                throw (InterruptedException) null;
            }
            while (true) {
                String message = (String) q.pollTimeout(60000L);
                DailyLogWriter logger = this.logger;
                // Only during the first minute of each hour; at hour 0 this moves to the new day's
                // file. Otherwise an oversized file is truncated.
                if (System.currentTimeMillis() / 60000L % 60L == 0L) {
                    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0) {
                        logger.rotate(false);
                    } else if (logger.currentFile.length() >= logger.maxBytes) {
                        logger.rotate(true);
                        // Marker written into the freshly truncated file.
                        logger.logMessage("LIMIT!");
                    }
                }
                if (message != null) {
                    // If the sink list shrinks between size() and get(i), the rest of this message
                    // is dropped and the thread keeps running.
                    try {
                        int i = s.size();
                        do {
                            i--;
                            if (i < 0)
                                break;
                            ((LogSink) s.get(i)).logMessage(message);
                        } while (true);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
