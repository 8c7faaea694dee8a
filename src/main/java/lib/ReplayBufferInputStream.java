/*
 * Gives any byte source mark and reset. A source that supports marking is used directly. Otherwise
 * mark reads ahead up to readLimit bytes into memory, reads are served from that buffer, and reset
 * rewinds to its start. Once the buffer is consumed it is released and reads go to the source
 * again, except that a source found ended during mark keeps its buffer for replay.
 */
package lib;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * A wrapper for a byte source which supports the <code>reset</code> method by buffering up to <code>markLimit</code>
 * bytes read from the wrapped source.
 */
public final class ReplayBufferInputStream extends ByteSource {
	private byte[] buffer;
	private final ByteSource source;
	private boolean passThrough = false;
	/**
	 * True while reads go straight to the source rather than the buffer.
	 */
	private boolean bufferEmpty = true;
	private boolean sourceExhausted = false;
	private int bufferPos = 0;
	private int bufferLimit = 0;

	/**
	 * Creates a new <code>ReplayBufferInputStream</code> object with the given source stream.
	 * @param in The source stream.
	 */
	public ReplayBufferInputStream(ByteSource in) {
		source = in;
		passThrough = in.markSupported();
	}

	@Override
	public final int available() throws IOException {
		if (bufferEmpty || passThrough){
			return source.available();
		}
		else{
			// Counts the unread buffered bytes plus what the source reports, treating a negative
			// report as zero.
			return (bufferLimit - bufferPos) + ImageMath.max(0, source.available());
		}
	}

	private boolean releaseIfConsumed(){
		if (bufferPos != bufferLimit){
			return false;
		}
		bufferEmpty = true;
		// An ended source keeps its buffer, so reset can still replay it.
		if (!sourceExhausted) buffer = null;
		return true;
	}

	@Override
	public final void close() {
		source.close();
	}

	@Override
	public final synchronized void mark(int readLimit) {
		if (passThrough){
			source.mark(readLimit);
		}
		else{
			try{
				// keeps the checked catch clause valid
				if (false){
					throw (IOException) null;
				}
				// Only the shortfall is read, so unread buffered bytes are kept. With 6 unread and
				// readLimit 16, up to 10 more are read, and the new buffer starts at the current
				// position. A readLimit below the unread count gives a negative array size.
				byte[] readBuffer = new byte[readLimit - (bufferLimit - bufferPos)];
				int read = StreamUtils.readBlock(source, readBuffer, 0, readBuffer.length, false);
				sourceExhausted = read < readBuffer.length;
				Object temp = buffer;
				int pos = bufferPos;
				int length = (temp == null? 0 : Array.getLength(temp) - pos);
				int resultLength = (read < 0? Array.getLength(readBuffer) : read);
				int newLength = length + resultLength;
				Object result = null;
				// When nothing is unread and nothing arrived, the buffer stays null with limit 0,
				// so the next read releases it and goes to the source.
				if (newLength != 0){
					result = Array.newInstance(length == 0? readBuffer.getClass().getComponentType() :
					 temp.getClass().getComponentType(), newLength);
					if (length > 0){
						System.arraycopy(temp, pos, result, 0, length);
					}
					if (resultLength > 0){
						System.arraycopy(readBuffer, 0, result, length, resultLength);
					}
				}
				buffer = (byte[]) result;
				bufferPos = 0;
				bufferLimit = (buffer == null? 0 : buffer.length);
				bufferEmpty = false;
			}
			catch(IOException ex){
				throw new RuntimeException(ex);
			}
		}
	}

	@Override
	public final boolean markSupported() {
		return true;
	}

	@Override
	public final int read() {
		while (bufferEmpty || passThrough){
			return source.read();
		}
		if (releaseIfConsumed()){
			return read();
		}
		return buffer[bufferPos++] & 0xff;
	}

	@Override
	public final int readInto(byte[] buffer, int offset, int length){
		while (bufferEmpty || passThrough){
			return source.readInto(buffer, offset, length);
		}
		if (releaseIfConsumed()){
			return readInto(buffer, offset, length);
		}
		// A call returns only buffered bytes and never tops up from the source.
		int count = ImageMath.min(length, bufferLimit - bufferPos);
		System.arraycopy(this.buffer, bufferPos, buffer, offset, count);
		bufferPos += count;
		return count;
	}

	@Override
	public final synchronized void reset() {
		try{
			if (passThrough){
				source.reset();
			}
			else if (bufferEmpty){
				if (sourceExhausted){
					bufferPos = 0;
					bufferEmpty = false;
				}
				else{
					// The buffer was released after being read through, so nothing is left to
					// replay.
					throw new IOException();
				}
			}
			else{
				bufferPos = 0;
			}
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final long skip(long amount) {
		while (bufferEmpty || passThrough){
			return source.skip(amount);
		}
		if (releaseIfConsumed()){
			return skip(amount);
		}
		long result = ImageMath.min(amount, bufferLimit - bufferPos);
		bufferPos += result;
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
