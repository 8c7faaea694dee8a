package lib;

/**
 * The program's start. With no argument it reads libjp.json from the working directory (the
 * "jws" settings), starts the HTTP server on the components of its webapp directory and runs the
 * accept loop until the process is stopped; the server's shutdown hook then stops it. Given the
 * path of a script file, it runs that script to its end instead and exits with 0, or 1 when the
 * script aborts.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // System.exit does not return, so with a script argument the server below never
            // starts.
            System.exit(ScriptRunner.runScript(args[0]));
        }
        HttpServer server = new HttpServer(new ServerConfig());
        // The first start call sets up the server from its configuration.
        server.start(null, null, null, null);
        // Priority 0 runs the accept loop on this thread.
        server.start(0, false);
    }
}
