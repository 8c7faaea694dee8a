/*
 * Fails every use: each write, flush and close override throws NullPointerException, so even
 * closing it, as try-with-resources would, raises one.
 */
package lib;

import java.io.OutputStream;

/**
 * A stream which throws <code>NullPointerException</code> when any method is called.
 */
public final class UnsupportedOutputStream extends OutputStream {
	@Override
	public final void flush() {
		throw new NullPointerException();
	}
	
	@Override
	public final void close() {
		throw new NullPointerException();
	}
	
	@Override
	public final void write(int b) {
		throw new NullPointerException();
	}
	
	@Override
	public final void write(byte[] buffer) {
		throw new NullPointerException();
	}
	
	@Override
	public final void write(byte[] buffer, int offset, int limit) {
		throw new NullPointerException();
	}
}
