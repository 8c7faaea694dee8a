package lib;

public interface AudioOutputProvider {

	boolean isValid();

	Iterable getItems();

	byte getSample(OwnedProviderEntry $channel, int $index);

	byte getSampleFor(OwnedProviderEntry $channel, SampleFormat $format);

	SampleWriter convert(OwnedProviderEntry $channel, SampleFormat $format, double $rate, int $grid);
}
