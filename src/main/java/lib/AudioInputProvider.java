package lib;

import javax.sound.sampled.LineUnavailableException;

public interface AudioInputProvider {

	boolean isOpen();

	Iterable getItems();

	MediaFactory openLine(ProviderEntry $channel, SampleFormat $format) throws LineUnavailableException;
}
