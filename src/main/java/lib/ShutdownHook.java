/*
 * Runnable registered as a JVM shutdown hook. It stops its server with stop(true).
 */
package lib;

final class ShutdownHook implements Runnable {
    private HttpServer server;

    ShutdownHook(HttpServer server) {
        this.server = server;
    }

    @Override
    public final void run() {
        server.stop(true);
    }
}
