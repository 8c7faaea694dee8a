/*
 * Captures audio from a Java Sound TargetDataLine opened in the constructor with a signed
 * big-endian format and a buffer sized for 1000 ms, on the default mixer when mixerInfo is null.
 * start begins capture, read pulls captured bytes, and close stops the line, discards its data and
 * releases it.
 */
package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

final class TargetAudioLine extends AudioInputLine {
	TargetAudioLine(final Mixer.Info mixerInfo, final SampleFormat sampleFormat) throws LineUnavailableException {
		AudioFormat audioFormat;
		final int byteCount = AudioInputLine.byteCount((int)(audioFormat = new AudioFormat(sampleFormat.sampleRate, sampleFormat.bitsPerSample, sampleFormat.channels, true, true)).getSampleRate(), audioFormat.getSampleSizeInBits(), audioFormat.getChannels(), 1000);
		if (mixerInfo == null) {
			(this.line = AudioSystem.getTargetDataLine(audioFormat)).open(audioFormat, byteCount);
		} else {
			(this.line = AudioSystem.getTargetDataLine(audioFormat, mixerInfo)).open(audioFormat, byteCount);
		}
	}

	@Override
	public final void start() {
		this.line.start();
	}

	@Override
	public final void close() {
		this.line.stop();
		this.line.flush();
		this.line.close();
	}

	@Override
	public final int read(final byte[] buffer, final int offset, final int len) {
		// len must be a whole number of frames. The call blocks until that many bytes arrive,
		// unless the line is stopped, flushed or closed first.
		return this.line.read(buffer, offset, len);
	}

	private final TargetDataLine line;
}
