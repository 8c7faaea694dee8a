/*
 * ProviderEntry that MixerService creates for each capture mixer, with its Mixer.Info as the
 * value.
 */
package lib;

final class MixerDeviceEntry extends ProviderEntry {
	MixerDeviceEntry(final AudioInputProvider provider, final String name, final String description, final Object value) {
		super(provider, name, description, value);
	}
}
