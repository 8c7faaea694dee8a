/*
 * Decodes a stream of rows made of 3-byte integers, either plain or zlib-compressed. The stream's
 * first byte selects the compression, and the file's last six bytes give the frame size. The
 * constructor chain reads that trailer from the file first, then opens the stream, checks a format
 * byte and reads the expected width and height. readRow then decodes one row per call, taking each
 * value either fresh from the stream or from the previous row. Calls must run in order, because
 * readRow and readInto share the bit stream and the previous row.
 */
package lib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class AnimationReader {

	private int[] previousRow;
	/**
	 * The 6-byte trailer array, reused as scratch space for every 3-byte read after construction.
	 */
	protected final byte[] buffer;

	public final int expectedWidth, expectedHeight, frameWidth, frameHeight;
	protected int lastValue = 0, frameCount = 0;
	public final BitInputStream bitStream;

	/**
	 * flags is the stream's first byte: 2 selects zlib, 0 or 1 selects plain bytes, and any other
	 * value throws with the value as message.
	 */
	private AnimationReader(final InputStream in, final int flags, final byte[] header) throws UnsupportedEncodingException {
		ByteSource source;
		switch (flags) {
			case 2:
				source = new ZlibInputStream(in, true);
				break;
			case 0:
			case 1:
				source = new InputStreamAdapter(in, true);
				break;
			default:
				throw new UnsupportedOperationException(String.valueOf(flags));
		}

		buffer = header;
		frameWidth = DataUtils.readIntAt(header, 0, 3);
		frameHeight = DataUtils.readIntAt(header, 3, 3);

		bitStream = new BitInputStream(source);

		// checkFormat is overridable and runs here, so an override sees bitStream and the frame
		// sizes but not yet expectedWidth or expectedHeight.
		checkFormat();

		StreamUtils.readBlock(bitStream, header, 0, 3, true);
		expectedWidth = DataUtils.readIntAt(header, 0, 3);
		StreamUtils.readBlock(bitStream, header, 0, 3, true);
		expectedHeight = DataUtils.readIntAt(header, 0, 3);
	}

	protected void checkFormat() { if (bitStream.read() != 80) throw new IllegalArgumentException(); }

	/**
	 * Takes the flag byte off the stream before it is wrapped, so decoding starts at the byte
	 * after it.
	 */
	private AnimationReader(final InputStream in, final byte[] header) throws IOException { this(in, in.read(), header); }

	public AnimationReader(final File file) throws IOException {
		this(new BufferedInputStream(new FileInputStream(file)), readHeader(file));
	}

	// the last 6 bytes of the file hold the frame dimensions
	private static byte[] readHeader(final File file) throws IOException {
		final RandomAccessFile raf = new RandomAccessFile(file, "r");
		final byte[] header = new byte[6];
		raf.seek(raf.length() - 6);
		raf.readFully(header, 0, header.length);
		raf.close();
		return header;
	}

	public final int getLastValue() { return lastValue; }
	public final int getFrameCount() { return frameCount; }

	public int[] readRow(final int[] row) {
		StreamUtils.readBlock(bitStream, buffer, 0, 3, true);
		lastValue = DataUtils.readIntAt(buffer, 0, 3);
		// 0xFFFFFF marks the end of the stream
		if (lastValue == 16777215) return null;

		// On the first call there is no earlier row, so elements whose bit is clear keep whatever
		// the caller's array already holds.
		if (previousRow == null) previousRow = row;

		// Each element has one bit: set means a new 3-byte value follows, clear keeps the previous
		// row's value. For example, bits 1,0 over a 2-element row read one value into row[0] and
		// copy row[1].
		for (int i = 0, len = row.length; i < len; i++) if (bitStream.readBoolean()) {
			StreamUtils.readBlock(bitStream, buffer, 0, 3, true);
			row[i] = DataUtils.readIntAt(buffer, 0, 3);
		} else row[i] = previousRow[i];
		previousRow = row;
		++frameCount;
		return row;
	}

	public final ImageCodec readInto(final ImageCodec image) {
		// The image must match the expected size exactly. Its pixel array is filled in place and
		// handed back with withPixels only when the image does not share it; null means end of
		// stream.
		if (image.getWidth() != expectedWidth || image.getHeight() != expectedHeight) throw new IllegalArgumentException();
		final int[] row = image.toPixels(null, false);
		if (readRow(row) == null) return null;
		if (!image.sharesPixels()) image.withPixels(row);
		return image;
	}
}
