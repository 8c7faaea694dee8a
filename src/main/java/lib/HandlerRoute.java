package lib;

/**
 * The catch-all route that stands for the Routing handlers: HttpServer tries each of its handler
 * patterns in turn and falls through to the next route when none matches.
 */
final class HandlerRoute extends BaseServlet {
    /** Route pattern to Routing handler. */
    final MutableTable handlers;

    HandlerRoute(MutableTable handlers) {
        // The table is kept by reference, so later additions reach this route.
        this.handlers = handlers;
    }
}
