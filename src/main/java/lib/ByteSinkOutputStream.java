package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream which delegates to a byte sink.
 */
public final class ByteSinkOutputStream extends OutputStream {
	public final ByteSink sink;

	/**
	 * Creates a new output stream which delegates to the given byte sink.
	 */
	public ByteSinkOutputStream(ByteSink sink) {
		this.sink = sink;
	}

	@Override
	public final void flush() throws IOException {
		sink.flush();
	}

	@Override
	public final void close() throws IOException {
		sink.close();
	}

	@Override
	public final void write(int b) {
		// Write errors from the sink surface unchecked here.
		sink.write(b);
	}

	@Override
	public final void write(byte[] buffer) throws IOException {
		// Array writes go through the sink's own whole-array write.
		sink.write(buffer);
	}

	@Override
	public final void write(byte[] buffer, int offset, int length) {
		sink.write(buffer, offset, length);
	}
}
