package lib;

/**
 * A capture device listed by an input provider; value is the provider's handle for it (a
 * Mixer.Info for MixerService).
 */
public class ProviderEntry {

	public final AudioInputProvider provider;
	public final String name;
	public final String description;
	/**
	 * Typed Object so each provider keeps its own kind of handle.
	 */
	public final Object value;

	public ProviderEntry(final AudioInputProvider provider, final String name, final String description, final Object value) {
		this.provider = provider;
		this.name = name;
		this.description = description;
		this.value = value;
	}

	/**
	 * Gives the name alone, so lists of entries show device names.
	 */
	@Override
	public String toString() { return name; }
}
