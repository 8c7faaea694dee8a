package lib;

/**
 * Request-side interface. Extends {@link MetadataStore}.
 */
public interface HttpRequest extends MetadataStore {
    String getTitle();

    String resolve(String relativePath);

    String getBaseName();

    String getExtension();

    /**
     * Passing true asks for a memory-mapped session.
     */
    Session open(boolean memoryMapped);

    Part getEntry(String archiveType);
}
