/*
 * Reads a RandomAccessFile as a byte source with an optional read-ahead buffer. fillBuffer loads
 * bytes from the current position, and reads, skip and readFully drain that buffer before they
 * touch the file again. The file pointer sits past the buffered bytes, so the logical position is
 * the pointer minus the unread count, which mark and fillBuffer compute. seekTo, readInt and reset
 * act on the raw pointer, so they discard the buffer first.
 */
package lib;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A byte source which reads directly from a <tt>RandomAccessFile</tt>.
 */
public final class RandomAccessFileInputStream extends ByteSource {
	public final RandomAccessFile file;
	private long markPos = 0;
	public byte[] buffer;
	private int bufferPos = 0;

	/**
	 * Creates a new instance with the specified file.
	 */
	public RandomAccessFileInputStream(RandomAccessFile file) {
		this.file = file;
	}

	/**
	 * Seeks the position of the file pointer, discarding the buffer.
	 */
	public final void seekTo(long position){
		try{
			buffer = null;
			file.seek(position);
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Discards the buffer, then reads an int from the file's current position.
	 */
	public final int readInt(){
		try{
			buffer = null;
			return file.readInt();
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final boolean markSupported() {
		return true;
	}

	@Override
	public final void mark(int readLimit){
		try{
			// Marks the file position less the unread bytes still in the buffer, as fillBuffer does.
			markPos = file.getFilePointer() - (buffer == null ? 0 : buffer.length - bufferPos);
		}
		catch(IOException ex){
			// mark cannot declare IOException, so a failure to read the pointer becomes an
			// unchecked exception.
			throw new UnsupportedOperationException(ex.getMessage());
		}
	}

	/**
	 * Fills this stream's buffer with up to the specified number of bytes, starting from the current position.
	 */
	public final void fillBuffer(int length){
		try{
			if (buffer != null){
				// Seeking back to the logical position keeps the unread buffered bytes from being
				// skipped when the buffer is replaced.
				seekTo(file.getFilePointer() - (buffer.length - bufferPos));
			}
			buffer = new byte[length];
			int offset = 0;
			int remaining = length;
			do{
				int read = file.read(buffer, offset, remaining);
				if (read <= 0){
					// A read of zero or less ends filling early, and the array is trimmed to what
					// arrived. Asking for 8 bytes with 5 left gives a 5-byte buffer.
					buffer = Arrays.copyOfRange(buffer, 0, offset);
					break;
				}
				offset += read;
			}
			while ((remaining = length - offset) != 0);
			bufferPos = 0;
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final void reset() {
		seekTo(markPos);
	}

	@Override
	public final void close(){
		try{
			file.close();
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int read() {
		try{
			while (buffer != null){
				if (bufferPos != buffer.length){
					int out = buffer[bufferPos] & 0xff;
					bufferPos++;
					return out;
				}
				buffer = null;
			}
			return file.read();
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final int readInto(byte[] buffer, int offset, int length){
		try{
			while (this.buffer != null){
				int remaining = this.buffer.length - bufferPos;
				if (remaining == 0){
					this.buffer = null;
					continue;
				}
				// One call never combines buffer and file. With 3 bytes buffered and length 10, it
				// returns 3 and drops the buffer, and the next call reads the file.
				int count = ImageMath.min(remaining, length);
				System.arraycopy(this.buffer, bufferPos, buffer, offset, count);
				if (count == length){
					bufferPos += length;
					return length;
				}
				else{
					this.buffer = null;
					return count;
				}
			}
			return file.read(buffer, offset, length);
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final byte[] readFully(byte[] buffer, int offset, int length) {
		try{
			while (this.buffer != null){
				int remaining = this.buffer.length - bufferPos;
				if (remaining == 0){
					this.buffer = null;
					continue;
				}
				int count = ImageMath.min(remaining, length);
				System.arraycopy(this.buffer, bufferPos, buffer, offset, count);
				remaining = length - count;
				if (remaining == 0){
					bufferPos += length;
				}
				else{
					this.buffer = null;
					// Unlike readInto, this reads the shortfall from the file: 3 buffered bytes
					// and length 10 take 7 bytes from the file.
					file.readFully(buffer, offset + count, remaining);
				}
				return buffer;
			}
			file.readFully(buffer, offset, length);
			return buffer;
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	@Override
	public final long skip(long amount){
		try{
			while (buffer != null){
				int remaining = buffer.length - bufferPos;
				if (remaining == 0){
					buffer = null;
					continue;
				}
				long count = ImageMath.min(remaining, amount);
				if (count == amount){
					bufferPos += amount;
					return amount;
				}
				else{
					buffer = null;
					return count;
				}
			}
			// seek accepts positions past the end of the file, so the full amount is returned even
			// there.
			file.seek(file.getFilePointer() + amount);
			return amount;
		}
		catch(Throwable ex){
			throw sneakyThrow(ex);
		}
	}

	/**
	 * The unchecked cast lets checked exceptions leave methods that don't declare them. The
	 * RuntimeException return type lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
