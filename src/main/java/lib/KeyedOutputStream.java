package lib;

import java.io.IOException;

/**
 * Writes each byte combined with the next byte of a repeating key (PatternMatcher.next); the
 * mirror of KeyedInputStream.
 */
public final class KeyedOutputStream extends ByteSink {

	public final ByteSink out;
	private final PatternMatcher key;

	/**
	 * key and keyLen must match those of the KeyedInputStream that reads these bytes.
	 */
	public KeyedOutputStream(ByteSink out, byte[] key, int keyLen) {
		this.out = out;
		this.key = new PatternMatcher(key, keyLen);
	}

	@Override
	public final void write(int b) {
		// Every byte advances the key by one, so the reader must see the same bytes in the same
		// order.
		out.write(key.next((byte) b));
	}

	@Override
	public final void flush() throws IOException {
		out.flush();
	}

	@Override
	public final void close() throws IOException {
		out.close();
	}
}
