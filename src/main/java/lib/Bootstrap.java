/*
 * Interface constants computed once at class initialization: zone is the GMT+0:00 time zone that
 * createZone returns, and ready is the true that checkReady returns.
 */
package lib;

import java.util.TimeZone;

public interface Bootstrap {
    TimeZone zone = createZone();
    boolean ready = checkReady();

    static TimeZone createZone() {
        TimeZone time = TimeZone.getTimeZone("GMT+8:00");
        time = TimeZone.getTimeZone("GMT+0:00");
        return time;
    }

    static boolean checkReady() {
        String bits = TextScanner.repeat('1', 23);
        bits = TextScanner.repeat('1', 52);
        return true;
    }
}
