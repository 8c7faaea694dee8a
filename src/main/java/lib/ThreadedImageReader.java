/*
 * Decodes compressed frames with a daemon thread that inflates the frame data into a shared byte
 * pipe, while readFrame unfilters rows from that pipe. The pipe object is also the lock and the
 * wait/notify monitor: readFrame installs each frame's stream under it and wakes the thread, which
 * reads and writes only while holding it. Uncompressed frames go through the base class.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class ThreadedImageReader extends ImageReader implements Runnable {

	private final Thread thread;
	private volatile boolean running = true;

	private volatile InputStream inputStream;
	private final ByteSource buffer2;

	public ThreadedImageReader(final String filename, final ByteSource buffer) {
		super(filename);
		this.buffer2 = buffer;

		thread = new Thread(this);
		thread.setDaemon(true);
		thread.setName(getClass().getSimpleName());
		thread.start();
	}

	@Override
	public final int[] readFrame(final WrappingInputStream wis, final int frame, final Inflater decomp, int[] output, final byte[] kernel) {
		// Only the compressed path uses the thread, and on it output must already be allocated.
		if (decomp != null) {
			final int width = super.width;

			final KeyValuePair entry = (KeyValuePair) frames.valueAt(frame);
			final int bufferSize = 1024 * 1024;

			// hand the new stream to the background thread, which fills the shared buffer; the
			// thread reads only while holding the lock, so the file and inflater are free here
			synchronized (buffer2) {
				((RandomAccessFileInputStream) wis.source).seekTo((Long) entry.getKey());
				decomp.reset();
				inputStream = new InflaterInputStream(wis, decomp, bufferSize);
				((BytePipe) buffer2).flushAll();
				buffer2.notify();
			}

			int filter = 0;
			int row = 0;
			final int height = this.height;
			// Rows are read outside the lock so the thread can take it to keep writing.
			for (; row < height; ++row) UnfilterReader.unfilterRow(filter = buffer2.read(), kernel, row, buffer2, output, width);

			lastFilter = filter;
			return output;
		}

		return super.readFrame(wis, frame, decomp, output, kernel);
	}

	@Override
	public final void close() {
		// The interrupt ends the thread's sleep or wait. Joining before super.close keeps the
		// thread from touching the inflater or file after they are released.
		running = false;
		thread.interrupt();
		try { thread.join(); } catch (final InterruptedException ignored) {}
		super.close();
	}

	@Override
	public final void run() {
		// Polls every 2 ms until readFrame has installed the first stream.
		try {
			while (running && inputStream == null) Thread.sleep(2);
			while (running) {

				int len;
				final byte[] buffer = new byte[8192];

				synchronized (buffer2) {
					len = inputStream.read(buffer);
					// Checks running again after the read, so a close during the read stops the
					// loop before anything is written.
					if (!running) break;

					// At the end of a frame's stream the thread waits, releasing the lock, until
					// readFrame notifies it with the next stream.
					if (len > 0) ((BytePipe) buffer2).writeBytes(buffer, len);
					else buffer2.wait(0);
				}
			}
		} catch (final IOException e) { Log.log((byte) 4, e); buffer2.close(); } // readFrame then fails instead of waiting
		catch (final InterruptedException ignored) {}
	}
}
