/*
 * Plays samples through a Java Sound SourceDataLine that the constructor opens, with its buffer
 * sized for a duration. start and stop control playback, writeBytes queues bytes, clearBuffer
 * discards queued audio, and reset drains and then closes the line. Any failure while opening is
 * rethrown unchecked.
 */
package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class AudioLineWriter extends SampleWriter {
	private final SourceDataLine line;

	// bufferMillis is the length of the line's buffer in milliseconds
	AudioLineWriter(final Mixer.Info info, final SampleFormat sampleFormat, final double value, final int bufferMillis) {
		super(sampleFormat);
		// No existing line is passed, so openLine always fetches a new one.
		this.line = openLine(bufferMillis, sampleFormat, null, info);
	}

	static SourceDataLine openLine(final int bufferMillis, final SampleFormat sampleFormat, final SourceDataLine sourceDataLine, final Mixer.Info info) {
		try {
			AudioFormat audioFormat;
			// Builds a signed, big-endian format and gets the buffer size in bytes for
			// bufferMillis from AudioInputLine.byteCount.
			final int byteCount = AudioInputLine.byteCount((int)(audioFormat = new AudioFormat(sampleFormat.sampleRate, ImageMath.abs(sampleFormat.bitsPerSample), sampleFormat.channels, true, true)).getSampleRate(), audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), bufferMillis);
			// A supplied line is tried first; any exception while opening it falls through to
			// fetching a new line, from the default mixer when info is null.
			if (sourceDataLine != null) {
				try {
					sourceDataLine.open(audioFormat, byteCount);
					return sourceDataLine;
				} catch(final Exception ex) {
				}
			}
			if (info == null) {
				final SourceDataLine sourceDataLine2;
				(sourceDataLine2 = AudioSystem.getSourceDataLine(audioFormat)).open(audioFormat, byteCount);
				return sourceDataLine2;
			}
			final SourceDataLine sourceDataLine3;
			(sourceDataLine3 = AudioSystem.getSourceDataLine(audioFormat, info)).open(audioFormat, byteCount);
			return sourceDataLine3;
		} catch(final Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public final void start() {
		line.start();
	}

	@Override
	public final void stop() {
		line.stop();
	}

	@Override
	public final void clearBuffer() {
		super.clearBuffer();
		line.flush();
	}

	@Override
	public final void reset() {
		// drain blocks until queued audio has played, so closing afterwards does not cut off the
		// tail.
		line.drain();
		line.close();
	}

	@Override
	public final void writeBytes(final byte[] array, final int n) {
		// write blocks until all n bytes are queued, and n must be a whole number of sample
		// frames.
		line.write(array, 0, n);
	}

    /**
     * The unchecked cast lets checked exceptions such as LineUnavailableException escape without
     * being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
