package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaFFmpegTest {

	@Test
	void loadsNativesReleasesTwiceAndCallbacksWriteAndSeekTheRegisteredStream(@TempDir final Path dir) throws Exception {
		assertDoesNotThrow(FFmpegOutputRecorder::tryLoad);
		final FFmpegOutputRecorder recorder = new FFmpegOutputRecorder();
		recorder.release();
		// A second release must not throw.
		assertDoesNotThrow(recorder::release);
		final Pointer key = new BytePointer(1);
		final BytePointer data = new BytePointer("abcd");
		try {
			final ByteArrayOutputStream memory = new ByteArrayOutputStream();
			// The callbacks find their stream through the pointer key registered here.
			FFmpegOutputRecorder.activeStreams.put(key, memory);
			assertEquals(4, FFmpegOutputRecorder.writeCallback.call(key, data, 4));
			assertEquals("abcd", memory.toString("ISO-8859-1"));
			// A memory stream cannot seek, so seeking reports -1.
			assertEquals(-1, FFmpegOutputRecorder.seekCallback.call(key, 0, 0));

			final File file = dir.resolve("out.bin").toFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				FFmpegOutputRecorder.activeStreams.put(key, out);
				FFmpegOutputRecorder.writeCallback.call(key, data, 4);
				// AVSEEK_SIZE asks for the stream size, 4 bytes here, without moving.
				assertEquals(4, FFmpegOutputRecorder.seekCallback.call(key, 0, avformat.AVSEEK_SIZE));
				// Seeks back to byte 1, so the 2-byte write below turns "abcd" into "aabd".
				assertEquals(0, FFmpegOutputRecorder.seekCallback.call(key, 1, 0));
				FFmpegOutputRecorder.writeCallback.call(key, data, 2);
			}
			assertEquals("aabd", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		} finally {
			// Removes the key before freeing the pointers, so the map never holds a freed one.
			FFmpegOutputRecorder.activeStreams.remove(key);
			data.close();
			key.close();
		}
	}
}
