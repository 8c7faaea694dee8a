package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the stand-in sound device of stubs/ (standin.sound.*). */
class MediaAudioTest {

	private static final String DEVICE = "Stand-in sound device";

	/**
	 * Finds the test device by its toString, and lists every item found if it is missing.
	 */
	private static Object device(final Iterable items) {
		for (final Object item : items) if (item.toString().equals(DEVICE)) return item;
		throw new AssertionError("no " + DEVICE + " among " + items);
	}

	@Test
	void playsThroughSampleWriterAndCapturesThroughMixerService(@TempDir final Path dir) throws Exception {
		final File played = dir.resolve("played.raw").toFile(), input = dir.resolve("input.wav").toFile();
		final byte[] little = { 1, 0, -2, -1, 44, 1, 0, -128 }; // 1, -2, 300, -32768
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(little), new AudioFormat(8000, 16, 1, true, false), 4), AudioFileFormat.Type.WAVE, input);
		// Set before the devices are collected, so the device writes to and reads from these
		// files.
		System.setProperty("standin.sound.output", played.getPath());
		System.setProperty("standin.sound.input", input.getPath());

		final OwnedProviderEntry speaker = (OwnedProviderEntry) device(SampleWriter.collectItems().iterate());
		final SampleWriter writer = SampleWriter.createPipeline(speaker, new SampleFormat(8000, 16, 1), 1.0, 100);
		writer.start();
		writer.write(new float[][] { { 0f, 0.5f, -0.5f, 1f } }, 1, 4);
		writer.reset();
		// Output is big-endian and scaled by 32767 with truncation. So 0.5 gives 16383 (3F FF),
		// -0.5 gives -16383 (C0 01), and 1 gives 32767 (7F FF).
		assertArrayEquals(new byte[] { 0, 0, 0x3f, -1, -64, 1, 0x7f, -1 }, Files.readAllBytes(played.toPath()));
		// a full-scale (or clipped) 32-bit sample is the largest positive one
		final SampleWriter wide = SampleWriter.createPipeline(speaker, new SampleFormat(8000, 32, 1), 1.0, 100);
		wide.start();
		wide.write(new float[][] { { 1f, 1.7f } }, 1, 2);
		wide.reset();
		// The output file keeps growing, so the 32-bit samples start at byte 8, after the four
		// 16-bit ones. 1.7 is clipped to 0x7FFFFFFF.
		assertArrayEquals(new byte[] { 0x7f, -1, -1, -1, 0x7f, -1, -1, -1 }, Arrays.copyOfRange(Files.readAllBytes(played.toPath()), 8, 16));

		final ProviderEntry microphone = (ProviderEntry) device(AudioInputLine.collectItems().iterate());
		final AudioInputLine line = microphone.provider.openLine(microphone, new SampleFormat(8000, 16, 1));
		line.start();
		final byte[] captured = new byte[10];
		// Only 8 bytes come back, the four samples in the input file, though 10 were asked for.
		assertEquals(8, line.read(captured, 0, 10));
		line.close();
		// The little-endian WAV samples come back byte-swapped to big-endian, and the last two
		// bytes are left untouched.
		assertArrayEquals(new byte[] { 0, 1, -1, -2, 1, 44, -128, 0, 0, 0 }, captured);
	}
}
