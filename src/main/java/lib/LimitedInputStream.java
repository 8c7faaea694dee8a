package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * An <tt>InputStream</tt> which reads from another stream while limiting the number of bytes consumed.
 */
public final class LimitedInputStream extends InputStream {
	private final InputStream in;
	private final long limit;
	private long count = 0;

	/**
	 * Creates new <tt>LimitedInputStream</tt>.
	 * @param in The stream to read from.
	 * @param limit The number of bytes to read before limiting reading.
	 * @throws IllegalArgumentException if <tt>limit</tt> is less than zero.
	 */
	public LimitedInputStream(InputStream in, long limit){
		if (limit < 0L){
			throw new IllegalArgumentException();
		}
		this.limit = limit;
		this.in = in;
	}

	@Override
	public final int available() throws IOException {
		// Clamps to the bytes left under the limit; with limit 10 and count 7, at most 3 is
		// reported.
		return ImageMath.min(in.available(), limit - count);
	}

	@Override
	public final void close() throws IOException {
		in.close();
	}

	@Override
	public final int read() throws IOException {
		if (count >= limit){
			return -1;
		}
		// Count rises before the read, so a read at end of input still uses up one byte of the
		// limit.
		count++;
		return in.read();
	}

	@Override
	public final int read(byte[] array, int offset, int length) throws IOException {
		if (count >= limit){
			return -1;
		}
		// Caps the request so the wrapped stream is never asked for bytes past the limit.
		length = ImageMath.min(length, limit - count);
		int result = in.read(array, offset, length);
		// A -1 result from the wrapped stream is added as is, lowering count by one.
		count += result;
		return result;
	}

	@Override
	public final long skip(long amount) throws IOException {
		if (count >= limit){
			// Once the limit is reached nothing more is skipped.
			return 0;
		}
		amount = ImageMath.min(amount, limit - count);
		long result = in.skip(amount);
		count += result;
		return result;
	}
}
