package lib;

/**
 * A reader-like resource that holds a stream or buffers and must be released when done.
 */
public interface TextResource {
	/**
	 * Releases the stream or buffers this resource holds.
	 */
	void close();
}
