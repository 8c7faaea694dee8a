/*
 * Abstract byte input shaped like an input stream: subclasses supply single-byte read and close,
 * and the bulk read and skip methods are built on that read. Marking is unsupported by default, so
 * reset always throws.
 */
package lib;

import java.io.IOException;

public abstract class ByteSource
{

	public static void installDefaults()
	{
		ImageCodec.register(new ImageFactory());
	}

	public abstract void close();

	public int available() throws IOException
	{
		return 0;
	}

	public boolean markSupported()
	{
		return false;
	}

	public void reset() throws IOException
	{
		throw new IOException();
	}

	public void mark(int readlimit)
	{
	}

	public abstract int read();

	public int read(byte[] bytes)
	{
		return readInto(bytes, 0, bytes.length);
	}

	/**
	 * Reads one byte at a time until len bytes or end of input; returns the count, -1 at end.
	 */
	public int readInto(byte[] bytes, int off, int len)
	{
		int readBytes = 0;

		int byteVal = 0;

		if (off == 0)
		{
			while (readBytes < len && ((byteVal = read()) >= 0))
			{
				bytes[readBytes] = (byte) byteVal;
				readBytes += 1;
			}

			// A request for zero bytes returns 0; -1 comes only when bytes were wanted and none
			// arrived.
			return readBytes == 0 && len > 0 ? -1 : readBytes;
		}
		else
		{
			int i = off;
			int target = off + len;

			while (i < target && ((byteVal = read()) >= 0))
			{
				bytes[i] = (byte) byteVal;
				i += 1;
				readBytes += 1;
			}

			return readBytes == 0 && len > 0 ? -1 : readBytes;
		}
	}

	public byte[] readFully(byte[] bytes, int offset, int readBytes)
	{
		StreamUtils.readBlock(this, bytes, offset, readBytes, true);
		return bytes;
	}

	public long skip(long bytesToSkip)
	{
		// Counts above Integer.MAX_VALUE are capped; e.g. skip(3000) on a source holding 500 bytes
		// reads 500, meets the end with 2500 left and returns 500.
		int skipToEnd = (int)ImageMath.min(bytesToSkip, 2147483647L);
		byte[] buffer = new byte[ImageMath.min(1024, skipToEnd)];

		while (skipToEnd > 0)
		{
			int readCount = readInto(buffer, 0, ImageMath.min(buffer.length, skipToEnd));
			if (readCount <= 0) break;
			skipToEnd -= readCount;
		}

		return bytesToSkip - skipToEnd;
	}
}
