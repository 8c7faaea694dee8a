package lib;

/**
 * Marks an {@link Internal} webapp class that HttpServer creates at start and hands to every
 * request (BaseRequest's listeners).
 */
public interface Filter {
}
