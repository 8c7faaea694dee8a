package lib;

/**
 * Reads bytes written by KeyedOutputStream with the same key.
 */
public final class KeyedInputStream extends ByteSource {

	public final ByteSource in;
	private final PatternMatcher key;

	public KeyedInputStream(ByteSource in, byte[] key, int keyLen) {
		this.in = in;
		this.key = new PatternMatcher(key, keyLen);
	}

	@Override
	public final int read() {
		int b = in.read();
		// A negative read is end of stream and passes through without using a key byte; the & 0xFF
		// keeps decoded bytes in 0..255, so none is taken for that end.
		return b < 0 ? b : key.next((byte) b) & 0xFF;
	}

	@Override
	public final void close() {
		in.close();
	}
}
