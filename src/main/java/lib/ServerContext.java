package lib;

import java.util.Timer;

/**
 * What HttpServer hands to listeners, requests and sessions: its settings and its shared timer.
 */
public final class ServerContext {

    public final ServerConfig config;
    public final Timer timer;

    public ServerContext(ServerConfig config, Timer timer) {
        this.config = config;
        this.timer = timer;
    }

    /** A "jws" setting as a string, or null when it is not set. */
    public String getConfigValue(String name) {
        // Reads ServerConfig's settings; a stored non-string value is turned into text with
        // toString.
        Object value = ServerConfig.getSetting(name, null);
        return value == null ? null : value.toString();
    }

    /** A "jws" setting as stored, or null when it is not set. */
    public Object getSetting(String name) {
        return ServerConfig.getSetting(name, null);
    }
}
