/*
 * Lists audio input entries and opens a line for one in a format.
 */
package lib;

import javax.sound.sampled.LineUnavailableException;

public interface AudioInputProvider {

	boolean isOpen();

	Iterable getItems();

	AudioInputLine openLine(ProviderEntry entry, SampleFormat format) throws LineUnavailableException;
}
