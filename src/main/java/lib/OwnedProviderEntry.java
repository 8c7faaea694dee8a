package lib;

/**
 * A playback device listed by an output provider (an AudioOutputProvider); mixerInfo is the provider's
 * handle for it.
 */
public class OwnedProviderEntry {

	public final AudioOutputProvider owner;
	public final String name;
	public final String description;
	/**
	 * Typed Object so each provider keeps its own handle; MixerEntry stores a Mixer.Info.
	 */
	public final Object mixerInfo;

	public OwnedProviderEntry(final AudioOutputProvider owner, final String name, final String description, final Object mixerInfo) {
		this.owner = owner;
		this.name = name;
		this.description = description;
		this.mixerInfo = mixerInfo;
	}

	/**
	 * Gives the name alone, so lists of entries show device names.
	 */
	@Override
	public String toString() { return name; }
}
