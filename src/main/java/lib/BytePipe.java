package lib;

/**
 * The producer side of a chunk queue: a background reader hands decoded bytes on and drops what is
 * queued when the consumer seeks.
 */
public interface BytePipe {

	void flushAll();

	/**
	 * Only the first length bytes of buffer are handed on.
	 */
	void writeBytes(byte[] buffer, int length);
}
