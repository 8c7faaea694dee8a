/*
 * Timer task that on each run drops idle sessions from the shared session table, passing the
 * server's filter list as the listener sequence.
 */
package lib;

import java.util.TimerTask;

/**
 * Periodically expires idle sessions.
 */
final class SessionExpiryTask extends TimerTask {
    private HttpServer server;

    SessionExpiryTask(HttpServer server) {
        super();
        this.server = server;
    }

    @Override
    public final void run() {
        BaseRequest.expireSessions(server.filters);
    }
}
