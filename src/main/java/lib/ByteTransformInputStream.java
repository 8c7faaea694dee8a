package lib;

/**
 * Reads bytes written by ByteTransformOutputStream: swapping the nibbles again restores them.
 */
public final class ByteTransformInputStream extends ByteSource {

	public final ByteSource in;

	public ByteTransformInputStream(ByteSource in) {
		this.in = in;
	}

	@Override
	public final int read() {
		int b = in.read();
		// Negative values are end-of-stream markers and pass through without a swap.
		return b < 0 ? b : PatternMatcher.swapNibbles(b);
	}

	@Override
	public final void close() {
		in.close();
	}
}
