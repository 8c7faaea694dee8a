/*
 * Parses a PNG stream into an ordered list of chunks, verifying each chunk's CRC, and writes such
 * a list back out with signature, lengths, types, data and CRCs. stripToImageData builds a second
 * image from one parsed stream, keeping only the header, palette, transparency, image data and end
 * chunks, in that order. addChunk keeps an IEND chunk last when more chunks are added after it.
 */
package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PngImage {

	private static final byte[] IEND_TYPE = "IEND".getBytes(), IHDR_TYPE = "IHDR".getBytes(), IDAT_TYPE = "IDAT".getBytes();

	public static void stripToImageData(final InputStream in, final OutputStream out) throws IOException {
		// The two images share chunk objects, so the source chunks are closed only after the copy
		// has been written.
		final PngImage from = new PngImage(in), to = new PngImage();
		to.addChunk(from.findChunkByType(IHDR_TYPE));
		// A missing PLTE or tRNS chunk comes back null, which addChunk ignores.
		to.addChunk(from.getChunkByName("PLTE"));
		to.addChunk(from.getChunkByName("tRNS"));

		// Every IDAT chunk is kept, in its original order.
		for (int i = 0, len = from.chunks.size(); i < len; i++) if (ImageScaler.mismatch(IDAT_TYPE, from.getChunk(i).getType()) == 0) to.addChunk(from.getChunk(i));

		to.addChunk(from.findChunkByType(IEND_TYPE));

		to.write(out);

		for (final PngChunk chunk : (Iterable<PngChunk>) from.chunks.iterate()) chunk.close();
	}

	private final Sequence chunks;

	private PngImage() { chunks = new ListSequence(); }

	public PngImage(final InputStream in) throws IOException {
		this((byte) 0, in);
	}

	private PngImage(final byte ignored, final InputStream in) throws IOException {
		chunks = new ListSequence();
		readChunks(in);
	}

	/**
	 * If the list already ends in IEND, the new chunk goes just before it: adding IDAT to [IHDR,
	 * IEND] gives [IHDR, IDAT, IEND].
	 */
	public final void addChunk(final PngChunk chunk) {
		if (chunk == null) return;
		final int len = chunks.size();
		if (len > 0) {
			final byte[] last = ((PngChunk) chunks.get(len - 1)).getType();
			if (ImageScaler.mismatchRange(IEND_TYPE, IEND_TYPE.length, last, last.length) == 0) {
				chunks.insert(len - 1, chunk);
				return;
			}
		}

		chunks.add(chunk);
	}

	private void readChunks(final InputStream in) throws IOException {
		// PNG file signature
		if (StreamUtils.readLong(in) != -8552249625308161526L) throw new UnsupportedOperationException();
		final byte[] buffer = new byte[4];

		int length;

		// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC. The loop stops
		// when readFour returns no bytes or right after IEND, so bytes past IEND are not read.
		while (StreamUtils.readFour(in, buffer) > 0) {
			length = DataUtils.readInt(buffer);

			StreamUtils.readBlock(in, buffer, 4, true);

			final PngChunk v = new PngChunk(buffer);
			v.readFrom(in, length, null);

			StreamUtils.readBlock(in, buffer, 4, true);

			v.setCrc(buffer);

			// A single CRC mismatch rejects the whole stream.
			if (!v.isCrcValid()) throw new UnsupportedOperationException();
			addChunk(v);
			if (ImageScaler.mismatch(v.getType(), IEND_TYPE) == 0) break;
		}
	}

	public final void write(final OutputStream out) throws IOException {
		final byte[] buffer = new byte[8];

		out.write(DataUtils.putLong(-8552249625308161526L, buffer));

		for (final PngChunk chunk : (Iterable<PngChunk>) chunks.iterate()) {
			out.write(DataUtils.putInt(chunk.getLength(), buffer), 0, 4);
			out.write(chunk.getType());
			chunk.writeTo(out, null);
			out.write(chunk.getCrc());
		}

		out.flush();
	}

	private PngChunk getChunk(final int index) { return (PngChunk) chunks.get(index); }

	private PngChunk getChunkByName(final String name) { return findChunkByType(name.getBytes()); }

	/**
	 * Returns the first chunk of the given type, or null.
	 */
	private PngChunk findChunkByType(final byte[] type) {
		for (final PngChunk chunk : (Iterable<PngChunk>) chunks.iterate()) if (ImageScaler.mismatch(type, chunk.getType()) == 0) return chunk;
		return null;
	}
}
