package lib;

/**
 * Response-side interface. Adds header and status writers to
 * {@link ProcessStreams}.
 */
public interface HttpResponse extends ProcessStreams {
    /**
     * Each call writes one line of output.
     */
    void writeLine(String description);

    void setHeader(String key, String value);

    void setStatus(int value);
}
