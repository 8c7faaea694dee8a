package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

final class AudioLineWriter extends RepeatingSink {
	static SourceDataLine openLine(final int n, final SampleFormat sampleFormat, final SourceDataLine sourceDataLine, final Mixer.Info info) {
		try {
			AudioFormat audioFormat;
			final int byteCount = MediaFactory.byteCount((int)(audioFormat = new AudioFormat(sampleFormat.sampleRate, ImageMath.abs(sampleFormat.bitsPerSample), sampleFormat.channels, true, true)).getSampleRate(), audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), n);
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
		throw null;
	}

	@Override
	public final void stop() {
		throw null;
	}

	@Override
	public final void clearBuffer() {
		super.clearBuffer();
		throw null;
	}

	@Override
	public final void reset() {
		throw null;
	}

	@Override
	public final void writeBytes(final byte[] array, final int n) {
		throw null;
	}

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
