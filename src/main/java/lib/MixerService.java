/*
 * Lists Java Sound mixers that can capture audio and opens a capture line on one of them. getItems
 * wraps each qualifying mixer's Mixer.Info in a MixerDeviceEntry, and openLine turns such an entry
 * into a TargetAudioLine; a null entry gives the system default.
 */
package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;

final class MixerService implements AudioInputProvider {
	@Override
	public final boolean isOpen() {
		try {
			// A null loader with initialize set to false only checks that the class is reachable,
			// without running its static setup.
			Class.forName("javax.sound.sampled.AudioSystem", false, null);
			return true;
		} catch(final Throwable t) {
			return false;
		}
	}

	@Override
	public final Iterable getItems() {
		final ElementQueue buffer2 = new QueueBuffer();
		final Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		for (int n = mixerInfo.length, i = 0; i < n; ++i) {
			final Mixer.Info info;
			final Mixer mixer = AudioSystem.getMixer(info = mixerInfo[i]);
			int depth = 0;
			// Only target lines described by DataLine.Info are examined, their sample sizes folded
			// into depth by ImageMath.max; a mixer whose depth stays 0 is left out.
			final Line.Info[] targetLineInfo = mixer.getTargetLineInfo();
			for (int n3 = targetLineInfo.length, j = 0; j < n3; ++j) {
				final Line.Info info2;
				if ((info2 = targetLineInfo[j]) instanceof DataLine.Info) {
					final AudioFormat[] formats = ((DataLine.Info)info2).getFormats();
					for (int length = formats.length, k = 0; k < length; ++k) {
						final AudioFormat audioFormat;
						(audioFormat = formats[k]).getSampleRate();
						depth = ImageMath.max(audioFormat.getSampleSizeInBits(), depth);
						audioFormat.getChannels();
					}
				}
			}
			if (depth == 0) {
				continue;
			}
			buffer2.add(new MixerDeviceEntry(this, info.getName(), info.getDescription(), info));
		}
		return buffer2.iterate();
	}

	@Override
	public final AudioInputLine openLine(final ProviderEntry providerEntry, final SampleFormat sampleFormat) throws LineUnavailableException {
		if (providerEntry == null) {
			return new TargetAudioLine(null, sampleFormat);
		}
		// The entry's value must be a Mixer.Info, as getItems stores; anything else fails the
		// cast.
		return new TargetAudioLine((Mixer.Info)providerEntry.value, sampleFormat);
	}
}
