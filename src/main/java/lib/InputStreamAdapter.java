package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte source which reads from a wrapped <code>InputStream</code>.
 */
public final class InputStreamAdapter extends ByteSource {
	private final InputStream input;
	private final boolean closeInput;

	public InputStreamAdapter(InputStream input, boolean closeInput) {
		this.input = input;
		this.closeInput = closeInput;
	}

	@Override
	public final int available() throws IOException {
		return input.available();
	}

	@Override
	public final boolean markSupported() {
		return input.markSupported();
	}

	@Override
	public final void mark(int readLimit) {
		input.mark(readLimit);
	}

	@Override
	public final void reset() throws IOException {
		input.reset();
	}

	@Override
	public final void close(){
		// Only closes the wrapped stream when the constructor asked for it.
		try{
			if (closeInput){
				input.close();
			}
		}
		catch(Throwable ex){
			// Checked IOExceptions are rethrown unchanged though ByteSource methods do not
			// declare them, so callers may get one they cannot name in a catch clause.
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int read() {
		try{
			return input.read();
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int read(byte[] buffer) {
		try{
			return input.read(buffer);
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int readInto(byte[] buffer, int offset, int limit){
		try{
			// Returns the wrapped stream's result, including -1 at end of input.
			return input.read(buffer, offset, limit);
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final long skip(long amount){
		try{
			return input.skip(amount);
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
