package lib;

import javax.sound.sampled.Mixer;

/**
 * An output device entry whose handle is a javax.sound Mixer.Info.
 */
final class MixerEntry extends OwnedProviderEntry {
	MixerEntry(final AudioOutputProvider owner, final String name, final String description, final Mixer.Info info) {
		super(owner, name, description, info);
	}
}
