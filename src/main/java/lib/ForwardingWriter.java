package lib;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer which forwards all method calls to the underlying writer without any modification.
 */
public final class ForwardingWriter extends Writer {
	private final Writer out;

	/**
	 * Creates a new <code>ForwardingWriter</code> object with the given writer.
	 */
	public ForwardingWriter(Writer out) {
		this.out = out;
	}

	@Override
	public final void close() throws IOException {
		// Flushes first so buffered output reaches the wrapped writer before it is closed.
		flush();
		out.close();
	}

	@Override
	public final void flush() throws IOException {
		out.flush();
	}

	@Override
	public final void write(int c) throws IOException {
		out.write(c);
	}

	@Override
	public final void write(String str) throws IOException {
		out.write(str);
	}

	@Override
	public final void write(String str, int off, int len) throws IOException {
		out.write(str, off, len);
	}

	@Override
	public final void write(char[] buffer) throws IOException {
		out.write(buffer);
	}

	@Override
	public final void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}
}
