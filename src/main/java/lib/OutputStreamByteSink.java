package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte sink with an underlying output stream.
 */
public final class OutputStreamByteSink extends ByteSink {
	private final OutputStream out;

	/**
	 * Creates a new instance wrapping the specified stream.
	 */
	public OutputStreamByteSink(OutputStream out) {
		this.out = out;
	}

	@Override
	public final void flush() throws IOException {
		out.flush();
	}

	@Override
	public final void close() throws IOException {
		out.close();
	}

	@Override
	public final void write(int b) {
		try{
			out.write(b);
		}
		catch(Throwable ex){
			// Rethrows the checked IOException undeclared so write(int) keeps the ByteSink
			// signature.
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final void write(byte[] buffer) throws IOException {
		// Only this method and flush and close declare IOException; the range and single-byte
		// writes rethrow it unchecked.
		out.write(buffer);
	}

	@Override
	public final void write(byte[] buffer, int offset, int length) {
		try{
			out.write(buffer, offset, length);
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
