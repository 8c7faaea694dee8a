package lib;

/**
 * A request handler found through {@link Routes}; HttpServer calls it for each request whose path
 * matches one of its route patterns.
 */
public interface Routing {
    /**
     * method is the request's HTTP method; exceptions thrown here propagate.
     */
    void handle(String method, HttpRequest request, HttpResponse response) throws Exception;
}
