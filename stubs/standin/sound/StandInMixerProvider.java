/*
 * Stand-in Java Sound device for machines without a sound card: a javax.sound.sampled mixer
 * provider (registered in META-INF/services/javax.sound.sampled.spi.MixerProvider) offering one
 * mixer, "Stand-in sound device", with a playback line and a capture line for signed PCM of 8 to 32
 * bits, mono or stereo, any rate, either byte order.
 * - The playback (SourceDataLine) line keeps every byte written to it by appending it to the file
 *   named by the system property "standin.sound.output" (without the property it drops them).
 * - The capture (TargetDataLine) line reads its samples from the file named by the system property
 *   "standin.sound.input": an audio file Java Sound reads (WAV, AU, AIFF), converted to the line's
 *   format, or else raw PCM bytes already in the line's format. Without the property it cannot be
 *   opened. At the end of the file a read returns the bytes left.
 */
package standin.sound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {

	public static final String INPUT_PROPERTY = "standin.sound.input", OUTPUT_PROPERTY = "standin.sound.output";

	private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "lib stubs", "Plays into memory, captures from a file", "1.0") {};
	private static final StandInMixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

	@Override
	public Mixer getMixer(final Mixer.Info info) {
		if (info == INFO) return MIXER;
		throw new IllegalArgumentException("no such mixer: " + info);
	}

	private static AudioFormat[] formats() {
		final List<AudioFormat> formats = new ArrayList<AudioFormat>();
		for (int bits = 8; bits <= 32; bits += 8)
			for (int channels = 1; channels <= 2; channels++) {
				formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits, channels, bits / 8 * channels, AudioSystem.NOT_SPECIFIED, true));
				formats.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits, channels, bits / 8 * channels, AudioSystem.NOT_SPECIFIED, false));
			}
		return formats.toArray(new AudioFormat[0]);
	}

	static final class StandInMixer implements Mixer {
		private final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
		private final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, formats(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
		private final List<StandInLine> lines = new ArrayList<StandInLine>();

		@Override public Mixer.Info getMixerInfo() { return INFO; }
		@Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { sourceInfo }; }
		@Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] { targetInfo }; }
		@Override public Line.Info[] getSourceLineInfo(final Line.Info info) { return info.matches(sourceInfo) ? getSourceLineInfo() : new Line.Info[0]; }
		@Override public Line.Info[] getTargetLineInfo(final Line.Info info) { return info.matches(targetInfo) ? getTargetLineInfo() : new Line.Info[0]; }
		@Override public boolean isLineSupported(final Line.Info info) { return info.matches(sourceInfo) || info.matches(targetInfo); }

		@Override
		public Line getLine(final Line.Info info) throws LineUnavailableException {
			if (info.matches(sourceInfo)) return new OutputLine(this, defaultFormat(info));
			if (info.matches(targetInfo)) return new InputLine(this, defaultFormat(info));
			throw new IllegalArgumentException("not supported: " + info);
		}

		private static AudioFormat defaultFormat(final Line.Info info) {
			final AudioFormat[] asked = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
			return asked.length > 0 && asked[0].getSampleRate() != AudioSystem.NOT_SPECIFIED ? asked[0] : new AudioFormat(44100, 16, 2, true, true);
		}

		@Override public int getMaxLines(final Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }

		@Override
		public synchronized Line[] getSourceLines() {
			final List<Line> open = new ArrayList<Line>();
			for (final StandInLine line : lines) if (line instanceof OutputLine) open.add(line);
			return open.toArray(new Line[0]);
		}

		@Override
		public synchronized Line[] getTargetLines() {
			final List<Line> open = new ArrayList<Line>();
			for (final StandInLine line : lines) if (line instanceof InputLine) open.add(line);
			return open.toArray(new Line[0]);
		}

		synchronized void opened(final StandInLine line) { lines.add(line); }
		synchronized void closed(final StandInLine line) { lines.remove(line); }

		@Override public void synchronize(final Line[] lines, final boolean maintainSync) { throw new IllegalArgumentException("synchronization not supported"); }
		@Override public void unsynchronize(final Line[] lines) { throw new IllegalArgumentException("synchronization not supported"); }
		@Override public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) { return false; }

		// the mixer itself is always open
		@Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		@Override public void open() { }
		/**
		 * Closing does nothing and isOpen stays true, unlike a real mixer, which then reports
		 * itself closed.
		 */
		@Override public void close() { }
		@Override public boolean isOpen() { return true; }
		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(final Control.Type control) { return false; }
		@Override public Control getControl(final Control.Type control) { throw new IllegalArgumentException("no controls"); }
		@Override public void addLineListener(final LineListener listener) { }
		@Override public void removeLineListener(final LineListener listener) { }
	}

	/** What both lines share: open state, running state, format and frame count. */
	abstract static class StandInLine implements DataLine {
		final StandInMixer mixer;
		AudioFormat format;
		int bufferSize;
		long frames;
		volatile boolean open, running;

		StandInLine(final StandInMixer mixer, final AudioFormat format) {
			this.mixer = mixer;
			this.format = format;
		}

		abstract Class<?> lineClass();

		abstract void openData() throws LineUnavailableException;

		abstract void closeData();

		public void open(final AudioFormat format, final int bufferSize) throws LineUnavailableException {
			if (open) return;
			if (!((DataLine.Info) (lineClass() == SourceDataLine.class ? mixer.sourceInfo : mixer.targetInfo)).isFormatSupported(format))
				throw new IllegalArgumentException("format not supported: " + format);
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : (int) Math.max(format.getFrameSize(), format.getSampleRate() * format.getFrameSize() / 2);
			openData();
			open = true;
			mixer.opened(this);
		}

		public void open(final AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }

		@Override public void open() throws LineUnavailableException { open(format); }

		@Override
		public void close() {
			if (!open) return;
			open = running = false;
			closeData();
			mixer.closed(this);
		}

		void checkLength(final int len) {
			if (len % format.getFrameSize() != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
		}

		@Override public boolean isOpen() { return open; }
		@Override public void start() { running = open; }
		@Override public void stop() { running = false; }
		@Override public boolean isRunning() { return running; }
		@Override public boolean isActive() { return running; }
		@Override public void drain() { }
		@Override public AudioFormat getFormat() { return format; }
		@Override public int getBufferSize() { return bufferSize; }
		@Override public int getFramePosition() { return (int) frames; }
		@Override public long getLongFramePosition() { return frames; }
		@Override public long getMicrosecondPosition() { return (long) (frames * 1000000.0 / format.getFrameRate()); }
		@Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		@Override public Line.Info getLineInfo() { return new DataLine.Info(lineClass(), format); }
		@Override public Control[] getControls() { return new Control[0]; }
		@Override public boolean isControlSupported(final Control.Type control) { return false; }
		@Override public Control getControl(final Control.Type control) { throw new IllegalArgumentException("no controls"); }
		/**
		 * Listeners are never stored, so no LineEvent for open, close, start or stop reaches them,
		 * unlike a real line, which sends one for each.
		 */
		@Override public void addLineListener(final LineListener listener) { }
		@Override public void removeLineListener(final LineListener listener) { }
	}

	/** The playback line: appends what is written to the output file when one is named. */
	public static final class OutputLine extends StandInLine implements SourceDataLine {
		private OutputStream file;

		OutputLine(final StandInMixer mixer, final AudioFormat format) { super(mixer, format); }

		@Override Class<?> lineClass() { return SourceDataLine.class; }

		@Override
		void openData() throws LineUnavailableException {
			final String name = System.getProperty(OUTPUT_PROPERTY);
			try {
				if (name != null) file = new FileOutputStream(name, true);
			} catch (final IOException e) {
				throw (LineUnavailableException) new LineUnavailableException("cannot open " + name).initCause(e);
			}
		}

		@Override
		void closeData() {
			try {
				if (file != null) file.close();
			} catch (final IOException ignored) {
			}
			file = null;
		}

		@Override
		public synchronized int write(final byte[] b, final int off, final int len) {
			if (!open) return 0;
			checkLength(len);
			try {
				if (file != null) file.write(b, off, len);
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
			frames += len / format.getFrameSize();
			return len;
		}

		// written data counts as played at once, so nothing is ever waiting in the buffer
		@Override public void flush() { }
		@Override public int available() { return bufferSize; }
	}

	/** The capture line: reads the input file. */
	public static final class InputLine extends StandInLine implements TargetDataLine {
		private InputStream in;

		InputLine(final StandInMixer mixer, final AudioFormat format) { super(mixer, format); }

		@Override Class<?> lineClass() { return TargetDataLine.class; }

		@Override
		void openData() throws LineUnavailableException {
			final String name = System.getProperty(INPUT_PROPERTY);
			if (name == null) throw new LineUnavailableException("no input: set the system property " + INPUT_PROPERTY);
			final File file = new File(name);
			try {
				try {
					final AudioInputStream stream = AudioSystem.getAudioInputStream(file);
					in = stream.getFormat().matches(format) ? stream : AudioSystem.getAudioInputStream(format, stream);
				} catch (final UnsupportedAudioFileException raw) {
					in = new BufferedInputStream(new FileInputStream(file));
				}
			} catch (final IOException | IllegalArgumentException e) {
				throw (LineUnavailableException) new LineUnavailableException("cannot read " + name + " as " + format).initCause(e);
			}
		}

		@Override
		void closeData() {
			try {
				in.close();
			} catch (final IOException ignored) {
			}
			in = null;
		}

		@Override
		public synchronized int read(final byte[] b, final int off, final int len) {
			if (!open) return 0;
			checkLength(len);
			int done = 0, n;
			try {
				while (done < len && (n = in.read(b, off + done, len - done)) > 0) done += n;
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
			done -= done % format.getFrameSize();
			frames += done / format.getFrameSize();
			return done;
		}

		// the file is the buffer: nothing captured is ever waiting to be discarded
		@Override public void flush() { }

		@Override
		public synchronized int available() {
			try {
				return open ? Math.min(in.available(), bufferSize) : 0;
			} catch (final IOException e) {
				return 0;
			}
		}
	}
}
