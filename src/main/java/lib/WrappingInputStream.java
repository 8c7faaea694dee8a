/*
 * Adapts a ByteSource to the InputStream API by passing each call straight to the source. Only
 * close is conditional: it closes the source only when closeSource was set, so a shared source can
 * outlive this stream.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * An <code>InputStream</code> which reads from a wrapped byte source.
 */
public final class WrappingInputStream extends InputStream {
	public final ByteSource source;
	private final boolean closeSource;

	public WrappingInputStream(ByteSource in, boolean closeSource) {
		this.source = in;
		this.closeSource = closeSource;
	}

	@Override
	public final int available() throws IOException {
		return source.available();
	}

	@Override
	public final boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public final void mark(int readLimit) {
		source.mark(readLimit);
	}

	@Override
	public final void reset() throws IOException {
		// Any IOException reset throws is passed on unchanged.
		source.reset();
	}

	@Override
	public final void close(){
		// With closeSource false, close does nothing and the source stays usable.
		if (closeSource){
			source.close();
		}
	}

	@Override
	public final int read() {
		return source.read();
	}

	@Override
	public final int read(byte[] buffer) {
		return source.read(buffer);
	}

	@Override
	public final int read(byte[] buffer, int offset, int limit){
		// readInto takes the same buffer, offset and length arguments as the three-argument read.
		return source.readInto(buffer, offset, limit);
	}

	@Override
	public final long skip(long amount) {
		return source.skip(amount);
	}
}
