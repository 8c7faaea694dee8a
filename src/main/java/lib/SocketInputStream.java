/*
 * Passes every InputStream call straight to the wrapped stream and exposes the connection it came
 * from as a public field. equals, hashCode and toString also forward, so this wrapper compares and
 * prints as the wrapped stream does.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;

public final class SocketInputStream extends InputStream {

	private final InputStream pipe;
	public final SocketConnection connection;

	public SocketInputStream(final InputStream pipe,
			final SocketConnection connection) {
		this.pipe = pipe;
		this.connection = connection;
	}

	@Override
	public final int available() throws IOException {
		return pipe.available();
	}

	@Override
	public final void close() throws IOException {
		pipe.close();
	}

	@Override
	public final boolean equals(final Object obj) {
		// Asks the wrapped stream, so comparing two wrappers of one stream compares that stream
		// with the other wrapper, not with its stream.
		return pipe.equals(obj);
	}

	@Override
	public final int hashCode() {
		return pipe.hashCode();
	}

	@Override
	public final void mark(final int readlimit) {
		pipe.mark(readlimit);
	}

	@Override
	public final boolean markSupported() {
		return pipe.markSupported();
	}

	@Override
	public final int read() throws IOException {
		return pipe.read();
	}

	@Override
	public final int read(final byte[] b, final int off, final int len)
			throws IOException {
		return pipe.read(b, off, len);
	}

	@Override
	public final int read(final byte[] b) throws IOException {
		return pipe.read(b);
	}

	@Override
	public final void reset() throws IOException {
		pipe.reset();
	}

	@Override
	public final long skip(final long n) throws IOException {
		return pipe.skip(n);
	}

	@Override
	public final String toString() {
		return pipe.toString();
	}
}
