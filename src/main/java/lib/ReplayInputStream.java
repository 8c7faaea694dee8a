package lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper for an input stream which supports the <code>reset</code> method by buffering bytes read from the
 * wrapped stream.
 */
public final class ReplayInputStream extends InputStream {
	private final ReplayBufferInputStream replay;

	/**
	 * Creates a new <code>ReplayInputStream</code> object with the given source stream.
	 */
	public ReplayInputStream(InputStream in) {
		// The adapter closes the given stream when this one is closed.
		replay = new ReplayBufferInputStream(new InputStreamAdapter(in, true));
	}

	@Override
	public final int available() throws IOException {
		return replay.available();
	}

	@Override
	public final void close(){
		replay.close();
	}

	@Override
	public final synchronized void mark(int readLimit){
		// Bytes are read ahead from the stream right away, up to readLimit, and held until they
		// are read.
		replay.mark(readLimit);
	}

	@Override
	public final boolean markSupported() {
		return true;
	}

	@Override
	public final int read() {
		return replay.read();
	}

	@Override
	public final int read(byte[] buffer, int offset, int limit){
		// Every read goes through the replay buffer, so a later reset can replay them.
		return replay.readInto(buffer, offset, limit);
	}

	@Override
	public final synchronized void reset(){
		// Throws IOException without declaring it when the mark can no longer be restored.
		replay.reset();
	}

	@Override
	public final long skip(long amount){
		return replay.skip(amount);
	}
}
