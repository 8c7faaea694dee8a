package lib;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A wrapper for an output stream which delays array writes while <code>bytesPerSecond()</code> exceeds
 * <code>allowedBytes</code>.
 */
public final class ThrottledOutputStream extends RateCountingOutputStream {
	public int allowedBytes = 0;

	public ThrottledOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public final void write(byte[] buffer, int offset, int len) throws IOException {
		try{
			// Single-byte writes skip this wait; only array writes are held back.
			while (bytesPerSecond() - allowedBytes > 0){
				Thread.sleep(10);
			}
		}
		catch(InterruptedException ex){
			// An interrupt fails this write, keeping the thread's interrupt status.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
		super.write(buffer, offset, len);
	}
}
