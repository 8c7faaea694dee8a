package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaFrameFileTest {

	private static final int W = 3, H = 2;
	private static final long[] TIMES = { 0, 40, 100 };

	/**
	 * Frame number sits from bit 20 up, and the pixel index is repeated in the two low bytes, plus
	 * 0x20. For example, frame 1, pixel 2 gives 0x100222.
	 */
	private static int pixel(final int frame, final int i) { return frame * 0x100000 + i * 0x0101 + 0x20; }

	/** Header, raw-deflated frames of filter-0 rows, the frame table, and its offset at the end. */
	private static File frameFile(final Path dir) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The header is 2 bytes, two ints and a float, 14 bytes in all, so the first frame starts
		// at offset 14.
		out.write(0);
		out.write(1);
		out.writeInt(W);
		out.writeInt(H);
		out.writeFloat(1f);
		final long[] offsets = new long[TIMES.length];
		for (int f = 0; f < TIMES.length; f++) {
			offsets[f] = out.size();
			// nowrap gives raw deflate with no zlib header, so a frame's first byte is a deflate
			// block header.
			final DeflaterOutputStream frame = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			for (int y = 0; y < H; y++) {
				// Each row begins with filter byte 0, followed by 3 bytes per pixel, taken from
				// the low 24 bits.
				frame.write(0);
				for (int x = 0; x < W; x++) {
					final int p = pixel(f, y * W + x);
					frame.write(new byte[] { (byte) (p >> 16), (byte) (p >> 8), (byte) p });
				}
			}
			frame.finish();
		}
		final long table = out.size();
		out.writeInt(TIMES.length);
		out.writeInt(TIMES.length);
		for (int f = TIMES.length; --f >= 0; ) { // the decoder fills the table from its end
			out.write(6);
			out.writeLong(TIMES[f]);
			out.write(14);
			out.write(6);
			out.writeLong(offsets[f]);
			out.write(0);
		}
		// The offset of the frame table is the last 8 bytes of the file.
		out.writeLong(table);
		final File file = dir.resolve("frames.bin").toFile();
		Files.write(file.toPath(), bytes.toByteArray());
		return file;
	}

	private static void assertFrame(final int f, final Frame frame) {
		// Frame times are in milliseconds and timestamps in microseconds, hence the factor 1000.
		assertEquals(TIMES[f] * 1000, frame.timestamp);
		final IntBuffer ints = ((ByteBuffer) frame.buffers[0]).asIntBuffer();
		for (int i = 0; i < W * H; i++) assertEquals(pixel(f, i), ints.get(i), "frame " + f + " pixel " + i);
	}

	@Test
	void readsFramesInOrderAndByTime(@TempDir final Path dir) throws Exception {
		final FrameBufferSource source = new FrameBufferSource(frameFile(dir).getPath());
		try {
			source.start();
			for (int f = 0; f < TIMES.length; f++) assertFrame(f, source.createSnapshot(false, true, true, false, false));
			assertNull(source.createSnapshot(false, true, true, false, false));
			// The last frame is taken to last as long as the gap before it: 100 + (100 - 40) = 160
			// ms, or 160000 µs.
			assertEquals((100 + 60) * 1000, source.getLength());

			source.setTimestamp(40 * 1000);
			assertFrame(1, source.createSnapshot(false, true, true, false, false));
			source.setTimestamp(0);
			// Frame 0 has just been read, so the scaled snapshot below comes from frame 1.
			assertFrame(0, source.createSnapshot(false, true, true, false, false));

			source.setImageSize(2, 1); // nearest neighbour: source columns 0 and 1 of row 0
			final IntBuffer scaled = ((ByteBuffer) source.createSnapshot(false, true, true, false, false).buffers[0]).asIntBuffer();
			assertEquals(pixel(1, 0), scaled.get(0));
			assertEquals(pixel(1, 1), scaled.get(1));
		} finally {
			source.stop();
		}
	}

	@Test
	void brokenFrameDataFailsTheReadInsteadOfWaiting(@TempDir final Path dir) throws Exception {
		final File file = frameFile(dir);
		final byte[] bytes = Files.readAllBytes(file.toPath());
		// Offset 14 is just past the 14-byte header.
		bytes[14] = -1; // the first frame's first block: a block type that does not exist
		Files.write(file.toPath(), bytes);
		final FrameBufferSource source = new FrameBufferSource(file.getPath());
		try {
			// Preemptive, so a decoder left waiting fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class, source::start));
		} finally {
			source.stop();
		}
	}

	/**
	 * Serializable, but not a plain type, so the frame table must refuse it.
	 */
	private static final class Note implements Serializable {}

	/** A one-entry frame table whose offset is a Java-serialized object. */
	private static ObjectArrayMap tableWithSerialized(final Object offset) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(1);
		out.write(6);
		out.writeLong(40);
		out.write(new byte[] { 14, 1, 1 });
		out.flush();
		new ObjectOutputStream(bytes).writeObject(offset);
		bytes.write(0);
		return new ObjectDecoder(new ByteArraySource(bytes.toByteArray())).readKeyed(0L, new KeyValuePair(0L, 0L), null, -1, -1);
	}

	@Test
	void frameTableTakesSerializedValuesOnlyOfPlainTypes() throws Exception {
		assertEquals(123L, ((KeyValuePair) tableWithSerialized(123L).valueAt(0)).getKey());
		// A rejected class surfaces as InvalidClassException from deserialization.
		assertThrows(InvalidClassException.class, () -> tableWithSerialized(new Note()));
	}

	@Test
	void readsFilteredRowFrames(@TempDir final Path dir) throws Exception {
		// flag 0, 'P', 2x2, one frame (value 5) of a sub-filtered and an up-filtered row, the end mark, the frame size
		final byte[] bytes = { 0, 'P', 0, 0, 2, 0, 0, 2, 0, 0, 5, 1, 10, 20, 30, 1, 2, 3, 2, 1, 1, 1, 2, 2, 2, -1, -1, -1, 0, 0, 2, 0, 0, 2 };
		final File file = dir.resolve("rows.bin").toFile();
		Files.write(file.toPath(), bytes);
		final UnfilterReader reader = new UnfilterReader(file);
		final int[] pixels = new int[4];
		assertSame(pixels, reader.readRow(pixels));
		// Sub row: 10,20,30, then 11,22,33 after adding 1,2,3. Up row: 1,1,1 plus 10,20,30 gives
		// 11,21,31, and 2,2,2 plus 11,22,33 gives 13,24,35.
		assertArrayEquals(new int[] { 0x0a141e, 0x0b1621, 0x0b151f, 0x0d1823 }, pixels);
		// After the end mark, the next read gives null.
		assertNull(reader.readRow(pixels));
	}
}
