package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A wrapper for an output stream which counts how many bytes were written to it.
 */
public final class CountingOutputStream extends OutputStream {
	/**
	 * May be null; then discard is forced on and flush and close do nothing.
	 */
	private final OutputStream out;

	/**
	 * The number of bytes written to this stream.
	 */
	private long totalCount = 0;

	/**
	 * The number of bytes written to the underlying stream.
	 */
	private long writeCount = 0;

	/**
	 * Whether to count bytes written without writing them to the underlying stream.
	 */
	public boolean discard;

	/**
	 * Creates a new <code>CountingOutputStream</code> object by wrapping <code>out</code>. If <code>out</code> is
	 * <code>null</code>, written bytes are only counted.
	 */
	public CountingOutputStream(OutputStream out) {
		this.out = out;
		// A null stream forces discard on; clearing discard afterwards would make write
		// dereference the null stream.
		discard = out == null;
	}

	/**
	 * Whether anything was written to the underlying stream.
	 */
	public final boolean hasWritten() {
		// Only delegate writes count, so this stays false for as long as discard is set.
		return writeCount > 0;
	}

	@Override
	public final void write(int b) throws IOException {
		// Every byte is counted before the discard check, so totalCount also includes bytes that
		// never reach the underlying stream.
		totalCount++;
		if (discard){
			return;
		}
		out.write(b);
		// writeCount is only bumped after the delegate write returns, so a write that throws
		// leaves it unchanged while totalCount already grew.
		writeCount++;
	}

	@Override
	public final void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	@Override
	public final void write(byte[] buf, int offset, int len) throws IOException {
		// With len 0 both counters stay put, so hasWritten stays false after empty writes.
		totalCount += len;
		// While discarding, len is added as given and the range is never checked against buf.
		if (discard){
			return;
		}
		out.write(buf, offset, len);
		writeCount += len;
	}

	@Override
	public final void flush() throws IOException {
		// Flush and close reach the delegate even while discard is set; only a null stream skips
		// them.
		if (out != null){
			out.flush();
		}
	}

	@Override
	public final void close() throws IOException {
		if (out != null){
			out.close();
		}
	}
}
