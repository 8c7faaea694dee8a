package lib;

import java.io.IOException;

/**
 * Writes each byte with its two nibbles swapped (PatternMatcher.swapNibbles); the mirror of
 * ByteTransformInputStream.
 */
public final class ByteTransformOutputStream extends ByteSink {

	public final ByteSink out;

	public ByteTransformOutputStream(ByteSink out) {
		this.out = out;
	}

	@Override
	public final void write(int b) {
		// Every byte goes through swapNibbles on its way to the wrapped sink; nothing is buffered
		// here.
		out.write(PatternMatcher.swapNibbles(b));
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
