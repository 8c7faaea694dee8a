package lib;

/**
 * An open capture line, and the registry of the input providers (AudioInputProvider) that open them.
 */
public abstract class AudioInputLine {

	private static final ListSequence providers = new ListSequence();

	/** Bytes taken by millis of audio in the given format. */
	public static int byteCount(final int sampleRate, final int bitsPerSample, final int channels, final int millis) {
		// Widening to long keeps large rate × millis products from overflowing. Integer division
		// makes 12 bits count as 1 byte. For example, 44100 Hz, 16 bits, 2 channels and 500 ms
		// give 44100·2·2·500/1000 = 88200.
		return (int) ((long) sampleRate * (bitsPerSample / 8) * channels * millis / 1000);
	}

	public static void register(final AudioInputProvider provider) {
		// Providers that are not open are ignored, and a provider already in the list is not added
		// twice.
		if (provider.isOpen() && !providers.contains(provider)) providers.add(provider);
	}

	/** The capture devices of all registered providers (ProviderEntry items). */
	public static ElementQueue collectItems() {
		// The default providers are registered lazily, on the first call that finds none.
		if (providers.isEmpty()) AbstractPngChunk.registerProviders();
		final ElementQueue items = new QueueBuffer();
		// Items are gathered from the last registered provider back to the first.
		for (int i = providers.size(); --i >= 0; ) items.addAll(((AudioInputProvider) providers.get(i)).getItems());
		return items;
	}

	/** Starts capturing. */
	public abstract void start();

	/** Stops capturing and closes the line. */
	public abstract void close();

	/** Reads captured bytes, blocking until len bytes came or the line stops; returns the count. */
	public abstract int read(byte[] buffer, int offset, int len);
}
