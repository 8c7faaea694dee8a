package lib;

import java.io.IOException;

/**
 * A sink for bytes.
 */
public abstract class ByteSink {
	/**
	 * Subclasses must implement this; the default range write calls it for every byte.
	 */
	public abstract void write(int b);

	/**
	 * Writes to this sink from the specified byte array.
	 */
	public void write(byte[] buffer) throws IOException{
		// A null buffer throws NullPointerException here.
		write(buffer, 0, buffer.length);
	}

	/**
	 * Writes to this sink from the specified range of the byte array.
	 */
	public void write(byte[] buffer, int offset, int length){
		// length becomes the end index, so the loop writes buffer[offset] through
		// buffer[offset+length-1] one byte at a time.
		for (length += offset;offset < length;offset++){
			// The byte is sign-extended into write(int), so 0xFF arrives as -1. A length of 0
			// writes nothing.
			write(buffer[offset]);
		}
	}

	/**
	 * Flushes this sink's buffers if any.
	 */
	public abstract void flush() throws IOException;

	/**
	 * Closes this sink. Any operations after closing should be undefined.
	 */
	public abstract void close() throws IOException;
}
