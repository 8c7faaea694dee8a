/*
 * Reads a multi-frame image file made of a short header (flags, width, height, gamma), the frame
 * pixel data, and a frame table at the end whose offset sits in the file's last 8 bytes. The
 * constructor parses the header and the table. readFrame then seeks to one frame's data and
 * decodes each row through UnfilterReader.unfilterRow, inflating first when the flags call for it.
 * The file stream and the inflater are released by close.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ImageReader {

	public final int width, height;
	public final float gamma;
	public final IndexedTable frames;
	public final WrappingInputStream source;
	public final Inflater inflater;
	public int currentFrame, lastFilter;
	/** The last frame's duration in ms: the interval before it, 0 with a single frame. */
	public final int frameDuration;
	public final byte[] buffer = new byte[3];

	public ImageReader(final String filename) {
		try {
			final RandomAccessFileInputStream fis = new RandomAccessFileInputStream(new RandomAccessFile(filename, "r"));
			source = new WrappingInputStream(fis, true);
			fis.read();
			final int flags = fis.read();
			// When the low four bits of the flags equal 1, frame data is raw deflate; the 16 bit
			// marks a compressed frame table.
			if ((flags & 15) == 1) inflater = new Inflater(true);
			else inflater = null;

			width = fis.readInt();
			height = fis.readInt();

			fis.buffer = null;
			gamma = fis.file.readFloat();

			frames = readFrameTable(fis, flags);
			final int last = frames.size() - 1;
			// The duration is the difference of the last two table keys: with keys 0, 40 and 80,
			// last is 2 and the duration is 80 - 40 = 40.
			frameDuration = last > 0 ? (int) ((Long) frames.keyAt(last) - (Long) frames.keyAt(last - 1)) : 0;

			currentFrame = 0;
		} catch (final Throwable e) { throw rethrow(e); }
	}

	public void close() {
		if (inflater != null) inflater.end();
		source.close();
	}

	public final int getFrameCount() { return frames.size(); }

	public final long getCurrentOffset() { return (Long) frames.keyAt(currentFrame); }

	/**
	 * Filters 26 and 42 carry alpha; the check uses the filter of the last row decoded.
	 */
	public final boolean hasAlpha() { return lastFilter == 26 || lastFilter == 42; }

	private static ObjectArrayMap readFrameTable(final RandomAccessFileInputStream in, final int flags) {
		try {
			// the last 8 bytes of the file hold the offset of the frame table
			in.seekTo(in.file.length() - 8);
			in.buffer = null;
			in.seekTo(in.file.readLong());

			// Counts the bytes between the table's start and the trailing 8-byte offset, which is
			// the table's length; this count also sizes the inflate buffers.
			final int remaining = (int) (in.file.length() - in.file.getFilePointer() - 8);

			in.fillBuffer(remaining);

			if ((flags & 16) == 16) {
				final WrappingInputStream wis = new WrappingInputStream(in, false);
				final Inflater tableInflater = new Inflater(true);
				final InflaterInputStream iis = new InflaterInputStream(wis, tableInflater, remaining);
				try (final BufferedInputStream bis = new BufferedInputStream(iis, remaining)) {
					// The table maps long keys to KeyValuePair entries whose key readFrame uses as
					// the frame's byte offset.
					return new ObjectDecoder(bis).readKeyed(0L, new KeyValuePair(0L, 0L), null, -1, -1);
				} finally { tableInflater.end(); }
			} else return new ObjectDecoder(in).readKeyed(0L, new KeyValuePair(0L, 0L), null, -1, -1);
		} catch (final Throwable e) { throw rethrow(e); }
	}

	public int[] readFrame(final WrappingInputStream wis, final int frame, final Inflater decomp, int[] output, final byte[] kernel) {
		// A width*height array is allocated when none is given; row r fills entries r*width up to
		// (r+1)*width.
		if (output == null) output = new int[width * height];
		final KeyValuePair entry = (KeyValuePair) frames.valueAt(frame);
		final RandomAccessFileInputStream in = (RandomAccessFileInputStream) wis.source;

		in.seekTo((Long) entry.getKey());
		final int width = this.width;
		// Four bytes per pixel, for example 1600 for a 400-pixel row, sizes each buffer fill and
		// the inflate buffers.
		final int stride = width << 2;

		int filter = 0;
		// Each uncompressed row is a filter byte followed by its pixel bytes, read straight from
		// the file stream.
		if (decomp == null) for (int row = 0; row < height; ++row) {
			in.fillBuffer(stride);
			filter = in.read();

			UnfilterReader.unfilterRow(filter, kernel, row, in, output, width);
		}
		else {
			// The shared inflater is reset so each frame, decoded from its own offset, starts from
			// a clean state.
			decomp.reset();
			final InflaterInputStream inflated = new InflaterInputStream(wis, decomp, stride);
			final BufferedInputStream bis = new BufferedInputStream(inflated, stride);
			final ByteSource buffer = new InputStreamAdapter(bis, false);
			for (int row = 0; row < height; ++row) UnfilterReader.unfilterRow(filter = buffer.read(), kernel, row, buffer, output, width);
		}

		lastFilter = filter;
		return output;
	}

	/**
	 * Throws any Throwable unchanged, checked or not, through an unchecked cast. The
	 * RuntimeException return type lets callers write throw rethrow(e), which keeps the final
	 * fields definitely assigned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
