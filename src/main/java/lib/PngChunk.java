package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one PNG chunk's data either in memory or, when large, in a temporary file, and reads,
 * writes, measures and checksums it in whichever form it has. close deletes the temporary file, so
 * a chunk should be closed only after its data has been written.
 */
public final class PngChunk extends AbstractPngChunk implements TextResource {

	private File file;

	public PngChunk(final byte[] type) {
		super(type);
	}

	@Override
	public final PngChunk setData(final byte[] data) { return (PngChunk) super.setData(data); }

	private boolean hasFile() { return file != null; }

	public final PngChunk readFrom(final InputStream in, final int size, byte[] copyBuffer) throws IOException {
		// chunks larger than 4 MiB are spooled to a temporary file instead of memory
		if (size > 4194304) {
			file = File.createTempFile("PNGChunkBig", null);
			if (copyBuffer == null) copyBuffer = new byte[1024];

			try {
				final FileOutputStream out = new FileOutputStream(file, false);
				try { StreamUtils.copyFixed(in, out, copyBuffer, size); }
				finally { out.close(); }
			} catch (final IOException e) {
				// On a failed copy the partial file is deleted and the field cleared, so hasFile
				// no longer reports a file.
				file.delete();
				file = null;
				throw e;
			}
		} else {
			final byte[] buffer = new byte[size];
			StreamUtils.readBlock(in, buffer, buffer.length, true);
			setData(buffer);
		}

		return this;
	}

	public final PngChunk writeTo(final OutputStream out, byte[] copyBuffer) throws IOException {
		if (file == null) out.write(super.getData());
		else {
			if (copyBuffer == null) copyBuffer = new byte[1024];
			final FileInputStream in = new FileInputStream(file);
			try { StreamUtils.copy(in, out, copyBuffer); }
			finally { in.close(); }
		}

		return this;
	}

	/**
	 * File-backed lengths are cast to int; the spooled size came from an int, so it fits.
	 */
	public final int getLength() { return file == null ? super.getData().length : (int) file.length(); }

	/**
	 * Copies exactly four bytes into the chunk's own CRC array.
	 */
	public final PngChunk setCrc(final byte[] crc) {
		System.arraycopy(crc, 0, super.getCrc(), 0, 4);
		return this;
	}

	@Override
	public final int computeCrc() throws IOException {
		// For a spooled chunk, the CRC-32 covers the type bytes and then the file's data, streamed
		// in 1 KiB blocks as the PNG format requires; the final complement gives the checksum
		// value.
		if (hasFile()) {
			final Crc32 v = new Crc32();
			v.update(super.getType());

			final byte[] buffer = new byte[1024];
			int read;
			final FileInputStream in = new FileInputStream(file);
			try { while ((read = in.read(buffer)) > 0) v.update(buffer, 0, read); }
			finally { in.close(); }

			return ~v.crc;
		}

		return super.computeCrc();
	}

	@Override
	public final void close() {
		if (hasFile()) file.delete();
	}
}
