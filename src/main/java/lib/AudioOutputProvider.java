/*
 * Lists output entries, reports channel and format support as byte codes, and opens sample writers
 * at a rate.
 */
package lib;

public interface AudioOutputProvider {

	boolean isValid();

	Iterable getItems();

	byte supportsChannels(OwnedProviderEntry entry, int channels);

	byte supportsFormat(OwnedProviderEntry entry, SampleFormat format);

	SampleWriter openLine(OwnedProviderEntry entry, SampleFormat format, double rate, int bufferMillis);
}
