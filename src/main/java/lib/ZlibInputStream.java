package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates a deflate stream. With zlibWrapper the 2-byte zlib header is read first and the
 * Adler-32 trailer is checked at the end; without it the input is raw deflate data.
 */
public final class ZlibInputStream extends InflaterStream {

	private final Adler32Checksum adler;

	/** A bad header or read failure reaches the caller unwrapped, though none is declared. */
	public ZlibInputStream(InputStream in, boolean zlibWrapper) {
		// The header is consumed before the inflater sees the stream, so it gets only deflate
		// data.
		super(readHeader(in, zlibWrapper));
		this.adler = zlibWrapper ? new Adler32Checksum() : null;
	}

	private static InputStream readHeader(InputStream in, boolean zlibWrapper) {
		try {
			if (zlibWrapper) {
				// Example: 0x78 0x9C has method 8, no dictionary bit, and 0x789C = 30876 = 31 ×
				// 996. A cmf of -1 at end of input fails the method check.
				int cmf = in.read(), flg = in.read();
				// Method 8 (deflate), no preset dictionary, and the header check of RFC 1950.
				if (flg < 0 || (cmf & 15) != 8 || (flg & 32) != 0 || ((cmf << 8) + flg) % 31 != 0) {
					throw new IOException("not a zlib stream");
				}
			}
			return in;
		} catch (Throwable t) {
			throw ZlibInputStream.<RuntimeException>rethrow(t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	@Override
	protected void writeOutput(byte[] b, int off, int len) {
		// Adler-32 covers the inflated output, not the compressed bytes.
		if (adler != null) adler.update(b, off, len);
	}

	@Override
	protected boolean verifyChecksum() throws IOException {
		if (adler == null) return true;
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The trailer is four bytes, most significant first.
			value = value << 8 | readBits(8L);
		}
		return value == adler.getValue();
	}
}
