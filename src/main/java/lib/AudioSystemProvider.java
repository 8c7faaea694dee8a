/*
 * Exposes the Java Sound mixers as output entries and answers capability checks against them.
 * getItems wraps each usable mixer's Mixer.Info in a MixerEntry; supportsChannels and
 * supportsFormat cast that stored info back to Mixer.Info and scan the mixer's source DataLine
 * formats. openLine passes the chosen info, or null, to an AudioLineWriter.
 */
package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

final class AudioSystemProvider implements AudioOutputProvider
{
	AudioSystemProvider()
	{
	}

	@Override
  public final boolean isValid()
	{
		// A false flag and null loader check for the class through the bootstrap loader without
		// initialising it; any failure, including the class not being found, yields false.
		try
		{
			Class.forName("javax.sound.sampled.AudioSystem", false, null);
			return true;
		}
		catch (Throwable ignored)
		{
			return false;
		}
	}

	@Override
  public final byte supportsChannels(OwnedProviderEntry entry, int channels)
	{
		for (Line.Info lineInfo : AudioSystem.getMixer((Mixer.Info) entry.mixerInfo).getSourceLineInfo())
		{
			if (lineInfo instanceof DataLine.Info)
			{
				for (AudioFormat format : ((DataLine.Info) lineInfo).getFormats())
				{
					// Returns 1 at the first DataLine format with exactly this channel count.
					if (format.getChannels() == channels) return 1;
				}
			}
		}
		return 0;
	}

	@Override
  public final byte supportsFormat(OwnedProviderEntry entry, SampleFormat sampleFormat)
	{
		// The format is signed and big-endian with the sign of bitsPerSample dropped; a negative
		// value only turns a supported result from 1 into -1.
		AudioFormat audioFormat = new AudioFormat(sampleFormat.sampleRate, ImageMath.abs(sampleFormat.bitsPerSample), sampleFormat.channels, true, true);

		for (Line.Info lineInfo : AudioSystem.getMixer((Mixer.Info) entry.mixerInfo).getSourceLineInfo())
		{
			if (lineInfo instanceof DataLine.Info)
			{
				if (((DataLine.Info)lineInfo).isFormatSupported(audioFormat))
				{
					if (sampleFormat.bitsPerSample < 0) return -1;
					return 1;
				}
			}
		}

		return 0;
	}

	@Override
  public final Iterable getItems()
	{
		ElementQueue mixerEntries = new QueueBuffer();
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo())
		{
			Mixer mixer = AudioSystem.getMixer(mixerInfo);

			int depth = 0;

			for (Line.Info lineInfo : mixer.getSourceLineInfo())
			{
				if (lineInfo instanceof DataLine.Info)
				{
					lineInfo.getLineClass();
					for (AudioFormat format : ((DataLine.Info) lineInfo).getFormats())
					{
						format.getSampleRate();
						// Keeps the largest sample size; formats reporting an unspecified size
						// (-1) leave depth at 0, so mixers with no positive size are skipped.
						depth = ImageMath.max(format.getSampleSizeInBits(), depth);
						format.getChannels();
					}
				}
			}

			if (depth != 0)
			{
				mixerEntries.add(new MixerEntry(this, mixerInfo.getName(), mixerInfo.getDescription(), mixerInfo));
			}
		}
		return mixerEntries.iterate();
	}

	@Override
  public final SampleWriter openLine(OwnedProviderEntry mixerEntry, SampleFormat sampleFormat, double value, int frames)
	{
		return (mixerEntry == null ? new AudioLineWriter(null, sampleFormat, value, frames) : new AudioLineWriter((Mixer.Info) mixerEntry.mixerInfo, sampleFormat, value, frames));
	}
}
