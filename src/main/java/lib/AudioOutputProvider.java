package lib;

public interface AudioOutputProvider {

	boolean isValid();

	Iterable getItems();

	byte getSample(OwnedProviderEntry entry, int channels);

	byte getSampleFor(OwnedProviderEntry entry, SampleFormat format);

	SampleWriter convert(OwnedProviderEntry entry, SampleFormat format, double rate, int bufferMillis);
}
